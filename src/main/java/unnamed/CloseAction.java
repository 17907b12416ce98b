/*
 * Hands its whole soft key setup to MainScreen.runMenuUpdate, passing itself as the manager to
 * use.
 */
package unnamed;

final class CloseAction extends SoftKeyManager {
    private final MainScreen screen;

    CloseAction(MainScreen screen, MainScreen parentForm) {
        super(parentForm);
        this.screen = screen;
    }

    public final void applyParams() {
        MainScreen.runMenuUpdate(this.screen, this);
    }
}
