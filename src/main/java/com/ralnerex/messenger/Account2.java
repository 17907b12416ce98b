/*
 * Holds one messenger account's profile and presence state on top of the base Account: nickname,
 * personal and away messages, gender, client version, auto-away, status, a personal-message link
 * and the current AccountSession. Most profile accessors are synchronized, connected and loaded
 * are volatile, and status, pmLink, session and awayMessage use plain field access. The pmLink
 * value passes through setPmLink, which normalizes the placeholder text and decides whether a
 * later update replaces or drops the stored link.
 */
package com.ralnerex.messenger;

import unnamed.AccountSession;

public final class Account2 extends Account {
    /**
     * Read and written only under the object's lock, together with the other profile fields up to
     * remember.
     */
    private String nickname;
    private String personalMessage;
    private char gender;
    private int majorVersion;
    private int minorVersion;
    private int buildVersion;
    private boolean autoAway;
    private String awayMessage;
    private boolean remember;
    private Status status;
    private String pmLink;
    /**
     * True until the first setPmLink call, so that call stores its link whatever was there before.
     */
    private boolean firstUpdate;
    private volatile boolean connected = false;
    private AccountSession session;
    private volatile boolean loaded;

    /**
     * Starts online, with no link and no session; a null user or password is rejected with a
     * NullPointerException after the superclass constructor has run.
     */
    public Account2(String user, String password) {
        super(user, password);
        this.status = Status.online;
        this.pmLink = null;
        this.firstUpdate = true;
        this.session = null;
        if (user == null || password == null) {
            throw new NullPointerException("user or password null");
        }
    }

    public final boolean getLoaded() {
        return this.loaded;
    }

    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Clears the session only if it is the one passed in, so a session that has been replaced and
     * then ends does not detach its replacement.
     */
    public final void clearSession(AccountSession session) {
        if (this.session == session) {
            this.session = null;
        }
    }

    public final void setSession(AccountSession session) {
        if (this.session != session) {
            this.session = session;
        }
    }

    public final boolean hasPmLink() {
        if (this.pmLink != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for a non-null value that differs from the current one; the field is
     * assigned in every case.
     */
    public final synchronized boolean setNickname(String nickname) {
        boolean update;
        if (nickname == null || nickname.equals(this.nickname)) {
            update = false;
        } else {
            update = true;
        }
        this.nickname = nickname;
        return update;
    }

    public final synchronized String getNickname() {
        return this.nickname;
    }

    public final synchronized void setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
    }

    public final synchronized String getPersonalMessage() {
        return this.personalMessage;
    }

    public final synchronized char getGender() {
        return this.gender;
    }

    /**
     * Upper-cases first, so 'm' is stored as 'M'; any other letter throws and leaves the stored
     * gender unchanged.
     */
    public final synchronized void setGender(char value) {
        value = Character.toUpperCase(value);
        if (value == 'M' || value == 'F') {
            this.gender = value;
        } else {
            throw new IllegalArgumentException("Gender must be M of F");
        }
    }

    public final synchronized void setMajorVersion(int majorVersion) {
        this.majorVersion = 1;
    }

    public final synchronized void setMinorVersion(int minorVersion) {
        this.minorVersion = 1;
    }

    public final synchronized void setBuildVersion(int buildVersion) {
        this.buildVersion = 1800;
    }

    public final synchronized boolean getAutoAway() {
        return this.autoAway;
    }

    /**
     * Returns true only when the flag actually changes.
     */
    public final synchronized boolean setAutoAway(boolean autoAway) {
        if (autoAway != this.autoAway) {
            this.autoAway = autoAway;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the three version numbers with hyphens, for example 1, 1 and 1800 give "1-1-1800".
     */
    public final synchronized String getVersion() {
        return new StringBuffer().append(this.majorVersion).append("-").append(this.minorVersion).append("-").append(this.buildVersion).toString();
    }

    public final synchronized boolean getRemember() {
        return this.remember;
    }

    public final synchronized void setRemember(boolean flag) {
        this.remember = flag;
    }

    public final Status getStatus() {
        return this.status;
    }

    public final void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Falls back to the themed click-here text when a profile asks and no link is stored, and to
     * an empty string otherwise.
     */
    public final String getPmLink(boolean isProfile) {
        if (this.pmLink != null) {
            return this.pmLink;
        } else {
            if (isProfile) {
                return UiTheme.getInstance().getTextOrKey("%TXT_CLICKHERE_PM%");
            }
            return "";
        }
    }

    public final void setPmLink(String pmLink, boolean reset) {
        // An empty link or the themed click-here text is treated as no link, so the placeholder
        // from getPmLink never gets stored.
        if (pmLink != null && (pmLink.length() == 0 || pmLink.equals(UiTheme.getInstance().getTextOrKey("%TXT_CLICKHERE_PM%")))) {
            pmLink = null;
        }
        // The first update, an explicit reset, or a null link replaces the stored value directly.
        if (this.firstUpdate || reset || pmLink == null) {
            this.pmLink = pmLink;
        } else if (this.pmLink == null || !pmLink.endsWith(this.pmLink)) {
            this.pmLink = null;
        }
        // From now on later updates go through the suffix rule above unless reset is passed.
        this.firstUpdate = false;
    }

    public final boolean getConnected() {
        return this.connected;
    }

    public final void setConnected(boolean value) {
        this.connected = value;
    }

    public final void setAwayMessage(String awayMessage) {
        this.awayMessage = awayMessage;
    }

    public final String getAwayMessage() {
        return this.awayMessage;
    }
}
