/*
 * Holds the state of the user's own signed-in account: login flag, hashes, overall presence,
 * custom message, email, push destination, paid flag and login data. Instance fields are per
 * account, while the feed limit and low-data mode are static, so every instance and the settings
 * page share one value. Several flags are volatile, and the email and hash accessors are
 * synchronized for use across threads. The custom-message logic decides whether an incoming
 * message replaces or clears the current one.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;

import unnamed.ChatListItem;

public final class MasterAccount extends Credentials {

    private String              hash;

    private PresenceStatus      overallStatus            = PresenceStatus.ONLINE;

    private String              overallCustomMessage     = null;

    private boolean             firstTimePM              = true;

    private volatile boolean    signinRetry              = false;

    private ChatListItem        listener                 = null;

    private String              displayName;

    private String              clientHash;

    private volatile boolean    logged;

    private String              email;

    private String              pushDest;

    private volatile boolean    paid;

    private Hashtable           loginData;

    /**
     * -1 until a limit is set; the settings page treats -1 as the first dropdown entry.
     */
    private volatile static int limitLevel               = -1;

    private volatile static boolean    lowDataMode       = false;


    public MasterAccount(final String user, final String password) {
        super(user, password);
        // The superclass constructor has already run with these values when the null check throws.
        if ((user == null) || (password == null)) {
            throw new NullPointerException("user or password null");
        }
    }

    public final boolean isLogged() {
        return this.logged;
    }

    public final void setLogged(final boolean logged) {
        this.logged = logged;
    }

    /**
     * Clears the listener only when the given item is the one currently registered, so a stale
     * item cannot unregister a newer one.
     */
    public final void removeListener(final ChatListItem item) {
        if (this.listener == item) {
            this.listener = null;
        }
    }

    public final void setListener(final ChatListItem item) {
        if (this.listener != item) {
            this.listener = item;
        }
    }

    public final boolean hasCustomMessage() {
        return this.overallCustomMessage != null;
    }

    public final void setPushDest(final String dest) {
        this.pushDest = dest;
    }

    public final String getPushDest() {
        return this.pushDest;
    }

    /**
     * Returns true only for a non-null value that differs from the stored one. Storing "a" twice
     * returns false the second time, and a later "b" returns true. Null clears the email and
     * returns false.
     */
    public final synchronized boolean updateEmail(final String possibleEmail) {

        if ((possibleEmail == null) || possibleEmail.equals(this.email)) {
            this.email = possibleEmail;
            return false;
        }
        this.email = possibleEmail;
        return true;
    }

    public final synchronized void setHash(final String hash) {
        this.hash = hash;
    }

    public final synchronized String getHash() {
        return this.hash;
    }

    public final PresenceStatus getOverallStatus() {
        return this.overallStatus;
    }

    public final void setOverallStatus(final PresenceStatus status) {
        this.overallStatus = status;
    }

    /**
     * Falls back to the localized click-here text when asked for a default, otherwise to an empty
     * string.
     */
    public final String getCustomMessage(final boolean hasDefault) {
        if (this.overallCustomMessage != null) {
            return this.overallCustomMessage;
        }
        if (hasDefault) {
            return UiToolkit.getInstance().lookup("%TXT_CLICKHERE_PM%");
        }
        return "";
    }

    /**
     * Empty text and the localized click-here text are both normalized to null. The first call, a
     * call with firstPm, or a null message replaces the stored message. Otherwise the current
     * message is kept only if the new one ends with it: with "busy" stored, "so busy" keeps "busy"
     * while "free" clears it. After any call, later calls take the non-first path.
     */
    public final void setCustomMessage(String message, final boolean firstPm) {
        if ((message != null)
                && ((message.length() == 0) || message.equals(UiToolkit
                        .getInstance().lookup("%TXT_CLICKHERE_PM%")))) {
            message = null;
        }

        if (this.firstTimePM || firstPm || (message == null)) {
            this.overallCustomMessage = message;
        } else {
            if ((this.overallCustomMessage != null)
                    && message.endsWith(this.overallCustomMessage)) {
            } else {
                this.overallCustomMessage = null;
            }
        }
        this.firstTimePM = false;
    }

    public final boolean isSigninRetry() {
        return this.signinRetry;
    }

    public final void setSigninRetry(final boolean signinRetry) {
        this.signinRetry = signinRetry;
    }

    public final void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setLoginData(final Hashtable loginData) {
        this.loginData = loginData;
    }

    public final void setClientHash(final String clientHash) {
        this.clientHash = clientHash;
    }

    public final String getClientHash() {
        return this.clientHash;
    }

    public static boolean isLowDataMode() {
        return lowDataMode;
    }

    public static void setLowDataMode(boolean lowDataMode) {
        MasterAccount.lowDataMode = lowDataMode;
    }


    public static int getLimitLevel() {
        return limitLevel;
    }

    public static void setLimitLevel(final int limit) {
        limitLevel = limit;
    }



    /**
     * The output includes the hash and client hash values.
     */
    public final String toString() {
        return "MasterAccount [email=" + this.email + ", hash=" + this.hash
                + ", overallStatus=" + this.overallStatus
                + ", overallCustomMessage=" + this.overallCustomMessage
                + ", firstTimePM=" + this.firstTimePM + ", signinRetry="
                + this.signinRetry + ", listener=" + this.listener
                + ", displayName=" + this.displayName + ", logged="
                + this.logged + ", clientHash=" + this.clientHash
                + ", pushDest=" + this.pushDest + ", getUsername()="
                + getUsername()
                + ", getPaid()=" + String.valueOf(this.paid) + "]";
    }

    public final void setPaid(boolean paid) {
        this.paid = paid;
    }

    public final boolean isPaid() {
        return paid;
    }

}
