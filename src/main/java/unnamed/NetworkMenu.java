/*
 * Chooses slot 1 from the focused item: an empty-labelled key that opens the login network when
 * the item named lgn_ntwk_btn has focus, a Goto key with the link target for a LinkLabel, and
 * otherwise the inherited behaviour.
 */
package unnamed;

final class NetworkMenu extends SoftKeyManager {
    private final MainScreen screen;

    NetworkMenu(MainScreen screen, MainScreen parentForm, SoftKeyParams params) {
        super(parentForm, params);
        this.screen = screen;
    }

    /**
     * Returns true when it sets the key itself; otherwise it returns the parent's result.
     */
    public final boolean updateSoftKeys() {
        if (MainScreen.getFocusedOf(this.screen) != null && "lgn_ntwk_btn".equals(MainScreen.getFocusedOf(this.screen).getName())) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, "", UiEvent.OPEN_LOGIN_NETWORK, null, null);
            return true;
        } else if (MainScreen.getFocusedOf(this.screen) instanceof LinkLabel) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, this.screen.localizer.lookup("%TXT_GOTO%"), 1, null, ((LinkLabel)MainScreen.getFocusedOf(this.screen)).getLinkTarget());
            return true;
        } else {
            return super.updateSoftKeys();
        }
    }
}
