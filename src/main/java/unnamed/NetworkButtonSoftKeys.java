package unnamed;

/**
 * Replaces the middle soft key with a blank label and EVENT_TYPE_104 when the focused item is
 * named lgn_ntwk_btn.
 */
final class NetworkButtonSoftKeys extends SoftKeyHandler {
    private final MainScreen screen;

    NetworkButtonSoftKeys(MainScreen screen, MainScreen parentMidlet, SoftKeyParams params) {
        super(parentMidlet, params);
        this.screen = screen;
    }

    public final boolean updateMiddleKey() {
        // Any other or no focused item keeps the inherited middle-key behavior.
        if (MainScreen.getFocusedItem(this.screen) == null || !"lgn_ntwk_btn".equals(MainScreen.getFocusedItem(this.screen).getName())) {
            return super.updateMiddleKey();
        }
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, "", UiEvent.EVENT_TYPE_104, null, null);
        return true;
    }
}
