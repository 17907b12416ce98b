/*
 * Keeps elements sorted by a caller-supplied ObjectComparator in a red-black tree. One black
 * sentinel node, NIL, stands for every empty child and for the root's parent. A Hashtable from
 * each element to its node is updated by add and remove together with the tree. Contains,
 * successor and predecessor lookups and removal therefore start straight from the node instead of
 * searching by comparison. Membership and duplicates follow equals and hashCode through the table,
 * while position in the order follows only the comparator. Insertion and removal use the classic
 * pointer-based red-black steps, each ending with a recolor-and-rotate pass that restores the
 * color rules.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sorted set kept in a red-black tree; a hashtable maps each element to its node.
 */
public final class RbTreeSet {
    /**
     * Maps each element to its RbNode; add and remove change it together with the tree, so both
     * always hold the same elements.
     */
    private final Hashtable table;
    private final ObjectComparator comparator;
    /**
     * The left and right links of NIL keep pointing to itself, which lets minNode and maxNode stop
     * on it. remove may set its parent.
     */
    private final RbNode NIL;
    /**
     * Equals NIL while the set is empty.
     */
    private RbNode root;
    private int size;

    /**
     * A null comparator is rejected with IllegalArgumentException. The root starts as the
     * sentinel, which means the set is empty.
     */
    public RbTreeSet(ObjectComparator comparator) {
        this.table = new Hashtable();
        this.root = (this.NIL = new RbNode());
        this.size = 0;
        if (comparator == null) throw new IllegalArgumentException();
        this.comparator = comparator;
    }

    public final ObjectComparator getComparator() {
        return comparator;
    }

    /*** Returns Actual Size of the collection ***/
    public final int size() {
        return size;
    }

    /*** Return whether collection is empty ***/
    public final boolean isEmpty() {
        if (size == 0) return true;
        else return false;
    }

    /*** Removes all elements from the collection ***/
    public final void clear() {
        // Dropping the root discards every node at once; the sentinel is kept and reused.
        root = NIL;
        size = 0;
        table.clear();
    }

    /*** Returns whether element is in the collection ***/
    public final boolean contains(Object object) {
        // Membership goes through the table, so it follows equals and hashCode, not the
        // comparator.
        return table.containsKey(object);
    }

    /**
     * Collects elements of the set into provided Vector in ascending order.
     *
     * @param vector Vector to fill with elements.
     */
    public final void collectInto(Vector vector) {
        collect(root, vector, true);
    }

    public final Enumeration elements() {
        Vector vector = new Vector();
        collect(root, vector, true);
        return vector.elements();
    }

    /**
     * In-order walk: recurse into the left subtree, emit the node, then loop into the right
     * subtree instead of recursing, so recursion depth follows left links only. With collectObject
     * false, the RbNode itself is added instead of its value.
     */
    private void collect(RbNode node, Vector vector, boolean collectObject) {
        while (node != NIL) {
            collect(node.left, vector, collectObject);
            vector.addElement(collectObject ? node.value : node);
            node = node.right;
        }
    }

    /**
     * Returns the element following the given one in sort order.
     *
     * @param object Element whose successor is wanted.
     * @return The next element, or null if the given element is not in the set or is the last one.
     */
    public final Object get(Object object) {
        // Successor search from the node found in the table. If the node has a right subtree, the
        // answer is that subtree's leftmost node; otherwise climb while coming up from a right
        // child, and the first ancestor reached from its left side is the successor. Example with
        // 2 at the root over 1 and 3: get(1) has no right child and its parent 2 holds it on the
        // left, so 2 is returned. get(3) climbs past the root to NIL and yields null.
        RbNode node = (RbNode) table.get(object);
        if (node == null) return null;
        RbNode NODE1 = node;
        if (NODE1.right != NIL) {
            NODE1 = minNode(NODE1.right);
        } else {
            RbNode NODE2 = NODE1.parent;
            while (NODE2 != NIL && NODE1 == NODE2.right) {
                NODE1 = NODE2;
                NODE2 = NODE2.parent;
            }
            NODE1 = NODE2;
        }
        if (NODE1 == NIL) return null;
        return NODE1.value;
    }

    /*** Returns element preceding that given element, null if no match ***/
    public final Object higher(Object object) {
        // Mirror of get: the largest node of the left subtree, or else the first ancestor reached
        // from its right side. In the tree over 1, 2, 3, higher(2) gives 1 and higher(1) gives
        // null.
        RbNode node = (RbNode) table.get(object);
        if (node == null) return null;
        RbNode NODE1 = node;
        if (NODE1.left != NIL) {
            NODE1 = maxNode(NODE1.left);
        } else {
            RbNode NODE2 = NODE1.parent;
            while (NODE2 != NIL && NODE1 == NODE2.left) {
                NODE1 = NODE2;
                NODE2 = NODE2.parent;
            }
            NODE1 = NODE2;
        }
        if (NODE1 == NIL) return null;
        return NODE1.value;
    }

    /*** Returns first element in the collection, null if none ***/
    public final Object firstElement() {
        // On an empty set the root is NIL, and because NIL.left points to NIL, minNode returns NIL
        // at once, giving null.
        RbNode node = minNode(root);
        if (node == NIL) return null;
        return node.value;
    }

    /**
     * Walks the tree looking for lowest node.
     * Utility function to get least node under given one.
     */
    private RbNode minNode(RbNode node) {
        // The leftmost node of a subtree holds its smallest element under the comparator.
        while (node.left != NIL) {
            node = node.left;
        }
        return node;
    }

    /*** Returns last element in the collection, null if none ***/
    public final Object lastElement() {
        // The same self-link on NIL.right makes an empty set return null here.
        RbNode node = maxNode(root);
        if (node == NIL) return null;
        return node.value;
    }

    /**
     * Walks the tree looking for highest node.
     * Utility function to get greates node under given one.
     */
    private RbNode maxNode(RbNode node) {
        while (node.right != NIL) {
            node = node.right;
        }
        return node;
    }

    /**
     * Rotates the subtree left around the given node.
     */
    private void rotateLeft(RbNode node) {
        // Requires node.right to be a real node. That child rises into node's place, node becomes
        // its left child, and the child's former left subtree becomes node's right subtree.
        RbNode right = node.right;
        node.right = right.left;
        if (right.left != NIL) {
            right.left.parent = node;
        }
        // The rising child takes over node's link from its parent, or becomes the root when node's
        // parent is the sentinel.
        right.parent = node.parent;
        if (node.parent == NIL) {
            root = right;
        } else if (node == node.parent.left) {
            node.parent.left = right;
        } else {
            node.parent.right = right;
        }
        right.left = node;
        node.parent = right;
    }

    /**
     * Rotates the subtree right around the given node.
     */
    private void rotateRight(RbNode node) {
        // Mirror of rotateLeft: node.left must be a real node, and it takes node's place with node
        // as its right child.
        RbNode left = node.left;
        node.left = left.right;
        if (left.right != NIL) {
            left.right.parent = node;
        }
        left.parent = node.parent;
        if (node.parent == NIL) {
            root = left;
        } else if (node == node.parent.right) {
            node.parent.right = left;
        } else {
            node.parent.left = left;
        }
        left.right = node;
        node.parent = left;
    }

    /*** Adds element to the collection ***/
    public final void add(Object object) {
        // An element already present by equals is ignored, so size counts only distinct elements.
        if (table.containsKey(object)) return;
        RbNode node = new RbNode();
        node.value = object;
        table.put(object, node);
        RbTreeSet treeSet = this;
        treeSet.size++;
        /**
         * Find the insertion point.
         */
        RbNode y = treeSet.NIL;
        // Descends from the root, keeping y as the last real node visited. A comparison of 0 goes
        // right, so elements the comparator calls equal are all kept, and a later one sorts after
        // an earlier one.
        RbNode x = treeSet.root;
        while (x != treeSet.NIL) {
            y = x;
            if (treeSet.comparator.compare(node.value, x.value) < 0) {
                x = x.left;
            } else {
                x = x.right;
            }
        }
        /**
         * Add the node
         */
        node.parent = y;
        if (y == treeSet.NIL) {
            treeSet.root = node;
        } else {
            // Repeats the last comparison of the descent to choose which empty side of y takes the
            // node.
            if (treeSet.comparator.compare(node.value, y.value) < 0) {
                y.left = node;
            } else {
                y.right = node;
            }
        }
        // The new node is red with sentinel children. This leaves black heights unchanged, so the
        // only rule that can break is a red node under a red parent.
        node.left = treeSet.NIL;
        node.right = treeSet.NIL;
        node.red = true;
        /**
         * Rebalance tree if needed
         */
        RbNode x1 = node;
        RbTreeSet treeSet1 = this;
        // Loops while the node and its parent are both red. The root's parent is the black
        // sentinel, so the loop stops at the root. A red parent is never the root, so the
        // grandparent is a real node.
        while (x1.parent.red) {
            if (x1.parent == x1.parent.parent.left) {
                RbNode y1 = x1.parent.parent.right;
                // Red uncle: move the grandparent's black down to the parent and uncle, make the
                // grandparent red, and continue from it two levels up.
                if (y1.red) {
                    x1.parent.red = false;
                    y1.red = false;
                    x1.parent.parent.red = true;
                    x1 = x1.parent.parent;
                } else {
                    // Black uncle with the node as an inner child: rotate at the parent so the
                    // conflict lies on the outside, then handle it as the outer case.
                    if (x1 == x1.parent.right) {
                        x1 = x1.parent;
                        treeSet1.rotateLeft(x1);
                    }
                    // Outer case: the parent turns black and rotates up over the red grandparent,
                    // which ends the loop.
                    x1.parent.red = false;
                    x1.parent.parent.red = true;
                    treeSet1.rotateRight(x1.parent.parent);
                }
            } else {
                RbNode y2 = x1.parent.parent.left;
                if (y2.red) {
                    x1.parent.red = false;
                    y2.red = false;
                    x1.parent.parent.red = true;
                    x1 = x1.parent.parent;
                } else {
                    if (x1 == x1.parent.left) {
                        x1 = x1.parent;
                        treeSet1.rotateRight(x1);
                    }
                    // Mirrored outer case. Inserting 1, 2, 3 in order puts 3 red under red 2,
                    // which is the right child of 1 with a NIL uncle. So 2 turns black, 1 turns
                    // red, and rotateLeft(1) makes 2 the root over 1 and 3.
                    x1.parent.red = false;
                    x1.parent.parent.red = true;
                    treeSet1.rotateLeft(x1.parent.parent);
                }
            }
        }
        // The red-uncle case can leave the root red; making it black adds one black to every path
        // alike.
        treeSet1.root.red = false;
    }

    /*** Removes object from collection ***/
    public final boolean remove(Object object) {
        // Finding the node through the table avoids a comparator search; a missing element returns
        // false with nothing changed.
        RbNode node = (RbNode) table.get(object);
        if (node == null) return false;
        RbNode z = node;
        RbTreeSet treeSet = this;
        RbNode x;
        RbNode y;
        /**
         * Remove node
         */
        if (z.left == treeSet.NIL || z.right == treeSet.NIL) {
            y = z;
        } else {
            RbNode NODE1 = z;
            if (NODE1.right != treeSet.NIL) {
                NODE1 = treeSet.minNode(NODE1.right);
            } else {
                RbNode NODE2 = NODE1.parent;
                while (NODE2 != treeSet.NIL && NODE1 == NODE2.right) {
                    NODE1 = NODE2;
                    NODE2 = NODE2.parent;
                }
                NODE1 = NODE2;
            }
            y = NODE1;
        }
        // x is y's only possible child and may be the sentinel.
        if (y.left != treeSet.NIL) {
            x = y.left;
        } else {
            x = y.right;
        }
        // Set even when x is NIL, so the fix-up loop can reach x's parent through the sentinel.
        x.parent = y.parent;
        if (y.parent == treeSet.NIL) {
            treeSet.root = x;
        } else {
            if (y == y.parent.left) {
                y.parent.left = x;
            } else {
                y.parent.right = x;
            }
        }
        // When the successor was unlinked, its value moves into z's node and the table entry for
        // that value is pointed at z. The entry for the removed element still maps to z until the
        // end of this method.
        if (y != z) {
            z.value = y.value;
            treeSet.table.put(z.value, z);
        }
        /**
         * Rebalance tree if needed
         */
        if (!y.red) {
            RbNode x2 = x;
            RbTreeSet treeSet2 = this;
            while (x2 != treeSet2.root && !x2.red) {
                if (x2 == x2.parent.left) {
                    RbNode w = x2.parent.right;
                    // Red sibling: recolor it and rotate at the parent so that x gets a black
                    // sibling, which leads into one of the cases below.
                    if (w.red) {
                        w.red = false;
                        x2.parent.red = true;
                        treeSet2.rotateLeft(x2.parent);
                        w = x2.parent.right;
                    }
                    // Sibling with a red child: if only its near (left) child is red, rotate the
                    // sibling right so its far child is red. Then recolor and rotate at the
                    // parent, which absorbs the extra black, and end the loop by jumping to the
                    // root.
                    if (w.right.red || w.left.red) {
                        if (!w.right.red) {
                            w.left.red = false;
                            w.red = true;
                            treeSet2.rotateRight(w);
                            w = x2.parent.right;
                        }
                        w.red = x2.parent.red;
                        x2.parent.red = false;
                        w.right.red = false;
                        treeSet2.rotateLeft(x2.parent);
                        x2 = treeSet2.root;
                    } else {
                        // Sibling with two black children: turn it red and move the extra black up
                        // to the parent. A red parent ends the loop and is blackened below.
                        w.red = true;
                        x2 = x2.parent;
                    }
                } else {
                    // Mirror of the cases above with left and right swapped.
                    RbNode w2 = x2.parent.left;
                    if (w2.red) {
                        w2.red = false;
                        x2.parent.red = true;
                        treeSet2.rotateRight(x2.parent);
                        w2 = x2.parent.left;
                    }
                    if (w2.right.red || w2.left.red) {
                        if (!w2.left.red) {
                            w2.right.red = false;
                            w2.red = true;
                            treeSet2.rotateLeft(w2);
                            w2 = x2.parent.left;
                        }
                        w2.red = x2.parent.red;
                        x2.parent.red = false;
                        w2.left.red = false;
                        treeSet2.rotateRight(x2.parent);
                        x2 = treeSet2.root;
                    } else {
                        w2.red = true;
                        x2 = x2.parent;
                    }
                }
            }
            // Absorbs the extra black into x, or keeps the root black.
            x2.red = false;
        }
        (size)--;
        table.remove(object);
        return true;
    }
}
