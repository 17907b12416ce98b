/*
 * Applies the inherited soft keys, then, when the focused item is a LinkLabel, puts a Goto key in
 * slot 1 that carries that link's target as its parameter.
 */
package unnamed;

final class GotoMenu extends SoftKeyManager {
    private final MainScreen screen;

    GotoMenu(MainScreen screen, MainScreen parentForm, SoftKeyParams params) {
        super(parentForm, params);
        this.screen = screen;
    }

    public final void applyParams() {
        // Runs first so that the Goto key set below is applied after the base keys and holds slot
        // 1.
        super.applyParams();
        if (MainScreen.getFocusedOf(this.screen) instanceof LinkLabel) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKeyWithParam(1, this.screen.localizer.lookup("%TXT_GOTO%"), 1, null, ((LinkLabel)MainScreen.getFocusedOf(this.screen)).getLinkTarget());
        }
    }
}
