/*
 * Sets the soft keys for the quit screen: when the focused item carries a Network payload, slots 0
 * and 1 select that network; slots 2 and 3 always exit; a focused LinkLabel then overrides slot 1
 * with a Goto key.
 */
package unnamed;

import com.ralnerex.messenger.Network;

final class QuitMenu extends SoftKeyManager {
    private final MainScreen screen;

    QuitMenu(MainScreen screen, MainScreen parentForm) {
        super(parentForm);
        this.screen = screen;
    }

    public final void applyParams() {
        Network provider = null;
        UiComponent focused = this.screen.getFocused();
        // The instanceof test also rejects a null payload, so provider stays null for ordinary
        // items and no select keys are set.
        if (focused != null && focused.getPayload() instanceof Network) {
            provider = (Network)focused.getPayload();
        }

        if (provider != null) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(0, this.screen.localizer.lookup("%TXT_SELECT%"), UiEvent.SELECT_NETWORK, null, provider);
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, "", UiEvent.SELECT_NETWORK, null, provider);
        }

        MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_QUIT%"), UiEvent.EXIT, null);
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_QUIT%"), UiEvent.EXIT, null);
        // Checked last, so a link's Goto key replaces the network key in slot 1.
        if (MainScreen.getFocusedOf(this.screen) instanceof LinkLabel) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, this.screen.localizer.lookup("%TXT_GOTO%"), 1, null, ((LinkLabel)MainScreen.getFocusedOf(this.screen)).getLinkTarget());
        }
    }
}
