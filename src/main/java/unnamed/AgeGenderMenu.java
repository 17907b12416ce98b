/*
 * Sets the soft keys for the age and gender screen: OK in slot 0 always submits, and the skip keys
 * in slots 2 and 3 are added only when the screen's root panel reports an age_gender value of one.
 */
package unnamed;

final class AgeGenderMenu extends SoftKeyManager {
    private final MainScreen screen;

    AgeGenderMenu(MainScreen screen, MainScreen parentForm) {
        super(parentForm);
        this.screen = screen;
    }

    public final void applyParams() {
        AppView ageGenderState = this.screen.getScreenState(ScreenId.AGE_GENDER);
        StyledPanel ageGenderRoot = (StyledPanel)ageGenderState.getContent();
        // The attribute is unboxed directly, so it must hold an Integer before this runs; a null
        // value would throw a NullPointerException on unboxing.
        int ageGenderScreens = (Integer)ageGenderRoot.getAttribute("age_gender");
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OK%"), UiEvent.SUBMIT_AGE_GENDER, null);
        if (ageGenderScreens == 1) {
            MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_SKIP%"), UiEvent.SKIP_AGE_GENDER, null);
            MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_SKIP%"), UiEvent.SKIP_AGE_GENDER, null);
        }

        this.updateSoftKeys();
    }
}
