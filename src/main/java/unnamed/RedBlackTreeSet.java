/*
 * Keeps distinct objects in comparator order in a red-black tree, plus a Hashtable from each
 * element to its node, so contains, remove, successor and predecessor find a node without a tree
 * search. add and remove change the tree and the index together, then restore the colour rules
 * with rotations. One black sentinel node stands for every missing child and for the root's
 * parent. Membership comes from equals and hashCode; position comes only from the comparator.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RedBlackTreeSet
{
  /**
   * deleteNode can move an element into another node, so it re-puts that element's entry to keep
   * every mapping on a node that is still linked.
   */
  private final Hashtable index = new Hashtable();
  /**
   * Its constructor leaves it black and linked to itself; deleteNode may set its parent so that
   * fixAfterDeletion can climb from it.
   */
  private final TreeNode2 sentinel = new TreeNode2();
  private final Comparer comparator;
  private TreeNode2 root = sentinel;
  private int size = 0;

  public RedBlackTreeSet(final Comparer comparator)
  {
    if (comparator == null)
    {
      throw new IllegalArgumentException();
    }
    this.comparator = comparator;
  }

  public final Comparer getComparator()
  {
    return this.comparator;
  }

  public final int size()
  {
    return this.size;
  }

  public final boolean isEmpty()
  {
    return this.size == 0;
  }

  public final synchronized void clear()
  {
    this.root = this.sentinel;
    this.size = 0;
    this.index.clear();
  }

  public final synchronized boolean contains(final Object element)
  {
    // Uses equals and hashCode, not the comparator; Hashtable throws NullPointerException for a
    // null key, so add and contains reject null.
    final boolean contains = this.index.containsKey(element);
    return contains;
  }

  /**
   * Appends in ascending comparator order.
   */
  public final synchronized void addAllTo(final Vector vector)
  {
    inorder(root, vector, true);
  }

  public final synchronized Enumeration elements()
  {
    final Vector vector = new Vector();
    // The enumeration walks a fresh Vector, so later changes to the set do not affect it.
    inorder(root, vector, true);
    return vector.elements();
  }

  /**
   * Visits left subtree, node, then right subtree, which gives ascending order; the recursion is
   * as deep as the tree is tall.
   */
  private void inorder(final TreeNode2 node, final Vector v, final boolean content)
  {
    if (node != sentinel)
    {
      inorder(node.left, v, content);
      final Object e = content ? node.element : node;
      v.addElement(e);
      inorder(node.right, v, content);
    }
  }

  public final synchronized Object successor(final Object element)
  {
    final TreeNode2 node = (TreeNode2) index.get(element);
    if (node == null)
    {
      return null;
    }
    final TreeNode2 succ = successorNode(node);
    return succ == sentinel ? null : succ.element;
  }

  /**
   * With a right subtree, the successor is its leftmost node; otherwise it climbs while the node
   * is a right child. For root 2 with children 1 and 3, node 1 returns 2 at once, while node 3
   * climbs past 2 to the sentinel, which callers turn into null.
   */
  private TreeNode2 successorNode(final TreeNode2 node)
  {
    if (node.right != sentinel)
    {
      return minNode(node.right);
    }
    TreeNode2 n = node;
    TreeNode2 parent = n.parent;
    while ((parent != sentinel) && (n == parent.right))
    {
      n = parent;
      parent = parent.parent;
    }
    return parent;
  }

  public final synchronized Object predecessor(final Object element)
  {
    final TreeNode2 node = (TreeNode2) index.get(element);
    if (node == null)
    {
      return null;
    }
    final TreeNode2 pred = predecessorNode(node);
    return pred == sentinel ? null : pred.element;
  }

  private TreeNode2 predecessorNode(final TreeNode2 node)
  {
    if (node.left != sentinel)
    {
      return maxNode(node.left);
    }
    TreeNode2 n = node;
    TreeNode2 parent = n.parent;
    while ((parent != sentinel) && (n == parent.left))
    {
      n = parent;
      parent = parent.parent;
    }
    return parent;
  }

  public final synchronized Object firstElement()
  {
    final TreeNode2 min = minNode(root);
    // On an empty set, minNode(sentinel) stops at once because the sentinel's left link is itself,
    // so null is returned.
    return min == sentinel ? null : min.element;
  }

  private TreeNode2 minNode(final TreeNode2 other)
  {
    TreeNode2 node = other;
    while (node.left != sentinel)
    {
      node = node.left;
    }
    return node;
  }

  public final synchronized Object lastElement()
  {
    final TreeNode2 max = maxNode(root);
    return max == sentinel ? null : max.element;
  }

  private TreeNode2 maxNode(final TreeNode2 other)
  {
    TreeNode2 node = other;
    while (node.right != sentinel)
    {
      node = node.right;
    }
    return node;
  }

  /**
   * y takes x's place and its left subtree becomes x's right, so in-order sequence is unchanged;
   * x.right must be a real node.
   */
  private void rotateLeft(final TreeNode2 x)
  {
    final TreeNode2 y = x.right;
    x.right = y.left;
    if (y.left != sentinel)
    {
      y.left.parent = x;
    }
    y.parent = x.parent;
    if (x.parent == sentinel)
    {
      root = y;
    }
    else if (x == x.parent.left)
    {
      x.parent.left = y;
    }
    else
    {
      x.parent.right = y;
    }
    y.left = x;
    x.parent = y;
  }

  private void rotateRight(final TreeNode2 x)
  {
    final TreeNode2 y = x.left;
    x.left = y.right;
    if (y.right != sentinel)
    {
      y.right.parent = x;
    }
    y.parent = x.parent;
    if (x.parent == sentinel)
    {
      root = y;
    }
    else if (x == x.parent.right)
    {
      x.parent.right = y;
    }
    else
    {
      x.parent.left = y;
    }
    y.right = x;
    x.parent = y;
  }

  public final synchronized void add(final Object element)
  {
    if (index.containsKey(element))
    {
      return;
    }
    final TreeNode2 x = new TreeNode2();
    x.element = element;
    this.index.put(element, x);
    this.size++;
    TreeNode2 y = sentinel;
    TreeNode2 z = root;
    while (z != sentinel)
    {
      y = z;
      // Ties go right, so an element that compares equal to a stored one but differs by equals
      // sorts after it.
      if (comparator.compare(x.element, z.element) < 0)
      {
        z = z.left;
      }
      else
      {
        z = z.right;
      }
    }
    x.parent = y;
    if (y == sentinel)
    {
      root = x;
    }
    else if (comparator.compare(x.element, y.element) < 0)
    {
      y.left = x;
    }
    else
    {
      y.right = x;
    }
    x.left = sentinel;
    x.right = sentinel;
    // A red node with sentinel leaves keeps every path's black count; only a red parent can break
    // the rules.
    x.red = true;
    fixAfterInsertion(x);
  }

  /**
   * A red parent is never the root, so the grandparent is real. A red uncle means recolouring and
   * moving up two levels; a black uncle means one or two rotations, after which the parent is
   * black and the loop ends.
   */
  private void fixAfterInsertion(TreeNode2 x)
  {
    while (x.parent.red)
    {
      if (x.parent == x.parent.parent.left)
      {
        final TreeNode2 y = x.parent.parent.right;
        if (y.red)
        {
          x.parent.red = false;
          y.red = false;
          x.parent.parent.red = true;
          x = x.parent.parent;
        }
        else
        {
          if (x == x.parent.right)
          {
            x = x.parent;
            rotateLeft(x);
          }
          x.parent.red = false;
          x.parent.parent.red = true;
          rotateRight(x.parent.parent);
        }
      }
      else
      {
        final TreeNode2 y = x.parent.parent.left;
        if (y.red)
        {
          x.parent.red = false;
          y.red = false;
          x.parent.parent.red = true;
          x = x.parent.parent;
        }
        else
        {
          if (x == x.parent.left)
          {
            x = x.parent;
            rotateRight(x);
          }
          x.parent.red = false;
          x.parent.parent.red = true;
          rotateLeft(x.parent.parent);
        }
      }
    }
    // Recolouring under a red uncle can turn the root red.
    root.red = false;
  }

  public final synchronized boolean remove(final Object element)
  {
    final TreeNode2 z = (TreeNode2) this.index.get(element);
    if (z == null)
    {
      return false;
    }
    // deleteNode may re-map the successor's element to z; the removed element's key differs from
    // it, so dropping that key afterwards leaves the new mapping in place.
    deleteNode(z);
    this.size--;
    this.index.remove(element);
    return true;
  }

  /**
   * y is the node actually unlinked: z itself, or z's successor when z has two children; that
   * successor has no left child, so y has at most one real child x.
   */
  private void deleteNode(TreeNode2 z)
  {
    TreeNode2 y = z;
    if (z.left != sentinel && z.right != sentinel)
    {
      y = successorNode(z);
    }
    TreeNode2 x;
    if (y.left != sentinel)
    {
      x = y.left;
    }
    else
    {
      x = y.right;
    }
    // Set even when x is the sentinel, because fixAfterDeletion reads x.parent.
    x.parent = y.parent;
    if (y.parent == sentinel)
    {
      root = x;
    }
    else if (y == y.parent.left)
    {
      y.parent.left = x;
    }
    else
    {
      y.parent.right = x;
    }
    if (y != z)
    {
      // z stays in the tree holding y's element, so the index entry must follow it.
      z.element = y.element;
      this.index.put(z.element, z);
    }
    // Unlinking a red node leaves black counts intact.
    if (!y.red)
    {
      fixAfterDeletion(x);
    }
  }

  /**
   * x carries an extra black. A red sibling is rotated up to give a black one; a sibling with two
   * black children turns red and passes the extra black up; otherwise rotations absorb it and x
   * becomes the root to end the loop.
   */
  private void fixAfterDeletion(TreeNode2 x)
  {
    while ((x != root) && (!x.red))
    {
      if (x == x.parent.left)
      {
        TreeNode2 w = x.parent.right;
        if (w.red)
        {
          w.red = false;
          x.parent.red = true;
          rotateLeft(x.parent);
          w = x.parent.right;
        }
        if (w.left.red || w.right.red)
        {
          if (!w.right.red)
          {
            w.left.red = false;
            w.red = true;
            rotateRight(w);
            w = x.parent.right;
          }
          w.red = x.parent.red;
          x.parent.red = false;
          w.right.red = false;
          rotateLeft(x.parent);
          x = root;
        }
        else
        {
          w.red = true;
          x = x.parent;
        }
      }
      else
      {
        TreeNode2 w = x.parent.left;
        if (w.red)
        {
          w.red = false;
          x.parent.red = true;
          rotateRight(x.parent);
          w = x.parent.left;
        }
        if (w.right.red || w.left.red)
        {
          if (!w.left.red)
          {
            w.right.red = false;
            w.red = true;
            rotateLeft(w);
            w = x.parent.left;
          }
          w.red = x.parent.red;
          x.parent.red = false;
          w.left.red = false;
          rotateRight(x.parent);
          x = root;
        }
        else
        {
          w.red = true;
          x = x.parent;
        }
      }
    }
    x.red = false;
  }
}
