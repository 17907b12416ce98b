package unnamed;

import com.ralnerex.messenger.PresenceStatus;
import java.util.Vector;

/** 
 * <p>Basic contact model for Roster groups. The contact has a provider, 
 * there's an optional link to a Roster group 
 * that the contact needs to know about.</p> 
 *
 */
public class Contact implements TreeNode {

    private long rank;
    // The owner of this contact
    private final Buddy owner;
    // A native handle for this contact
    private final String key;
    // Display name, the key unless set otherwise
    private String nickname = "";
    // Empty string by default, otherwise the status text 
    private String statusText = "";
    // A link to a personal avatar
    private String avatarUrl;
    // A callback
    private KeyNamePair listener;
    private PresenceStatus presence;
    // Initially not blocked
    private boolean blocked = false;
    // Until when the contact is shown typing, 0 when not typing
    private volatile long lastActivity = 0L;
    // Whether the contact is starred
    private boolean online = false;
    private boolean dirty = false;
    // True if the label shows the key instead of the nickname
    private final boolean usesKey;
    private TreeNode3 group;
    /** 
     * Listeners notified when the selected state of the contact changes, 
     * normally the group which holds the contact.
     */
    private final Vector listeners;
    /** 
     * The UI representation of this contact. */ 
    private DirtyListener observer;
    private boolean selected = false;
    private boolean unread = false;
    
    /**
     * Make a new contact.
     * 
     * @param owner the manager for this contact  
     * @param key identifies the contact
     */
    public Contact(Buddy owner, String key)
    {
        if (owner == null || key == null) {
            throw new IllegalArgumentException();
        }
        this.key = key;
        this.owner = owner;
        nickname = key; // All contacts start out with a default nickname
        presence = PresenceStatus.OFFLINE; // until the roster says otherwise (a room's contact never does)
        selected = true; // as setPresence marks an offline contact, which the list counts and can hide
        listeners = new Vector(1, 1);
        usesKey = !this.owner.getProvider().isFacebookConnectOnly();
    }
    
    public void addListener(NodeListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(NodeListener listener)
    {
        if (listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public void clearListeners()
    {
        listeners.removeAllElements();
    }
    
    /**
     * Gets the native handle.
     * 
     * @return a key
     */
    public String getLoginName()
    {
        return key;
    }
    
    /**
     * Gets a label for local presentation. Depends on provider type.
     * 
     * @return a key or a nickname
     */
    public String getDisplayName()
    {
        return usesKey ? key : nickname;
    }
    
    /**
     * Gets the buddy that owns this contact.
     * 
     * @return manager for this contact  
     */
    public Buddy getAccount()
    {
        return owner;
    }

    /**
     * Gets nickname.
     * 
     * @return the display name for a contact by default same as contact's key (screen name)
     */
    public String getNickname()
    {
        return nickname;
    }
    
    /** 
     * Determines if the contact is starred.
     * 
     * @return true if starred 
     */
    public boolean isStarred()
    {
        return online;
    }
    
    /**
     * Sets the contact's display name.
     * 
     * @param nickname a name  
     */
    public void setNickname(String nickname)
    {
        // Without a nickname the key is shown
        if (nickname == null || nickname.equals("")) {
            this.nickname = key;
        }
        else {
            this.nickname = nickname;
        }
        notifyObserver();
    }

    /**
     * Changes status of a contact.
     * 
     * @param p the status
     */
    public void setPresence(PresenceStatus p, boolean update)
    {
        if (this.presence != p) {
            presence = p;
            setSelected2(p == PresenceStatus.OFFLINE, update);
            notifyObserver();
        }
    }
    
    public PresenceStatus getPresence()
    {
        return presence;
    }
    
    public void setLastSeen(long lastActivity)
    {
        this.lastActivity = lastActivity;
    }
    
    public long getLastSeen()
    {
        return lastActivity;
    }
    
    public String getAlias()
    {
        return avatarUrl;
    }

    /**
     * Sets avatar URL for contact's icon.
     * 
     * @param avatarUrl
     */
    public void setAlias(String avatarUrl)
    {
        this.avatarUrl = avatarUrl;
    }
    
    /**
     * Gets contact's status text. This is a text string which a buddy can put into his status.
     *   
     * @return empty string if unset 
     */
    public String getStatusText()
    {
        return statusText;
    }
    
    /**
     * Sets contact's status text. This is a text string which a buddy can put into his status.
     * 
     * @param statusText can be null 
     */
    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
        notifyObserver();
    }
    
    public boolean isBlocked() 
    {
        return blocked;
    }
    
    public void setBlocked(boolean b)
    {
        if (this.blocked != b) {
            this.blocked = b;
            notifyObserver();
        }
    }

    /**
     * Gets the display name listener.
     * 
     * @return null or a listener
     */
    public KeyNamePair getGroup()
    {
        return listener;
    }
    
    /**
     * Sets the display name listener.
     * 
     * @param listener the listener
     */
    public void setGroup(KeyNamePair listener)
    {
        this.listener = listener;
    }
    
    /**
     * Builds a label with the status icon and the status name or text.
     */
    public String getStatusLine() 
    {
        // Custom states show the status text, all others the status name
        if (this.presence == PresenceStatus.CUSTOM || this.presence == PresenceStatus.CUSTOM_BUSY) {
            return new StringBuffer().
                append("`i").
                append(presence.getIconName()).
                append("_").
                append(owner.getProvider().getKey()).
                append("` ").
                append(getStatusText()).
                toString();
        }
        else {
            return new StringBuffer().
                append("`i").
                append(presence.getIconName()).
                append("_").
                append(owner.getProvider().getKey()).
                append("` ").
                append(presence.getName()).
                toString();
        }
        
    }

    /**
     * Builds the tree row label: the blocked or status icon, a star when starred, then the
     * parent's name for this contact.
     */
    public String getTreeLabel()
    {
        return buildLabel(false);
    }

    /**
     * The same as the tree row label, but always with the nickname.
     */
    public String getPlainLabel()
    {
        return buildLabel(true);
    }

    private String buildLabel(boolean useNickname)
    {
        StringBuffer label = new StringBuffer();
        if (isBlocked()) {
            label.append("`istatus_blocked_");
        }
        else {
            label.append("`i").append(getPresence().getIconName()).append("_");
        }
        label.append(getAccount().getProvider().getKey()).append("` ");
        if (isStarred()) {
            label.append("`istar` ");
        }
        return label.append(useNickname ? getNickname() : getParent().getDisplayName(this)).toString();
    }

    public void setExpanded(boolean b)
    {
    }
    
    public void setStarred(boolean b)
    {
        online = b;
        notifyObserver();
    }
    
    /**
     * Sets the selected state for this contact. */
    public void setSelected2(boolean b, boolean update) 
    {
        if (selected != b) {
            selected = b;
            for (int i = 0; i < listeners.size(); i++) {
                ((NodeListener) listeners.elementAt(i)).onNodeSelectionChanged(this, update);
            }
            notifyObserver();
        }
    }
    
    public boolean isSelectable()
    {
        return selected;
    }
    
    public long getLastUpdate()
    {
        return rank;
    }
    
    public void setLastUpdate(long rank)
    {
        this.rank = rank;
    }
    
    public final void setPendingSync(boolean viewActive)
    {
        dirty = false;
    }
    
    public final boolean hasLifestreamUpdate()
    {
        return dirty;
    }
    
    public TreeNode3 getParent()
    {
        return group;
    }
    
    /** 
     * Links to a group item. When a contact changes the item typically 
     * also needs to repaint its header and maybe even re-sort.
     *  
     * @param group to link with
     */
    public void setParent(TreeNode3 group)
    {
        clearListeners();
        if (group != null) {
            addListener((NodeListener) group);
        }
        this.group = group;
    }
    
    /**
     * Gets the tree depth.
     *  
     * @return one, plus the group's depth if linked to a group
     */
    public int getDepth()
    {
        return group == null ? 1 : group.getDepth() + 1;
    }
    /**
     * Connects to a renderer. */
    public void setRenderer(DirtyListener observer)
    {
        this.observer = observer;
    }
    
    /**
     * Tells any observer such as visual component a change has occurred to state or model data. 
     */
    private void notifyObserver()
    {
        if (observer != null) {
            observer.setDirty(false);
        }
    }
    
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());        
        result = prime * result + ((key == null) ? 0 : key.toLowerCase().hashCode());
        return result;
    }
    
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final Contact other = (Contact) obj;
        if (owner == null) {
            if (other.owner != null) return false;
        }
        else if (!owner.equals(other.owner)) return false;
        
        if (key == null) {
            if (other.key != null) return false;
        }
        else {
            if (!key.toLowerCase().equals(other.key.toLowerCase())) return false;
        }
        return true;
    }

    public String toString()
    {
        return getNickname();
    }    

    /**
     * Marks that the contact has messages not read yet.
     */
    public final void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    /**
     * Tells the view that the contact changed.
     */
    public final void touch()
    {
        notifyObserver();
    }
}
