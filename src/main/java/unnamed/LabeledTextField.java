package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Visual component that consists of a title/label and a value (text field) as known from common
 * applications.
 */
public class LabeledTextField extends BaseAdView implements ListHost, CommandListener {
    private final TextItem titleLabel;

    private TextItem hintLabel;
    protected SimpleTextItem textField;

    /** Maximum input characters. */
    private int maxLength = 140;

    /** When text is masked, it is displayed as asterisks. */
    private boolean masked = false;

    private String text = "";
    private String emptyHint;
    private boolean editable = true;

    /** Specifies whether the value has been changed by the user in the editor. */
    private boolean changed = false;

    /** The input constraints bit mask flags of the text field. */
    private int constraints;

    private Command okCommand;
    private Command cancelCommand;
    private TextBox textBox;
    private Displayable previousDisplayable;

    /** Arbitrary object associated with this field. */
    private Object data;

    private boolean inEditMode;

    /**
     * Default constructor.
     *
     * @param name name of this UI component as set by the instantiater.
     */
    public LabeledTextField(String name,
                            String title,
                            String text,
                            UiEventListener listener) {
        super(name, listener);
        // local state
        setFocusable(true);

        scrollable = false;

        // remove left inner padding
        innerLeft = 0;
        // make field visually smaller (layout)
        innerTop = 2;

        titleLabel = new TextItem("", title, null);
        titleLabel.setFocusable(false);
        titleLabel.setColor(0x666666);
        titleLabel.setFontSize(1);
        if (title == null || title.trim().length() == 0) {
            titleLabel.setVisible(false);
        }
        // add some margin left
        titleLabel.innerLeft = 4;
        addChild(titleLabel);

        textField = new SimpleTextItem("", text, null);
        textField.setFocusable(false);
        addChild(textField);

        setText(text);
    }


    public final void setTitleColor(int color) {
        titleLabel.setColor(color);
    }

    public final void setTitleVisible(int accentColor) {
        titleLabel.setAccentColor(accentColor);
    }

    /**
     * Gets the value represented by this.
     *
     * @return the current text value.
     */
    public final String getText() {
        return text;
    }


    /**
     * Sets the value represented by this.
     *
     * @param text the text value to set.
     */
    public final void setText(String text) {
        this.text = text;

        if (inEditMode) {
            // remove it from profile form entries
            ProfileFormHandler.removeStep(this);
        }

        // apply style formatting
        if (text != null && text.length() > 0) {
            textField.setColor(0x000000);
            textField.setBackgroundColor(0x000000);
            textField.setFontSize(0);

            if (masked == false) {
                textField.setText(text);
            } else {
                // show masked text so that 3rd parties do not see the entry
                char[] mask = new char[text.length()];
                for (int i = 0; i < mask.length; i++) {
                    mask[i] = '*';
                }

                textField.setText(new String(mask));
            }
        } else {
            if (emptyHint != null && emptyHint.length() > 0) {
                textField.setColor(0x999999);
                textField.setBackgroundColor(0x999999);
                textField.setFontSize(0);
                textField.setText(emptyHint);
            } else {
                textField.setText("");
            }
        }

        if (getParent() != null) {
            getParent().layoutChildren();
        }

        // notify about the change
        if (listener != null) {
            listener.onEvent(new UiEvent(this, 1, null));
        }
    }

    /**
     * Sets a subtitle indicator; null or empty removes it.
     */
    public final void setTitle2(String title) {
        if (title != null && title.length() > 0) {
            if (hintLabel == null) {
                hintLabel = new TextItem("", title, listener);
                hintLabel.setFocusable(false);
                hintLabel.setColor(0x9e0b0f);
                hintLabel.setFontSize(1);
                // add some margin
                hintLabel.innerLeft = 4;
                addChild(hintLabel);
            } else {
                hintLabel.setText(title);
            }
            if (getParent() != null) {
                getParent().layoutChildren();
            }
        } else if (hintLabel != null) {
            removeChild(hintLabel);
            hintLabel = null;
            if (getParent() != null) {
                getParent().layoutChildren();
            }
        }
    }


    /**
     * Sets the title text of this field.
     */
    public final void setTitle(String title) {
        if (title != null) {
            titleLabel.setText(title);
            if (titleLabel.isVisible() == false) {
                titleLabel.setVisible(true);
            }
        }
    }

    /**
     * Sets the specific width of this component and updates its height.
     */
    public void setWidth(int width) {
        // set already before children can get the actual width
        super.setWidth(width);
        layoutChildren();

        if (hintLabel != null) {
            viewHeight = hintLabel.top + hintLabel.height + 2;
        } else {
            viewHeight = textField.top + textField.height + 2;
        }
        height = viewHeight + 4;
    }


    /**
     * Flags that the value will be masked (for security reasons) when displayed.
     */
    public final void setMasked(boolean mask) {
        masked = mask;
        // refresh
        setText(text);
    }

    public void pointerEvent(int x, int y, int type) {
        if (type == 3) {
            // open the editor
            handleKey(-1, 8);

            // notify about the selection
            if (listener != null) {
                listener.onEvent(
                    new UiEvent(this, 2, null));
            }
        }
    }

    public boolean handleKey(int keycode, int key) {
        // handle these actions
        if (editable &&
            (key == 8 || (keycode >= 48 && keycode <= 57))) {
            Display d = Display.getDisplay(AppMIDlet.getInstance());

            this.previousDisplayable = d.getCurrent();
            // create commands
            UiTheme ui = UiTheme.getInstance();

            okCommand = new Command(ui.getTextOrKey("%TXT_OK%"), Command.OK, 1);
            cancelCommand =
                new Command(ui.getTextOrKey("%TXT_CANCEL%"), Command.CANCEL, 2);

            // if original text is masked pass that to input constraints
            if (masked) {
                constraints |= TextField.PASSWORD;
            }
            // fill fields of editor with original content
            String preInsert =
                (text != null && (text.equals("********") ||
                    text.equals(UiTheme.getInstance().getTextOrKey("%TXT_CLICKHERE_PM%")))) ?
                    "" :
                    text;
            preInsert =
                (preInsert != null && preInsert.length() > maxLength) ?
                    preInsert.substring(0, maxLength) :
                    preInsert;
            textBox =
                new TextBox(
                    titleLabel.getText(),
                    preInsert,
                    maxLength,
                    constraints);

            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);

            d.setCurrent(textBox);

            // text has been consumed
            return false;

        } else {
            // not handled
            return true;
        }
    }


    /**
     * Paints this instance onto the graphics context as specified.
     *
     * @param g graphics context to paint on.
     */
    public void paint(Graphics g) {
        // pass focus down
        textField.setFitToParent(isFitToParent());
        super.paint(g);
    }


    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {

            // fill in the user input to switch back

            String value = textBox.getString();

            if (masked) {
                setText(value);
            } else {
                setText(value.replace((char) 0x60, (char) 39));
            }
            
            changed = true;
        }

        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);

        previousDisplayable = null;
        textBox = null;

        okCommand = null;
        cancelCommand = null;
    }


    /**
     * Returns the inner text item that shows the value.
     */
    public final SimpleTextItem getTextField() {
        return textField;
    }


    /**
     * Limits the maximum accepted input length.
     *
     * @param length the maximum length.
     */
    public final void setMaxLength(int length) {
        maxLength = length;
    }


    /**
     * Gets the variation of the title item.
     *
     * @return the selected variation index. See {@link TextItem#setVariant(int)} for possible
     * values.
     */
    public final int getCount() {
        return titleLabel.getVariant();
    }


    /**
     * Selects a variation of the title item and the matching state icon.
     *
     * @param index the variation index. See {@link TextItem#setVariant(int)} for possible values.
     */
    public final void setIndex(int index) {
        titleLabel.setVariant(index);

        if (index == 1) {
            textField.setIcon(new ImageSprite("input_notok", 1));
            setActive(true);
        } else if (index == 2) {
            setActive(false);
            setTitle2(null);
            textField.setIcon(new ImageSprite("input-ok", 1));
        } else if (index == 3) {
            setActive(false);
            setTitle2(null);
            textField.setIcon(new ImageSprite("spinner_s", 7));
        } else {
            // reset back to normal state (reusing this object)
            setActive(false);
            setTitle2(null);
            textField.setIcon((Drawable) null);
        }

    }

    /**
     * Allows retrieving arbitrary data set to this object.
     *
     * @return data set to this instance.
     */
    public final Object getData() {
        return data;
    }


    /**
     * Allows setting arbitrary data to this object.
     *
     * @param data data to associate to this instance.
     */
    public final void setData(Object data) {
        this.data = data;
    }


    public final boolean isEditable() {
        return editable;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }


    public final void setConstraints(int value) {
        constraints = value;
    }


    /**
     * Whether this field is in edit mode; while it is, setting the text removes it from the
     * profile form entries.
     *
     * @return true if edit mode is active.
     */
    public final boolean isEnabled() {
        return inEditMode;
    }


    /**
     * Sets whether this field is in edit mode.
     *
     * @param enabled true for edit mode.
     */
    public final void setEditMode(boolean enabled) {
        this.inEditMode = enabled;
    }


    /**
     * Sets a text hint that will be displayed in empty state.
     *
     * @param hint text to display.
     */
    public final void setEmptyHint(String hint) {
        emptyHint = hint;
        setText(text);
    }


    /**
     * Gets whether the input has been changed by the user in the editor.
     */
    public final boolean isChanged() {
        return changed;
    }


    public final void resetChanged(boolean value) {
        changed = false;
    }
}
