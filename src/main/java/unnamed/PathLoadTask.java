/*
 * Runnable queued by FileBrowser.loadImageFromPathAsync; when run, it turns the raw path into a
 * file URL and loads that image.
 */
package unnamed;

final class PathLoadTask implements Runnable {

    private final String path;
    private final FileBrowser browser;

    PathLoadTask(FileBrowser browser, String path) {
        super();
        this.browser = browser;
        this.path = path;
    }

    public final void run() {
        FileBrowser.runLoadImage(browser, FileBrowser.normalizeUrl(path));
    }
}
