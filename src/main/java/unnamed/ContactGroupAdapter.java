/*
 * Builds a combined child list for a wrapped tree node: an optional extra item comes first, then
 * an optional child group, then the wrapped node's own children. Index, sibling, count and lookup
 * methods add these offsets before delegating to the wrapped node or the child group. The extra
 * item and child group are read and written under this object's lock.
 */
package unnamed;

import java.util.Vector;

/**
 * Wraps a tree node and puts an optional extra item and an optional
 * child group in front of its children.
 */
public final class ContactGroupAdapter extends TreeNode3 {
  private AdView extraItem;
  private GroupNode childGroup;
  private final TreeNode3 wrapped;

  public ContactGroupAdapter(final TreeNode3 node) {
    super("AdContactGroupNodeAdapter");

    this.wrapped = node;
    // The wrapped node reports this adapter as its parent, while the adapter itself becomes a top
    // node with no parent; getDepth returns 0 to match.
    this.wrapped.setParent(this);
    setParent(null);
  }

  private synchronized GroupNode getChildGroup() {
    return childGroup;
  }
  public final synchronized void  addGroup(final GroupNode group) {
    this.childGroup = group;
    group.setParent(this);
  }
  public final synchronized void setAd(final AdView item) {
    this.extraItem = item;
  }
  public final synchronized AdView getExtraItem() {
    return extraItem;
  }
  public final TreeNode3 getWrapped() {
    return wrapped;
  }
  public final boolean isDirect() {
    return wrapped.isDirect();
  }
  public final int indexOf(final TreeNode item, final boolean visible) {
    final AdView ab = getExtraItem();

    // the extra item is always first
    if (item instanceof AdView) {
      return 0;
    }
    final GroupNode groupNode = getChildGroup();
    final int indexOffset = ab != null ? 1 : 0;
    int index;
    // decorated contacts and text items belong to the child group
    if (item instanceof ContactDecorator || item instanceof TextItem) {
      // Decorated contacts and text items are counted inside the child group, so a child group is
      // expected to be set when such items are passed.
      index = groupNode.indexOf(item, visible) + indexOffset;
    } else if (groupNode != null && !groupNode.isEmpty()) {
      // Wrapped items come after the extra item and every counted item of a non-empty group. For
      // example, an extra item, three group items and wrapped index 2 give 2 + 1 + 3 = 6.
      index = wrapped.indexOf(item, visible) + indexOffset + groupNode.countItems(visible);
    } else {
      index = wrapped.indexOf(item, visible) + indexOffset;
    }
    return index;
  }
  public final TreeNode nextSibling(final TreeNode current) {
    final GroupNode childGroup = getChildGroup();
    if (current == getExtraItem()) {
      return childGroup != null ? childGroup : wrapped.getFirstChild();
    } else if (current == this.childGroup) {
      return wrapped.getFirstChild();
    } else {
      return wrapped.nextSibling(current);
    }
  }
  public final TreeNode previousSibling(final TreeNode node) {
    final AdView extra = getExtraItem();
    final GroupNode groupNode = getChildGroup();
    if (node == extra) {
      return null;
    } else if (node == groupNode) {
      return extra != null ? (TreeNode)extra : null;
    } else {
      return wrapped.previousSibling(node);
    }
  }
  public final void setListener(final DirtyListener listener) {
    if (getChildGroup() != null) {
      this.childGroup.setListener(listener);
    }
    wrapped.setListener(listener);
  }
  public final void setChangeListener(final Clearable filter) {
    if ( getChildGroup() != null) {
      this.childGroup.setChangeListener(filter);
    }
    wrapped.setChangeListener(filter);
  }
  public final int countItems(final boolean visible) {
    int size = wrapped.countItems(visible);

    // The extra item and child group are counted only when the wrapped node has items, so an empty
    // wrapped node yields 0. For example, 4 wrapped items, an extra item and 2 group items give 7.
    if (size > 0) {
      size += getExtraItem() != null ? 1 : 0;
      final GroupNode groupNode = getChildGroup();
      if (groupNode != null) {
        size += groupNode.countItems(visible);
      }
    }
    return size;
  }
  public final TreeNode getFirstChild() {
    final AdView ab = getExtraItem();
    if (ab != null) {
      return ab;
    }
    final TreeNode3 childGroup2 = getChildGroup();
    if (childGroup2 != null) { // then the child group
      return childGroup2;
    }

    return wrapped.getFirstChild();
  }
  public final TreeNode getLastChild(final boolean visible) {
    return wrapped.getLastChild(visible);
  }
  public final Vector getChildren() {
    final Vector children = wrapped.getChildren();
    final AdView ab = getExtraItem();
    int i = 0;
    if (ab != null) {
      children.insertElementAt(ab, i++);
    }

    final TreeNode3 childGroup2 = getChildGroup();
    if (childGroup2 != null) {
      children.insertElementAt(childGroup2, i);
    }

    return children;
  }
  public final Contact resolve(final ContactDecorator decorator) {
    final TreeNode3 childGroup2 = getChildGroup();
    if (childGroup2 != null) {
      final Vector flatItems = childGroup2.getFlatItems();
      // Vector.indexOf uses equals, which matches a decorator by its target, so the stored group
      // entry is returned; when there is no match, the decorator's own target is returned.
      final int index = flatItems.indexOf(decorator);
      if (index != -1) {
        return (Contact)flatItems.elementAt(index);
      }
    }

    return decorator.getTarget();
  }
  public final TreeNode getAt(final int index, final boolean visible) {
    if (index > countItems(visible)) {
      return null;
    }

    int i = getExtraItem() != null ? 1 : 0;
    if (index == 0) {
      return getFirstChild();
    }
    final GroupNode childGroup2 = getChildGroup();
    if (childGroup2 != null) {
      if (index == i) {
        return childGroup2;
      }
      i++; // for group
      // With an extra item and an open group whose countItems is 3, index 1 is the group, indexes
      // 2 and 3 map to group positions 0 and 1, and index 4 maps to wrapped position 0.
      if (childGroup2.isOpen()) {
        final int size = childGroup2.countItems(false);
        if ((index - i) < (size - 1)) {
          return childGroup2.getAt(index - i, false);
        }
        i += size - 1;
      }
    }
    return wrapped.getAt(index - i, visible);
  }
  public final int size() {
    int size = 0;
    size += getExtraItem() != null ? 1 : 0;

    final GroupNode childGroup2 = getChildGroup();
    size += childGroup2 != null ? childGroup2.size() : 0;

    return wrapped.size() + size;
  }
  public final int getDepth() {
    return 0;
  }
}
