/*
 * Red-black tree node holding a color, three links and an element; a fresh node is black and every
 * link points to itself.
 */
package unnamed;

final class RbNode {
    boolean red;
    RbNode left;
    RbNode right;
    RbNode parent;
    Object value;

    public RbNode() {
        this.left = this;
        this.right = this;
        this.parent = this;
        this.red = false;
    }
}
