package unnamed;

import com.ralnerex.messenger.StringParser;

/**
 * This is not a view-layer item. It represents a non-selectable text row
 * in the contact tree.
 */
public final class TextItem implements TreeNode {

  // =============
  // VARIABLES
  // =============
  private boolean expanded;
  private TreeNode3 parent;
  private final Object[] labels;

  // =============
  // CONSTRUCTORS
  // =============
  /**
   * Sole Constructor
   *
   */
  public TextItem(final String text) {
    // The text is parsed once here, and the same labels are returned on every call.
    final StringParser p = new StringParser(text);
    this.labels = p.parseAll(true);
  }

  public final Object[] getLabels() {
    return labels;
  }

  public final TreeNode3 getParent() {
    return parent;
  }

  public final void setParent(final TreeNode3 parent) {
    this.parent = parent;
  }

  /**
   * Requires setParent to have been called first; a text row sits at its parent's depth.
   */
  public final int getDepth() {
    return parent.getDepth();
  }

  // ===============================
  // IMPLEMENTS THE TREENODE
  // ===============================
  public final boolean isSelectable() {
    // A text row can never be selected.
    return false;
  }

  public final void setExpanded(final boolean expanded) {
    this.expanded = expanded;
  }
}
