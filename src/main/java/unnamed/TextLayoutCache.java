/*
 * Keeps one ListItemCache per tree node in a Hashtable and builds the tagged text those entries
 * lay out. layoutText falls back to the node a ForwardingWidget wraps, so both share one entry,
 * and creates and registers an entry when none exists. invalidate resets that entry and clear
 * drops all of them. The cache registers itself as listener on the group given to the constructor
 * and on every node it adds. splitForDisplay turns a contact or group into text with backtick icon
 * tags and splits it into parts that fit a pixel width.
 */
package unnamed;

import java.util.Hashtable;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.TextParser;
import com.ralnerex.messenger.UiManager;

public final class TextLayoutCache {
    private Hashtable cache;

    public TextLayoutCache(final GroupItem groupItem) {
        this.cache = new Hashtable();
        groupItem.setListener(this);
    }

    public final void clear() {
        this.cache.clear();
    }

    /**
     * n, b and n2 go straight to the entry's getCachedItems; entries are stored under the
     * unwrapped node, so a ForwardingWidget misses the first lookup and then finds its wrapped
     * node's entry.
     */
    public final Object[] layoutText(final TreeNode2 treeNode2, final int n, final boolean b, final int n2) {
        ListItemCache value;
        if ((value = (ListItemCache)this.cache.get(treeNode2)) == null) {
            TreeNode2 wrapped = treeNode2;
            if (treeNode2 instanceof ForwardingWidget) {
                wrapped = ((ForwardingWidget)wrapped).getWrapped();
                value = (ListItemCache)this.cache.get(wrapped);
            }
            if (value == null) {
                value = new ListItemCache(wrapped);
                wrapped.setListener(this);
                this.cache.put(wrapped, value);
            }
        }
        return value.getCachedItems(n, b, n2);
    }

    public static Object[] splitForDisplay(final TreeNode2 treeNode2, final int n, final boolean b) {
        final UiManager instance = UiManager.getInstance();
        final int nodeKind = nodeKind(treeNode2);
        if (treeNode2 instanceof Contact) {
            final Contact contact;
            final String statusLine = buildStatusLine(contact = (Contact) treeNode2, false);
            final String[] wrapText;
            // A status line that needs more than one line is split by TextParser.wrapText; one
            // that fits is tokenised as it is.
            if ((wrapText = instance.wrapText(statusLine, n, contact.getSession().getNetwork(), nodeKind)).length > 1) {
                return TextParser.wrapText(nodeKind, instance, n, statusLine, contact.getSession().getNetwork());
            }
            final Object[] tokens = new TextParser(wrapText[0], contact.getSession().getNetwork()).getTokens(true);
            return tokens;
        }
        if (treeNode2 instanceof GroupItem) {
            final GroupItem groupItem;
            final GroupItem groupItem2 = groupItem = (GroupItem) treeNode2;
            final boolean b2 = b;
            GroupItem obj = groupItem2;
            String value = "";
            // Tag 2 marks an empty group, where b leaves offline members out of the count, then
            // tag 1 marks open and tag 0 closed; FocusTracker groups never get tag 2.
            if (!(obj instanceof FocusTracker) && obj.size() - (b2 ? obj.getOfflineCount() : 0) == 0) {
                value = String.valueOf(value) + "`itree.3/2` ";
            }
            else if (obj.isOpen()) {
                value = String.valueOf(value) + "`itree.3/1` ";
            }
            else {
                value = String.valueOf(value) + "`itree.3/0` ";
            }
            String string = value = String.valueOf(value) + obj.toString();
            // Counter mode 2 appends online over total, so 10 members with 4 offline give (6/10);
            // mode 1 appends just (10).
            if (obj.getCounterMode() == 2) {
                value = String.valueOf(string) + " (" + (obj.size() - obj.getOfflineCount()) + "/" + obj.size() + ")";
            }
            else {
                value = string;
                if (obj.getCounterMode() == 1) {
                    value = String.valueOf(string) + " (" + obj.size() + ")";
                }
            }
            String s;
            final int n2 = instance.measureText(s = value, Network.UNKNOWN, nodeKind(treeNode2));
            if (n2 > n) {
                final int lastIndex;
                // keep the trailing counter on a part of its own
                if ((lastIndex = value.lastIndexOf(40)) != -1) {
                    // Cutting one character before the bracket keeps the space with the counter;
                    // the name is wrapped into the width left after the counter, and the counter
                    // is appended as the last part.
                    s = value.substring(0, lastIndex - 1);
                    final String substring = value.substring(lastIndex - 1);
                    final Object[] array = TextParser.wrapText(nodeKind, instance, n - instance.measureText(substring, Network.UNKNOWN, nodeKind(treeNode2)), s, Network.UNKNOWN);
                    final Object[] array2;
                    System.arraycopy(array, 0, array2 = new Object[array.length + 1], 0, array.length);
                    array2[array.length] = substring;
                    return array2;
                }
                s = value;
                return TextParser.wrapText(nodeKind, instance, n, s, Network.UNKNOWN);
            }
            else {
                final Object[] tokens2 = new TextParser(s).getTokens(true);
                return tokens2;
            }
        }
        // Any other node kind yields null.
        return null;
    }

    /**
     * Starts with a blocked icon tag for hidden contacts, or otherwise one built from the status
     * and network codes, then adds a star tag when online; b picks the contact's own display name
     * over the label its parent gives it.
     */
    protected static String buildStatusLine(final Contact contact, final boolean b) {
        String s2;
        if (contact.isHidden()) {
            final String s = "`istatus_blocked_";
            s2 = String.valueOf(s) + contact.getSession().getNetwork().getCode() + "` ";
        }
        else {
            final String s3 = "`i";
            final String statusCode = contact.getStatus().getCode();
            s2 = String.valueOf(s3) + statusCode + "_" + contact.getSession().getNetwork().getCode() + "` ";
        }
        final String s4;
        final String s5 = String.valueOf(s4 = String.valueOf("") + s2 + (contact.isOnline() ? "`istar` " : ""));
        String s3;
        if (b) {
            s3 = contact.getDisplayName();
        }
        else {
            s3 = contact.getParent().getLabelFor(contact);
        }
        return String.valueOf(s5) + s3;
    }

    /**
     * Resets rather than removes the entry of the node, or of the node a ForwardingWidget wraps;
     * nodes with no entry are ignored.
     */
    public final void invalidate(final TreeNode2 treeNode2) {
        ListItemCache value;
        TreeNode2 wrapped = treeNode2;
        if (treeNode2 instanceof ForwardingWidget) {
            wrapped = ((ForwardingWidget)wrapped).getWrapped();
        }
        if ((value = (ListItemCache)this.cache.get(wrapped)) != null) {
            value.reset();
        }
    }

    /**
     * Gives 1 for groups and 0 otherwise; the value is passed with the text to measureText and
     * wrapText.
     */
    public static int nodeKind(final TreeNode2 treeNode2) {
        if (treeNode2 instanceof GroupItem) {
            return 1;
        }
        return 0;
    }
}
