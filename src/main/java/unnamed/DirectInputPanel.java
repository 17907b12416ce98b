/*
 * Extends a Panel with an optional text field drawn below the header, created lazily whenever the
 * settings enable direct text input. The height given to the panel shrinks by the field's height
 * plus a 2-pixel gap, and keys other than four game actions go to the field. Typing into it pins
 * the selected contact through setActive.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ContactItem;
import com.ralnerex.messenger.SettingsStore;

import javax.microedition.lcdui.Graphics;

public final class DirectInputPanel extends Panel {

    private final SettingsStore settings;
    private TextInput inputField;
    private boolean active;
    private final CommandBar keyMap;

    public DirectInputPanel(String name)
    {
        super(name, "", "", null);
        this.padding = 0;
        this.setFocusable(true);
        this.settings = AppController.getInstance().getSettings();
        this.keyMap = AppController.getInstance().getScreenHost().getCommandBar();
    }

    public final void layout()
    {
        super.layout();
        if (this.hasInputField())
        {
            this.inputField.setY(this.headerHeight + 2);
        }
    }

    public final void setWidth(int width)
    {
        super.setWidth(width);
        if (this.hasInputField())
        {
            this.inputField.setWidth(width);
        }
    }

    public final void setHeight(int height)
    {
        if (this.hasInputField())
        {
            // The base panel gets what is left after the field and its 2-pixel gap.
            super.setHeight(height - this.inputField.getHeight() - 2);
        }
        else
        {
            super.setHeight(height);
        }
    }
    
    protected final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.hasInputField())
        {
            this.inputField.paint(graphics);
        }
    }

    protected final boolean handleKey(int keyCode, int gameAction) {
        // Game actions 1, 2, 5 and 6 never reach the field and, like the case with no field,
        // return true.
        if (this.hasInputField() && gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6) {
            // When the command bar's slot 1 holds command 23, game action 8 submits the field's
            // text as a queued ActionCommand instead of editing.
            if (gameAction == 8 && 23 == this.keyMap.getKeyAt(1)) {
                AppController.getInstance().getCommandQueue().enqueue(new ActionCommand(this, 23, this.inputField.getText()));
                return false;
            }
            boolean result;
            // Any key the field does not consume while text is present marks the panel active.
            if (!(result = this.inputField.handleKey(keyCode, gameAction)) && !this.inputField.getText().equals("")) this.setActive(true);
            return result;
        }
        return true;
    }

    /**
     * Checks the setting on every call; the field is built once and kept even if the setting is
     * later switched off.
     */
    private boolean hasInputField()
    {
        boolean enabled;
        if ((enabled = this.settings.isDirectTextInput()) && this.inputField == null)
        {
            this.inputField = new TextInput("directInputTxt", AppController.getInstance().getCommandQueue());
            this.inputField.setEnabled(true);
        }
        return enabled;
    }

    public final TextInput getInputField()
    {
        return this.inputField;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final boolean isEmpty()
    {
        // Text of only whitespace counts as empty.
        return this.inputField == null || this.inputField.getText().trim().equals("");
    }

    /**
     * Expects the selected item to be a non-null ContactItem. The pin flag goes on the item itself
     * when isPinned() is true, otherwise on its contact if it has one.
     */
    public final void setActive(boolean active)
    {
        if (active == this.active) return;
        this.active = active;
        ContactItem contactItem;
        if ((contactItem = (ContactItem)this.getSelectedItem()).isPinned())
        {
            AppController.getInstance().getContactActions().setPinned(contactItem, active);
        }
        else if (contactItem.getContact() != null)
        {
            AppController.getInstance().getContactActions().setPinned(contactItem.getContact(), active);
        }
    }
}
