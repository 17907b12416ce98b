/*
 * A focusable text item with an edit icon that lets the text be retyped in a native TextBox titled
 * with label. show saves the current screen, pauses it if it is an AppCanvas, and opens a TextBox
 * of up to 100 characters with Save and Cancel. commandAction applies Save, then resumes and
 * restores the saved screen and drops the editor and commands. accountType is only stored and
 * returned.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class NameEditor extends TextItem2 implements CommandListener {
    private final FrameImage editIcon;
    private final String label;
    private final int accountType;
    private TextBox editor;
    private Command saveCommand;
    private Command cancelCommand;
    private Displayable returnScreen;

    public NameEditor(String name, int accountType, String label, String text, UiEventListener listener, Network instance) {
        super(name, text, listener, instance, UiToolkit.getInstance());
        this.editIcon = new FrameImage("edit_acc", 1, UiToolkit.getInstance());

        this.label = label;
        this.accountType = accountType;
        setFocusable(true);
        setIndicator(true);
    }

    public final void show() {
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        returnScreen = display.getCurrent();

        UiToolkit toolkit = UiToolkit.getInstance();
        saveCommand = new Command(toolkit.lookup("%TXT_SAVE%"), Command.OK, 1);
        cancelCommand = new Command(toolkit.lookup("%TXT_CANCEL%"), Command.CANCEL, 2);
        // Constraint 0 is TextField.ANY; the current text becomes the initial content.
        editor = new TextBox(label, getText(), 100, 0);
        editor.addCommand(saveCommand);
        editor.addCommand(cancelCommand);
        editor.setCommandListener(this);
        display.setCurrent(editor);

        if (returnScreen instanceof AppCanvas) {
            ((AppCanvas) returnScreen).pauseGame();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            String updated = editor.getString();
            int oldHeight = getHeight();

            // Backticks become apostrophes before the text is stored.
            setText(updated.replace('`', '\''));
            // Event 41 carries true when setText changed getHeight(), so the listener knows
            // whether the layout needs updating.
            listener.handleEvent(new UiEvent(this, 41, new Boolean(getHeight() != oldHeight)));
        }

        if (returnScreen instanceof AppCanvas) {
            ((AppCanvas) returnScreen).resumeGame();
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        returnScreen = null;
        editor = null;
        saveCommand = null;
        cancelCommand = null;
    }

    public final int getAccountType() {
        return accountType;
    }

    /**
     * Toggles between the shared edit icon and no icon; the constructor starts with the icon
     * shown.
     */
    public final void setIndicator(boolean visible) {
        if (visible) {
            setIcon(editIcon);
        } else {
            setIcon((Drawable) null);
        }
    }
}
