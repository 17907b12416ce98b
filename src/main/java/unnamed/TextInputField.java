/*
 * Shows a labelled text value that is edited in a separate MIDP TextBox screen rather than in
 * place. handleKey or a pointer event opens the TextBox with the current text, length limit and
 * constraints, and commandAction writes the result back through setText on OK and restores the
 * previously shown Displayable on either command. setText keeps the raw value and shows it in the
 * inner label masked with asterisks, as given, or as the placeholder in a separate colour, then
 * re-lays out and notifies the listener. setIndex switches the status icon and background, and
 * setTitle2 adds or removes a hint line below.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextInputField extends StyledWidget implements ContactView, CommandListener {
    protected PaddedTextLabel textField;
    private TextItem titleLabel;
    private TextItem hintLabel;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox textBox;
    private Displayable previousDisplayable;
    private boolean focused;
    private boolean masked;
    private boolean changed = false;
    /**
     * The raw, unmasked value; the inner label shows a masked or placeholder version of it.
     */
    private String text = "";
    private String placeholder;
    /**
     * When false, keys and taps no longer open the editor.
     */
    private boolean inputEnabled = true;
    private int constraints;
    /**
     * Passed as the TextBox maximum size; 100 unless setMaxLength changes it.
     */
    private int maxLength = 100;
    private Object tag;

    public TextInputField(String id, String label, String text, EventHandler listener) {
        super(id, listener);
        this.masked = false;
        setFocusable(true);
        this.paintSelection = false;
        this.offsetX = 0;
        this.offsetY = 2;
        this.titleLabel = new TextItem("", label, null);
        this.titleLabel.setFocusable(false);
        this.titleLabel.setTextColor(6710886);
        this.titleLabel.setFontIndex(1);
        this.titleLabel.offsetX = 4;
        addChild(this.titleLabel);
        this.textField = new PaddedTextLabel("", text, null);
        this.textField.setFocusable(false);
        addChild(this.textField);
        setText(text);
    }

    public final void setTitleColor(int color) {
        this.titleLabel.setTextColor(color);
    }

    public final void setTitleAlign(int align) {
        this.titleLabel.setSelectionColor(align);
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
        if (this.focused) {
            // Setting text while open removes the field from SignupValidator's pending set.
            SignupValidator.removePending(this);
        }
        if (text != null && text.length() > 0) {
            this.textField.setTextColor(0);
            this.textField.setActiveTextColor(0);
            this.textField.setFontIndex(0);
            // Each character becomes '*', so a 5-character password shows as "*****" and only its
            // length is visible.
            if (this.masked) {
                char[] mask = new char[text.length()];
                for (int i = 0; i < mask.length; i++) {
                    mask[i] = '*';
                }
                this.textField.setText(new String(mask));
            } else {
                this.textField.setText(text);
            }
        } else if (this.placeholder != null && this.placeholder.length() > 0) {
            this.textField.setTextColor(10066329);
            this.textField.setActiveTextColor(10066329);
            this.textField.setFontIndex(0);
            this.textField.setText(this.placeholder);
        } else {
            this.textField.setText("");
        }
        if (getProgressBar() != null) {
            getProgressBar().layoutChildren();
        }
        // Every call, including those from the constructor, setPassword and setPlaceholder, sends
        // an Event of type 1, so listener must be non-null whenever setText runs.
        this.listener.handle(new Event(this, 1, null));
    }

    public final void setTitle2(String title2) {
        if (title2 == null || title2.length() <= 0) {
            if (this.hintLabel != null) {
                removeChild(this.hintLabel);
                this.hintLabel = null;
                if (getProgressBar() != null) {
                    getProgressBar().layoutChildren();
                    return;
                }
                return;
            }
            return;
        }
        if (this.hintLabel == null) {
            this.hintLabel = new TextItem("", title2, this.listener);
            this.hintLabel.setFocusable(false);
            this.hintLabel.setTextColor(10357519);
            this.hintLabel.setFontIndex(1);
            this.hintLabel.offsetX = 4;
            addChild(this.hintLabel);
        } else {
            this.hintLabel.setText(title2);
        }
        if (getProgressBar() != null) {
            getProgressBar().layoutChildren();
        }
    }

    public final void setTitle(String title) {
        if (title != null) {
            this.titleLabel.setText(title);
        }
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        if (this.hintLabel != null) {
            this.viewportHeight = this.hintLabel.y + this.hintLabel.height + 2;
        } else {
            // Height ends at the hint when present, otherwise at the text label, plus 2 pixels,
            // with 4 more pixels below.
            int pad = 2 + this.textField.y + this.textField.height;
            this.viewportHeight = pad;
        }
        this.height = 4 + this.viewportHeight;
    }

    public final void setPassword(boolean password) {
        // Re-applies the current text so the display switches between masked and plain at once.
        this.masked = password;
        setText(this.text);
    }

    @Override // TreeNode2
    public void pointerEvent(int x, int y, int key) {
        if (key == 3) {
            // A tap with key 3 opens the editor as action 8 would and then sends an Event of type
            // 2.
            handleKey(-1, 8);
            if (this.listener != null) {
                this.listener.handle(new Event(this, 2, null));
            }
        }
    }

    @Override // StyledWidget
    protected boolean handleKey(int keyCode, int action) {
        // The editor opens on action 8 or a digit key 48 to 57, only while input is enabled; the
        // digit itself is not inserted into the TextBox.
        if (this.inputEnabled && (action == 8 || (keyCode >= 48 && keyCode <= 57))) {
            Display display = Display.getDisplay(AppMIDlet.getInstance());
            // The current screen is remembered so commandAction can return to it.
            this.previousDisplayable = display.getCurrent();
            UiManager uim = UiManager.getInstance();
            // MIDP command types 4 and 3 are Command.OK and Command.CANCEL.
            this.okCommand = new Command(uim.localize("%TXT_OK%"), 4, 1);
            this.cancelCommand = new Command(uim.localize("%TXT_CANCEL%"), 3, 2);
            if (this.masked) {
                // 65536 is TextField.PASSWORD; it is ORed into the stored constraints, so it stays
                // set for later editors until setConstraints replaces the value.
                this.constraints |= 65536;
            }
            String s = this.text;
            // A value of eight asterisks or the localized click-here text is treated as empty, so
            // the editor opens blank.
            if (this.text != null && (this.text.equals("********") || this.text.equals(UiManager.getInstance().localize("%TXT_CLICKHERE_PM%")))) {
                s = "";
            }
            this.textBox = new TextBox(this.titleLabel.getText(), s, this.maxLength, this.constraints);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.cancelCommand);
            this.textBox.setCommandListener(this);
            display.setCurrent(this.textBox);
            return false;
        }
        return true;
    }

    @Override // StyledWidget
    protected void paint(Graphics gc) {
        this.textField.setAutoScroll(isAutoScroll());
        super.paint(gc);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String s = this.textBox.getString();
            if (this.masked) {
                setText(s);
            } else {
                // Backticks become apostrophes in plain input; masked input is stored unchanged.
                setText(s.replace('`', '\''));
            }
            this.changed = true;
        }
        // Both OK and Cancel return to the remembered screen and drop the editor objects; only OK
        // updates the text and sets changed.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previousDisplayable);
        this.previousDisplayable = null;
        this.textBox = null;
        this.okCommand = null;
        this.cancelCommand = null;
    }

    public final PaddedTextLabel getTextField() {
        return this.textField;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final int getCount() {
        return this.titleLabel.getMode();
    }

    public final void setIndex(int iconIndex) {
        // Mode 1 shows the input_notok icon with background; mode 2 the input-ok icon, mode 3 the
        // spinner_s image, and any other mode no icon, all of these without background and with
        // the hint removed.
        this.titleLabel.setMode(iconIndex);
        switch (iconIndex) {
            case 1:
                this.textField.setIcon(new FrameImage("input_notok", 1));
                setPaintBackground(true);
                return;
            case 2:
                setPaintBackground(false);
                setTitle2(null);
                this.textField.setIcon(new FrameImage("input-ok", 1));
                return;
            case 3:
                setPaintBackground(false);
                setTitle2(null);
                this.textField.setIcon(new FrameImage("spinner_s", 7));
                return;
            default:
                setPaintBackground(false);
                setTitle2(null);
                this.textField.setIcon((Sized) null);
                return;
        }
    }

    public final Object getTag() {
        return this.tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final boolean getInputEnabled() {
        return this.inputEnabled;
    }

    public final void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    public final void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public final boolean isOpen() {
        return this.focused;
    }

    public final void setOpen(boolean open) {
        this.focused = open;
    }

    public final void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        setText(this.text);
    }

    public final boolean isChanged() {
        return this.changed;
    }

    public final void resetChanged(boolean changed) {
        this.changed = false;
    }
}
