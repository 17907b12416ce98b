/*
 * Provides a text entry screen that works in one of three modes: chat, caption and RFE caption.
 * setMode sets the maximum length and rebuilds the commands for a mode. bind fills in the buddy,
 * contact and context key and selects chat, while switchMode clears them and selects any mode.
 * findAction turns a pressed command into a UiEvent carrying a numeric id and, for send or post,
 * the typed text; commandAction passes it to the controller and then shows the previous screen
 * again. A ticker shows the last message and is hidden when the box is left.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Message text entry for sending chat and captioning.
 */
public final class MessageComposeBox extends TextBox implements CommandListener {

    /**
     * Mode values accepted by switchMode; setMode throws IllegalArgumentException for any other
     * value.
     */
    private static final int CHATBOX_MODE_CHAT = 0;

    private static final int CHATBOX_MODE_RFE_CAPTION = 1;

    private static final int CHATBOX_MODE_CAPTION = 2;

    private Contact recipient;

    private String contextKey;

    /** caches the previous screen */
    private final Displayable previousScreen;

    private final Command postCommand;

    /** Alternative post command of type BACK */
    private final Command postCommandAlt;

    private final Command sendCommandAlt;

    private final Command sendCommand;

    private final Command backCommand;

    private final Command insertEmoticonCommand;

    private final Command insertQuickTextCommand;

    /** message text input mode */
    private int mode;

    private Object tag;

    private Buddy target;

    private final ChatScreen strings;

    private final UiEventListener controller;

    private final Ticker ticker;

    public MessageComposeBox(UiEventListener controller, Displayable previous) {
        this(controller, previous, UiToolkit.getInstance(), AppController.getDeviceInfo());
    }

    private MessageComposeBox(UiEventListener controller, Displayable previous, ChatScreen strings, DeviceProfile deviceProfile) {
        // Starts with no text and a 1024-character limit. No commands are added here; they appear
        // once bind or switchMode calls setMode.
        super("Compose", null, 1024, TextField.ANY);
        this.controller = controller;
        this.previousScreen = previous;
        this.strings = strings;

        mode = CHATBOX_MODE_CHAT;

        postCommand = new Command(strings.translate("%TXT_POST%"), Command.OK, 1);
        sendCommand = new Command(strings.translate("%TXT_SEND%"), Command.OK, 1);

        // The extra send and post commands of type BACK exist only on KCM devices and stay null
        // elsewhere, which the later null checks rely on.
        if(deviceProfile.isKcmDevice()) {
            postCommandAlt = new Command(strings.translate("%TXT_POST%"), Command.BACK, 1);
            sendCommandAlt = new Command(strings.translate("%TXT_SEND%"), Command.BACK, 1);
        }
        else {
            postCommandAlt = null;
            sendCommandAlt = null;
        }

        backCommand = new Command(strings.translate("%TXT_BACK%"), Command.BACK, 2);
        insertEmoticonCommand = new Command(strings.translate("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 3);
        insertQuickTextCommand = new Command(strings.translate("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 4);

        this.setCommandListener(this);
        this.ticker = new Ticker("");
    }

    /**
     * Hides the ticker before leaving; reset puts it back when the box is shown again.
     * Also forces the application canvas back into full screen mode.
     */
    private void returnToPrevious() {
        setTicker(null);

        if(previousScreen instanceof AppCanvas) {
            ((AppCanvas)previousScreen).resumeGame();
        }

        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
        ((Canvas)AppController.getInstance2().getCanvas()).setFullScreenMode(true);
    }

    private void setupCommands(int mode) {

        this.removeAllCommands();

        this.setTitle(strings.translate("%TXT_COMPOSE%"));
        // The caption title replaces the compose title, and control falls through to add the post
        // commands, so both caption modes share them. Only chat mode offers quick text. Back and
        // emoticon commands are added in every mode.
        switch(mode) {
        case CHATBOX_MODE_CAPTION:
            this.setTitle(strings.translate("%TXT_CAPTION%"));

        case CHATBOX_MODE_RFE_CAPTION:
            this.addCommand(postCommand);
            if(postCommandAlt != null) {
                this.addCommand(postCommandAlt);
            }
            break;
        case CHATBOX_MODE_CHAT:
            this.addCommand(sendCommand);
            if(sendCommandAlt != null) {
                this.addCommand(sendCommandAlt);
            }
            this.addCommand(insertQuickTextCommand);
            break;
        default:
            throw new IllegalArgumentException("Invalid MessageTextBoxMode: " + mode);
        }

        this.addCommand(backCommand);
        this.addCommand(insertEmoticonCommand);
    }

    public final void commandAction(Command command, Displayable d) {
        UiEvent evt = findAction(command);

        // Commands that map to no event leave the box open. The controller handles the event
        // before the previous screen is restored.
        if(evt != null) {
            controller.handleEvent(evt);
            returnToPrevious();
        }
    }

    private UiEvent findAction(Command command) {
        UiEvent evt = null;
        // Emoticon and quick text produce ids 2 and 3 in any mode, without reading the text.
        if(command == insertEmoticonCommand) {
            evt = new UiEvent(null, 2, null);
            return evt;
        }

        if(command == insertQuickTextCommand) {
            evt = new UiEvent(null, 3, null);
            return evt;
        }

        String text = this.getString();
        if(text == null) {
            text = "";
        }
        
        // Backticks become apostrophes, so "it`s" is sent as "it's".
        text = text.replace('`', '\'');

        // Ids per mode: chat sends 4 with the text, or 5 on back; caption posts 7 and RFE caption
        // posts 6, and both give 8 on back.
        switch(mode) {
        case CHATBOX_MODE_CAPTION:
            if(command == postCommand || (postCommandAlt != null && command == postCommandAlt)) {
                evt = new UiEvent(null, 7, text);
            }
            else if(command == backCommand) {
                evt = new UiEvent(null, 8, null);
            }
            break;

        case CHATBOX_MODE_CHAT:
            if(command == sendCommand || (sendCommandAlt != null && command == sendCommandAlt)) {
                evt = new UiEvent(null, 4, text);
            }
            else if(command == backCommand) {
                evt = new UiEvent(null, 5, null);
            }
            break;

        case CHATBOX_MODE_RFE_CAPTION:
            if(command == postCommand || (postCommandAlt != null && command == postCommandAlt)) {
                evt = new UiEvent(null, 6, text);
            }
            else if(command == backCommand) {
                evt = new UiEvent(null, 8, null);
            }
            break;

        default:
            throw new IllegalArgumentException("Invalid commandAction for mode: " + mode);
        }

        return evt;
    }

    public final void clear() {
        this.setString("");
    }

    /**
     * The combined text is cut to the current maximum size, which is 1024 in chat mode and 420 in
     * caption modes, because TextBox.setString rejects longer text.
     */
    public final void appendText(String text) {
        String combined = this.getString() + text;
        // Example: in a caption mode with 410 characters typed, appending 20 gives 430, which is
        // cut back to the first 420.
        int max = this.getMaxSize();
        this.setString(combined.length() > max ? combined.substring(0, max) : combined);
    }

    private String getTickerText() {
        return ticker != null ? ticker.getString() : "";
    }

    public final void setLastMessage(String text) {
        // A null or blank result hides the ticker, but its string is still updated, with null
        // stored as an empty string.
        text = Utils.removeFirstMarker(text);

        ticker.setString(text == null ? "" : text);
        if(text == null || text.trim().length() <= 0) {
            this.setTicker(null);
        }
        else {
            this.setTicker(ticker);
        }
    }

    private void resetState() {
        target = null;
        recipient = null;
        contextKey = null;
    }

    public final void switchMode(int newMode) {
        // Clears buddy, contact and context key first, so a later mode does not carry over a
        // previous chat binding.
        resetState();
        setMode(newMode);
    }

    public final void bind(Buddy target, Contact destination, String contextId) {
        this.target = target;
        this.recipient = destination;
        this.contextKey = contextId;

        setMode(CHATBOX_MODE_CHAT);
    }

    public final String getContextKey() {
        return contextKey;
    }

    public final Contact getRecipient() {
        return recipient;
    }

    public final Buddy getTarget() {
        return target;
    }

    private void setMode(int mode) {
        this.mode = mode;

        // TextBox.setMaxSize truncates current text longer than the new limit, so leaving chat
        // mode can cut the text to 420 characters.
        switch(mode) {
        case CHATBOX_MODE_RFE_CAPTION:
        case CHATBOX_MODE_CAPTION:
            // max caption size is 420
            this.setMaxSize(420);
            break;
        case CHATBOX_MODE_CHAT:
            this.setMaxSize(1024);
            break;
        default:
            throw new IllegalArgumentException("Invalid MessageTextBoxMode: " + mode);
        }

        setupCommands(mode);
    }

    /**
     * Opaque value kept for the caller; nothing in this class reads it.
     */
    public final void setTag(Object object) {
        tag = object;
    }

    public final Object getTag() {
        return tag;
    }

    /**
     * The alternative commands are null on devices without the KCM profile, hence the null checks.
     */
    private void removeAllCommands() {
        if(sendCommand != null) {
            this.removeCommand(sendCommand);
        }

        if(sendCommandAlt != null) {
            this.removeCommand(sendCommandAlt);
        }

        if(postCommand != null) {
            this.removeCommand(postCommand);
        }

        if(postCommandAlt != null) {
            this.removeCommand(postCommandAlt);
        }

        if(backCommand != null) {
            this.removeCommand(backCommand);
        }

        if(insertEmoticonCommand != null) {
            this.removeCommand(insertEmoticonCommand);
        }

        if(insertQuickTextCommand != null) {
            this.removeCommand(insertQuickTextCommand);
        }
    }

    /**
     * Only re-attaches the ticker when its text is non-empty; mode, text and bindings are left as
     * they are.
     */
    public final void reset() {
        if(getTickerText().length() > 0) {
            this.setTicker(ticker);
        }
    }
}
