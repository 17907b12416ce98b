/*
 * Flat group with no parent, ordered by recency, that shows one localized placeholder row while it
 * holds no contacts. Priority doubles as the empty flag: it is 0 while the placeholder sits in
 * items and 2 once a real contact arrives. clear and removeContact put the placeholder back.
 * Contacts are stored wrapped, and unlike the base addContact this one does not detach them from
 * the group that already holds them.
 */
package unnamed;

import com.ralnerex.messenger.UiTheme;
import java.util.Enumeration;
import java.util.Vector;

public final class RecentChatsGroup extends RosterGroup {
    /**
     * The empty-list row is parented to this group so it can sit in items like any entry.
     */
    private final TextLeafNode placeholder = new TextLeafNode(UiTheme.getInstance().getTextOrKey("%TXT_EMPTY_RECENT_CHAT_LIST%"));

    public RecentChatsGroup(String s) {
        super(s, new ContactRecencyComparator(), (RosterGroup)null);
        this.placeholder.setParent(this);
        this.items.add(this.placeholder);
        this.setPriority(0);
    }

    public final void addContact(Contact contact) {
        // priority 0 means only the placeholder is shown
        if (this.getPriority() == 0) {
            this.setPriority(2);
            this.items.remove(this.placeholder);
        }

        // Wrapping lets the same contact stay in its roster group too. A contact that is already
        // wrapped is reused as is.
        WrappedContact wrapped = contact instanceof WrappedContact ? (WrappedContact)contact : new WrappedContact(contact, this);
        this.items.add(wrapped);
        ++this.modCount;
        // WrappedContact forwards addListener, so this group listens on the underlying contact.
        wrapped.addListener(this);
        if (wrapped.isSelected()) {
            ++this.activeCount;
        }

        if (!this.suppressed && super.listener != null) {
            super.listener.onChanged(false);
        }

    }

    /**
     * The base clear empties items and notifies first. The placeholder and priority 0 are restored
     * afterwards, and the group is closed.
     */
    public final void clear() {
        super.clear();
        this.items.add(this.placeholder);
        this.setPriority(0);
        this.setOpen(false);
    }

    public final int getCount() {
        return 0;
    }

    /**
     * One header row, plus one row per item when open. Skipped entries are not subtracted,
     * whatever the flag.
     */
    public final int countVisible(boolean flag) {
        return this.isOpen() ? 1 + this.size() : 1;
    }

    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final boolean removeContact(Contact contact) {
        boolean flag;
        if (flag = super.removeContact(contact)) {
            // The placeholder comes back only once items is empty and priority is not already 0.
            if (!this.items.isEmpty() || this.getPriority() == 0) {
                return flag;
            }

            this.items.add(this.placeholder);
            this.setPriority(0);
        }

        return flag;
    }

    public final ItemSource getFirst() {
        return (ItemSource)this.items.firstElement();
    }

    /**
     * Presents itself as its only child.
     */
    public final Vector getChildren() {
        Vector vector;
        (vector = new Vector(1)).addElement(this);
        return vector;
    }

    /**
     * Always flat, so the base walks use items and never groups.
     */
    public final boolean isFlat() {
        return true;
    }

    /**
     * Counts positions in items order, the placeholder included while present. The flag is
     * ignored.
     */
    public final int indexOf(ItemSource item, boolean flag) {
        if (item == null) {
            return 0;
        } else {
            int i = 0;
            if (!this.items.contains(item)) {
                return -1;
            } else {
                Enumeration enumeration = this.items.elements();

                while (enumeration.hasMoreElements()) {
                    if ((ItemSource)enumeration.nextElement() == item) {
                        return i;
                    }

                    ++i;
                }

                return i;
            }
        }
    }
}
