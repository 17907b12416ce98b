/*
 * Sets the soft keys for the settings screen from the panel that is shown and the item that has
 * focus. The accounts panel picks keys from the contacts list's current item type; the about,
 * presence, network, unsupported-network and add-account panels each set their own keys and return
 * early; any other panel gets back keys plus an edit, open or change key for the focused control.
 * Paths that reach the end put OK with CONFIRM_SETTINGS in slot 0. The settings state's marked
 * flag is cleared on each call and set again only when an add-account result has finished.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.Network;

final class SettingsMenu extends SoftKeyManager {
    private final MainScreen screen;

    SettingsMenu(MainScreen screen, MainScreen parentForm) {
        super(parentForm);
        this.screen = screen;
    }

    public final void applyParams() {
        AppView settingsState = this.screen.getScreenState(ScreenId.SETTINGS);
        // Cleared on every call so that the flag holds only while the add-account result panel
        // below has finished, the one branch that sets it again.
        settingsState.setMarked(false);
        if (this.screen.isAccountsPanel("settings_accounts_main")) {
            // Type 2 offers logout, type 0 depends on the selected account, type 1 offers add; any
            // other value sets no keys here, leaving only slot 0 at the end.
            int listType = MainScreen.getContactsListOf(this.screen).getCurrentItemType();
            if (listType == 2) {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_LOGOUT%"), UiEvent.LOGOUT, null);
            } else if (listType == 0) {
                Buddy buddy = MainScreen.getContactsListOf(this.screen).getCurrentAccount();
                // An account with a known provider gets back keys, plus an edit key only when the
                // controller reports other sessions for it; a null account or one with the UNKNOWN
                // provider gets cancel keys and edit.
                if (buddy != null && buddy.getProvider() != Network.UNKNOWN) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                    if (AppController.getInstance().hasOtherSessions(buddy)) {
                        MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_EDIT%"), -1, null);
                    }
                } else {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_CANCEL%"), UiEvent.CLOSE_SETTINGS, null);
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_CANCEL%"), UiEvent.CLOSE_SETTINGS, null);
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_EDIT%"), -1, null);
                }
            } else if (listType == 1) {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_ADD%"), -1, null);
            }
        } else {
            // The about panel adds a one-entry options menu for the update check and returns
            // before slot 0 would be overwritten with OK.
            if (this.screen.isAccountsPanel("aboutpanel")) {
                UiEvent[] params = new UiEvent[]{new UiEvent(this.screen, UiEvent.CHECK_UPDATE, this.screen.localizer.lookup("%TXT_CHCKUPD%"))};
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OPTIONS%"), -1, params);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_ABOUT, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_ABOUT, null);
                if (MainScreen.getFocusedOf(this.screen) instanceof LinkLabel) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, this.screen.localizer.lookup("%TXT_GOTO%"), 1, null, ((LinkLabel)MainScreen.getFocusedOf(this.screen)).getLinkTarget());
                }

                return;
            }

            if (this.screen.isAccountsPanel("edit_presence")) {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.SAVE_PRESENCE, null);
                // The back keys are set after updateSoftKeys, so they are applied last for slots 2
                // and 3.
                this.updateSoftKeys();
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CANCEL_EDIT, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CANCEL_EDIT, null);
                return;
            }

            if (this.screen.isAccountsPanel("edit_network")) {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.SAVE_NETWORK, null);
                this.updateSoftKeys();
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CANCEL_EDIT, null);
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CANCEL_EDIT, null);
                return;
            }

            // Only slot 0 is set for this panel.
            if (this.screen.isAccountsPanel("nw_not_sup")) {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.CLOSE_UNSUPPORTED, null);
                return;
            }

            if (this.screen.isAccountsPanel("addaccount_ea")) {
                // Slot 0 is blank for text items, spinners and images, and when the provider
                // drop-down shows FACEBOOK_CONNECT; any other focused item, or a drop-down with
                // another provider, gets Sign in.
                if (MainScreen.getFocusedOf(this.screen) instanceof TextItem2) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, "", -1, null);
                } else if (MainScreen.getFocusedOf(this.screen) instanceof DropDownItem) {
                    // Reads the provider drop-down from the view manager's addaccount_ea panel;
                    // the selected value is cast to Network, so that list must hold Network
                    // values.
                    Network selected = (Network)((DropDownItem)MainScreen.getSessionOf(this.screen).getViewManager().findItem("addaccount_ea").findChildByName("provider")).getDropList().getSelectedValue();
                    if (Network.FACEBOOK_CONNECT.equals(selected)) {
                        MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, "", -1, null);
                    } else {
                        MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_SIGNIN%"), UiEvent.SIGN_IN, null);
                    }
                } else if (!(MainScreen.getFocusedOf(this.screen) instanceof SpinnerLabel) && !(MainScreen.getFocusedOf(this.screen) instanceof ImagePanel)) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_SIGNIN%"), UiEvent.SIGN_IN, null);
                } else {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, "", -1, null);
                }

                // Drop-downs and check boxes get Change, input items get Edit, and anything else
                // leaves slot 1 as it was.
                if (!(MainScreen.getFocusedOf(this.screen) instanceof DropDownItem) && !(MainScreen.getFocusedOf(this.screen) instanceof CheckBoxItem)) {
                    if (MainScreen.getFocusedOf(this.screen) instanceof InputItem) {
                        MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_EDIT%"), -1, null);
                    }
                } else {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_CHANGE%"), -1, null);
                }

                MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_ADD_ACCOUNT, null);
                // Slot 3 has an empty label yet still closes the add-account panel.
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, "", UiEvent.CLOSE_ADD_ACCOUNT, null);
                return;
            }

            if (this.screen.isAccountsPanel("addaccount_ea_result")) {
                // in_progress is compared as the string true: while in progress only Cancel is
                // offered; once done, OK in slot 1 closes the panel and the settings state is
                // marked.
                if ("true".equals(this.screen.findItem("addaccount_ea_result").getAttribute("in_progress"))) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_CANCEL%"), UiEvent.CLOSE_ADD_ACCOUNT, null);
                } else {
                    settingsState.setMarked(true);
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.CLOSE_ADD_ACCOUNT, null);
                }

                return;
            }

            MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
            MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_SETTINGS, null);
            // Drop-downs and enabled check boxes get Change; a disabled check box falls into the
            // inner chain, where input items get Edit, text items whose string form is about or
            // edit_quicktexts get Open or Edit, and an AvatarItem in ctc mode gets Change.
            if (!(MainScreen.getFocusedOf(this.screen) instanceof DropDownItem) && (!(MainScreen.getFocusedOf(this.screen) instanceof CheckBoxItem) || !((CheckBoxItem)MainScreen.getFocusedOf(this.screen)).isEnabled())) {
                if (MainScreen.getFocusedOf(this.screen) instanceof InputItem) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_EDIT%"), -1, null);
                } else if (MainScreen.getFocusedOf(this.screen) instanceof TextItem2 && MainScreen.getFocusedOf(this.screen).toString().equals("about")) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_OPEN%"), -1, null);
                } else if (MainScreen.getFocusedOf(this.screen) instanceof TextItem2 && MainScreen.getFocusedOf(this.screen).toString().equals("edit_quicktexts")) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_EDIT%"), -1, null);
                } else if (MainScreen.getFocusedOf(this.screen) instanceof AvatarItem && ((AvatarItem)MainScreen.getFocusedOf(this.screen)).isCtcMode()) {
                    MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_CHANGE%"), -1, null);
                }
            } else {
                MainScreen.getSoftKeysOf(this.screen).setSoftKey(1, this.screen.localizer.lookup("%TXT_CHANGE%"), -1, null);
            }
        }

        // Reached only by the accounts panel and the generic panel path, so OK with
        // CONFIRM_SETTINGS replaces whatever slot 0 held there.
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.CONFIRM_SETTINGS, null);
    }
}
