/*
 * Browses the device file system through the FileConnection API and loads images chosen from it.
 * Entries form a FileNode tree under an unnamed root. The constructor fills that root from
 * FileSystemRegistry and then rebuilds the saved default path, or the photos directory property,
 * marking each rebuilt node stale. Directory listing and image loading are queued on a TaskQueue
 * as DirectoryLoadTask, ImageLoadTask and PathLoadTask, which call back through the static run
 * helpers. Results reach each registered FileBrowserListener as directory-changed or image-loaded
 * events. Every change of current directory, except to the root, is saved into AppSettings.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileBrowser {

    private final DeviceProfile capabilities;
    private final com.ralnerex.messenger.AppSettings host;
    private final FileNode root;
    private final Vector listeners;
    private final TaskQueue executor;
    private FileNode current;
    private final String separator = "/";

    public FileBrowser(com.ralnerex.messenger.AppSettings host, DeviceProfile capabilities) {
        this(host, capabilities, new TaskQueue());
    }

    private FileBrowser(com.ralnerex.messenger.AppSettings host, DeviceProfile capabilities, TaskQueue executor) {
        super();
        this.host = host;
        this.capabilities = capabilities;
        this.executor = executor;
        // The root has no parent, an empty name and type 0 (folder), so child paths start directly
        // with the root names.
        this.root = new FileNode(null, "", 0);
        this.listeners = new Vector();
        // Roots must be listed first because restoreDefaultDirectory looks up the first path
        // segment among the root's children.
        loadRoots();
        restoreDefaultDirectory();
    }

    private void restoreDefaultDirectory() {
        try {
            String defaultDirectory = this.host.getDefaultFileExplorerPath();
            if (null == defaultDirectory) {
                defaultDirectory = System.getProperty("fileconn.dir.photos");
            }
            if (null != defaultDirectory && !defaultDirectory.equals("") && defaultDirectory.startsWith("file:///")) {
                if (!defaultDirectory.endsWith("/")) {
                    defaultDirectory = defaultDirectory + "/";
                }
                defaultDirectory = defaultDirectory.substring("file:///".length());
                // folderCount is the index of the next slash, and the loop ends once no segment
                // remains.
                int folderCount = defaultDirectory.indexOf("/");
                FileNode parent = null;
                for (; folderCount != -1; folderCount = defaultDirectory.indexOf("/")) {
                    String rootName = defaultDirectory.substring(0, folderCount + 1);
                    if (parent == null) {
                        parent = findRoot(rootName);
                    } else {
                        parent = createEntry(parent, rootName);
                    }
                    parent.setStale(true);
                    defaultDirectory = defaultDirectory.substring(folderCount + 1);
                }
                setCurrentDirectory(parent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matching ignores case, so "e:/" finds a root named "E:/".
     */
    private FileNode findRoot(String name) {
        Enumeration e = this.root.elements();
        while (e.hasMoreElements()) {
            FileNode fileNode = (FileNode) e.nextElement();
            if (name.toLowerCase().equals(fileNode.getName().toLowerCase())) {
                return fileNode;
            }
        }
        return null;
    }

    public final void addListener(FileBrowserListener listener) {
        // Adding the same listener twice has no effect.
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    private void fireDirectoryChanged(FileNode path) {
        for (int i = 0; i < this.listeners.size(); i++) {
            Object listener = this.listeners.elementAt(i);
            // Non-listener entries are skipped here, while fireImageLoaded casts every entry.
            if (listener instanceof FileBrowserListener) {
                ((FileBrowserListener) listener).onDirectoryChanged(path);
            }
        }
    }

    /**
     * Both arguments are null when reading failed; image alone is null when the bytes were read
     * but not decoded.
     */
    private void fireImageLoaded(byte[] imageData, Image image) {
        System.gc();
        for (int i = 0; i < this.listeners.size(); i++) {
            ((FileBrowserListener) this.listeners.elementAt(i)).onImageLoaded(imageData, image);
        }
    }

    public final void loadDirectoryAsync(FileNode file) {
        this.executor.enqueue(new DirectoryLoadTask(this, file));
    }

    private void loadRoots() {
        // Without the file API the tree stays empty and current stays null, so getCurrentDirectory
        // returns the root.
        if (DeviceProfile.supportsFileApi()) {
            Enumeration roots = FileSystemRegistry.listRoots();
            FileNode rootNode = getRoot();
            addEntries(roots, rootNode);
            // On devices where isNokia() holds, root entries tagged "phone" or "card" are dropped
            // when the matching drive letter root is present.
            if ((this.capabilities).isNokia()) {
                pruneRootAlias(rootNode, "c:/", "phone");
                pruneRootAlias(rootNode, "d:/", "card");
            }
            setCurrentDirectory(rootNode);
        }
    }

    /**
     * If any child is named aliasPath, ignoring case, every child whose lower-cased name contains
     * aliasTag is removed. For roots "C:/", "Phone memory/" and "E:/", with "c:/" and "phone",
     * only "Phone memory/" goes. Matches are collected first and removed after the enumeration.
     */
    private static void pruneRootAlias(FileNode node, String aliasPath, String aliasTag) {
        boolean shouldHide = false;
        Vector omit = new Vector();
        Enumeration characters = (node).elements();
        while (characters.hasMoreElements()) {
            FileNode child = (FileNode) characters.nextElement();
            if (aliasPath.equals(child.getName().toLowerCase())) {
                shouldHide = true;
            }
            if (child.getName().toLowerCase().indexOf(aliasTag) > -1) {
                omit.addElement(child);
            }
        }
        if (shouldHide) {
            for (int i = 0; i < omit.size(); i++) {
                (node).removeChild((FileNode) omit.elementAt(i));
            }
        }
    }

    private void loadDirectory(FileNode path) {
        if (DeviceProfile.supportsFileApi()) {
            // A stale node is reset first, which drops its children so the listing below is read
            // again.
            if (path.isStale()) {
                path.reset();
            }
            if (!path.isExpanded()) {
                Enumeration entries = null;
                FileConnection fc = null;
                try {
                    // Any failure while opening or listing is swallowed, so the directory still
                    // becomes current and the event still fires, possibly with no entries.
                    fc = (FileConnection) javax.microedition.io.Connector.open(path.toUrl(), Connector.READ);
                    // A URL that is not a directory leaves entries null, which addEntries ignores.
                    if (fc.isDirectory()) {
                        entries = fc.list();
                    }
                    addEntries(entries, path);
                } catch (Exception e) {
                } finally {
                    // The connection is closed whether listing succeeded or not.
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception ignored) {}
                    }
                }
            }
            setCurrentDirectory(path);
            fireDirectoryChanged(path);
        }
    }

    private static void addEntries(Enumeration entries, FileNode parent) {
        if (entries != null) {
            while (entries.hasMoreElements()) {
                Object file = entries.nextElement();
                // Only String entries are added; FileConnection.list returns names, with folders
                // ending in "/".
                if (file instanceof String) {
                    createEntry(parent, (String) file);
                }
            }
        }
    }

    /**
     * Extensions are matched in lower case and without a dot, so "photojpg" counts as jpeg. The
     * folder test needs a trailing "/" and comes after the extension tests. Unsupported names
     * return null and are not added to the parent.
     */
    private static FileNode createEntry(FileNode parent, String file) {
        // type: 0 folder, 1 jpeg, 2 gif, 3 png, -1 unsupported
        int type;
        if (file.toLowerCase().endsWith("jpg") || file.toLowerCase().endsWith("jpeg")) {
            type = 1;
        } else if (file.toLowerCase().endsWith("png")) {
            type = 3;
        } else if (file.toLowerCase().endsWith("gif")) {
            type = 2;
        } else if (file.endsWith("/")) {
            type = 0;
        } else {
            type = -1;
        }

        if (type == -1) {
            return null;
        }
        FileNode newFile = new FileNode(parent, file, type);
        parent.addChild(newFile);
        return newFile;
    }

    public final void loadImageAsync(FileNode node) {
        // Without the file API nothing is queued and no listener is notified.
        if (DeviceProfile.supportsFileApi()) {
            this.executor.enqueue(new ImageLoadTask(this, node));
        }
    }

    public final void loadImageFromPathAsync(String url) {
        if (DeviceProfile.supportsFileApi()) {
            this.executor.enqueue(new PathLoadTask(this, url));
        }
    }

    private static String toFileUrl(String url) {
        String fileUrl = Utils.replace2(url, "\\", "/");
        if (!fileUrl.startsWith("file:///")) {
            fileUrl = "file:///" + fileUrl;
        }
        return fileUrl;
    }

    /**
     * Both limits come from free memory after a collection: with 1,800,000 bytes free, files up to
     * 300,000 bytes are read whole and images up to 200,000 pixels are decoded. Data that fails
     * the pixel check is still delivered, with a null image.
     */
    private void loadImage(String url) {
        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        int memLimit = (int) (freeMem / 6);
        int pixelLimit = (int) (freeMem / 9);
        byte[] data = readBytes(url, memLimit);
        if (data != null) {
            Image image = null;
            boolean fits = false;
            try {
                fits = fitsPixelLimit(data, pixelLimit);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            if (fits) {
                try {
                    image = Image.createImage(data, 0, data.length);
                } catch (IllegalArgumentException e) {
                }
            }
            fireImageLoaded(data, image);
        } else {
            fireImageLoaded(null, null);
        }
    }

    /**
     * Opens the file read-only (mode 1 is Connector.READ). Files under 512000000 bytes are read
     * whole when isNokiaSeriesTwo() holds or the size is within memLimit. Other files have their
     * stream passed to decodeScaled. Any exception returns null, and the finally block closes the
     * stream and the connection.
     */
    private byte[] readBytes(String url, int memLimit) {
        byte[] data = null;
        if (DeviceProfile.supportsFileApi()) {
            FileConnection fc = null;
            InputStream is = null;
            try {
                boolean isFileConn = false;
                fc = (FileConnection) javax.microedition.io.Connector.open(url, 1);
                int size = ((int) fc.fileSize());
                boolean isNokiaS2 = capabilities.isNokiaSeriesTwo();
                isFileConn = (size < 512000000 && (isNokiaS2 || size <= memLimit));
                if (isFileConn) {
                    is = fc.openInputStream();
                    data = new byte[size];
                    // read may return fewer bytes than asked, so the loop continues from off; a -1
                    // before size is reached throws EOFException, which makes the method return
                    // null.
                    for (int off = 0, n; off < size; off += n) {
                        if ((n = is.read(data, off, size - off)) < 0) {
                            throw new java.io.EOFException();
                        }
                    }
                } else {
                    InputStream fci = is = fc.openInputStream();
                    data = decodeScaled(fci, size);
                }
            } catch (Exception e) {
                // On failure, returns null.
                return null;
            } finally {
                Utils.closeQuietly(is);
                Utils.closeQuietly(fc);
            }
        }
        return data;
    }

    /**
     * The scaler class is loaded by name, so it is only resolved on devices that report JSR-234.
     * Any Throwable, including a missing class, returns null.
     */
    private static byte[] decodeScaled(InputStream fci, int size) {
        byte[] data = null;
        if (DeviceProfile.supportsJsr234()) {
            try {
                ImageScaler scaler = (ImageScaler) Class.forName("unnamed.JpegImageScaler").newInstance();
                data = scaler.scaleImage(fci, size, 300);
            } catch (Throwable e) {
            }
        }
        return data;
    }

    /**
     * Reads pixel dimensions from a JPEG header. The data must start with FF D8. The walk then
     * steps from marker to marker using each segment's two-byte big-endian length, which counts
     * the length bytes themselves. At SOF0 (C0) it skips the precision byte and reads height, then
     * width. A 640x480 image gives 307200, which fails a 200,000 limit. Non-JPEG data returns
     * false. A JPEG without SOF0 keeps both values at Integer.MAX_VALUE and also fails.
     */
    private static boolean fitsPixelLimit(byte[] data, int pixelLimit) {
        int maxWidth, maxHeight;
        maxWidth = maxHeight = Integer.MAX_VALUE;
        int index = 0;
        boolean jpegMagic = ((0xFF & data[index++]) == 0xFF &&
                             (0xFF & data[index++]) == 0xD8);
        if (jpegMagic) {
            // walk the JPEG segments until the SOF0 frame header
            while (((0xFF & data[index++]) == 0xFF)) {
                byte nextTag = (byte) (0xFF & data[index++]);
                int segmentLen = 0xFF & data[index++];
                segmentLen = (segmentLen << 8) | (0xFF & data[index++]);
                if (nextTag == (byte) 0xC0) {
                    index++;
                    maxHeight = (0xFF & data[index++]) << 8;
                    maxHeight |= (0xFF & data[index++]);
                    maxWidth = (0xFF & data[index++]) << 8;
                    maxWidth |= (0xFF & data[index]);
                    break;
                }
                index += segmentLen - 2;
            }
            // Widening to long keeps the product from overflowing int.
            return (long) maxWidth * maxHeight <= pixelLimit;
        }
        return false;
    }


    private FileNode getRoot() {
        return this.root;
    }

    public final FileNode getCurrentDirectory() {
        // Before any directory is set, the root stands in.
        return this.current == null ? getRoot() : this.current;
    }

    /**
     * Null clears the saved path. The root, which has no parent, leaves the saved path unchanged.
     * Any other node saves its file URL.
     */
    private void setCurrentDirectory(FileNode path) {
        this.current = path;
        if (null == this.current) {
            this.host.setDefaultFileExplorerPath(null);
        } else if (this.current.getParent() != null) {
            this.host.setDefaultFileExplorerPath(path.toUrl());
        }
    }

    /**
     * Static bridges called by the queued tasks to reach the private loaders.
     */
    static void runLoadDirectory(FileBrowser browser, FileNode path) {
        browser.loadDirectory(path);
    }

    static void runLoadImage(FileBrowser browser, String url) {
        browser.loadImage(url);
    }

    static String normalizeUrl(String url) {
        return toFileUrl(url);
    }
}
