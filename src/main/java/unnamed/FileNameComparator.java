/*
 * Orders FileNodes so folders, whose names end in '/', sort apart from files, then by
 * case-insensitive name.
 */
package unnamed;

final class FileNameComparator implements ObjectComparator {
   FileNameComparator(FileNode node) {
   }

   public final int compare(Object object1, Object object2) {
      FileNode f1 = (FileNode)object1;
      FileNode f2 = (FileNode)object2;
      char c1 = FileNode.nameOf(f1).charAt(FileNode.nameOf(f1).length() - 1);
      char c2 = FileNode.nameOf(f2).charAt(FileNode.nameOf(f2).length() - 1);
      int result = 0;
      // 47 is '/': a folder against a file compares last characters, e.g. '/' minus 'g' is
      // negative, so "a/" precedes "b.png".
      if(c1 == 47 || c2 == 47) {
         result = c1 - c2;
      }

      if(result != 0) {
         return result;
      } else {
         String s1 = FileNode.nameOf(f1).toLowerCase();
         String s2 = FileNode.nameOf(f2).toLowerCase();
         return s1.compareTo(s2);
      }
   }
}
