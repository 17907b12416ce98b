/*
 * Runnable queued by FileBrowser.loadDirectoryAsync; when the task queue runs it, it lists the
 * directory through FileBrowser.runLoadDirectory.
 */
package unnamed;

final class DirectoryLoadTask implements Runnable {

    private final FileNode directory;
    private final FileBrowser browser;

    DirectoryLoadTask(FileBrowser browser, FileNode directory) {
        super();
        this.browser = browser;
        this.directory = directory;
    }

    public final void run() {
        FileBrowser.runLoadDirectory(browser, directory);
    }
}
