/*
 * Callbacks for a loaded folder and for loaded image data.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface FileExplorerListener {
   void onFolderChanged(FileNode folder);

   void onImageLoaded(byte[] data, Image image);
}
