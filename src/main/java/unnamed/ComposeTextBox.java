/*
 * A text-entry screen that turns the user's command into a numbered UiEvent for the listener and
 * then returns the display to the screen it was opened from. reset and begin pick a mode through
 * setMode, which sets the length limit, the title and the commands on the box. commandAction reads
 * the same mode to choose the event: mode 0 sends, and modes 1 and 2 post, with mode 2 shown under
 * a caption title. begin also stores a session, contact and text that callers read back through
 * the getters, and setTag keeps one more object for the caller.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class ComposeTextBox extends TextBox implements CommandListener {
	private final Command postCommand;
	private final Command postAltCommand;
	private final Command sendCommand;
	private final Command sendAltCommand;
	private final Command backCommand;
	private final Command emoticonCommand;
	private final Command quickTextCommand;
	private final UiEventListener listener;
	private final Displayable previous;
	private final Ticker ticker;
	private String text;
	private Session source;
	private Contact target;
	private Object object;
	private int mode;

	public ComposeTextBox(UiEventListener listener, Displayable previous) {
		super("Compose", null, 1024, TextField.ANY);
		this.listener = listener;
		this.previous = previous;
		// The mode is set directly here, not through setMode, so no commands are on the box until
		// reset or begin has run.
		mode = 0;

		UiTheme theme = UiTheme.getInstance();
		postCommand = new Command(theme.getTextOrKey("%TXT_POST%"), Command.OK, 1);
		sendCommand = new Command(theme.getTextOrKey("%TXT_SEND%"), Command.OK, 1);
		// The alternate send and post commands exist only when the core asks for extra back-type
		// commands. Otherwise they stay null, which is why every later use tests them first.
		if(MessengerController2.getCore().useExtraBackCommands()) {
			postAltCommand = new Command(theme.getTextOrKey("%TXT_POST%"), Command.BACK, 1);
			sendAltCommand = new Command(theme.getTextOrKey("%TXT_SEND%"), Command.BACK, 1);
		} else {
			postAltCommand = null;
			sendAltCommand = null;			
		}
		backCommand = new Command(theme.getTextOrKey("%TXT_BACK%"), Command.BACK, 2);
		emoticonCommand = new Command(theme.getTextOrKey("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 3);
		quickTextCommand = new Command(theme.getTextOrKey("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 4);

		setCommandListener(this);
		// One ticker is made here and reused; setTickerText only changes its string and attaches
		// or detaches it.
		ticker = new Ticker("");
	}

	public final void commandAction(Command command, Displayable displayable) {
		UiEvent event = null;
		// The emoticon and quick-text commands raise events 2 and 3 whatever the mode, and carry
		// no text.
		if (command == emoticonCommand) {
			event = new UiEvent(null, 2, null);
		} else if (command == quickTextCommand) {
			event = new UiEvent(null, 3, null);
		} else {
			// A null string becomes empty, and every backquote becomes a single quote before the
			// text is placed in the event.
			String text = getString();
			if (text == null)
				text = "";
			else
				text = text.replace('`', '\'');
			// A command that fits no branch of the current mode builds no event, so the box stays
			// open; a mode outside 0 to 2 throws.
			switch (mode) {
			case 0:
				if (command == sendCommand
						|| (sendAltCommand != null && command == sendAltCommand)) {
					event = new UiEvent(null, 4, text);
				}else if (command == backCommand) {
					event = new UiEvent(null, 5, null);
				} 
				break;

			case 1:
				if (command == postCommand
						|| (postAltCommand != null && command == postAltCommand)) {
					event = new UiEvent(null, 6, text);						
				} else if (command == backCommand) {
					event = new UiEvent(null, 8, null);
				}
				break;
			case 2:
				if (command == postCommand
						|| (postAltCommand != null && command == postAltCommand)) {
					event = new UiEvent(null, 7, text);						
				} else if (command == backCommand) {
					event = new UiEvent(null, 8, null);
				}
				break;
				
			default:
				throw new IllegalArgumentException(
						"Invalid commandAction for mode: " + mode);
			}
		}
		// Only when an event was built is the listener told, the ticker removed, the earlier
		// screen restored and the app canvas put back into full-screen mode. So the box closes
		// after every handled command, the insert commands included.
		if (event != null) {
			listener.onEvent(event);
			setTicker(null);
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
			((Canvas) MessengerController2.getInstance2().getCanvas())
			.setFullScreenMode(true);
		}
	}

	public final void appendText(String text) {
		// The new text is joined to the current contents, so TextBox.setString throws
		// IllegalArgumentException if the result passes the current length limit.
		setString(getString() + text);
	}

	public final void setTickerText(String text) {
		ticker.setString(text == null ? "" : text);
		// A null or all-blank text hides the ticker, though the ticker still keeps the string,
		// which is empty for null.
		if (text == null || text.trim().length() <= 0) {
			setTicker(null);
		} else {
			setTicker(ticker);
		}
	}

	public final void reset(int mode) {
		// The stored session, contact and text are cleared first, so the getters return null after
		// a reset.
		source = null;
		target = null;
		text = null;
		setMode(mode);
	}

	public final void begin(Session source, Contact contact, String text) {
		this.source = source;
		target = contact;
		this.text = text;
		// begin always opens in send mode.
		setMode(0);
	}

	public final String getText() {
		return text;
	}

	public final Contact getTarget() {
		return target;
	}

	public final Session getSource() {
		return source;
	}

	private void setMode(int mode) {
		this.mode = mode;
		// Mode 0 allows 1024 characters, and modes 1 and 2 allow 420; TextBox.setMaxSize cuts
		// longer contents down to the new limit. Any other mode throws here, before the commands
		// are touched.
		switch (mode) {
		case 0:
			setMaxSize(1024);
			break;

		case 1:
		case 2:
			setMaxSize(420);
			break;

		default:
			throw new IllegalArgumentException("Invalid MessageTextBoxMode: "
					+ mode);
		}
		// Every command is taken off first, so a mode change never leaves another mode's commands
		// behind; removing a command that is not on the box does nothing.
		if (sendCommand != null)
			removeCommand(sendCommand);
		if (sendAltCommand != null)
			removeCommand(sendAltCommand);
		if (postCommand != null)
			removeCommand(postCommand);
		if (postAltCommand != null)
			removeCommand(postAltCommand);
		if (backCommand != null)
			removeCommand(backCommand);
		if (emoticonCommand != null)
			removeCommand(emoticonCommand);
		if (quickTextCommand != null)
			removeCommand(quickTextCommand);
		UiTheme theme = UiTheme.getInstance();
		setTitle(theme.getTextOrKey("%TXT_COMPOSE%"));
		switch (mode) {
		case 0:
			addCommand(sendCommand);
			if (sendAltCommand != null)
				addCommand(sendAltCommand);
			// Quick text is offered only in send mode.
			addCommand(quickTextCommand);
			break;
		// Mode 2 sets the caption title and falls through to mode 1, so both modes get the same
		// post commands. They differ only in title and in event code 7 against 6.
		case 2:
			setTitle(theme.getTextOrKey("%TXT_CAPTION%"));
		case 1:
			addCommand(postCommand);
			if (postAltCommand != null)
				addCommand(postAltCommand);
			break;
		default:
			throw new IllegalArgumentException("Invalid MessageTextBoxMode: "
					+ mode);
		}
		// Back and emoticon are added in every mode.
		addCommand(backCommand);
		addCommand(emoticonCommand);

	}

	public final void setTag(Object object) {
		this.object = object;
	}

	public final Object getTag() {
		return object;
	}

}
