/*
 * Builds and maintains a settings panel that lets the user switch a per-contact feed on or off for
 * each online contact whose provider supports groups, choose a feed size, and toggle a low-data
 * mode. The panel must be attached with setPage first, because nearly every other method works on
 * that page. Contact callbacks then add or remove one checkbox row per such contact. When the
 * first row appears, the header text changes, the size dropdown and low-data row are added, and
 * the promo button is dropped. applyRowChanges later reads the rows back into the account,
 * notifies the communicator and view, and persists the account when anything changed.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.DropDownItem;
import unnamed.FrameImage;
import unnamed.ConfigTable;
import unnamed.RecordStoreUtil;
import unnamed.SettingsStore;
import unnamed.StyledPanel;
import unnamed.TextItem2;
import unnamed.UiComponent;
import unnamed.UiEvent;
import unnamed.UiEventListener;

public final class LifestreamSettingsPage implements UiEventListener, ContactCallback, ContactStatusListener {

    private final AppController appModel;

    private final ContactListStore sessionStore;

    private final ChatScreen strings;

    /**
     * Online contacts with group support, added by onContactOnline and removed by
     * onContactOffline; a size of exactly 1 or 0 triggers the switch between the promo layout and
     * the settings layout.
     */
    private final Vector sessions;

    /**
     * Stays null until onSettingsChanged finds a stored settings record, and is then kept across
     * later calls.
     */
    private ConfigTable settings;

    /**
     * Feed sizes in the order of the dropdown entries (low, medium, high), so a dropdown index
     * maps directly to a limit: index 1 gives 20.
     */
    private static final int[] LIMIT_VALUES = {10, 20, 30};

    /**
     * The panel passed to setPage; most methods dereference it without a null check.
     */
    private UiComponent page;

    /**
     * Cached so the same button instance can be removed and later re-added when the last contact
     * goes offline.
     */
    private TextItem2         promoButton;

    public LifestreamSettingsPage(final AppController model, final ContactListStore sessionStore,
            final ChatScreen strings) {
        this.sessions = new Vector();
        this.appModel = model;
        this.sessionStore = sessionStore;
        this.strings = strings;
    }

    /**
     * Reads the stored record once, then deletes both store names so it is never read again. A
     * Buddy's own entry is removed from the table after use, so its override applies at most once.
     * Account-level limit and low-data values are re-applied on every call for a MasterAccount.
     */
    public final void onSettingsChanged(final Credentials session) {
        if (SettingsStore.exists("settingslifestream_settings")) {
            this.settings = SettingsStore.loadSettings("settingslifestream_settings");

            // remove the stored settings once they are loaded
            RecordStoreUtil.deleteStore("settingslifestream_settings");
            RecordStoreUtil.deleteStore("lifestream_settings");
        }

        // have we anything to override?
        if (this.settings != null) {

            boolean modified = false;
            if (session instanceof Buddy) {
                final Buddy p = (Buddy) session;
                final String key = "enabled";
                // Entries are keyed by the buddy's string form with dots turned into '!', e.g.
                // "a.b" becomes "a!b".
                final String lsKey = p.toString().replace('.', '!');
                final Hashtable buddySettings = this.settings.getTable(lsKey);
                if (buddySettings != null) {
                    this.settings.remove(lsKey);

                    // it is stored as string 'true/false'
                    final boolean enable = ("true".equals(String.valueOf(buddySettings.get(key))));
                    // The assignment records whether the stored flag differs from the current one;
                    // only then is the account saved below.
                    if (modified = (p.isSyncReady() != enable)) {
                        p.setPendingAuth(enable);
                    }

                }
            } else if (session instanceof MasterAccount) {

                // restoring settings for account
                final int limit = this.settings.getInt("lifestream_limit", 10);
                this.appModel.setAccountMode(limit, false);

                final boolean lowData = this.settings.getBoolean("lifestream_low_data", false);
                this.appModel.updateAccountFlags(lowData, false);
            }

            if (modified) {
                this.sessionStore.saveAccount(this.appModel.getAccount(), this.appModel
                        .getSessionList());
            }
        }
    }

    /**
     * Stores the panel, adds the header, and adds the promo button when createPromoButton returns
     * one. This must run before any contact callback, since those look up "header" and insert rows
     * relative to the page's children.
     */
    public final void setPage(final UiComponent panel) {
        this.page = panel;

        addHeader();
        final TextItem2 promoButton2 = createPromoButton();
        if (promoButton2 != null) {
            panel.addChild(promoButton2);
        }
    }

    /**
     * Builds the button at most once and returns the cached instance afterwards. It returns null
     * while the lookup still yields an unreplaced placeholder, i.e. text starting with '%'.
     */
    private TextItem2 createPromoButton() {
        final String txt = this.strings.lookup("%TXT_FB_PROMO_BUTTON_1%");
        // create Promobutton only in the case the placeholder for promo text is replaced
        if ((this.promoButton == null) && (txt.charAt(0) != '%')) {
            final TextItem2 promoBtn = new TextItem2("promo_btn", txt, this.appModel.getUiManager(),
                    this.strings);

            promoBtn.setStyle(6);

            promoBtn.setTextColor(0xFFFFFF);
            promoBtn.setFontIndex(1);
            promoBtn.setCentered(true);

            promoBtn.setFocusable(true);

            promoBtn.setFixedLayout(true);
            // The width is taken from the page at creation time, so page must already be set.
            promoBtn.setWidth(this.page.getWidth());
            promoBtn.setDefaultAttribute(new Integer(1));
            this.promoButton = promoBtn;
        }
        return this.promoButton;
    }

    /**
     * Counts the given buddies for which isSessionEnabled holds; every element must be a Buddy or
     * the cast fails.
     */
    public final int countEnabledSessions(final Vector sessions) {

        int enabled = 0;
        for (final Enumeration e = sessions.elements(); e.hasMoreElements();) {
            if (isSessionEnabled((Buddy) e.nextElement())) {
                ++enabled;
            }
        }
        return enabled;
    }

    /**
     * Counts buddies whose provider supports groups, the same filter onContactOnline and
     * onContactOffline use to decide whether a contact gets a row.
     */
    public static int countSessionsWithFeature(final Vector sessions) {
        int sessionsWithFeature = 0;
        for (final Enumeration e = sessions.elements(); e.hasMoreElements();) {
            if (((Buddy) e.nextElement()).getProvider().isGroupSupported()) {
                ++sessionsWithFeature;
            }
        }
        return sessionsWithFeature;
    }

    /**
     * A contact counts as enabled only when the device-level feature flag, the app's isDpAllowed
     * setting and the buddy's own isSyncReady flag are all true.
     */
    private boolean isSessionEnabled(final Buddy s) {
        return isLifestreamEnabled() && this.appModel.getSettings().isDpAllowed() && s.isSyncReady();
    }

    private static boolean isLifestreamEnabled() {
        return AppController.getDeviceInfo().isLifestreamEnabled();
    }

    /**
     * Indices outside 0..2 throw ArrayIndexOutOfBoundsException.
     */
    private static int limitForIndex(final int index) {
        return LifestreamSettingsPage.LIMIT_VALUES[index];
    }

    /**
     * Only group-capable contacts are tracked. The enabled state is computed before taking the
     * lock, and the row is added inside it.
     */
    public final void onContactOnline(final Buddy session) {

        if (session.getProvider().isGroupSupported()) {
            session.addStatusListener(this);
            this.sessions.addElement(session);

            final boolean isSessionActive = isSessionEnabled(session);
            synchronized (AppController.getLock()) {
                // The first tracked contact switches the layout. Before promo_btn is removed the
                // children are header, promo, limit_combo, low_data; afterwards they are header,
                // limit_combo, low_data.
                if (this.sessions.size() == 1) {
                    final TextItem2 header = (TextItem2) this.page.findChildByName("header");
                    header.setText(this.strings.lookup("%TXT_ENABLE_DISABLE_ACCOUNT%"));
                    addLimitCombo(this.strings.lookup("%TXT_LIFESTREAM_AMOUNT%"));
                    addLowDataRow(false);
                    removeRow("promo_btn");
                }
                addSessionRow(session, isSessionActive);
            }
        }
    }

    /**
     * Mirrors onContactOnline: the row and the tracking entry are removed, and the contact's
     * notifications are cleared through disableSession.
     */
    public final void onContactOffline(final Buddy session) {

        if (session.getProvider().isGroupSupported()) {

            synchronized (AppController.getLock()) {
                removeSessionRow(session);
                this.sessions.removeElement(session);

                disableSession(session);

                // if there are no more sessions, show the promo button again:
                if (this.sessions.size() == 0) {
                    final TextItem2 header = (TextItem2) this.page.findChildByName("header");
                    header.setText(this.strings.lookup("%TXT_CONFIGURE_FACEBOOK%"));
                    removeRow("limit_combo");
                    removeRow("low_data");
                    // Re-adds the cached promo button, or a newly built one if it was never
                    // created.
                    final TextItem2 promoButton2 = createPromoButton();
                    if (promoButton2 != null) {
                        this.page.addChild(promoButton2);
                    }
                    if (this.appModel.isLoggedOutHandled()) {
                        this.page.layoutChildren();
                    }
                }
            }
        }
    }

    /**
     * The row carries the buddy as its payload, which is how findSessionRow, removeSessionRow and
     * applyRowChanges map a row back to its contact. The icons come from the provider key, with a
     * "_grey" variant for the second image.
     */
    private void addSessionRow(final Buddy session, final boolean active) {

        final String title = session.getDisplayName();
        final FrameImage greyImg = new FrameImage(session.getProvider().getKey() + "_grey",
                1, this.strings);
        final FrameImage coloredImg = new FrameImage(session.getProvider().getKey(),
                1, this.strings);
        final CheckBoxItem item = new CheckBoxItem("session", title,
                0, coloredImg, greyImg, this, this.strings);
        item.setEnabled(session.getStatus() == 2);
        item.setDefaultAttribute(session);
        item.setBoxChecked(active);
        // Inserting at size minus 2 places the row before the last two children, which are
        // limit_combo and low_data. With [header, limit_combo, low_data] it goes in at position 1.
        this.page.insertChild(item, this.page.getChildren().size() - 2);

        // Layout is recomputed here only when isLoggedOutHandled() is true; removeRow lays out
        // unconditionally.
        if (this.appModel.isLoggedOutHandled()) {
            this.page.layoutChildren();
        }
    }

    private void addLowDataRow(final boolean bCheck) {
        final String title = this.strings.lookup("%TXT_LOW_DATA_MODE%");
        final CheckBoxItem item = new CheckBoxItem("low_data", title, 0, null, null, this,
                this.strings);
        item.setBoxChecked(bCheck);
        this.page.addChild(item);
        if (this.appModel.isLoggedOutHandled()) {
            this.page.layoutChildren();
        }
    }

    /**
     * Does nothing when the contact has no row.
     */
    public final void refreshSessionTitle(final Buddy session) {

        final CheckBoxItem row = findSessionRow(session);
        if (row != null) {
            row.setTitle(session.getDisplayName());
        }
    }

    /**
     * Returns the first checkbox whose payload equals the session, or null when setPage has not
     * run or no such row exists.
     */
    private CheckBoxItem findSessionRow(final Buddy session) {

        if (this.page != null) {
            final Vector children = this.page.getChildren();
            for (int i = 0; i < children.size(); i++) {
                final Object object = children.elementAt(i);
                if ((object instanceof CheckBoxItem)
                        && session.equals(((CheckBoxItem) object).getPayload())) {
                    return (CheckBoxItem) object;
                }
            }
        }
        return null;
    }

    private void addHeader() {
        final TextItem2 header = new TextItem2("header", this.strings
                .lookup("%TXT_CONFIGURE_FACEBOOK%"), this, this.strings);
        header.setTextColor(0x666666);
        header.setStyle(8);
        header.setFontIndex(1);
        header.setBackColor(0xFFFFFF);

        header.setFocusable(false);
        header.setFixedLayout(true);
        this.page.addChild(header);
        if (this.appModel.isLoggedOutHandled()) {
            this.page.layoutChildren();
        }
    }

    private void addLimitCombo(final String title) {

        final String[] modes = {
                this.strings.lookup("%TXT_LF_LOW%"),
                this.strings.lookup("%TXT_LF_MEDIUM%"),
                this.strings.lookup("%TXT_LF_HIGH%")
        };

        final DropDownItem limitCombo = new DropDownItem("limit_combo", title, modes, this,
                this.strings);

        this.page.addChild(limitCombo);
        if (this.appModel.isLoggedOutHandled()) {
            this.page.layoutChildren();
        }
    }

    /**
     * Looks the child up by name and does nothing when it is absent, so removing a row that was
     * never added is harmless.
     */
    private void removeRow(final String name) {
        final UiComponent frame = this.page.findComponent(name);
        if (frame != null) {
            this.page.removeChild(frame);
            this.page.layoutChildren();
        }
    }

    /**
     * Matches rows by payload equality with the session. The view manager is refreshed only while
     * more than one contact is still tracked.
     */
    private void removeSessionRow(final Buddy session) {

        final Vector children = this.page.getChildren();
        for (int i = 0; i < children.size(); i++) {
            final StyledPanel row = (StyledPanel) children.elementAt(i);
            if (row instanceof CheckBoxItem) {
                final CheckBoxItem toRemove = (CheckBoxItem) row;
                if (session.equals(toRemove.getPayload())) {

                    this.page.removeChild(toRemove);
                    this.page.layoutChildren();
                    if (this.sessions.size() > 1) {
                        this.appModel.getViewManager().refresh();
                    }
                }
            }
        }
    }

    /**
     * Pushes current state into the rows. Rows named "session" show isSessionEnabled; any other
     * checkbox gets the static low-data flag.
     */
    public final void syncRowsFromSettings() {
        final Vector children = this.page.getChildren();
        for (int i = 0; i < children.size(); i++) {
            final StyledPanel child = (StyledPanel) children.elementAt(i);
            if (child instanceof CheckBoxItem) {
                final CheckBoxItem row = (CheckBoxItem) child;
                if (child.getName().equals("session")) {
                    boolean enabled = isSessionEnabled((Buddy) row.getPayload());
                    row.setBoxChecked(enabled);
                } else {
                    boolean lowData = MasterAccount.isLowDataMode();
                    row.setBoxChecked(lowData);
                }
            } else if (child instanceof DropDownItem) {
                final DropDownItem combo = (DropDownItem) child;

                // A limit of -1 means none was set and selects the first entry. Otherwise the
                // limit's position in LIMIT_VALUES is used, e.g. 30 gives index 2. A limit not in
                // the table leaves the index at -1.
                int currentLimit = MasterAccount.getLimitLevel();
                int limitIndex = -1;
                if (currentLimit != -1) {
                    for (int j = 0; j < LifestreamSettingsPage.LIMIT_VALUES.length; j++) {
                        if (LifestreamSettingsPage.LIMIT_VALUES[j] == currentLimit) {
                            limitIndex = j;
                            break;
                        }
                    }
                } else {
                    limitIndex = 0;
                }

                combo.selectIndex(limitIndex);
            }
        }
    }

    public final void handleEvent(final UiEvent evt) {
    }

    /**
     * Applies the values of the rows to the settings.
     *
     * @return true if a value changed.
     */
    public final boolean applyRowChanges() {
        boolean needNet = false;
        final Vector children = this.page.getChildren();
        for (int i = 0; i < children.size(); i++) {
            final StyledPanel child = (StyledPanel) children.elementAt(i);

            if (child instanceof CheckBoxItem) {
                final CheckBoxItem row = (CheckBoxItem) child;
                if (row.getName().equals("session")) {

                    final Buddy session = (Buddy) row.getPayload();
                    // Captured before setPendingAuth runs, so the comparison is against the state
                    // before this apply.
                    final boolean oldEnabled = isSessionEnabled(session);
                    final boolean curEnabled = row.isBoxChecked();

                    session.setPendingAuth(curEnabled);
                    if (curEnabled != oldEnabled) {
                        if (!needNet) {
                            needNet = true;
                        }
                        // Enabling turns the view's feed on. The communicator is told only for
                        // contacts whose status is 2 and that have a group; the same check guards
                        // the disabling branch.
                        if (curEnabled && this.appModel.getSettings().isDpAllowed()) {
                            this.appModel.getViewManager().updateLifestream(true);
                            if ((session.getStatus() == 2)
                                    && (session.getGroup() != null)) {
                                this.appModel.getCommunicator().updateLifestream(session, curEnabled,
                                        MasterAccount.getLimitLevel());
                            }
                        } else {
                            // Disabling changes nothing unless isDpAllowed is true, although
                            // setPendingAuth above has already stored the checkbox value.
                            if (this.appModel.getSettings().isDpAllowed()) {
                                if ((session.getStatus() == 2)
                                        && (session.getGroup() != null)) {
                                    this.appModel.getCommunicator().updateLifestream(session, curEnabled,
                                            MasterAccount.getLimitLevel());
                                }
                                disableSession(session);
                            }
                        }
                    }
                } else if (row.getName().equals("low_data")) {

                    final boolean oldLowData = MasterAccount.isLowDataMode();
                    final boolean lowData = row.isBoxChecked();

                    if (oldLowData != lowData) {
                        if (!needNet) {
                            needNet = true;
                        }
                        this.appModel.updateAccountFlags(lowData, false);
                        // Turning low-data mode off clears the status notifier cache and fires a
                        // change with a null item.
                        if (!lowData) {
                            this.appModel.getNotifier().getStatusNotifier().clearCache();

                            this.appModel.getNotifier().fireItemChanged(null);

                        }
                    }
                }

            } else if (child instanceof DropDownItem) {

                final int curLimit = MasterAccount.getLimitLevel();
                // Maps the selected dropdown index to a limit; index 0 gives 10.
                final int newLimit = limitForIndex(((DropDownItem) child).getDropList().getSelectedIndex());

                if (curLimit != newLimit) {
                    if (!needNet) {
                        needNet = true;
                    }
                    this.appModel.setAccountMode(newLimit, false);

                    final Vector sessionList = this.appModel.getSessionList();
                    final Enumeration iter = sessionList.elements();
                    while (iter.hasMoreElements()) {

                        final Buddy session = (Buddy) iter.nextElement();
                        if (isSessionEnabled(session)) {

                            // A smaller limit, e.g. 30 to 10, first clears the contact's existing
                            // items through disableSession. Every enabled contact is then resent
                            // with the new limit.
                            if (newLimit < curLimit) {
                                disableSession(session);
                            }

                            if ((session.getStatus() == 2)
                                    && (session.getGroup() != null)) {
                                this.appModel.getCommunicator().updateLifestream(session, true,
                                        newLimit);
                            }
                        }
                    }
                }
            }
        }
        // A single save covers all rows that changed in this pass.
        if (needNet) {
            // persist
            this.sessionStore.saveAccount(this.appModel.getAccount(), this.appModel
                    .getSessionList());
        }
        return needNet;
    }

    /**
     * Drops every notification item for the contact and turns the view's feed display off.
     */
    private void disableSession(final Buddy buddy) {
        this.appModel.getNotifier().removeAllFor(buddy);
        this.appModel.getViewManager().updateLifestream(false);
    }

    /**
     * Updates only the enabled state of the matching session row and stops at the first match;
     * does nothing when the contact has no row.
     */
    public final void onContactAdded(final Buddy buddy) {

        final Vector components = this.page.getChildren();
        for (int i = 0; i < components.size(); i++) {
            final UiComponent comp = (StyledPanel) components.elementAt(i);
            if (comp instanceof CheckBoxItem) {
                if ("session".equals(comp.getName())) {
                    final CheckBoxItem cb = (CheckBoxItem) comp;
                    if (buddy.equals(cb.getPayload())) {
                        cb.setEnabled((buddy.getStatus() == 2));
                        return; // found the corresponding buddy checkbox
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the row; a contact not yet online goes through the full online path, including the
     * group-support check.
     */
    public final void onSessionUpdated(final Buddy buddy) {
        // rebuild the row of this session
        removeSessionRow(buddy);
        // A tracked contact gets its row back with the current enabled state. An untracked one
        // goes through onContactOnline, which adds a row only if the provider supports groups.
        if (this.sessions.contains(buddy)) {
            synchronized (AppController.getLock()) {
                addSessionRow(buddy, isSessionEnabled(buddy));
            }
        } else {
            onContactOnline(buddy);
        }
    }

}
