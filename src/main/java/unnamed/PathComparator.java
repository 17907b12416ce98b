/*
 * Orders file nodes with directories, whose names end in '/', before other entries, then by
 * lower-cased name; the constructor argument is not kept.
 */
package unnamed;

final class PathComparator implements Comparer {
    PathComparator(FileNode fileNode) {
    }

    public final int compare(Object o, Object p) {
        FileNode fnode1 = ((FileNode) o), fnode2 = ((FileNode) p);
        char c1 = fnode1.nameOf(fnode1).charAt(fnode1.nameOf(fnode1).length() - 1);
        char c2 = fnode2.nameOf(fnode2).charAt(fnode2.nameOf(fnode2).length() - 1);
        int diff = 0;

        // directories are first
        if (c1 == '/' || c2 == '/')
            diff = (c1 == '/' ? 0 : 1) - (c2 == '/' ? 0 : 1);

        // "docs/" against "a.txt" gives 0 - 1 = -1; entries of the same kind fall through to name
        // order.
        if (diff != 0)
            return diff;
        else {
            String o1 = fnode1.nameOf(fnode1);
            String p1 = fnode2.nameOf(fnode2);
            
            return o1.toLowerCase().compareTo(p1.toLowerCase());
        }
    }
}
