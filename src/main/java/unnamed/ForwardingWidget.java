/*
 * Presents an existing Contact under a different parent: every overridden accessor and mutator
 * forwards to the wrapped contact, except getParent, which returns the FocusTracker given at
 * construction. The base Contact is built from the wrapped contact's session and user name, but
 * the overridden reads go to the wrapped object, so state set through the wrapper lands on the
 * wrapped contact and its changes show through the wrapper. equals and hashCode also follow the
 * wrapped contact, so two wrappers around equal contacts compare equal.
 */
package unnamed;

import com.ralnerex.messenger.OnlineStatus;

public final class ForwardingWidget extends Contact {
    private FocusTracker handler;
    private final Contact wrapped;

    ForwardingWidget(Contact contact, FocusTracker parent) {
        super(contact.getSession(), contact.getUserName());
        this.handler = parent;
        this.wrapped = contact;
    }

    /**
     * Gives access to the underlying contact without the substituted parent.
     */
    public final Contact getWrapped() {
        return this.wrapped;
    }

    @Override // Contact
    public final void addListener(GroupItem listener) {
        this.wrapped.addListener(listener);
    }

    @Override // Contact
    public final void removeListener(GroupItem listener) {
        this.wrapped.removeListener(listener);
    }

    @Override // Contact
    public final void clearListeners() {
        this.wrapped.clearListeners();
    }

    @Override // Contact
    public final void setListener(TextLayoutCache listener) {
        this.wrapped.setListener(listener);
    }

    @Override // Contact
    public final void setActive(boolean active) {
        this.wrapped.setActive(active);
    }

    @Override // Contact
    public final boolean isOnline() {
        return this.wrapped.isOnline();
    }

    @Override // Contact
    public final void setOnline(boolean online) {
        this.wrapped.setOnline(online);
    }

    @Override // Contact
    public final String getUserName() {
        return this.wrapped.getUserName();
    }

    @Override // Contact
    public final Account getSession() {
        return this.wrapped.getSession();
    }

    @Override // Contact
    public final String getDisplayName() {
        return this.wrapped.getDisplayName();
    }

    @Override // Contact
    public final void setDisplayName(String displayName) {
        this.wrapped.setDisplayName(displayName);
    }

    @Override // Contact
    public final OnlineStatus getStatus() {
        return this.wrapped.getStatus();
    }

    @Override // Contact
    public final void setStatus(OnlineStatus status) {
        this.wrapped.setStatus(status);
    }

    @Override // Contact
    public final long getLastSeen() {
        return this.wrapped.getLastSeen();
    }

    @Override // Contact
    public final void setLastSeen(long lastSeen) {
        this.wrapped.setLastSeen(lastSeen);
    }

    @Override // Contact
    public final String getAvatarUrl() {
        return this.wrapped.getAvatarUrl();
    }

    @Override // Contact
    public final void setAvatarUrl(String url) {
        this.wrapped.setAvatarUrl(url);
    }

    @Override // Contact
    public final String getPersonalMessage() {
        return this.wrapped.getPersonalMessage();
    }

    @Override // Contact
    public final void setPersonalMessage(String personalMessage) {
        this.wrapped.setPersonalMessage(personalMessage);
    }

    @Override // Contact
    public final boolean isHidden() {
        return this.wrapped.isHidden();
    }

    @Override // Contact
    public final void setHidden(boolean hidden) {
        this.wrapped.setHidden(hidden);
    }

    @Override // Contact
    public final IdName getGroup() {
        return this.wrapped.getGroup();
    }

    @Override // Contact
    public final void setGroup(IdName group) {
        this.wrapped.setGroup(group);
    }

    @Override // Contact
    public final boolean isLeaf() {
        return this.wrapped.isLeaf();
    }

    /**
     * Only the parent is substituted; getDepth still reports the wrapped contact's depth.
     */
    @Override // Contact
    public final GroupItem getParent() {
        return this.handler;
    }

    /**
     * The container is set on the wrapped contact only; getParent on this wrapper keeps returning
     * handler.
     */
    @Override // Contact
    public final void setContainer(GroupItem parent) {
        this.wrapped.setContainer(parent);
    }

    @Override // Contact
    public final int getDepth() {
        return this.wrapped.getDepth();
    }

    @Override // Contact
    public final String getIdentifier() {
        return this.wrapped.getIdentifier();
    }

    @Override // Contact
    public final long getTimestamp() {
        return this.wrapped.getTimestamp();
    }

    /**
     * The hash equals the wrapped contact's, matching equals, which compares wrapped contacts.
     */
    @Override
    public final int hashCode() {
        return this.wrapped.hashCode();
    }

    @Override // Contact
    public final void setTimestamp(long timestamp) {
        this.wrapped.setTimestamp(timestamp);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another ForwardingWidget can be equal, so a wrapper never equals a bare Contact
        // even though their hash codes match.
        if (obj == null || !(obj instanceof ForwardingWidget)) {
            return false;
        }
        return this.wrapped.equals(((ForwardingWidget) obj).wrapped);
    }
}
