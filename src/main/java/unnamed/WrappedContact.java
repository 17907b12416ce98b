/*
 * Contact that forwards almost every call to the contact it wraps, so a recent-chats entry shares
 * presence, nickname, listeners, hidden state and group with the roster entry. getItem is the
 * exception: it reports the owning RecentChatsGroup instead of the wrapped contact's group.
 * Equality and hash follow the wrapped contacts, so two wrappers of equal contacts are equal.
 */
package unnamed;

import com.ralnerex.messenger.Status;

public final class WrappedContact extends Contact {
    private final RecentChatsGroup parent;
    private final Contact wrapped;

    /**
     * Package-private. RecentChatsGroup.addContact creates these when given a plain Contact.
     */
    WrappedContact(Contact contact, RecentChatsGroup group) {
        // The superclass fields get the same owner and key, while the overrides below read the
        // wrapped contact instead.
        super(contact.getOwner(), contact.getKey());
        this.parent = group;
        this.wrapped = contact;
    }

    public final Contact getWrapped() {
        return this.wrapped;
    }

    /**
     * Listeners attach to the wrapped contact, so RecentChatsGroup hears changes made through
     * either object.
     */
    public final void addListener(NodeListener listener) {
        this.wrapped.addListener(listener);
    }

    public final void removeListener(NodeListener listener) {
        this.wrapped.removeListener(listener);
    }

    public final void clearListeners() {
        this.wrapped.clearListeners();
    }

    public final String getKey() {
        return this.wrapped.getKey();
    }

    public final Buddy getOwner() {
        return this.wrapped.getOwner();
    }

    public final String getNickname() {
        return this.wrapped.getNickname();
    }

    public final void setSelected(boolean flag) {
        this.wrapped.setSelected(flag);
    }

    public final void setAvatarUrl(String s) {
        this.wrapped.setAvatarUrl(s);
    }

    public final void setStatusText(String s) {
        this.wrapped.setStatusText(s);
    }

    public final String getStatusText() {
        return this.wrapped.getStatusText();
    }

    public final void setBlocked(boolean flag) {
        this.wrapped.setBlocked(flag);
    }

    public final String getAvatarUrl() {
        return this.wrapped.getAvatarUrl();
    }

    public final void setOnline(boolean flag) {
        this.wrapped.setOnline(flag);
    }

    public final String formatLabel() {
        return this.wrapped.formatLabel();
    }

    public final void setHidden(boolean flag) {
        this.wrapped.setHidden(flag);
    }

    /**
     * Forwarded, so a group setting the wrapper's group changes the wrapped contact's group, while
     * getItem still reports the recent group.
     */
    public final void setGroup(RosterGroup group) {
        this.wrapped.setGroup(group);
    }

    /**
     * Returns the recent-chats group given at construction, not the wrapped contact's roster
     * group.
     */
    public final RosterGroup getItem() {
        return this.parent;
    }

    public final int getCount() {
        return this.wrapped.getCount();
    }

    public final void setRenderer(ItemRenderer itemrenderer) {
        this.wrapped.setRenderer(itemrenderer);
    }

    /**
     * Forwarded, so the wrapped contact's state drives activeCount and row skipping for the
     * wrapper too.
     */
    public final boolean isSelected() {
        return this.wrapped.isSelected();
    }

    public final long getRank() {
        return this.wrapped.getRank();
    }

    public final void setRank(long value) {
        this.wrapped.setRank(value);
    }

    public final void setLastActivity(long value) {
        this.wrapped.setLastActivity(value);
    }

    public final long getLastActivity() {
        return this.wrapped.getLastActivity();
    }

    public final void setPresence(Status status) {
        this.wrapped.setPresence(status);
    }

    public final Status getPresence() {
        return this.wrapped.getPresence();
    }

    public final boolean isBlocked() {
        return this.wrapped.isBlocked();
    }

    public final DisplayName getListener() {
        return this.wrapped.getListener();
    }

    public final void setListener(DisplayName displayName) {
        this.wrapped.setListener(displayName);
    }

    public final boolean isOnline() {
        return this.wrapped.isOnline();
    }

    public final void setNickname(String s) {
        this.wrapped.setNickname(s);
    }

    /**
     * Unwraps the other side only when it is also a wrapper. A plain Contact passed in never
     * equals a wrapper here.
     */
    public final boolean equals(Object object) {
        return object != null && object instanceof WrappedContact ? this.wrapped.equals(((WrappedContact)object).wrapped) : false;
    }

    /**
     * Matches equals, which compares the wrapped contacts.
     */
    public final int hashCode() {
        return this.wrapped.hashCode();
    }
}
