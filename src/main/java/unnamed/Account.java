/*
 * Models one messenger account: a network provider and a user name, plus credentials, a numeric
 * status, presence, status text, contacts and several flags. Two accounts are equal when their
 * providers are equal and their user names match ignoring case, and hashCode lowercases the user
 * the same way so the two stay consistent. Changing the status or the user calls
 * refreshSessionItem on every registered AccountListController, while the other setters change
 * their field without notifying anyone. A fullId string, made of the display name followed by the
 * user, is cached at construction and rebuilt only by setUser.
 */
package unnamed;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.OnlineStatus;

import java.util.Enumeration;
import java.util.Vector;

public final class Account {

    private int status;
    private String statusMessage;
    private String user;

    // Label of the account; falls back to the provider's name when unset.
    private String displayName;
    private String password;
    private final Network provider;
    private OnlineStatus presence;
    private Vector contacts;
    private boolean notifyEnabled;
    private boolean ignored;
    private boolean valid;
    private String info;
    private String note;
    /**
     * Volatile, so a value set on one thread is seen by others without locking.
     */
    private volatile boolean busy;

    // Cache
    private String fullId;

    // Holds AccountListController instances
    private final Vector listeners;

    public Account(final Network provider, final String user) {
        valid = false;
        notifyEnabled = true;
        ignored = false;
        busy = false;
        note = "";
        // Both values are required: provider is dereferenced by getDisplayName, describe and
        // toString, and user by equals, hashCode and the fullId build below.
        if (provider == null || user == null) {
            throw new NullPointerException("provider or user null");
        }
        this.provider = provider;
        this.user = user;
        // displayName is still null at this point, so this joins the provider's name to the
        // lowercased user.
        fullId = getDisplayName() + user.toLowerCase();
        contacts = new Vector<>();
        presence = OnlineStatus.ONLINE;
        statusMessage = "";
        listeners = new Vector<>();
    }

    /**
     * Duplicates are not checked, so the same member can be added more than once.
     */
    public final void addContact(final IdName member) {
        contacts.addElement(member);
    }

    /**
     * Linear scan that returns the first contact whose id equals the given one, or null when none
     * matches.
     */
    public final IdName findContact(final String id) {
        for (Enumeration it = contacts.elements(); it.hasMoreElements(); ) {
            IdName member = (IdName) it.nextElement();
            if (member.getId().equals(id)) {
                return member;
            }
        }
        return null;
    }

    public final void setStatus(final int status) {
        this.status = status;
        notifyListeners();
    }

    /**
     * Registers each listener once, but refreshes it right away even if it was already registered,
     * so it shows the current state.
     */
    public final void addListener(final AccountListController listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        listener.refreshSessionItem(this);
    }

    public final void removeListener(final AccountListController listener) {
        listeners.removeElement(listener);
    }

    private void notifyListeners() {
        for (Enumeration it = listeners.elements(); it.hasMoreElements(); ) {
            AccountListController listener = (AccountListController) it.nextElement();
            listener.refreshSessionItem(this);
        }
    }

    public final Network getProvider() {
        return provider;
    }

    public final String getUser() {
        return user;
    }

    public final String describe() {
        return provider.toString() + ": " + user;
    }

    /**
     * Unlike the constructor, this stores the user lowercased, then rebuilds the cached fullId and
     * refreshes listeners.
     */
    public final void setUser(final String user) {
        if (user == null) {
            throw new NullPointerException("user is null");
        }
        this.user = user.toLowerCase();
        fullId = getDisplayName() + this.user;
        notifyListeners();
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(final String password) {
        this.password = password;
    }

    public final int getStatus() {
        return status;
    }

    public final Enumeration getContacts() {
        return contacts.elements();
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * True only for status values 1 and 2; every other value, including the default 0, counts as
     * disabled.
     */
    public final boolean isEnabled() {
        return status == 1 || status == 2;
    }

    public final void setPresence(final OnlineStatus presence) {
        this.presence = presence;
    }

    public final OnlineStatus getPresence() {
        return presence;
    }

    public final String toString() {
        return provider + "_" + user;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(final String note) {
        this.note = note;
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(final String info) {
        this.info = info;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void setValid(final boolean valid) {
        this.valid = valid;
    }

    public final boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public final void setNotifyEnabled(final boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public final String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        return provider.toString();
    }

    public final void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public final boolean isIgnored() {
        return ignored;
    }

    public final void setIgnored(final boolean ignored) {
        this.ignored = ignored;
    }

    public final String getFullId() {
        return fullId;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setBusy(final boolean busy) {
        this.busy = busy;
    }

    public final boolean equals(final Object object) {
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        final Account account = (Account) object;
        // Providers must be the same object or equal; users match ignoring case, so accounts for
        // "Bob" and "bob" on one provider are equal.
        return (provider == account.provider || (provider != null && provider.equals(account.provider))) && (user == account.user || (user != null && user.toLowerCase().equals(account.user.toLowerCase())));
    }

    public final int hashCode() {
        int hash = 0;
        // Lowercasing the user keeps equal accounts on the same hash, matching equals; for example
        // "Bob" and "bob" both hash from "bob".
        hash = (291 + (provider != null ? provider.hashCode() : 0)) * 97 +
               (user != null ? user.toLowerCase().hashCode() : 0);
        return hash;
    }
}
