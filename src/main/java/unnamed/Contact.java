package unnamed;

import com.ralnerex.messenger.Status;
import java.util.Vector;

/** 
 * <p>Basic contact model for Roster groups. The contact has a provider, 
 * there's an optional link to a Roster group 
 * that the contact needs to know about.</p> 
 *
 */
public class Contact implements ItemSource {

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
    private DisplayName listener;
    private Status presence;
    // Initially not blocked
    private boolean blocked = false;
    // When the contact was last active
    private volatile long lastActivity = 0L;
    // Whether the contact is online
    private boolean online = false;
    private boolean dirty = false;
    // True if the label shows the key instead of the nickname
    private final boolean usesKey;
    private RosterGroup group;
    /** 
     * Listeners notified when the selected state of the contact changes, 
     * normally the group which holds the contact.
     */
    private final Vector listeners;
    /** 
     * The UI representation of this contact. */ 
    private ItemRenderer observer;
    private boolean selected = false;
    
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
        listeners = new Vector(1, 1);
        usesKey = this.owner.getProvider().usesKeyAsLabel();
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
    public String getKey()
    {
        return key;
    }
    
    /**
     * Gets a label for local presentation. Depends on provider type.
     * 
     * @return a key or a nickname
     */
    public final String getLabel()
    {
        return usesKey ? key : nickname;
    }
    
    /**
     * Gets the buddy that owns this contact.
     * 
     * @return manager for this contact  
     */
    public Buddy getOwner()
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
     * Determines if a user is online.
     * 
     * @return true if user is online 
     */
    public boolean isOnline()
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
    public void setPresence(Status p)
    {
        if (this.presence != p) {
            presence = p;
            setSelected2(p == Status.offline);
            notifyObserver();
        }
    }
    
    public Status getPresence()
    {
        return presence;
    }
    
    public void setLastActivity(long lastActivity)
    {
        this.lastActivity = lastActivity;
    }
    
    public long getLastActivity()
    {
        return lastActivity;
    }
    
    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    /**
     * Sets avatar URL for contact's icon.
     * 
     * @param avatarUrl
     */
    public void setAvatarUrl(String avatarUrl)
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
    public DisplayName getListener()
    {
        return listener;
    }
    
    /**
     * Sets the display name listener.
     * 
     * @param listener the listener
     */
    public void setListener(DisplayName listener)
    {
        this.listener = listener;
    }
    
    /**
     * Builds a label with the status icon and the status name or text.
     */
    public final String formatLabel() 
    {
        // Custom states show the status text, all others the status name
        if (this.presence == Status.customOnline || this.presence == Status.customBusy) {
            return new StringBuffer().
                append("`i").
                append(presence.getIconName()).
                append("_").
                append(owner.getProvider().getIconId()).
                append("` ").
                append(getStatusText()).
                toString();
        }
        else {
            return new StringBuffer().
                append("`i").
                append(presence.getIconName()).
                append("_").
                append(owner.getProvider().getIconId()).
                append("` ").
                append(presence.getName()).
                toString();
        }
        
    }

    public void setSelected(boolean b)
    {
    }
    
    public void setOnline(boolean b)
    {
        online = b;
        notifyObserver();
    }
    
    /**
     * Sets the selected state for this contact. */
    public void setSelected2(boolean b) 
    {
        if (selected != b) {
            selected = b;
            for (int i = 0; i < listeners.size(); i++) {
                ((NodeListener) listeners.elementAt(i)).onNodeChanged(this);
            }
            notifyObserver();
        }
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    public long getRank()
    {
        return rank;
    }
    
    public void setRank(long rank)
    {
        this.rank = rank;
    }
    
    public final void clearDirty(boolean viewActive)
    {
        dirty = false;
    }
    
    public final boolean isDirty()
    {
        return dirty;
    }
    
    public RosterGroup getItem()
    {
        return group;
    }
    
    /** 
     * Links to a group item. When a contact changes the item typically 
     * also needs to repaint its header and maybe even re-sort.
     *  
     * @param group to link with
     */
    public void setGroup(RosterGroup group)
    {
        clearListeners();
        if (group != null) {
            addListener((NodeListener) group);
        }
        this.group = group;
    }
    
    /**
     * Gets item count.
     *  
     * @return one, plus the group's count if linked to a group
     */
    public int getCount()
    {
        return group == null ? 1 : group.getCount() + 1;
    }
    /**
     * Connects to a renderer. */
    public void setRenderer(ItemRenderer observer)
    {
        this.observer = observer;
    }
    
    /**
     * Tells any observer such as visual component a change has occurred to state or model data. 
     */
    private void notifyObserver()
    {
        if (observer != null) {
            observer.render(this);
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
}
