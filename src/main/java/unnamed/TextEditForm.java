package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * {@link TextItem} whose text is edited in a native {@link TextBox}.
 */
public final class TextEditForm extends TextItem implements CommandListener {
    // composited components
    private TextBox editor;

    // resources
    private final ImageSprite editHint = new ImageSprite("edit_acc", 1);

    // simple configuration
    private final int accountId;
    private final String title;


    // running state
    private Command saveCommand;
    private Command cancelCommand;
    private Displayable previousDisplayable;

    public TextEditForm(
        String text,
        int accountId,
        String title,
        String style,
        UiEventListener listener,
        Network mode) {
        super(text, style, listener, mode);
        this.title = title;
        this.accountId = accountId;
        setFocusable(true);

        setInputEnabled(true);
    }

    /**
     * Replaces the current screen with a {@link TextBox} for editing the text.
     */
    public final void openEditor() {
        Display d = Display.getDisplay(AppMIDlet.getInstance());

        previousDisplayable = d.getCurrent();
        // create commands
        UiTheme ui = UiTheme.getInstance();

        saveCommand =
            new Command(ui.getTextOrKey("%TXT_SAVE%"), Command.OK, 1);
        cancelCommand =
            new Command(ui.getTextOrKey("%TXT_CANCEL%"), Command.CANCEL, 2);

        // fill fields of editor with original content
        editor = new TextBox(title, getText(), 100, TextField.ANY);

        editor.addCommand(saveCommand);
        editor.addCommand(cancelCommand);
        editor.setCommandListener(this);

        d.setCurrent(editor);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // ensure that the requested command (#save-command) was issued
        if (command == saveCommand) {
            // instantly replace TextItem so that is does not display previous text
            setText(editor.getString().replace((char) 0x60, (char) 39));
            
            listener.onEvent(
                    new UiEvent(this, 41, null));
        }

        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);
        previousDisplayable = null;
        editor = null;
        saveCommand = null;
        cancelCommand = null;
    }


    public final int getAccountId() {
        return accountId;
    }

    /**
     * Shows or hides the edit hint icon.
     *
     * @param enabled true to show the edit hint.
     */
    public final void setInputEnabled(boolean enabled) {
        if (enabled) {
            setIcon(editHint);
        } else {
            setIcon((Drawable) null);
        }
    }
}
