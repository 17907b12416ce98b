/*
 * Runnable queued by FileBrowser.loadImageAsync; when run, it loads the image at the node's file
 * URL through FileBrowser.runLoadImage.
 */
package unnamed;

final class ImageLoadTask implements Runnable {

    private final FileNode entry;
    private final FileBrowser browser;

    ImageLoadTask(FileBrowser browser, FileNode entry) {
        super();
        this.browser = browser;
        this.entry = entry;
    }

    public final void run() {
        FileBrowser.runLoadImage(browser, entry.toUrl());
    }
}
