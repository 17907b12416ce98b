package unnamed;

final class FolderLoadThread extends Thread {
   private final FileNode folder;
   private final FileExplorer explorer;

   FolderLoadThread(FileExplorer explorer, FileNode folder) {
      this.explorer = explorer;
      this.folder = folder;
   }

   public final void run() {
      FileExplorer.loadFolderFrom(explorer, this.folder);
   }
}
