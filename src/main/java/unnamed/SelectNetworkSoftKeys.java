package unnamed;

import com.ralnerex.messenger.Network;

/**
 * Offers Select on slots 0 and 1 for the network carried by the focused panel, and always Quit on
 * slot 2.
 */
final class SelectNetworkSoftKeys extends SoftKeyHandler {
    private final MainScreen screen;

    SelectNetworkSoftKeys(MainScreen screen, MainScreen parentMidlet) {
        super(parentMidlet);
        this.screen = screen;
    }

    public final void showSoftKeys() {
        Network network = null;
        UiComponent focusedPanel = this.screen.getFocusedPanel();
        // A null panel or a non-Network payload leaves network null, so no select keys are set.
        if (!(focusedPanel == null || !(focusedPanel.getPayload() instanceof Network))) {
            network = (Network) focusedPanel.getPayload();
        }
        if (network != null) {
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_SELECT%"), UiEvent.EVENT_TYPE_103, null, network);
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(1, "", UiEvent.EVENT_TYPE_103, null, network);
        }
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_QUIT%"), UiEvent.EXIT, null);
    }
}
