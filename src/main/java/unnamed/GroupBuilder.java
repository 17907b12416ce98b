/*
 * Sorts contacts into one online group and one offline group under a head node, using the
 * comparator given at construction. A contact whose status is not OFFLINE counts as online. It is
 * added to the first existing group with the matching status, or a new group is created for it.
 * The compare method orders the online group before the offline group.
 */
package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.OnlineStatus;

public final class GroupBuilder implements ContactListener {
    private Comparator owner;

    /**
     * The comparator is required and is passed to every group node built here.
     */
    public GroupBuilder(Comparator c) {
        if (c != null) {
            owner = c;
            return;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Builds both groups at once; only the offline group is marked active.
     */
    public final void notifyRemoved(Node head) {
        OnlineStatus online = OnlineStatus.ONLINE;
        Node onlineNode;
        (onlineNode = new Node(online.getName(), owner, head)).setKind(1);
        onlineNode.setStatus(online);
        head.addChild(onlineNode);

        OnlineStatus offline = OnlineStatus.OFFLINE;
        Node offlineNode;
        (offlineNode = new Node(offline.getName(), owner, head)).setKind(1);
        offlineNode.setStatus(offline);
        offlineNode.setActive(true);
        head.addChild(offlineNode);
    }

    public final void notifyChanged(Contact contact, SortedElementSet set, Node head) {
        OnlineStatus status = contact.getStatus() == OnlineStatus.OFFLINE ? OnlineStatus.OFFLINE : OnlineStatus.ONLINE;
        Enumeration e = set.elements();

        while (e.hasMoreElements()) {
            Node node;
            OnlineStatus nStatus;
            // Stops at the first group whose status matches, so the contact goes into one group
            // only.
            if ((nStatus = (OnlineStatus) (node = (Node) e.nextElement()).getStatus()) == status) {
                node.addContact(contact);
                return;
            }
        }

        Node trackerNode;
        (trackerNode = new Node(status.getName(), owner, head)).setKind(1);
        trackerNode.setStatus(status);
        // Like the groups built in notifyRemoved, a new group is marked active only when it is the
        // offline group.
        trackerNode.setActive(status == OnlineStatus.OFFLINE);
        head.addChild(trackerNode);
        trackerNode.addContact(contact);
    }

    /**
     * Returns -1 only for online before offline. Equal statuses give 0, and any other pair gives
     * 1.
     */
    public final int compare(Object o1, Object o2) {
        OnlineStatus s1 = (OnlineStatus) ((Node) o1).getStatus();
        OnlineStatus s2 = (OnlineStatus) ((Node) o2).getStatus();
        if (s1 == OnlineStatus.ONLINE && s2 == OnlineStatus.OFFLINE) {
            return -1;
        }
        else {
            return s1 == s2 ? 0 : 1;
        }
    }
}
