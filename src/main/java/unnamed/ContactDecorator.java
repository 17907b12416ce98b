/*
 * Presents one contact inside a second group node. Reads and writes go to the wrapped target
 * contact, so changes show wherever that target appears. The parent it reports is the group node
 * fixed at construction, and equality and hashing follow the target.
 */
package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * This class adapts a {@link Contact} for a group node. All calls are
 * delegated to the target contact, but the group node is reported as
 * the parent.
 */
public final class ContactDecorator extends Contact {
  private final Contact target;
  private final GroupNode parentNode;

  /**
   * Constructor
   *
   * @param target the target {@link Contact} to be decorated
   * @param node the group node reported as parent
   */
  ContactDecorator(final Contact target, final GroupNode node) {
    // The superclass is built from the target's account and login name, but the overridden
    // accessors below read from the target rather than from this inherited state.
    super(target.getAccount(), target.getLoginName());

    this.parentNode = node;
    this.target = target;
  }

  // ============
  // GETTERS
  // ============
  public final Contact getTarget() {
    return target;
  }

  public final void addListener(final NodeListener listener) {
    target.addListener(listener);
  }

  public final void removeListener(final NodeListener listener) {
    target.removeListener(listener);
  }

  public final void clearListeners() {
    target.clearListeners();
  }

  public final String getLoginName() {
    return target.getLoginName();
  }

  public final Buddy getAccount() {
    return target.getAccount();
  }

  public final String getNickname() {
    return target.getNickname();
  }

  public final boolean isStarred() {
    return target.isStarred();
  }

  public final void setNickname(final String nickname) {
    target.setNickname(nickname);
  }

  public final void setPresence(final PresenceStatus presence, final boolean clearMsgs) {
    target.setPresence(presence, clearMsgs);
  }

  public final PresenceStatus getPresence() {
    return target.getPresence();
  }

  public final void setLastSeen(final long lastSeen) {
    target.setLastSeen(lastSeen);
  }

  public final long getLastSeen() {
    return target.getLastSeen();
  }

  public final String getAlias() {
    return target.getAlias();
  }

  public final void setAlias(final String displayName) {
    target.setAlias(displayName);
  }

  public final String getStatusText() {
    return target.getStatusText();
  }

  public final void setStatusText(final String statusText) {
    target.setStatusText(statusText);
  }

  public final boolean isBlocked() {
    return target.isBlocked();
  }

  public final void setBlocked(final boolean blocked) {
    target.setBlocked(blocked);
  }

  public final KeyNamePair getGroup() {
    return target.getGroup();
  }

  public final void setGroup(final KeyNamePair group) {
    target.setGroup(group);
  }

  public final String getStatusLine() {
    return target.getStatusLine();
  }

  public final void setExpanded(final boolean expanded) {
    target.setExpanded(expanded);
  }

  public final void setStarred(final boolean starred) {
    this.target.setStarred(starred);
  }

  /**
   * Forwards to the target, so the parent returned by getParent stays the group node given to the
   * constructor.
   */
  public final void setParent(TreeNode3 parent) {
    target.setParent(parent);
  }
  /**
   * Returns the group node rather than the target's parent, which is what places the same contact
   * under this group.
   */
  public final TreeNode3 getParent() {
    return parentNode;
  }

  public final int getDepth() {
    return target.getDepth();
  }

  /**
   * Going offline sets the target to OFFLINE. Going online re-applies the target's current
   * presence, so only the message-clearing flag has an effect.
   */
  public final void setOnline(boolean online, boolean clearMessages) {
    target.setPresence(online ? target.getPresence() : PresenceStatus.OFFLINE, clearMessages);
  }

  public final boolean isSelectable() {
    return target.isSelectable();
  }

  public final long getLastUpdate() {
    return target.getLastUpdate();
  }

  public final void setLastUpdate(final long time) {
    target.setLastUpdate(time);
  }

  /**
   * Equal only to another decorator whose target is equal, so a decorator never equals a plain
   * contact, including its own target. The hashCode below matches this by using the target's hash.
   */
  public final boolean equals(final Object obj) {
    if (obj != null && obj instanceof ContactDecorator) {
      return target.equals(((ContactDecorator)obj).target);
    } else {
      return false;
    }
  }

  public final int hashCode() {
    return target.hashCode();
  }
}
