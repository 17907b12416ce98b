/*
 * Linked node whose next, left and right links start out pointing at itself.
 */
package unnamed;

final class ListNode {

    ListNode next;
    ListNode left;
    ListNode right;
    Object payload;
    boolean visited;

    public ListNode() {
        this.next = this;
        this.left = this;
        this.right = this;
        this.visited = false;
    }
}
