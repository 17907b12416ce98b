/*
 * Orders sibling FileNodes. When either name ends in "/", the last characters decide first. For
 * "a/" versus "b.jpg", '/' (47) minus 'g' (103) is negative, so the folder sorts first. Otherwise
 * names compare ignoring case.
 */
package unnamed;

final class FileOrderComparator implements Comparer {
    private final FileNode owner;

    FileOrderComparator(FileNode owner) {
        this.owner = owner;
    }

    public final int compare(Object a, Object b) {
        FileNode fa = (FileNode) a;
        FileNode fb = (FileNode) b;
        char sa = FileNode.nameOf(fa).charAt(FileNode.nameOf(fa).length() - 1);
        char sb = FileNode.nameOf(fb).charAt(FileNode.nameOf(fb).length() - 1);
        int diff = 0;
        if (sa == '/' || sb == '/') {
            diff = sa - sb;
        }
        return diff != 0 ? diff : FileNode.nameOf(fa).toLowerCase().compareTo(FileNode.nameOf(fb).toLowerCase());
    }
}
