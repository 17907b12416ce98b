/*
 * Runs FileBrowser.runLoadDirectory for one folder on its own thread.
 */
package unnamed;

final class FolderLoadThread extends Thread {
   private final FileNode folder;
   private final FileBrowser explorer;

   FolderLoadThread(FileBrowser explorer, FileNode folder) {
      this.explorer = explorer;
      this.folder = folder;
   }

   public final void run() {
      FileBrowser.runLoadDirectory(explorer, this.folder);
   }
}
