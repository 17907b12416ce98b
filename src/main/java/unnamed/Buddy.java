package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.ContactCallback;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceStatus;

public final class Buddy extends Credentials {

  // ==========
  // VARIABLES
  // ==========
  private int status = -1;
  /**
   * Called on a status change, on a username change, and once when a listener is added.
   */
  private final Vector statusListeners;
  private final Network provider;

  /**
   * Key prefix used instead of the provider name when set.
   */
  private String alias;

  /**
   * The group of this buddy, empty by default.
   */
  private String group;

  /**
   * Represents the client presence status of this buddy.
   */
  private PresenceStatus presence;

  /**
   * Represents the status message string.
   */
  private String statusText = "";

  /**
   * Name shown instead of the username when the provider allows it.
   */
  private String customName;

  /**
   * The key of this buddy: the key prefix followed by the username.
   */
  private String key;

  /**
   * Whether this buddy is valid.
   */
  private boolean valid = false;

  /**
   * Whether this buddy is subscribed to; on by default.
   */
  private boolean subscribed = true;

  /**
   * Whether this buddy is blocked.
   */
  private boolean blocked = false;

  /**
   * Whether this buddy is temporary.
   */
  private boolean temporary;

  /**
   * Represents the avatar image request of this buddy.
   */
  private volatile ImageRequest avatar;

  /**
   * Taken from the provider's group support on creation.
   */
  private boolean pendingAuth;

  /**
   * The session hash, set when the server reports a new login.
   */
  private String hash;

  /**
   * Resources of this buddy.
   */
  private final Vector resources;

  /**
   * There is one timer per buddy, and every status change re-arms or cancels it.
   */
  private final StatusResetTimer resetTimer = new StatusResetTimer(this);

  /**
   * The delegated constructor leaves pendingAuth false, so only this constructor takes it from the
   * provider.
   */
  public Buddy(final Network provider, final String username) {
    this(provider, username, false);

    this.pendingAuth = provider.isGroupSupported();
  }

  public Buddy(final Network provider, final String username, final boolean temporary) {
    super(username);
    if (provider == null || username == null) {
      throw new NullPointerException("provider or user null");
    }

    this.temporary = temporary;
    this.provider = provider;
    // The alias is still null here, so the prefix is provider.toString(). For example, a provider
    // string "P" and username "Bob" give "Pbob".
    this.key = new StringBuffer().append(getKeyPrefix()).append(username.toLowerCase()).toString();

    this.resources = new Vector();
    this.presence = PresenceStatus.ONLINE;

    this.group = "";

    this.statusListeners = new Vector();
  }

  /**
   * @return true if this buddy was created as temporary
   */
  public final boolean isTemporary() {
    return temporary;
  }

  /**
   * @return true only if {@link Network#isGroupSupported()} and the pending flag are set
   */
  public final boolean isSyncReady() {
    // Both the provider's group support and the pending flag must be set.
    return provider.isGroupSupported() && pendingAuth;
  }

  /**
   * @param isValid
   */
  public final void setPendingAuth(boolean isValid) {
    this.pendingAuth = isValid;
  }

  /**
   * Adds a client resource to its internal resource list.
   *
   * @param resource The user resource
   */
  public final void addResource(final KeyNamePair resource) {
    resources.addElement(resource);
  }

  /**
   * Searches for a resource object based on an input key.
   *
   * @param k the key to look for
   * @return the matching resource, or null
   */
  public final KeyNamePair findResource(String k) {
    // This is a linear scan in insertion order, and the first match wins. Each stored resource
    // must have a non-null key.
    KeyNamePair res;
    for (Enumeration e = this.resources.elements(); e.hasMoreElements();) {
      res = (KeyNamePair)e.nextElement();
      if (res.getKey().equals(k)) {
        return res;
      }
    }
    return null;
  }

  /**
   * Only a real change notifies listeners. Statuses 1 and 4 start the 20-second reset to 0, and
   * any other status cancels a pending one. The method is synchronized with the reset coming from
   * the timer thread.
   */
  public final synchronized void setStatus(final int status) {
    if (this.status != status) {
      this.status = status;
      notifyStatusListeners();
      StatusResetTimer.enableTimer(resetTimer, status == 1 || status == 4);
    }
  }
  public final String getDisplayName(){
    String text = getUsername();
    // The custom name is used only when the provider reports isFacebookConnectOnly and the name is
    // non-empty.
    if(provider.isFacebookConnectOnly() && customName != null && (customName.length() > 0)){
      text = customName;
    }
    return text;
  }

  /**
   * The callback runs even when the listener was already registered, so a repeated add still
   * triggers it once.
   */
  public final void addStatusListener(final ContactCallback sl) {
    if (!statusListeners.contains(sl)) {
      statusListeners.addElement(sl);
    }
    // notify the listener right away
    sl.onContactAdded(this);

  }

  public final void removeStatusListener(final ContactCallback sl) {
    statusListeners.removeElement(sl);
  }

  /**
   * Listeners run on the caller's thread, in the order they were added.
   */
  private void notifyStatusListeners() {
    ContactCallback sl;
    for (Enumeration e = statusListeners.elements(); e.hasMoreElements();) {
      sl = (ContactCallback)e.nextElement();
      sl.onContactAdded(this);
    }
  }

  public final Network getProvider() {
    return this.provider;
  }

  public final Network getNetwork() {
    return this.provider;
  }

  /**
   * @return the session hash the server gave this login
   */
  public final synchronized String getHash() {
    return this.hash;
  }

  public final synchronized void setHash(final String hash) {
    this.hash = hash;
  }

  public final String getQualifiedName() {
    return new StringBuffer().append(provider.getDisplayName()).append(": ").append(getUsername()).toString();
  }

  /**
   * Sets the username, in lower case.
   *
   * @param username
   */
  public final void setUsername(String username) {
    if (username == null) {
      throw new NullPointerException("username is null");
    }
    // The username is lower-cased before the comparison, so a change in case only is a no-op. A
    // real change rebuilds the key with the current prefix.
    username = username.toLowerCase();
    if (!username.equals(getUsername())) {
      super.setUsername(username);
      this.key = new StringBuffer().append(getKeyPrefix()).append(getUsername()).toString();
      notifyStatusListeners();
    }
  }

  public final int getStatus() {
    return status;
  }

  public final Enumeration getResources() {
    return this.resources.elements();
  }

  public final String getGroup() {
    return this.group;
  }

  /**
   * Sets the group.
   *
   * @param group the group
   */
  public final void setGroup(final String group) {
    this.group = group;
  }

  public final boolean isEnabled() {
    // Only statuses 1 and 2 count as enabled.
    return this.status == 1 || this.status == 2;
  }

  /**
   * Sets the presence value data of the buddy.
   *
   * @param presenceValue the presence value data.
   */
  public final void setPresenceValue(final PresenceStatus presenceValue) {
    this.presence = presenceValue;
  }

  /**
   * Returns the presence value data of the buddy.
   *
   * @return the presence value data.
   */
  public final PresenceStatus getPresenceValue() {
    return presence;
  }

  public final PresenceStatus getPresenceStatus() {
    return presence;
  }

  /**
   * @return true if the network of this buddy has a lifestream
   */
  public final boolean hasLifestream() {
    return provider.isGroupSupported();
  }
  /**
   * Gets the status text.
   *
   * @return the status text.
   */
  public final String getStatusText() {
    return this.statusText;
  }

  /**
   * Sets the status text.
   *
   * @param statusText the status text.
   */
  public final void setStatusText(final String statusText) {
    this.statusText = statusText;
  }

  /**
   * @return true if this login has a status text of its own
   */
  public final boolean isStatusSynced() {
    return this.statusText != null && this.statusText.length() > 0;
  }

  public final String getCustomName() {
    return this.customName;
  }

  public final void setCustomName(final String name) {
    this.customName = name;
  }

  /**
   * @return the valid
   */
  public final boolean isValid() {
    return this.valid;
  }

  /**
   * @param valid the valid to set
   */
  public final void setValid(final boolean valid) {
    this.valid = valid;
  }

  /**
   * @return the subscribed
   */
  public final boolean isSubscribed() {
    return this.subscribed;
  }

  /**
   * @param subscribed the subscribed to set
   */
  public final void setSubscribed(final boolean subscribed) {
    this.subscribed = subscribed;
  }

  public final String getKeyPrefix() {
    // A set alias replaces the provider name as the key prefix.
    return this.alias != null ? this.alias : this.provider.toString();
  }

  /**
   * @param nickname the key prefix to use instead of the provider name
   */
  public final void setNickname(String nickname) {
    // The key is not rebuilt here; it picks up the new prefix on the next username change.
    this.alias = nickname;
  }

  /**
   * @return avatar image request
   */
  public final ImageRequest getAvatar() {
    return avatar;
  }

  /**
   * @param uid the avatar uid, used to create a new ImageRequest
   */
  public final void setAvatarId(String uid) {
    // Each call builds a new request. The field is volatile, so other threads see the latest one.
    this.avatar = new ImageRequest("_dp", uid);
  }

  public final boolean isBlocked() {
    return this.blocked;
  }

  public final void setBlocked(final boolean blocked) {
    this.blocked = blocked;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Buddy other = (Buddy)obj;
    // Equal means the same provider and the same username ignoring case. Status, group and other
    // flags play no part.
    if (this.provider != other.provider && (this.provider == null || !this.provider.equals(other.provider))) {
      return false;
    }
    if (this.getUsername() != other.getUsername() && (this.getUsername() == null || !this.getUsername().toLowerCase().equals(other.getUsername().toLowerCase()))) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // The username is lower-cased here to match the case-insensitive equals.
    int hash = 3;
    hash = 97 * hash + (this.provider != null ? this.provider.hashCode() : 0);
    hash = 97 * hash + (this.getUsername() != null ? this.getUsername().toLowerCase().hashCode() : 0);
    return hash;
  }

  @Override
  public final String toString() {
    return new StringBuffer().append(super.toString()).append(this.provider).append("_").append(this.getUsername()).append(" - ").append(this.getStatus()).toString();
  }

  /**
   * Clears a temporary flag
   */
  public final void clearTemporary() {
    temporary = false;
  }

  /**
   * Gives StatusResetTask package access to the status without going through the synchronized
   * setter.
   */
  static /* synthetic */ int statusOf (Buddy buddy) {
    return buddy.status;
  }
}
