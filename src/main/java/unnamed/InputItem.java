/*
 * Shows a labelled text value as a panel of a title, a value field and an optional error line, and
 * edits the value through a native TextBox. FIRE, a digit key or a type-3 pointer event opens the
 * TextBox over the current screen. Its OK command writes the result back through setText and marks
 * the item changed, and both commands return to the saved screen. setText is where the displayed
 * value is derived: the hint when empty, asterisks when masked, then a relayout and a change event
 * to the listener. setState turns a validation state into an icon and clears the error line for
 * every state but 1.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputItem extends StyledPanel implements ValidatedField, CommandListener {
    private final TextItem2 titleItem;
    private TextItem2 subtitleItem;
    protected ExpandableField valueItem;
    /**
     * The maximum size of the TextBox, and the length the initial content is cut to.
     */
    private int maxLength = 140;
    private boolean masked = false;
    private String text = "";
    private String hint;
    private boolean enabled = true;
    private boolean changed = false;
    /**
     * TextField constraints for the TextBox; PASSWORD is OR-ed in when masked.
     */
    private int flags;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox editor;
    private Displayable returnScreen;
    private Object userData;
    private boolean focused;

    public InputItem(String name, String labelText, String initialText, UiEventListener listener, ChatScreen screen) {
        super(name, listener, screen);

        setFocusable(true);
        scrollable = false;
        offsetX = 0;
        offsetY = 2;

        titleItem = new TextItem2("", labelText, null, screen);
        titleItem.setFocusable(false);
        titleItem.setTextColor(0x666666);
        titleItem.setFontIndex(1);
        // A blank or null label hides the title; setTitle shows it again.
        if (labelText == null || labelText.trim().length() == 0) {
            titleItem.setVisible(false);
        }
        titleItem.offsetX = 4;
        addChild(titleItem);

        valueItem = new ExpandableField("", initialText, null, screen);
        valueItem.setFocusable(false);
        addChild(valueItem);

        setText(initialText);
    }

    public final void setTitleColor(int color) {
        titleItem.setTextColor(color);
    }

    public final void setTitleAlign(int align) {
        titleItem.setHighlightColor(align);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String value) {
        // The real text is stored before any masking or hint, so getText returns what was typed.
        text = value;

        // A value changing while isChecked() is true resets the field through FieldValidator.
        if (isChecked()) {
            FieldValidator.reset(this);
        }

        // Empty text with a hint shows the hint in gray; without a hint the field is blanked.
        if (value == null || value.length() <= 0) {
            if (hint != null && hint.length() > 0) {
                valueItem.setTextColor(0x999999);
                valueItem.setBackColor(0x999999);
                valueItem.setFontIndex(0);
                valueItem.setText(hint);
            } else {
                valueItem.setText("");
            }
        } else {
            valueItem.setTextColor(0);
            valueItem.setBackColor(0);
            valueItem.setFontIndex(0);

            // Masking shows one asterisk per character; for example, "abc" displays as "***".
            if (masked) {
                char[] chars = new char[value.length()];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = '*';
                }
                valueItem.setText(new String(chars));
            } else {
                valueItem.setText(value);
            }
        }

        // The parent component lays out its children again because the height of the value may
        // change.
        if (getComponent() != null) {
            getComponent().layoutChildren();
        }

        // Event type 1 is sent on every setText, including the calls from setMasked and setHint.
        listener.handleEvent(new UiEvent(this, 1, null));
    }

    public final void setError(String message) {
        // Null or empty text removes the error line if present; otherwise the line is created on
        // first use and updated after that.
        if (message == null || message.length() <= 0) {
            if (subtitleItem != null) {
                removeChild(subtitleItem);
                subtitleItem = null;

                if (getComponent() != null) {
                    getComponent().layoutChildren();
                }
            }
        } else {
            if (subtitleItem == null) {
                subtitleItem = new TextItem2("", message, listener, resources);
                subtitleItem.setFocusable(false);
                subtitleItem.setTextColor(0x9e0b0f);
                subtitleItem.setFontIndex(1);
                subtitleItem.offsetX = 4;
                addChild(subtitleItem);
            } else {
                subtitleItem.setText(message);
            }

            if (getComponent() != null) {
                getComponent().layoutChildren();
            }
        }
    }

    public final void setTitle(String value) {
        if (value != null) {
            titleItem.setText(value);
            if (!titleItem.isVisible()) {
                titleItem.setVisible(true);
            }
        }
    }

    public void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        // Height comes from the lowest child, the error line if shown and the value field
        // otherwise, plus 2, and the item adds 4. For example, a value field at y 20 with height
        // 16 gives viewHeight 38 and height 42.
        if (subtitleItem != null) {
            viewHeight = subtitleItem.y + subtitleItem.height + 2;
        } else {
            viewHeight = valueItem.y + valueItem.height + 2;
        }
        height = viewHeight + 4;
    }

    public final void setMasked(boolean mask) {
        masked = mask;
        setText(text);
    }

    public void pointerEvent(int x, int y, int type) {
        if (type == 3) {
            onKeyScroll(-1, Canvas.FIRE);
            if (listener != null) {
                listener.handleEvent(new UiEvent(this, 2, null));
            }
        }
    }

    public boolean onKeyScroll(int keyCode, int action) {
        // The editor opens only when enabled, on FIRE or on key codes equal to the characters '0'
        // to '9'; the method returns false after opening it and true when the key is ignored.
        if (enabled && (action == Canvas.FIRE || (keyCode >= '0' && keyCode <= '9'))) {
            Display display = Display.getDisplay(AppMIDlet.getInstance());
            returnScreen = display.getCurrent();

            // New command objects are made each time; commandAction matches OK by identity and
            // nulls them afterwards.
            okCommand = new Command(resources.lookup("%TXT_OK%"), Command.OK, 1);
            cancelCommand = new Command(resources.lookup("%TXT_CANCEL%"), Command.BACK, 2);

            if (masked) {
                flags |= TextField.PASSWORD;
            }

            String content = text;
            // Content equal to eight asterisks or to the localized click-here text opens the
            // editor empty.
            if (text != null && (text.equals("********") || text.equals(resources.lookup("%TXT_CLICKHERE_PM%")))) {
                content = "";
            }

            // truncate keeps the initial text within maxLength, since a TextBox rejects initial
            // content longer than its maximum size.
            editor = new TextBox(titleItem.getText(), truncate(content, maxLength), maxLength, flags);
            editor.addCommand(okCommand);
            editor.addCommand(cancelCommand);
            editor.setCommandListener(this);
            display.setCurrent(editor);

            if (returnScreen instanceof AppCanvas) {
                ((AppCanvas) returnScreen).pauseGame();
            }
            return false;
        }
        return true;
    }

    private static String truncate(String text, int maxLength) {
        return isLongerThan(text, maxLength) ? text.substring(0, maxLength) : text;
    }

    private static boolean isLongerThan(String text, int length) {
        // Null counts as not longer, so truncate passes null through.
        return text != null && text.length() > length;
    }

    public void paint(Graphics graphics) {
        // The disabled look of the value field follows isAutoScroll() on each paint.
        valueItem.setDisabled(isAutoScroll());
        super.paint(graphics);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the OK command writes back; masked input keeps its backticks, and other input has
        // them turned into apostrophes.
        if (command == okCommand) {
            String input = editor.getString();
            if (masked) {
                setText(input);
            } else {
                setText(input.replace('`', '\''));
            }
            changed = true;
        }

        // Resumes the AppCanvas paused when the editor opened, then restores the saved screen and
        // drops the editor and commands.
        if (returnScreen instanceof AppCanvas) {
            ((AppCanvas) returnScreen).resumeGame();
        }

        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        returnScreen = null;
        editor = null;
        okCommand = null;
        cancelCommand = null;
    }

    public final ExpandableField getValueItem() {
        return valueItem;
    }

    public final void setMaxLength(int size) {
        maxLength = size;
    }

    public final int getState() {
        return titleItem.getValidationState();
    }

    public final void setState(int state) {
        titleItem.setValidationState(state);

        // State 1 shows the not-ok icon and sets filled without touching the error line. States 2
        // and 3 show the ok icon or the spinner, and any other value removes the icon.
        if (state == 1) {
            valueItem.setIcon(new FrameImage("input_notok", 1, resources));
            setFilled(true);
        } else if (state == 2) {
            setFilled(false);
            setError(null);
            valueItem.setIcon(new FrameImage("input-ok", 1, resources));
        } else if (state == 3) {
            setFilled(false);
            setError(null);
            valueItem.setIcon(new FrameImage("spinner_s", 7, resources));
        } else {
            setFilled(false);
            setError(null);
            valueItem.setIcon((Drawable) null);
        }
    }

    public final Object getPayload() {
        return userData;
    }

    public final void setDefaultAttribute(Object attribute) {
        userData = attribute;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean status) {
        enabled = status;
    }

    public final void setConstraints(int constraints) {
        flags = constraints;
    }

    public final boolean isChecked() {
        return focused;
    }

    public final void setChecked(boolean status) {
        focused = status;
    }

    public final void setHint(String prompt) {
        hint = prompt;
        setText(text);
    }

    public final boolean isChanged() {
        return changed;
    }

    public final void setModified(boolean changed) {
        this.changed = changed;
    }
}
