package unnamed;

/**
 * Represents an item of the users contact list, either a group
 * or a contact. It is used to maintain a uniform interface for
 * the tree items.
 */
public interface TreeNode {

  /**
   * A text item returns whatever setParent last gave it.
   */
  public TreeNode3 getParent();

  /**
   * A text item reports its parent's depth; the group adapter always reports 0.
   */
  public int getDepth();

  /**
   * Sets the expanded state of the item.
   */
  public void setExpanded(boolean expand);

  /**
   * @return flag to indicate whether an item is selectable
   * a unselectable node is usually an text item
   */
  public boolean isSelectable();
}
