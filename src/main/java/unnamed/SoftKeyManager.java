/*
 * Fills a MainScreen's soft keys. applyParams copies up to four slot entries from a SoftKeyParams,
 * and updateSoftKeys sets the center label from the type and state of the focused component. Each
 * entry is a four-element array that applyKey unpacks into SoftKeyBar-style addCommandWithData
 * arguments. Both non-private constructors set allowDefault to true.
 */
package unnamed;

public class SoftKeyManager {
    private final boolean allowDefault;
    private final MainScreen host;
    private final SoftKeyParams params;

    protected SoftKeyManager(MainScreen mainScreen) {
        // With no params, applyParams does nothing; updateSoftKeys still works.
        this(mainScreen, null);
    }

    public SoftKeyManager(MainScreen mainScreen, SoftKeyParams softKeyParams) {
        this(mainScreen, softKeyParams, true);
    }

    private SoftKeyManager(MainScreen mainScreen, SoftKeyParams softKeyParams, boolean z) {
        this.params = softKeyParams;
        this.host = mainScreen;
        this.allowDefault = z;
    }

    public void applyParams() {
        if (this.params != null) {
            if (this.params.getLeftParams() != null) {
                applyKey(0, this.params.getLeftParams());
            }
            // Without a center entry, the center label follows the focused component instead.
            if (!this.allowDefault || this.params.getCenterParams() == null) {
                updateSoftKeys();
            } else {
                applyKey(1, this.params.getCenterParams());
            }
            if (this.params.getRightParams() != null) {
                applyKey(2, this.params.getRightParams());
            }
            if (this.params.getExtraParams() != null) {
                applyKey(3, this.params.getExtraParams());
            }
        }
    }

    private void applyKey(int i, Object[] objArr) {
        // Entry layout: [0] a String label, where null clears the slot; [1] an Integer id, where
        // null becomes -1; [2] a UiEvent[] or null; [3] data.
        String str = (String) objArr[0];
        int intValue = objArr[1] != null ? ((Integer) objArr[1]).intValue() : -1;
        UiEvent[] uiEventArr = objArr[2] != null ? (UiEvent[]) objArr[2] : null;
        Object obj = objArr[3];
        ViewScreen softKeys = this.host.getSoftKeys();
        softKeys.addCommandWithData(i, str, intValue, uiEventArr, obj);
    }

    public boolean updateSoftKeys() {
        // Returns true when the focused component offers a center action. The label is looked up
        // by key in UiToolkit, and the slot gets id -1 with no events, so SoftKeyBar.openKeyTarget
        // reports a press on it as unhandled.
        com.ralnerex.messenger.UiToolkit uiToolkit = com.ralnerex.messenger.UiToolkit.getInstance();
        ViewScreen softKeys = this.host.getSoftKeys();
        UiComponent focused = this.host.getFocused();
        if (focused instanceof CheckBoxItem) {
            softKeys.addCommand(1, uiToolkit.lookup(((CheckBoxItem) focused).isBoxChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
            return true;
        } else if ((focused instanceof DropDownItem) && ((DropDownItem) focused).isEnabled()) {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_CHANGE%"), -1, null);
            return true;
        } else if ((focused instanceof InputItem) && ((InputItem) focused).isEnabled()) {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_EDIT%"), -1, null);
            return true;
        } else if ((focused instanceof TextItem2) && (((TextItem2) focused).getStyle() == 5 || ((TextItem2) focused).getStyle() == 6 || ((TextItem2) focused).getStyle() == 7)) {
            if ("feedbackbutton".equals(focused.getName())) {
                softKeys.addCommand(1, uiToolkit.lookup("%TXT_GOTO%"), -1, null);
            } else {
                softKeys.addCommand(1, uiToolkit.lookup("%TXT_SELECT%"), -1, null);
            }
            return true;
        } else if (focused instanceof StarRatingItem) {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_RATE%"), -1, null);
            return true;
        } else if (focused instanceof RadioGroupItem) {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_CHANGE%"), -1, null);
            return true;
        } else if ((focused instanceof AvatarItem) && ((AvatarItem) focused).isCtcMode()) {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_CHANGE%"), -1, null);
            return true;
        } else if (!(focused instanceof ToggleBar) || ((ToggleBar) focused).getSelected() == -1) {
            softKeys.addCommand(1, null, -1, null);
            return false;
        } else {
            softKeys.addCommand(1, uiToolkit.lookup("%TXT_POST%"), -1, null);
            return true;
        }
    }
}
