/*
 * Builds and backs a settings screen section with a header, a feed-amount drop-down and a low-data
 * checkbox, then inserts one checkbox per account whose provider supports lifestream as accounts
 * are added. Per-account state is a Hashtable kept in accountStates under the Buddy, loaded from
 * and saved to a SettingsStore table keyed by accountKey. refreshControls copies stored values
 * into the controls, and saveSettings reads them back, persists them, and starts or stops syncing
 * through the controller's session handler and protocol client. buildMenu must run first, because
 * the other screen methods use the screen field without checking it, except updateAccountTitle.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BaseAdView;
import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.DropDown;
import unnamed.ImageSprite;
import unnamed.SettingsStore;
import unnamed.TextItem;
import unnamed.UiEvent;
import unnamed.UiEventListener;

/**
 * A group of Lifestream related settings.
 */
public final class LifestreamSettings implements UiEventListener, Contact, SettingsSection {

    /**
     * Set by buildMenu; the account and refresh methods read and modify its children.
     */
    private BaseAdView screen;
    private static LifestreamSettings instance = null;
    /**
     * Drop-down index to item limit, in the order low, medium, high, so selecting index 1 stores
     * 20.
     */
    private static final int[] LIMITS = { 10, 20, 30};
    /**
     * Maps each added Buddy to its settings table; the "enabled" entry starts as the string "true"
     * and becomes a Boolean after saveSettings, and isEnabledIn accepts both.
     */
    private final Hashtable accountStates = new Hashtable();
    private final SettingsStore settings = new SettingsStore("lifestream_settings");

    private LifestreamSettings() {
        // NOP
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized LifestreamSettings getInstance() {
        if (instance == null) {
            instance = new LifestreamSettings();
        }
        return instance;
    }

    /**
     * Adds the header, drop-down and low-data checkbox in that order; addAccount relies on the
     * last two staying at the end of the child list.
     */
    public final void buildMenu(final BaseAdView screen) {
        this.screen = screen;
        TextItem header = new TextItem("header", UiTheme.getInstance().getTextOrKey("%TXT_CONFIGURE_FACEBOOK%"), this);
        header.setColor(0x666666);
        header.setMode(7);
        header.setFontSize(1);
        header.setBackgroundColor(0xffffff);
        header.setFocusable(false);
        header.setUsePrefixed(true);
        screen.addChild(header);

        // Laid out after each addition so later children are placed below the earlier ones.
        screen.layoutChildren();

        // Comboboxes
        String title = UiTheme.getInstance().getTextOrKey("%TXT_LIFESTREAM_AMOUNT%");
        String[] comboItems = {
            UiTheme.getInstance().getTextOrKey("%TXT_LF_LOW%"),
            UiTheme.getInstance().getTextOrKey("%TXT_LF_MEDIUM%"),
            UiTheme.getInstance().getTextOrKey("%TXT_LF_HIGH%"),
        };
        DropDown comboItem = new DropDown("limit_combo", title, comboItems, this);
        screen.addChild(comboItem);
        screen.layoutChildren();

        title = UiTheme.getInstance().getTextOrKey("%TXT_LOW_DATA_MODE%");
        // Starts unchecked; refreshControls later sets it from the stored value.
        CheckBoxItem checkbox = new CheckBoxItem("low_data", title, 0, null, null, this);
        checkbox.setChecked(false);
        screen.addChild(checkbox);
        screen.layoutChildren();
    }

    /**
     * False for providers without lifestream support; otherwise the global flags and the account's
     * stored "enabled" entry decide.
     */
    public final boolean isAccountEnabled(Buddy item) {
        if (item.getProvider().supportsLifestream()) {
            return isEnabledIn((Hashtable)this.accountStates.get(item));
        }
        return false;
    }

    public final int countEnabled(Vector accounts) {
        int p = 0;
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Buddy item = (Buddy) e.nextElement();
            if (isAccountEnabled(item)) {
                p++;
            }
        }
        return p;
    }

    /**
     * Counts accounts whose provider supports lifestream, whatever their status or enabled flag.
     */
    public static int countConnected(Vector accounts) {
        int p = 0;
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Buddy item = (Buddy) e.nextElement();
            if (item.getProvider().supportsLifestream()) {
                p ++;
            }
        }
        return p;
    }

    /**
     * All three must hold: core lifestream switch, controller feature flag, and the table's
     * "enabled" entry; String.valueOf makes both "true" and Boolean.TRUE match.
     */
    private static boolean isEnabledIn(Hashtable h) {
        return MessengerController2.getCore().isLifestreamEnabled() && MessengerController2.getInstance2().getSettings().isFeatureEnabled()
                && "true".equals(String.valueOf(h.get("enabled")));
    }

    /**
     * Returns -1 when no limit has been stored, which refreshControls shows as the first drop-down
     * entry.
     */
    public final int getLimit() {
        return settings.getInt("lifestream_limit", -1);
    }

    public final boolean isLowDataMode() {
        return settings.getBoolean("lifestream_low_data", false);
    }

    /**
     * Writes limit 10 and low-data on; without persist the values change only in the store's
     * memory until a later save.
     */
    public final void resetDefaults(boolean persist) {
        this.settings.setInt("lifestream_limit", 10);
        this.settings.setBoolean("lifestream_low_data", true);
        if (persist) {
            this.settings.save();
        }
    }

    /**
     * Ignores unsupported providers; otherwise listens to the account, loads its stored table or
     * creates one enabled by default, and inserts a checkbox for it.
     */
    public final void addAccount(Buddy session) {
        if (session.getProvider().supportsLifestream()) {
            session.addListener(this);
            Hashtable h = settings.getTable(accountKey(session));
            if (h == null) {
                h = new Hashtable();
                h.put("enabled", "true");
            }

            final boolean enabled = isEnabledIn(h);
            // accountStates is filled only at the end of this method, so a size of zero means this
            // is the first account and the header switches to the enable/disable text.
            if (this.accountStates.size() == 0) {
                // Update text
                TextItem header = (TextItem) this.screen.getChildByName("header");
                header.setText(UiTheme.getInstance().getTextOrKey("%TXT_ENABLE_DISABLE_ACCOUNT%"));
            }

            CheckBoxItem control = new CheckBoxItem("session", session.getDisplayName(), 0, new ImageSprite(session.getProvider().getIconName(), 1), new ImageSprite(session.getProvider().getIconName() + "_grey", 1), this);
            // The checkbox can be toggled only while the account status is 2; updateAccountStatus
            // keeps this in step later.
            control.setEnabled(session.getStatus() == 2);
            control.setData(session);
            control.setChecked(enabled);
            // Inserts before the last two children; with header, drop-down and low-data checkbox
            // present, index 3 - 2 = 1 places the account right after the header.
            this.screen.insertChild(control, this.screen.getChildren().size() - 2);
            this.screen.layoutChildren();
            this.accountStates.put(session, h);

        }
    }

    /**
     * Removes the account's checkbox, stored table and sync, and restores the header text when no
     * accounts remain.
     */
    public final void removeAccount(Buddy account) {
        if (account.getProvider().supportsLifestream()) {
            Vector children = this.screen.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Object o = children.elementAt(i);
                if (o instanceof CheckBoxItem) {
                    CheckBoxItem comp = (CheckBoxItem) o;
                    if (account.equals(comp.getData())) {
                        this.screen.removeChild(comp);
                        this.screen.layoutChildren();
                        // Checked before the account is dropped from accountStates, so a refresh
                        // happens only when at least one other account is still tracked.
                        if (this.accountStates.size() > 1) {
                            MessengerController2.getInstance2().getUiController().refreshLifestream();
                        }
                    }
                }
            }
            // Removed before stopAccountSync, so hasEnabledAccount no longer counts this account
            // when deciding whether lifestream stays active.
            this.accountStates.remove(account);
            this.settings.remove(accountKey(account));
            // stop syncing this account
            stopAccountSync(account);
            if (this.accountStates.size() == 0) {
                // Update text
                TextItem header = (TextItem) this.screen.getChildByName("header");
                header.setText(UiTheme.getInstance().getTextOrKey("%TXT_CONFIGURE_FACEBOOK%"));
                this.screen.layoutChildren();
            }
        }
    }

    /**
     * Matches the checkbox by its data object and does nothing if buildMenu has not run or no
     * checkbox holds the account.
     */
    public final void updateAccountTitle(final Buddy account) {
        CheckBoxItem session = null;
        if (screen != null) {
            Vector children = this.screen.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Object o = children.elementAt(i);
                if (o instanceof CheckBoxItem && account.equals(((CheckBoxItem)o).getData())) {
                        session = (CheckBoxItem) o;
                        break;
                }
            }
        }
        if (session != null) {
            session.setTitle(account.getDisplayName());
        }
    }

    /**
     * Pushes stored state into every control: account checkboxes, the low-data checkbox and the
     * drop-down.
     */
    public final void refreshControls() {
        Vector children = this.screen.getChildren();

        for (int i = 0; i < children.size(); i++) {
            BaseAdView o = (BaseAdView) children.elementAt(i);
            if (o instanceof CheckBoxItem) {
                CheckBoxItem comp = (CheckBoxItem) o;
                // Any checkbox not named "session" is treated as the low-data checkbox.
                if (o.getName().equals("session")) {
                    Buddy account = (Buddy) comp.getData();
                    Hashtable map = (Hashtable)this.accountStates.get(account);
                    comp.setChecked(isEnabledIn(map));
                } else {
                    comp.setChecked(this.settings.getBoolean("lifestream_low_data", false));
                }
            } else if (o instanceof DropDown) {
                DropDown combo = (DropDown)o;
                int limit = getLimit();
                // A stored limit not in LIMITS leaves the index at -1; for example a stored 30
                // selects index 2.
                int comboIndex = -1;
                if (limit != -1) {
                    for (int k = 0; k < LIMITS.length; k++) {
                        if (LIMITS[k] == limit) {
                            comboIndex = k;
                            break;
                        }
                    }
                } else {
                    // no limit stored yet
                    comboIndex = 0;
                }
                combo.selectIndex(comboIndex);
            }
        }
    }

    public final void onEvent(UiEvent evt) {
    }

    /**
     * Returns true when any account flag, the low-data flag or the limit changed; the store is
     * saved in every case.
     */
    public final boolean saveSettings() {
        boolean changed = false;
        Vector children = this.screen.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object o = children.elementAt(i);
            if (o instanceof CheckBoxItem) {
                CheckBoxItem comp = (CheckBoxItem) o;
                if (comp.getName().equals("session")) {
                    Buddy account = (Buddy) comp.getData();
                    // note that both maps point to the same entry
                    Hashtable h = (Hashtable)this.accountStates.get(account);
                    // Read before the table is overwritten, so the comparison below sees the old
                    // state.
                    final boolean initialEnabled = isEnabledIn(h);
                    final boolean enabled = comp.isChecked();
                    // The table is the same object held in accountStates, so this put updates the
                    // in-memory state directly.
                    h.put("enabled", new Boolean(enabled));
                    this.settings.setTable(accountKey(account), h);
                    this.accountStates.put(account, h);
                    MessengerController2 controller = MessengerController2.getInstance2();
                    // Acts only on a transition; a session is started or stopped only when its
                    // status is 2 and it has a local name.
                    if (enabled != initialEnabled) {
                        if (enabled && controller.getSettings().isFeatureEnabled()) {
                            controller.getUiController().setLifestreamActive(true);
                            if (account.getStatus() == 2 && account.getLocalName() != null) {
                                // start enabled accounts
                                controller.getSessionHandler().setLifestream(account, enabled, getLimit());
                            }
                        } else if (controller.getSettings().isFeatureEnabled()) {
                            // stop syncing disabled account
                            if (account.getStatus() == 2 && account.getLocalName() != null) {
                                controller.getSessionHandler().setLifestream(account, enabled, getLimit());
                            }
                            stopAccountSync(account);
                        }
                        if (!changed) {
                            changed = true;
                        }
                    }

                } else if (comp.getName().equals("low_data")) {
                    boolean oldVal = this.settings.getBoolean("lifestream_low_data", false);
                    boolean newVal = comp.isChecked();
                    if (oldVal != newVal) {
                        if (!changed) {
                            changed = true;
                        }
                        this.settings.setBoolean("lifestream_low_data", newVal);

                        // Turning low-data mode off registers commands again and requests an
                        // update with a null argument.
                        if (!newVal) {
                            // Switched back to normal mode (register commands)
                            MessengerController2.getInstance2().getProtocolClient().getCommands().register();
                            MessengerController2.getInstance2().getProtocolClient().requestUpdate(null);
                        }
                    }
                }
            } else if (o instanceof DropDown) {
                DropDown combo = (DropDown) o;
                int oldValue = this.settings.getInt("lifestream_limit", -1);
                int newIndex = combo.getDropdownList().getSelectedIndex();
                // Maps the selected drop-down index to its limit through LIMITS.
                int newValue = LIMITS[newIndex];

                // check if old settings are differs from new one
                if (oldValue != newValue) {
                    if (!changed) {
                        changed = true;
                    }
                    this.settings.setInt("lifestream_limit", newValue);

                    // restart the enabled accounts with the new limit
                    for (Enumeration e = MessengerController2.getInstance2().getSessions().elements(); e.hasMoreElements(); ) {
                        Buddy s = (Buddy)e.nextElement();

                        // if enabled, restart
                        if (isAccountEnabled(s)) {
                            // stop only when the limit decreases
                            if (newValue < oldValue) {
                                stopAccountSync(s);
                            }
                            if (s.getStatus() == 2 && s.getLocalName() != null) {
                                MessengerController2.getInstance2().getSessionHandler().setLifestream(s, true, newValue);
                            }
                        }
                    }
                }

            }
        }
        // persist the changes
        this.settings.save();
        // Reflects changes found in this pass, even though save has already run regardless.
        return changed;
    }

    /**
     * Removes the account's lifestream from the protocol client and turns the UI indicator off
     * once no tracked account is enabled.
     */
    private static void stopAccountSync(Buddy account) {
        MessengerController2 controller = MessengerController2.getInstance2();
        controller.getProtocolClient().removeLifestream(account);
        if (!hasEnabledAccount()) {
            controller.getUiController().setLifestreamActive(false);
        }
    }

    private static boolean hasEnabledAccount() {
        // Static, so it reaches the per-account tables through the singleton.
        for (Enumeration e = getInstance().accountStates.elements(); e.hasMoreElements();) {
            if (isEnabledIn((Hashtable) e.nextElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables the account's checkbox only while its status is 2 and stops at the first match.
     */
    public final void updateAccountStatus(Buddy account) {
        Vector children = this.screen.getChildren();
        for (int i = 0; i < children.size(); i++) {
            BaseAdView o = (BaseAdView) children.elementAt(i);
            if (o instanceof CheckBoxItem) {
                CheckBoxItem comp = (CheckBoxItem)o;
                if (o.getName().equals("session")) {
                    if (account.equals(comp.getData())) {
                        comp.setEnabled(account.getStatus() == 2);
                        break;
                    }
                }
            }
        }
    }


    /**
     * For example a toString of "a.b" becomes the key "a!b".
     */
    private static String accountKey(Buddy b) {
        // encodes the buddy id for uniqueness
        return b.toString().replace('.', '!');
    }
}
