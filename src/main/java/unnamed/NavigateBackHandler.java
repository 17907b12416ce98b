package unnamed;

final class NavigateBackHandler extends SoftKeyHandler {
    private final MainScreen screen;

    NavigateBackHandler(MainScreen screen, MainScreen parentMidlet) {
        super(parentMidlet);
        this.screen = screen;
    }

    public final void showSoftKeys() {
        MainScreen.setSoftKeys(this.screen, this);
    }
}
