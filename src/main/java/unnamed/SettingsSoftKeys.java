/*
 * Picks the soft keys for whichever settings panel is shown, checking panel names in a fixed order
 * so the first match wins. Most branches return after their own keys. The accounts branch and the
 * default branch fall through to set OK with EVENT_TYPE_17 on slot 0. The focused item's class
 * decides the middle-key label in the form branches.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.Network;

final class SettingsSoftKeys extends SoftKeyHandler {
    private final MainScreen screen;

    SettingsSoftKeys(MainScreen screen, MainScreen parent) {
        super(parent);
        this.screen = screen;
    }

    public final void showSoftKeys() {
        MenuState settingsPanel = this.screen.getPanel(ScreenId.SETTINGS);
        Buddy selectedAccount;
        // The panel is deactivated up front; only the finished addaccount_ea_result branch turns
        // it back on.
        settingsPanel.setActive(false);
        if (this.screen.isSettingsPanelShown("settings_accounts_main")) {
            // With no selected account, slot 1 offers Add; an account with the unknown provider
            // gets Cancel and Edit.
            if ((selectedAccount = MainScreen.getAccountsPanel(this.screen).getSelected()) == null) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_87, null);
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_ADD%"), -1, null);
            } else if (selectedAccount.getProvider() == Network.unknown) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_CANCEL%"), UiEvent.EVENT_TYPE_87, null);
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_EDIT%"), -1, null);
            } else {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_87, null);
                // Edit is offered when the account's status is not 4 and either more than one
                // session is online or the account is disabled.
                boolean isAccountEditable = MessengerController2.getInstance2().getOnlineSessions(true).size() > 1;
                if (selectedAccount.getStatus() != 4 && (isAccountEditable || !selectedAccount.isEnabled())) {
                    MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_EDIT%"), -1, null);
                }
            }
        } else if (this.screen.isSettingsPanelShown("aboutpanel")) {
            // The only menu entry here is the update check.
            UiEvent[] commands = new UiEvent[1];
            commands[0] = new UiEvent(this.screen, UiEvent.EVENT_TYPE_90, this.screen.app.getTextOrKey("%TXT_CHCKUPD%"));
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OPTIONS%"), -1, commands);
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_81, null);
            return;
        } else if (this.screen.isSettingsPanelShown("edit_presence")) {
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_TYPE_56, null);
            updateMiddleKey();
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_57, null);
            return;
        } else if (this.screen.isSettingsPanelShown("edit_network")) {
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_TYPE_58, null);
            updateMiddleKey();
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_57, null);
            return;
        } else if (this.screen.isSettingsPanelShown("nw_not_sup")) {
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_NW_NOT_SUP, null);
            return;
        } else if (this.screen.isSettingsPanelShown("addaccount_ea")) {
            // Slot 0 is blanked for text, loading and image items and for a drop-down whose
            // provider is facebookConnect; any other item gets Sign in.
            if (MainScreen.getFocusedItem(this.screen) instanceof TextItem) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, "", -1, null);
            } else if (MainScreen.getFocusedItem(this.screen) instanceof DropDown) {
                Network provider = (Network) ((DropDown) MainScreen.getMainScreen(this.screen).getEditForm().findSettingsPanel("addaccount_ea").getChildByName("provider")).getDropdownList().getValue();
                if (Network.facebookConnect.equals(provider)) {
                    MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, "", -1, null);
                } else {
                    MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_SIGNIN%"), UiEvent.EVENT_TYPE_51, null);
                }
            } else if (MainScreen.getFocusedItem(this.screen) instanceof LoadingPanel || MainScreen.getFocusedItem(this.screen) instanceof ImageItem) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, "", -1, null);
            } else {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_SIGNIN%"), UiEvent.EVENT_TYPE_51, null);
            }
            // Slot 1 is Change for drop-downs and check boxes and Edit for text fields; other
            // items keep whatever slot 1 already holds.
            if ((MainScreen.getFocusedItem(this.screen) instanceof DropDown) || (MainScreen.getFocusedItem(this.screen) instanceof CheckBoxItem)) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_CHANGE%"), -1, null);
            } else if (MainScreen.getFocusedItem(this.screen) instanceof LabeledTextField) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_EDIT%"), -1, null);
            }
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_55, null);
            return;
        } else if (this.screen.isSettingsPanelShown("addaccount_ea_result")) {
            // The in_progress property is compared as the string "true"; any other value, null
            // included, counts as finished.
            if ("true".equals(this.screen.findSettingsPanel("addaccount_ea_result").getProperty("in_progress"))) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_CANCEL%"), UiEvent.EVENT_TYPE_55, null);
                return;
            } else {
                settingsPanel.setActive(true);
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_TYPE_55, null);
                return;
            }
        } else {
            // For the remaining panels, a check box only offers Change when enabled, and text
            // items are matched by their toString value.
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_87, null);
            if ((MainScreen.getFocusedItem(this.screen) instanceof DropDown) || ((MainScreen.getFocusedItem(this.screen) instanceof CheckBoxItem) && ((CheckBoxItem) MainScreen.getFocusedItem(this.screen)).isEnabled())) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_CHANGE%"), -1, null);
            } else if (MainScreen.getFocusedItem(this.screen) instanceof LabeledTextField) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_EDIT%"), -1, null);
            } else if ((MainScreen.getFocusedItem(this.screen) instanceof TextItem) && MainScreen.getFocusedItem(this.screen).toString().equals("about")) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_OPEN%"), -1, null);
            } else if ((MainScreen.getFocusedItem(this.screen) instanceof TextItem) && MainScreen.getFocusedItem(this.screen).toString().equals("edit_quicktexts")) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_EDIT%"), -1, null);
            } else if ((MainScreen.getFocusedItem(this.screen) instanceof ChangeableItem) && ((ChangeableItem) MainScreen.getFocusedItem(this.screen)).isChangeable()) {
                MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, this.screen.app.getTextOrKey("%TXT_CHANGE%"), -1, null);
            }
        }
        // Reached only from the accounts branch and the default branch.
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_TYPE_17, null);
    }
}
