/*
 * Gives a text box for writing a message of up to 1024 characters, with send, back, emoticon and
 * quick-text commands. Each command hands an ActionCommand with its own code to the Style
 * navigator and then shows the screen passed in at construction. Only send carries the typed text.
 * Callers can append text, change the ticker, and keep a payload, conversation and quoted message
 * with the box for use when the send action is handled.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import com.ralnerex.messenger.UiResources;

public final class ComposeBox extends TextBox implements CommandListener {

	private Style navigator;

	private final Command sendCommand;

        private final Command backCommand;

	private final Command emoticonCommand;
	
	private final Command quickTextCommand;

	private Displayable returnScreen;

	private String payload;

        private ChatItem conversation;
	
	private ChatType quotedMessage;
	
	private Ticker ticker;

	/**
	 * The navigator receives the action of every command, and returnScreen is shown again after
	 * each one.
	 */
	public ComposeBox(Style navigator, Displayable returnScreen) {
		super("Compose", null, 1024, TextField.ANY);
		this.navigator = navigator;
		this.returnScreen = returnScreen;
		this.setCommandListener(this);
		
		// Construct commands
		UiResources resources = UiResources.getInstance();
		sendCommand = new Command(resources.getString("%TXT_SEND%"), Command.OK, 1);
		backCommand = new Command(resources.getString("%TXT_BACK%"), Command.BACK, 2);
		emoticonCommand = new Command(resources.getString("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 3);
		quickTextCommand = new Command(resources.getString("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 4);
		
		// All four commands go to this box, and commandAction tells them apart by identity, not by
		// type.
		addCommand(sendCommand);
		addCommand(backCommand);
		addCommand(emoticonCommand);
		addCommand(quickTextCommand);
		
		// Add ticker for notification
		ticker = new Ticker("");
		// An empty ticker is attached at once, so setTickerText only has to change its string.
		setTicker(ticker);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == sendCommand) {
			// Backticks become apostrophes because labels in this program, such as those built by
			// MessageLayoutCache, use backticks to mark icon tokens. The sent text is handed over
			// with action code 2.
			String string = getString().replace('`', '\'');
			navigator.handleAction(new ActionCommand(null, 2, string));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
		} else if (command == backCommand) {
			navigator.handleAction(new ActionCommand(null, 5, null));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
		} else if (command == emoticonCommand) {
			navigator.handleAction(new ActionCommand(null, 3, null));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
		} else if(command == quickTextCommand) {
			navigator.handleAction(new ActionCommand(null, 4, null));
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
		}
	}

	/**
	 * Appends and then cuts the result to the box's maximum size, since TextBox.setString rejects
	 * longer text. With 1020 characters held and 10 appended, only the first 1024 are kept.
	 */
	public final void appendText(String messageText) {
		String text = getString() + messageText;
		int max = getMaxSize();
		setString(text.length() > max ? text.substring(0, max) : text);
	}
	
	public final void setTickerText(String string) {
		ticker.setString(string);
	}
	
	public final String getPayload() {
		return payload;
	}

	public final void setPayload(String payload) {
		this.payload = payload;
	}

        public final ChatItem getConversation() {
                return conversation;
        }

        public final void setConversation(ChatItem item) {
                conversation = item;
        }

	public final ChatType getQuotedMessage() {
		return quotedMessage;
	}
	
	public final void setQuotedMessage(ChatType chatType) {
		quotedMessage = chatType;
	}
}
