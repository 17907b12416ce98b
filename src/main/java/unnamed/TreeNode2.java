/*
 * Tree node; a new node is black with every link pointing to itself.
 */
package unnamed;

final class TreeNode2
{
  boolean red;
  TreeNode2 left = this;
  TreeNode2 right = this;
  TreeNode2 parent = this;
  Object element;

  public TreeNode2()
  {
    this.red = false;
  }
}
