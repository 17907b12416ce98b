/*
 * Keeps recent chats as a flat leaf list ordered newest first, wrapping plain items in ChatEntry
 * objects. When no chats remain, a placeholder text item is shown and the level is 0; adding a
 * real entry removes it and sets level 2. Counting and indexing treat the list as one header row
 * followed by its entries when expanded.
 */
package unnamed;

import com.ralnerex.messenger.UiResources;

import java.util.Enumeration;
import java.util.Vector;

public final class RecentChatList extends ContactGroup {

    private final TextItem emptyItem;

    public RecentChatList(String name) {
        super(name, new RecentTimeComparator(), null);
        this.emptyItem = new TextItem(UiResources.getInstance().getString("%TXT_EMPTY_RECENT_CHAT_LIST%"));
        this.emptyItem.setGroup(this);
        super.items.append(this.emptyItem);
        this.setLevel(0);
    }

    /**
     * Unlike the base method, the item is not detached from its current group; a ChatEntry wrapper
     * is added instead.
     */
    public final void addItem(ChatItem item) {
        if (super.getLevel() == 0) {
            this.setLevel(2);
            super.items.remove(emptyItem);
        }
        ChatEntry entry = (item instanceof ChatEntry) ? (ChatEntry) item : new ChatEntry(item, this);
        super.items.append(entry);
        super.version++;
        entry.setRecentList(this);
        if (entry.isSelected()) super.selectedCount++;
        if (!super.silent && super.listener != null) super.listener.onDataChanged(false);
    }

    public final void reset() {
        super.reset();
        super.items.append(this.emptyItem);
        this.setLevel(0);
        this.setExpanded(false);
    }

    public final int getDepth() {
        return 1;
    }

    /**
     * The argument is ignored: one row for the list itself, plus every entry when expanded.
     */
    public final int countItems(boolean selectedOnly) {
        return this.isExpanded() ? 1 + this.getChildCount() : 1;
    }

    public final boolean isFiltered() {
        return super.items.isEmpty();
    }

    /**
     * Puts the placeholder back once the last real entry is gone.
     */
    public final boolean removeItem(ChatItem item) {
        boolean removed;
        if (removed = super.removeItem(item)) {
            if (super.items.isEmpty() && this.getLevel() != 0) {
                super.items.append(this.emptyItem);
                this.setLevel(0);
            }
        }
        return removed;
    }

    public final TreeNode getFirst() {
        return (TreeNode) super.items.getFirst();
    }

    public final Vector getChildren() {
        Vector children = new Vector(1);
        children.addElement(this);
        return children;
    }

    public final boolean isLeaf() {
        return true;
    }

    /**
     * Plain position in the sorted list, ignoring the selection flag; -1 if absent.
     */
    public final int indexOf(TreeNode findNode, boolean skipSelected) {
        if (findNode == null) return 0;
        int index = 0;
        if (!super.items.contains(findNode)) return -1;
        for (Enumeration iter = super.items.elements(); iter.hasMoreElements(); index++) {
            TreeNode node;
            if ((node = (TreeNode) iter.nextElement()) == findNode) return index;
        }
        return index;
    }
}
