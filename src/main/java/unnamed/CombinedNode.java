/*
 * Presents a header tracker followed by a second node's rows as one flat list. The header sits at
 * position 0, and when the header is not empty the second node's positions are shifted by the
 * header's count. Counting, index lookup, navigation and position lookup all use this layout. Both
 * children get this node as parent on construction, and screen and listener settings are passed to
 * both.
 */
package unnamed;

import java.util.Vector;

public final class CombinedNode extends Node {
    private Node secondNode;
    private FocusTracker firstNode;

    public CombinedNode(FocusTracker first, Node second) {
        firstNode = first;
        firstNode.setParent(this);
        secondNode = second;
        secondNode.setParent(this);
    }

    public final boolean isEditable() {
        return secondNode.isEditable();
    }

    /**
     * Children of type ForwardingWidget or ArgNode are indexed inside the header. For any other
     * child, if the header is not empty, the second node's index is shifted by the header's count.
     */
    public final int indexOf(TreeNode2 child, boolean compressed) {
        boolean headerEmpty = false;
        if (!(headerEmpty = firstNode.isEmpty()) && child == firstNode) {
            return 0;
        }
        
        if (child instanceof ForwardingWidget || child instanceof ArgNode) {
            return firstNode.indexOf(child, compressed);
        }
        
        int headerCount = 0;
        int result;
        if (headerEmpty) {
            result = secondNode.indexOf(child, compressed);
        }
        else {
            headerCount = firstNode.getCount(compressed);
            result = headerCount + secondNode.indexOf(child, compressed);
        }
        
        return result;
    }

    /**
     * From the header, the next row is the second node's first child.
     */
    public final TreeNode2 getNext(TreeNode2 child) {
        if (child == firstNode) {
            return secondNode.getFirstChild();
        }
        return secondNode.getNext(child);
    }

    /**
     * The header is the first row, so it has no previous row.
     */
    public final TreeNode2 getPrevious(TreeNode2 child) {
        return child == firstNode ? null : secondNode.getPrevious(child);
    }

    public final void setScreen(ContactListScreen tree) {
        firstNode.setScreen(tree);
        secondNode.setScreen(tree);
    }

    public final void setListener(TextLayoutCache tl) {
        firstNode.setListener(tl);
        secondNode.setListener(tl);
    }

    /**
     * If the second node counts zero, the result is zero even when the header has rows, so the
     * header is not counted when nothing follows it.
     */
    public final int getCount(boolean compressed) {
        int secondCount;
        if ((secondCount = secondNode.getCount(compressed)) > 0) {
            secondCount += firstNode.getCount(compressed);
        }
        
        return secondCount;
    }

    public final TreeNode2 getFirstChild() {
        return firstNode;
    }

    public final TreeNode2 getLast(boolean shown) {
        return secondNode.getLast(shown);
    }

    /**
     * The header goes in at index 0 of the vector the second node returns, which keeps the vector
     * in the same order as indexOf.
     */
    public final Vector getChildVector() {
        Vector newVector;
        (newVector = secondNode.getChildVector()).insertElementAt(firstNode, 0);
        return newVector;
    }

    /**
     * The matcher is looked up among the header's entries first. If it is not found there, the
     * contact it wraps is returned.
     */
    public final Contact findContact(ForwardingWidget matcher) {
        Vector v;
        int index;
        if ((index = (v = firstNode.getEntries()).indexOf(matcher)) != -1) {
            return (Contact) v.elementAt(index);
        }
        return matcher.getWrapped();
    }

    public final TreeNode2 getNodeAt(int pos, boolean including) {
        if (pos > getCount(including)) {
            return null;
        }
        
        int offset = 0;
        if (pos == 0) {
            return firstNode;
        }
        
        offset++;
        if (firstNode.isOpen()) {
            int subCount;
            // Header rows after the header itself cover positions 1 to subCount-1. For example,
            // with subCount 3, pos 2 maps to header row 1. For pos 3, the offset becomes 1+2=3 and
            // the second node gets row 0.
            if (pos - 1 < (subCount = firstNode.getCount(false)) - 1) {
                return firstNode.getNodeAt(pos - 1, false);
            }
            offset += subCount - 1;
        }
        
        return secondNode.getNodeAt(pos - offset, including);
    }

    public final int getLevel() {
        return 0;
    }
}
