/*
 * A node of the file tree built by FileBrowser, whose name is one path segment, with folders
 * ending in "/". The type code set by FileBrowser.createEntry is 0 for folders. Children are
 * created lazily in a RedBlackTreeSet ordered by one static FileOrderComparator, made by the first
 * node constructed. Paths and URLs are built by joining ancestor names. The stale flag makes
 * isExpanded false until reset clears it, which forces a fresh listing.
 */
package unnamed;

import java.util.Enumeration;

public final class FileNode {

    /**
     * Shared by every node and its children set; it is created once, by the first node
     * constructed.
     */
    private static Comparer sorter;
    private final FileNode parent;
    private final int type;
    private String name;
    private RedBlackTreeSet children;
    private boolean stale;

    /**
     * File constructor.
     */
    public FileNode(FileNode parent, String name, int type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        if (sorter == null) {
            sorter = new FileOrderComparator(this);
        }
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Add a child to this file.
     */
    public final synchronized void addChild(FileNode child) {
        // children stays null until the first child arrives, so null means unlisted or empty.
        if (this.children == null) {
            this.children = new RedBlackTreeSet(sorter);
        }
        this.children.add(child);
    }

    public final synchronized void removeChild(FileNode child) {
        if (this.children != null) {
            this.children.remove(child);
            // An emptied set goes back to null, so elements returns null and isExpanded becomes
            // false.
            if (this.children.isEmpty()) {
                this.children = null;
            }
        }
    }

    /**
     * Get an enumeration of this files children. If this is a file this could be null.
     */
    public final Enumeration elements() {
        return (children == null) ? null : children.elements();
    }

    /**
     * Check if this file is expanded.
     */
    public final boolean isExpanded() {
        // A listed folder with no entries never counts as expanded, so loadDirectory lists it
        // again on each visit.
        return !isFile() && children != null && !stale;
    }

    public final synchronized void reset() {
        stale = false;
        // Non-root nodes drop all children. The root keeps its children, which come from
        // FileSystemRegistry, and resets each of them, clearing their listings.
        if (parent != null) {
            children = null;
        } else if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Object child = e.nextElement();
                if (child instanceof FileNode) {
                    ((FileNode) child).reset();
                }
            }
        }
    }

    /**
     * Is this file a file?
     */
    public final boolean isFile() {
        return getType() != 0;
    }


    /**
     * Get the file URL of this node.
     */
    public final String toUrl() {
        String url = "file:///" + getPath();
        if (type == 0 && !url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }

    /**
     * Get path relative to the root.
     */
    public final String getPath() {
        StringBuffer sb = new StringBuffer();
        if (getParent() != null && getParent().getPath() != null) {
            sb.append(getParent().getPath());
        }
        sb.append(name);
        return sb.toString();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("File {");
        sb.append(" name: ");
        sb.append(name);
        sb.append(" path: ");
        sb.append(getPath());
        sb.append(" type: ");
        sb.append(getType());
        sb.append(" isFile: ");
        sb.append(isFile());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Get our parent.
     */
    public final FileNode getParent() {
        return this.parent;
    }

    private int getType() {
        return type;
    }

    public final void setStale(boolean stale) {
        this.stale = stale;
    }

    public final boolean isStale() {
        return stale;
    }

    static String nameOf(FileNode node) {
        return node.name;
    }
}
