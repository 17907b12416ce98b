/*
 * Fills the soft-key bar for the age and gender panel: OK on slot 0, plus Skip on slot 2 when the
 * panel's age_gender property equals 1.
 */
package unnamed;

final class AgeGenderSoftKeys extends SoftKeyHandler {
    private final MainScreen screen;

    AgeGenderSoftKeys(MainScreen screen, MainScreen parentMidlet) {
        super(parentMidlet);
        this.screen = screen;
    }

    public final void showSoftKeys() {
        // The property must hold an Integer, or the cast fails.
        int sessionState = ((Integer) ((BaseAdView) this.screen.getPanel(ScreenId.AGE_GENDER).getContent()).getProperty("age_gender")).intValue();
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OK%"), UiEvent.EVENT_TYPE_106, null);
        if (sessionState == 1) {
            MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_SKIP%"), UiEvent.EVENT_TYPE_107, null);
        }
        updateMiddleKey();
    }
}
