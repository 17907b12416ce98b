/*
 * Runs FileBrowser.runLoadDirectory for one FileNode on a separate thread once started, keeping
 * the load off the caller's thread.
 */
package unnamed;

final class ResourceLoadThread extends Thread {
    private final FileNode resource;
    private final FileBrowser loader;

    ResourceLoadThread(final FileBrowser loader, final FileNode resource) {
        this.loader = loader;
        this.resource = resource;
    }

    public final void run() {
        FileBrowser.runLoadDirectory(this.loader, this.resource);
    }
}
