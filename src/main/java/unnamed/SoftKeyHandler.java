/*
 * Fills the host screen's command bar with soft key labels. showSoftKeys writes the left and right
 * slots from the SoftKeyParams arrays and the middle slot from its array, or, when that is absent,
 * from updateMiddleKey. updateMiddleKey picks a middle label from the type and state of the
 * focused component. With null params, showSoftKeys changes nothing.
 */
package unnamed;

import com.ralnerex.messenger.UiTheme;

/**
 * Class that is responsible for telling a SoftKeyBar what it should
 * be showing. This can be overrided to provide custom behaviour that
 * depends on screens or other state
 */

public class SoftKeyHandler {
  

  /**
   * Supplies one array per slot for left, middle and right; null means showSoftKeys writes no
   * slot.
   */
  private final SoftKeyParams source;
  private final MainScreen host;
  private final boolean useMiddleKey;
      
  protected SoftKeyHandler(MainScreen host){
    this(host, null);
  }
  
  public SoftKeyHandler(MainScreen host, SoftKeyParams params){
    this(host, params, true);
  }
  
  /**
   * Construct a new handler with the specified MainScreen.
   * 
   * @param host MainScreen to handle softkeys for.
   * @param params SoftKeyParams with onTappedParams. May be null.
   * @param useMiddleKey Ignored; the smart middle key is always used.
   */
  private SoftKeyHandler(MainScreen host, SoftKeyParams params, boolean useMiddleKey) {
    this.source = params;
    this.host = host;
    this.useMiddleKey = true;
  }
  
  public void showSoftKeys(){
    if(source!=null){
      if(source.getLeft()!=null)
        applySoftKey(0, source.getLeft());
      if(!useMiddleKey || source.getMiddle()==null)
        updateMiddleKey();
      else
        applySoftKey(1, source.getMiddle());
      if(source.getRight()!=null)
        applySoftKey(2, source.getRight());
    }
  }
  
  /**
   * params needs at least four entries: [0] the label String, [1] an Integer command or null
   * (giving -1), [2] a UiEvent[] or null, and [3] data passed through unchanged. For example,
   * {"Back", null, null, null} sets the label "Back" with command -1 and no actions.
   */
  private void applySoftKey(int position, Object[] params){
    final String label = (String)params[0];
    final int command;
    if(params[1]!=null)
      command = ((Integer)params[1]).intValue();
    else
      command = -1;
    final UiEvent[] actions;
    if(params[2]!=null)
      actions = (UiEvent[])params[2];
    else
      actions = null;
    final Object data = params[3];
    host.getCommandBar().setLabelWithData(position, label, command, actions, data);
  }
  
  /**
   * Tests the focused component in a fixed order, and the first match sets the label, so a
   * component passing several tests gets the earlier one. Returns true when a label was set, or
   * false after clearing slot 1.
   */
  public boolean updateMiddleKey() {
        final UiTheme theme = UiTheme.getInstance();
        final SoftKeys softKeys = host.getCommandBar();
        final UiComponent focusedPanel = host.getFocusedPanel();
        if (focusedPanel instanceof CheckBoxItem) {
            // The label follows the current state, so a checked box offers unselect.
            softKeys.setLabel(1, theme.getTextOrKey(((CheckBoxItem)focusedPanel).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof DropDown && ((DropDown)focusedPanel).isEditable()) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_CHANGE%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof LabeledTextField && ((LabeledTextField)focusedPanel).isEditable()) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_EDIT%"), -1, null);
            return true;
        }
        // Only text items of style 5 or 6 get a label here; other styles fall through to the later
        // tests.
        if (focusedPanel instanceof TextItem && (((TextItem)focusedPanel).getStyle() == 5 || ((TextItem)focusedPanel).getStyle() == 6)) {
            if ("feedbackbutton".equals(focusedPanel.getName())) {
                softKeys.setLabel(1, theme.getTextOrKey("%TXT_GOTO%"), -1, null);
                return true;
            }
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_SELECT%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof RatingItem) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_RATE%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof RadioGroup) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_CHANGE%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof ChangeableItem && ((ChangeableItem)focusedPanel).isEditable()) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_CHANGE%"), -1, null);
            return true;
        }
        if (focusedPanel instanceof TabBar && ((TabBar)focusedPanel).getSelected() != -1) {
            softKeys.setLabel(1, theme.getTextOrKey("%TXT_POST%"), -1, null);
            return true;
        }
        // A null label leaves the middle key blank when nothing matches.
        softKeys.setLabel(1, null, -1, null);
        return false;
    }
  
}
