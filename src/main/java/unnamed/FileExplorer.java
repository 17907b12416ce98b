/*
 * Browses the device file system through the FileConnection API as a tree of FileNode objects,
 * with a root node that lists the file system roots. The single instance loads those roots, then
 * walks the saved folder path, or the photos directory property, down from them and makes that
 * folder current. setCurrentFolder writes each non-root current folder back to Settings. Folder
 * and image loads can be started on threads, and registered FileExplorerListeners hear about them
 * through onFolderChanged and onImageLoaded.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.Settings;

public final class FileExplorer {
   private static FileExplorer instance;
   private final Vector listeners;
   /**
    * Parentless node with an empty name and type 0; loadFolder(null) fills it with the file system
    * roots.
    */
   private final FileNode rootFolder;
   private FileNode currentFolder;
   private final Settings settings = MessengerController2
			.getInstance2().getSettings();

   public static final FileExplorer getInstance() {
      if(instance == null) {
         instance = new FileExplorer();
      }

      return instance;
   }

   private FileExplorer() {
      this.rootFolder = new FileNode((FileNode)null, "", 0);
      this.listeners = new Vector();
      // Roots must be loaded first, because restoreLastFolder looks up the path's first segment
      // among the root's children.
      this.loadFolder((FileNode)null);
      this.restoreLastFolder();
   }

   private void restoreLastFolder() {
      try {
         String folder = this.settings.getDefaultFileExplorerPath();
		if (folder == null) {
			folder = System.getProperty("fileconn.dir.photos");
		}
         if(folder != null && !folder.equals("") && folder.startsWith("file:///")) {
            folder = folder.substring(8);
            if(!folder.endsWith("/")) {
               folder = (new StringBuffer(2)).append(folder).append("/").toString();
            }

            int index = folder.indexOf("/");
            FileNode node = null;

            while(index != -1) {
               String name = folder.substring(0, index + 1);
               folder = folder.substring(index + 1);
               if(node == null) {
                  node = this.findChild(name);
               } else {
                  node = makeNode(node, name);
               }
               node.setVisited(true);

               index = folder.indexOf("/");
            }

            this.setCurrentFolder(node);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Matches only direct children of the root, ignoring case; returns null when none matches.
    */
   private FileNode findChild(String name) {
      Enumeration e = this.rootFolder.elements();
      while(e.hasMoreElements()) {
         FileNode node = (FileNode)e.nextElement();
         if(name.toLowerCase().equals(node.getName().toLowerCase())) {
            return node;
         }
      }

      return null;
   }

   /**
    * A listener already registered is not added twice.
    */
   public final void addListener(FileExplorerListener listener) {
      if(!this.listeners.contains(listener)) {
         this.listeners.addElement(listener);
      }

   }

   public final void loadFolderAsync(FileNode folder) {
      (new FolderLoadThread(this, folder)).start();
   }

   private void loadFolder(FileNode folder) {
      if(MessengerController2.getCore().supportsFileConnection()) {
         if(folder != null && folder.isVisited()) {
            folder.collapse();
         }

         // Listing happens for the roots (null argument) or a folder whose isExpandable() is
         // false; otherwise the folder is only made current and announced.
         if(folder == null || !folder.isExpandable()) {
            Object folders = null;
            boolean isSymbianNokia = false;

            FileConnection connection = null;

            try {

               if(folder == null) {
                  folders = FileSystemRegistry.listRoots();
                  folder = this.rootFolder;
                  isSymbianNokia = MessengerController2.getCore().isNokiaDevice();
               } else {
                  String url = folder.getUrl();
                  // Opened read-only; only a URL ending in "/" is listed, and the connection is
                  // closed in finally whatever happens.
                  connection = (FileConnection)Connector.open(url, 1);
                  if(url.endsWith("/")) {
                     folders = connection.list();
                  }
               }

               if(folders != null) {
                  while(((Enumeration)folders).hasMoreElements()) {
                     String name = (String)((Enumeration)folders).nextElement();
                     if(!isSymbianNokia || name.endsWith(":/")) {
                        makeNode(folder, name);
                     }
                  }
               }
            } catch (Exception e) {
				e.printStackTrace();
			}
            finally {
               if(connection != null) {
                  try {
                     connection.close();
                  } catch (Exception closeError) {
					closeError.printStackTrace();
				}
               }

            }
         }

         // Runs even after a listing error, so listeners get the folder with whatever children
         // were added; for the root node setCurrentFolder leaves the saved path alone.
         this.setCurrentFolder(folder);
         FileNode loadedFolder = folder;

         for(int j = 0; j < this.listeners.size(); ++j) {
            FileExplorerListener listener = (FileExplorerListener)this.listeners.elementAt(j);
            listener.onFolderChanged(loadedFolder);
         }

      }
   }

   /**
    * Types by suffix, ignoring case for image endings: jpg or jpeg give 1, gif 2, png 3, and a
    * trailing "/" gives 0. Any other name, e.g. "notes.txt", gives null and is not added.
    */
   private static FileNode makeNode(FileNode parent, String childName) {
      int type = -1;
      if(!childName.toLowerCase().endsWith("jpg") && !childName.toLowerCase().endsWith("jpeg")) {
         if(childName.toLowerCase().endsWith("png")) {
            type = 3;
         } else if(childName.toLowerCase().endsWith("gif")) {
            type = 2;
         } else if(childName.endsWith("/")) {
            type = 0;
         }
      } else {
         type = 1;
      }

      if(type != -1) {
         FileNode newNode = new FileNode(parent, childName, type);
         parent.addChild(newNode);
         return newNode;
      } else {
         return null;
      }
   }

   public final void loadImageAsync(FileNode node) {
      if(MessengerController2.getCore().supportsFileConnection()) {
         (new ImageLoadThread(this, node)).start();
      }

   }

   private byte[] loadImageBytes(FileNode node, int maxBytes) {
      byte[] bytes = null;
      FileConnection fconn = null;
      InputStream imgStream = null;
      int fileSize = 0;

      if(MessengerController2.getCore().supportsFileConnection()) {
         try {
            fconn = (FileConnection)Connector.open(node.getUrl(), 1);
            fileSize = (int)fconn.fileSize();
            boolean isS40 = MessengerController2.getCore().isNokiaS40();
            // A raw read needs fileSize below 512000000 and either a Nokia S40 device or fileSize
            // <= maxBytes; e.g. maxBytes 100000 and a 250000-byte file on another device take the
            // resize path.
            boolean readRaw = fileSize < 512000000 && (isS40 || fileSize <= maxBytes);
            if(readRaw) {
               imgStream = fconn.openInputStream();
               bytes = new byte[fileSize];
               int off = 0;
               int n;
               // read may return fewer bytes than asked, so it loops; a -1 before the end raises
               // EOFException, and the catch turns the result into null.
               while(off < fileSize) {
                  if((n = imgStream.read(bytes, off, fileSize - off)) < 0) {
                     throw new java.io.EOFException();
                  }
                  off += n;
               }
            } else {
               InputStream is = imgStream = fconn.openInputStream();
               bytes = resizeImage(is, fileSize);
            }
         } catch (Exception e) {
            bytes = null;
         } finally {
            TextUtils.closeQuietly(imgStream);
            TextUtils.closeQuietly(fconn);
         }
      }

      return bytes;
   }

   /**
    * Resizes only when CBase.supportsImageProcessing() is true, loading the resizer class by name
    * at runtime; any Throwable is logged and null returned.
    */
   private static byte[] resizeImage(InputStream inSteam, int fileSize) {
      byte[] result = null;
      if(CBase.supportsImageProcessing()) {
         try {
            unnamed.ImageResizer resizer = (unnamed.ImageResizer) Class.forName("eo").newInstance();
            result = resizer.resize(inSteam, fileSize, 300);
         } catch (Throwable t) {
            MessengerController2.logError("FileExplorer", "Error resizing image", t);
         }
      }

      return result;
   }

   public final FileNode getCurrentFolder() {
      return this.currentFolder == null?this.rootFolder:this.currentFolder;
   }

   /**
    * null clears the saved path; a node without a parent, such as the root, leaves it unchanged.
    */
   private void setCurrentFolder(FileNode folder) {
      this.currentFolder = folder;
      if(folder == null) {
         this.settings.setDefaultFileExplorerPath(null);
      } else if(folder.getParent() != null) {
         this.settings.setDefaultFileExplorerPath(folder.getUrl());
      }
   }

   static void loadFolderFrom(FileExplorer explorer, FileNode folder) {
      explorer.loadFolder(folder);
   }

   static byte[] loadImageBytesFrom(FileExplorer explorer, FileNode node, int maxBytes) {
      return explorer.loadImageBytes(node, maxBytes);
   }

   // Reads the dimensions from the JPEG's SOF0 header and checks them against the pixel budget
   static boolean isJpegWithinSize(FileExplorer explorer, byte[] data, int maxPixels) {
      boolean result = false;
      int marker = 0;
      ++marker;
      // The data must begin with 0xFF 0xD8, the JPEG start marker; otherwise the result is false.
      if((255 & data[marker - 1]) == 255) {
         ++marker;
         if((255 & data[marker - 1]) == 216) {
            // Left at Integer.MAX_VALUE when no 192 segment is found, so the product then exceeds
            // any int budget and the result is false.
            int x = Integer.MAX_VALUE;
            int y = Integer.MAX_VALUE;

            // Each segment is 0xFF, an id byte and a big-endian length that counts its own two
            // bytes, hence the skip of markerSize - 2. At id 192 one byte is skipped and two
            // 16-bit sizes are read; data that ends mid-scan throws
            // ArrayIndexOutOfBoundsException.
            while((255 & data[marker++]) == 255) {
               int markerId = 255 & data[marker];
               ++marker;
               int markerSize = (255 & data[marker]) << 8 | 255 & data[marker + 1];
               marker += 2;
               if(markerId == 192) {
                  ++marker;
                  x = (255 & data[marker]) << 8 | 255 & data[marker + 1];
                  y = (255 & data[marker + 2]) << 8 | 255 & data[marker + 3];
                  break;
               }

               marker += markerSize - 2;
            }

            // The long product avoids overflow: 640 by 480 gives 307200, which fits a 1000000
            // budget.
            if((long)y * x <= maxPixels) {
               result = true;
            }
         }
      }

      return result;
   }

   static void notifyImageLoaded(FileExplorer explorer, byte[] data, Image image) {
      // Memory is collected before the listeners, in registration order, receive the data and
      // image.
      System.gc();

      for(int i = 0; i < explorer.listeners.size(); ++i) {
         FileExplorerListener listener = (FileExplorerListener)explorer.listeners.elementAt(i);
         listener.onImageLoaded(data, image);
      }

   }
}
