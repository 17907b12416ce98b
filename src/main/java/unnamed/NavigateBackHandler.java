/*
 * Refreshes the menu through MainScreen.runMenuUpdate, passing itself, whenever params are
 * applied.
 */
package unnamed;

final class NavigateBackHandler extends SoftKeyManager {
    private final MainScreen screen;

    NavigateBackHandler(MainScreen screen, MainScreen parentMidlet) {
        super(parentMidlet);
        this.screen = screen;
    }

    public final void applyParams() {
        MainScreen.runMenuUpdate(this.screen, this);
    }
}
