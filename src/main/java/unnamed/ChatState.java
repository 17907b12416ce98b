/*
 * A full-screen text editor for writing a message of up to 1024 characters, with no input
 * constraints. Each soft command turns into an Event with a numeric code that goes to the
 * listener, and the display then returns to the screen passed to the constructor. After any
 * command, the main canvas goes back to full-screen mode. insertText and setTickerText let the
 * owner put emoticon or quick-text strings at the caret and show status in the ticker.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public final class ChatState extends TextBox implements CommandListener {
    private final Command sendCommand;
    private final Command sendNowCommand;
    private final Command backCommand;
    private final Command emoticonCommand;
    private final Command quickTextCommand;
    private Ticker ticker;

    private EventListener listener;
    private Displayable returnScreen;

    public String draft;
    public Buddy composeTarget;
    public Account hostCanvas;

    public ChatState(EventListener listener, Displayable returnScreen) {
        super("Compose", null, 1024, 0);
        this.listener = listener;
        this.returnScreen = returnScreen;
        this.setCommandListener(this);

        ResourceManager resourceManager = ResourceManager.getInstance();

        // Two send commands with the same label are added, one of type OK and one of type BACK, so
        // either soft key may send; commandAction treats them the same.
        sendNowCommand = new Command(resourceManager.getString("%TXT_SEND%"),
                                     Command.OK, 1);
        sendCommand = new Command(resourceManager.getString("%TXT_SEND%"),
                                  Command.BACK, 1);
        emoticonCommand = new Command(resourceManager
                .getString("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 2);
        quickTextCommand = new Command(resourceManager.getString("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 3);
        backCommand = new Command(resourceManager.getString("%TXT_BACK%"),
                                  Command.SCREEN, 4);

        addCommand(sendNowCommand);
        addCommand(sendCommand);
        addCommand(backCommand);
        addCommand(emoticonCommand);
        addCommand(quickTextCommand);

        // The ticker starts empty so setTickerText has an object to update later.
        ticker = new Ticker("");
        this.setTicker(ticker);
    }

    public final void commandAction(Command cmd, Displayable display) {
        // event codes: 2 = send, 5 = back, 3 = insert emoticon, 4 = insert quick text
        if (cmd == sendNowCommand || cmd == sendCommand) {
            // Backticks become apostrophes; ChoiceList builds its label markup with backticks, so
            // sent text never carries that character.
            String text = getString().replace('`', '\'');
            // The event target is null and the payload is the edited text; code 2 marks a send.
            listener.onEvent(new Event(null, 2, text));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        } else if (cmd == backCommand) {
            listener.onEvent(new Event(null, 5, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        } else if (cmd == emoticonCommand) {
            listener.onEvent(new Event(null, 3, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        } else if (cmd == quickTextCommand) {
            listener.onEvent(new Event(null, 4, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        }
        // Runs for every command, including unknown ones, after the display switch above.
        AppCore.getInstance().appCanvas.setFullScreenMode(true);
    }

    public final void insertText(String text) {
        // Text goes in at the caret, not at the end; TextBox.insert fails if the result would
        // exceed the 1024-character limit.
        insert(text, getCaretPosition());
    }

    public final void setTickerText(String s) {
        ticker.setString(s);
    }
}
