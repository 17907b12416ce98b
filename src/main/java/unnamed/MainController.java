/*
 * Routes the messenger client's UI events to their actions, and runs the sign-in, messaging,
 * contact and settings flows behind them. onEvent sorts events by target: null targets go to
 * onSimpleCommand, the MainScreen to onMenuCommand, the contact list to onListCommand, and other
 * widgets get focus and selection handling inline. Menu codes 6, 7, 8, 9 and 53 are alert answers
 * and reach onDialogResult, which acts on the id of the alert on top of the screen stack. Handlers
 * often post a synthetic Event back into onEvent to reuse another path. bind must be called before
 * the first event, and login requests are built by app.currentView and queued on app.eventQueue.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Alerts, check boxes and the contact list built here get this instance as their listener, so
 * their events return to onEvent.
 */
public final class MainController implements EventListener
{
	/**
	 * Set by bind; it refreshes, reconnects and disconnects networks, and it receives the outcome
	 * of the language-list download through getConnector.
	 */
	private ChatController connector;
	/**
	 * Holds the screens this class addresses by index: screen 0 has a check box per network and a
	 * status drop-down, screen 1 + network ordinal is that network's login form, screen 5 is the
	 * chat form and screen 8 the preferences form.
	 */
	private MainScreen navigator;
	/**
	 * Source of the shared accounts, the connection in currentView, the login event queue and the
	 * language downloader in eventDispatcher.
	 */
	private final AppCore app;
	private final ResourceManager strings;
	/**
	 * Together with lastUsername, holds the credentials in force before the last signIn call, so
	 * that a declined "accountchange" alert can put them back.
	 */
	private String lastPassword;
	/**
	 * Used only to make the eleven digits of AOL room names in startConversation.
	 */
	private final Random random;
	private String lastUsername;

	/**
	 * The same array object as app.accounts, indexed by network ordinal, so changes made here are
	 * seen through AppCore as well.
	 */
	private final Account[] accounts;
	/**
	 * Set by bind; holds status, personal message, nickname, sound, vibration and the disclaimer
	 * flag, and persists them through saveSettings.
	 */
	private SettingsManager settings;

	/**
	 * Only the AppCore-derived fields are set here; navigator, settings and connector stay null
	 * until bind runs.
	 */
	public MainController(final AppCore app)
	{
		this.app = app;
		this.strings = ResourceManager.getInstance();
		this.accounts = app.accounts;
		this.random = new Random();
	}
	
	/**
	 * Must be called before any event is delivered, because almost every handler dereferences
	 * these three fields.
	 */
	public final void bind(final MainScreen mainScreen, final SettingsManager settings, final ChatController connector)
	{
		this.navigator = mainScreen;
		this.settings = settings;
		this.connector = connector;
	}

	/**
	 * Checks the target in a fixed order, so a widget type tested earlier (TextFieldItem, Slider,
	 * CheckItem) never reaches the later branches such as Form or Label.
	 */
	public final void onEvent(final Event event)
	{
		// A null target marks an internal command, such as the send request that menu codes 16 and
		// 24 post with the chosen text.
		if (event.target == null)
		{
			this.onSimpleCommand(event);
			return;
		}
		// Menu and soft-key commands arrive with the MainScreen itself as their target.
		if (event.target == this.navigator)
		{
			this.onMenuCommand(event);
			return;
		}
		// Code 2 on a text field, or code 1 on a slider, only moves focus, and only to a
		// selectable widget; a non-selectable one falls out with nothing done.
		if (event.target instanceof TextFieldItem && event.code == 2)
		{
			if (event.target.selectable)
			{
				this.navigator.setCurrent(event.target);
				return;
			}
		}
		else if (event.target instanceof Slider && event.code == 1)
		{
			if (event.target.selectable)
			{
				this.navigator.setCurrent(event.target);
				return;
			}
		}
		else
		{
			if (event.target instanceof CheckItem && event.code == 1)
			{
				if (event.target.selectable)
				{
					this.navigator.setCurrent(event.target);
				}
				// On screen 0, ticking a network whose account is not valid yet opens that
				// network's login form by posting menu code 2 with the protocol string, as if it
				// had been picked from the menu.
				if (this.navigator.currentScreen == 0)
				{
					final Network network;
					final int ordinal = (network = Network.fromProtocol(event.target.toString())).ordinal;
					
					if (network != null && !this.app.isAccountValid(ordinal))
					{
						this.onEvent(new Event(this.navigator, 2, event.target.toString()));
					}
				}
				// Runs after any redirect above, whether or not the check box was selectable.
				this.navigator.goBack();
				return;
			}
			if (event.target instanceof TextFieldItem)
			{
				// Code 1 on a text field leads back only while screen 10, the add-contact form
				// prepared by addBuddy, is showing.
				if (event.code == 1 && this.navigator.currentScreen == 10)
				{
					this.navigator.goBack();
					return;
				}
			}
			else
			{
				// Any Command2 target triggers a connector refresh, whatever its code.
				if (event.target instanceof Command2)
				{
					this.connector.refresh();
					return;
				}
				if (event.target == this.navigator.contactList)
				{
					this.onListCommand(event);
					return;
				}
				// Code 1 on a Form brings the newly shown panel in event.data: its changed flag is
				// cleared and focus returns to its remembered item.
				if (event.target instanceof Form)
				{
					if (event.code == 1)
					{
						final TextItem current = (TextItem) event.data;
						
						current.changed = false;
						this.navigator.setCurrent(current.focusedItem);
						// For a conversation panel, setStatus(false) runs on each participant, and
						// the partner's away message goes to the status line; a partner missing
						// from the buddy list gives an empty line.
						if (this.navigator.chatForm != null && current.data instanceof Conversation)
						{
							final Conversation conversation = (Conversation) current.data;
							final Enumeration buddies = current.participants.elements();
							
							while (buddies.hasMoreElements())
							{
								((Buddy) buddies.nextElement()).setStatus(false);
							}
							final Buddy buddy = conversation.account.findBuddy(conversation.userId);
							this.navigator.setStatus(buddy == null ? "" : buddy.awayMessage);
						}
						return;
					}
				}
				else
				{
					// Any EmoticonSelector event is turned into menu code 16, which reads the
					// selected emoticon from the focused item.
					if (event.target instanceof EmoticonSelector)
					{
						this.onEvent(new Event(this.navigator, 16, null));
						return;
					}
					if (event.target instanceof Label)
					{
						// A ClockItem with code 11 only takes focus; the code 1 checks below then
						// do not match.
						if (event.target instanceof ClockItem && event.code == 11)
						{
							this.navigator.setCurrent(event.target);
						}
						if (event.code == 1)
						{
							// On screen 11, picking a label is forwarded as menu code 24, which
							// uses the label's text as a ready-made message.
							if (this.navigator.currentScreen == 11)
							{
								this.onEvent(new Event(this.navigator, 24, null));
								return;
							}
							// The "about" label goes to menu code 45, which lays out and shows
							// screen 9.
							if (event.target.toString().equals("about"))
							{
								this.onEvent(new Event(this.navigator, 45, null));
								return;
							}
							// Opens the login form of the network selected in preferences, using
							// the same prefill rules as menu code 2: the stored username, or a
							// domain suffix when an MSN or GTALK username is empty, and in all
							// cases the stored password.
							if (event.target.toString().equals("change"))
							{
								final Form preferences = (Form) this.navigator.getScreen(8).rootItem;
								final Network selected;
								final int loginChecked = (selected = Network.fromProtocol(preferences.current.toString())).ordinal;
								
								if (selected == Network.MSN && this.accounts[loginChecked].username.length() == 0)
								{
									((TextFieldItem) this.navigator.getScreen(1).rootItem.findChild("username")).setText("@hotmail.com");
								}
								else if (selected == Network.GTALK && this.accounts[loginChecked].username.length() == 0)
								{
									((TextFieldItem) this.navigator.getScreen(4).rootItem.findChild("username")).setText("@gmail.com");
								}
								else
								{
									((TextFieldItem) this.navigator.getScreen(1 + loginChecked).rootItem.findChild("username")).setText(this.accounts[loginChecked].username);
								}
								((TextFieldItem) this.navigator.getScreen(1 + loginChecked).rootItem.findChild("password")).setText(this.accounts[loginChecked].password);
								this.navigator.showScreen(1 + loginChecked);
								return;
							}
							// A ClockItem clicked on the chat screen of an open conversation,
							// while not connecting, starts a reply exactly as menu code 23 does.
							if (event.target instanceof ClockItem && this.navigator.currentScreen == 5
									&& this.navigator.chatForm.current.data instanceof Conversation
									&& ((Conversation) this.navigator.chatForm.current.data).isOpen() && !this.navigator.connecting)
							{
								this.onEvent(new Event(this.navigator, 23, null));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles events without a target: codes 11, 12 and 22 only show alerts, 10 returns to
	 * returnScreen, 3 and 4 open screens 7 and 11, while 2 sends and 5 discards a message.
	 */
	private void onSimpleCommand(final Event event)
	{
		if (event.code == 10)
		{
			this.navigator.showScreen(this.navigator.returnScreen);
			return;
		}
		if (event.code == 11)
		{
			this.navigator.showAlert(new Alert("smsok", this.strings.getString("%TXT_SMSSUCCESS%"), 0, this, null));
			return;
		}
		if (event.code == 12)
		{
			this.navigator.showAlert(new Alert("smsfailed", this.strings.getString("%TXT_SMSFAILED%"), 0, this, null));
			return;
		}
		if (event.code == 22)
		{
			this.navigator.showAlert(new Alert("languagefailed", this.strings.getString("%TXT_LANGUAGE_FAILED%"), 0, this, null));
			return;
		}
		// Code 21 sets currentScreen to -1, resets the layout and settings, and starts over at
		// screen 0.
		if (event.code == 21)
		{
			this.navigator.currentScreen = -1;
			this.navigator.resetLayout();
			this.settings.reset();
			this.navigator.showScreen(0);
			return;
		}
		// Code 2 sends event.data as a message; whitespace-only text is not sent, but the input is
		// still cleared and focus restored to the current chat panel.
		if (event.code == 2)
		{
			this.navigator.showScreen(5);
			
			final String message;
			
			if ((message = (String) event.data).trim().length() > 0)
			{
				// The target chat is found first through the linked room or user id, then through
				// the user item's name, and is created only when both lookups return null.
				TextItem targetItem = null;
				
				if (this.navigator.inputField.linkedItem != null)
				{
					targetItem = this.navigator.findChat(this.navigator.inputField.account, this.navigator.inputField.linkedItem);
				}
				if (targetItem == null)
				{
					targetItem = this.navigator.findChat(this.navigator.inputField.account, this.navigator.inputField.userItem.userName);
				}
				if (targetItem == null)
				{
					targetItem = this.navigator.createChat(this.navigator.inputField.userItem.userName, this.navigator.inputField.userItem.account, this.navigator.inputField.userItem.displayName, false);
				}
                
				final Conversation conversation;
                
				// Before sending, the typing notice is withdrawn: from the single partner when the
				// conversation has exactly one resource, or from the room when it has an alias; a
				// partner missing from the buddy list gets no notice.
				if ((conversation = (Conversation) targetItem.data).resources.size() == 1)
				{
					Buddy buddy;
					
					if ((buddy = conversation.account.findBuddy(conversation.userId)) != null)
					{
						this.app.currentView.sendTyping(buddy, false);
					}
				}
				else if (conversation.alias != null)
				{
					this.app.currentView.sendRoomTyping(conversation, false);
				}
                
				// The message is sent first, then openChat shows it locally and select brings the
				// target chat panel to the front.
				this.app.currentView.sendRoomMessage((Conversation) targetItem.data, message);
				this.navigator.openChat(message, targetItem);
				this.navigator.chatForm.select(targetItem);
			}
			// Runs whether or not a message was sent, so the compose field is cleared on every
			// code 2.
			this.navigator.inputField.setString("");
			this.navigator.setCurrent(this.navigator.chatForm.current.focusedItem);
			return;
		}
		if (event.code == 3)
		{
			this.navigator.showScreen(7);
			return;
		}
		if (event.code == 4)
		{
			this.navigator.showScreen(11);
			return;
		}
		// Code 5 abandons the draft: a current panel with no items is removed and the first panel
		// selected, then the typing notice is withdrawn as in code 2 before screen 5 returns.
		if (event.code == 5)
		{
			this.navigator.inputField.setString("");
			if (this.navigator.chatForm.current.items.size() == 0)
			{
				this.navigator.chatForm.removeItem(this.navigator.chatForm.current);
				this.navigator.chatForm.select((TextItem) this.navigator.chatForm.panels.firstElement());
			}
			TextItem currentChat = null;
			
			if (this.navigator.inputField.linkedItem != null)
			{
				currentChat = this.navigator.findChat(this.navigator.inputField.account, this.navigator.inputField.linkedItem);
			}
			if (currentChat == null)
			{
				currentChat = this.navigator.findChat(this.navigator.inputField.account, this.navigator.inputField.userItem.userName);
			}
			if (currentChat != null)
			{
				final Conversation conversation;
				
				if ((conversation = (Conversation) currentChat.data).resources.size() == 1)
				{
					Buddy buddy;
					
					if ((buddy = conversation.account.findBuddy(conversation.userId)) != null)
					{
						this.app.currentView.sendTyping(buddy, false);
					}
				}
				else if (conversation.alias != null)
				{
					this.app.currentView.sendRoomTyping(conversation, false);
				}
			}
			this.navigator.showScreen(5);
		}
	}

	/**
	 * Handles contact-list events: code 1 goes back, code 2 opens or starts a chat or re-logs an
	 * account, and code 3 moves focus to event.data.
	 */
	private void onListCommand(final Event event)
	{
		if (event.code == 1)
		{
			this.navigator.goBack();
			return;
		}
		if (event.code == 2)
		{
			final TreeNode treeNode = (TreeNode) event.data;
			
			this.navigator.setCurrent(treeNode);
			
			// Buddies with sortOrder 7 are ignored here, just as showBuddyList2 leaves them out of
			// the invite list.
			if (treeNode.data instanceof Buddy && ((Buddy) treeNode.data).sortOrder != 7)
			{
				TextItem session = null;
				final Buddy contact = (Buddy) treeNode.data;
				final Enumeration sessions = this.navigator.conversations.elements();
                
				// The loop does not stop at a match, so the last fitting conversation wins: a
				// one-to-one chat on the same account with this user id, or any conversation whose
				// single resource is this user.
				while (sessions.hasMoreElements())
				{
					final Conversation conversation;
                	
					if ((conversation = (Conversation) sessions.nextElement()).account == contact.account && conversation.alias == null && conversation.userId.equals(contact.userName)
							|| conversation.resources.size() == 1 && ((String) conversation.resources.firstElement()).equals(contact.userName))
					{
						session = conversation.session;
					}
				}
				// With no open chat, compose screen 6 is primed for this contact with an empty
				// draft, emoticon screen 7 is set to the contact's network, and a typing notice
				// goes out.
				if (session == null)
				{
					this.navigator.inputField.userItem = contact;
					this.navigator.inputField.linkedItem = null;
					this.navigator.inputField.account = contact.account;
					this.navigator.inputField.setDraft("");
					((EmoticonSelector) this.navigator.getScreen(7).rootItem).selectStatus(contact.account.network.ordinal);
					this.navigator.showScreen(6);
					this.app.currentView.sendTyping(contact, true);
					return;
				}
				this.navigator.chatForm.select(session);
			}
			else if (treeNode.data instanceof Account && ((Account) treeNode.data).state == 3)
			{
				// An account node in state 3 is logged in again, creating the connection if there
				// is none; the queue is emptied first, so this login is the only pending request.
				final Account account = (Account) treeNode.data;
				
				if (this.app.currentView == null)
				{
					this.app.currentView = new DispatchConnection(2, this.connector);
				}
				this.app.eventQueue.removeAllElements();
				this.app.eventQueue.addElement(this.app.currentView.login(account.username, account.password, account.network.name, this.settings.status));
				account.loggedIn = true;
				account.setState(1);
				this.navigator.goBack();
			}
			return;
		}
		// Code 3 moves focus to the widget carried in event.data.
		if (event.code == 3)
		{
			this.navigator.setCurrent((Widget) event.data);
		}
	}

	/**
	 * Dispatches MainScreen commands by code; codes 8, 9, 6, 7 and 53 skip the branches and go to
	 * onDialogResult, and codes matching no branch are ignored.
	 */
	private void onMenuCommand(final Event event)
	{
		if (event.code == 57)
		{
			// In MIDP, passing null to Display.setCurrent asks for the application to be moved to
			// the background.
			this.navigator.setWaiting(true);
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
			return;
		}
		// Sign-out needs confirmation; the answer to the "exit" alert comes back through
		// onDialogResult.
		if (event.code == 3)
		{
			this.navigator.setWaiting(true);
			this.navigator.showAlert(new Alert("exit", this.strings.getString("%TXT_SURETOSIGNOUT%"), 1, this, null));
			return;
		}
		if (event.code == 54)
		{
			this.app.setReady();
			return;
		}
		if (event.code == 4)
		{
			this.navigator.quit();
			return;
		}
		if (event.code == 5)
		{
			this.navigator.setWaiting(false);
			return;
		}
		// Every code handled as a menu command lies inside this block; its final return keeps
		// unmatched codes away from onDialogResult.
		if (event.code != 8 && event.code != 9 && event.code != 6 && event.code != 7 && event.code != 53)
		{
			if (event.code == 2)
			{
				Network network;
				
				// The network is taken from event.data when given, else from the focused item,
				// else from the title. Its login form is screen 1 + ordinal, so ordinal 0 maps to
				// screen 1, and signIn reverses this with currentScreen - 1.
				if ((network = event.data != null ? Network.fromProtocol((String) event.data) : Network.fromProtocol(this.navigator.focusedItem.toString())) == null)
				{
					network = Network.fromProtocol(this.navigator.title.toString());
				}
				// An empty MSN or GTALK username is prefilled with its domain suffix so only the
				// name part needs typing; the password field is filled from the account in every
				// case.
				if (network == Network.MSN && this.accounts[Network.MSN.ordinal].username.length() == 0)
				{
					((TextFieldItem) this.navigator.getScreen(1).rootItem.findChild("username")).setText("@hotmail.com");
				}
				else if (network == Network.GTALK && this.accounts[Network.GTALK.ordinal].username.length() == 0)
				{
					((TextFieldItem) this.navigator.getScreen(4).rootItem.findChild("username")).setText("@gmail.com");
				}
				else
				{
					((TextFieldItem) this.navigator.getScreen(1 + network.ordinal).rootItem.findChild("username")).setText(this.accounts[network.ordinal].username);
				}
				((TextFieldItem) this.navigator.getScreen(1 + network.ordinal).rootItem.findChild("password")).setText(this.accounts[network.ordinal].password);
				this.navigator.showScreen(1 + network.ordinal);
				return;
			}
			if (event.code == 10)
			{
				this.signIn();
				return;
			}
			if (event.code == 11)
			{
				// Leaving a login form: when the account is still incomplete, its check box on
				// screen 0 is cleared so enterMainScreen will not try to log it in.
				final int loginChecked = this.navigator.currentScreen - 1;
				
				if (!this.app.isAccountValid(loginChecked))
				{
					((CheckItem) this.navigator.getScreen(0).rootItem.findChild(Network.fromOrdinal(loginChecked).name)).setChecked(false);
				}
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 1)
			{
				this.enterMainScreen();
				return;
			}
			// Code 12 logs out the focused network's account when a connection exists, then
			// disconnects that network by name.
			if (event.code == 12)
			{
				final DispatchConnection connection;
				
				if ((connection = this.app.currentView) != null)
				{
					connection.logout(this.accounts[Network.fromProtocol(this.navigator.focusedItem.toString()).ordinal]);
				}
				this.connector.disconnect(this.navigator.focusedItem.toString(), true, false);
				this.navigator.goBack();
				return;
			}
			// The focused node is either a group, whose owner is used, or an account; the account
			// rides along as the "signout" alert's data.
			if (event.code == 14)
			{
				this.navigator.setWaiting(true);
				
				final TreeNode treeNode = (TreeNode) this.navigator.focusedItem;
				final Account account = treeNode.data instanceof ContactGroup ? ((ContactGroup) treeNode.data).owner : (Account) treeNode.data;
				
				this.navigator.showAlert(new Alert("signout", new StringBuffer().append(account.network.name).append(".\n").append(this.strings.getString("%TXT_NETWORKSIGNOUT%")).toString(), 1, this, account));
				return;
			}
			// Code 23 starts a reply in the current chat: the link is the room alias, or the user
			// id for a one-to-one chat, and userItem is cleared so the send path relies on the
			// link.
			if (event.code == 23)
			{
				final TextItem targetItem = this.navigator.chatForm.current;
				final Conversation conversation = (Conversation) targetItem.data;
				final String linkedItem = conversation.alias == null ? conversation.userId : conversation.alias;
				
				this.navigator.inputField.linkedItem = linkedItem;
				this.navigator.inputField.userItem = null;
				this.navigator.inputField.account = conversation.account;
				
				// The draft is seeded with the text of the panel's last item, read as a ClockItem,
				// and an empty panel gets an empty draft.
				if (targetItem.items.size() > 0)
				{
					final Label label = (ClockItem) targetItem.items.lastElement();
					
					this.navigator.inputField.setDraft(label.text);
				}
				else
				{
					this.navigator.inputField.setDraft("");
				}
				((EmoticonSelector) this.navigator.getScreen(7).rootItem).selectStatus(conversation.account.network.ordinal);
				this.navigator.showScreen(6);
				// Typing notices follow the same rule as in sending: a room with an alias gets a
				// room notice, a one-to-one chat notifies the buddy if known, and other
				// conversations get none.
				if (conversation.resources.size() != 1)
				{
					if (conversation.alias != null)
					{
						this.app.currentView.sendRoomTyping(conversation, true);
					}
					return;
				}
				Buddy buddy;
				
				if ((buddy = conversation.account.findBuddy(conversation.userId)) != null)
				{
					this.app.currentView.sendTyping(buddy, true);
				}
				return;
			}
			// Before preferences are shown, screen 8's current item is set to the focused item of
			// the form's current panel, so focus comes back where it was.
			if (event.code == 13)
			{
				final Form menu = (Form) this.navigator.getScreen(8).rootItem;
				
				this.navigator.getScreen(8).currentItem = menu.current.focusedItem;
				this.navigator.showScreen(8);
				return;
			}
			// Code 15 toggles the focused tree node open or closed and redraws the contact list.
			if (event.code == 15)
			{
				((TreeNode) this.navigator.focusedItem).expanded = !((TreeNode) this.navigator.focusedItem).expanded;
				this.navigator.contactList.refresh();
				return;
			}
			if (event.code == 17)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			// Code 16 takes the selected emoticon from the focused selector.
			if (event.code == 16)
			{
				final String emoticon = ((EmoticonSelector) this.navigator.focusedItem).getValue();
				
				// When compose screen 6 is not the return target, the emoticon is sent at once as
				// a message through onSimpleCommand code 2; otherwise it is appended to the draft.
				if (this.navigator.returnScreen != 6)
				{
					this.onEvent(new Event(null, 2, emoticon));
					return;
				}
				this.navigator.inputField.append(emoticon);
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 20)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 19)
			{
				this.saveSettings();
				return;
			}
			if (event.code == 21)
			{
				this.saveSettings2();
				return;
			}
			if (event.code == 22)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 25)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 24)
			{
				// Code 24 treats the focused label's text the same way as an emoticon: sent
				// directly, or appended to the draft when compose is the return target.
				final String message = ((Label) this.navigator.focusedItem).text;
				
				if (this.navigator.returnScreen != 6)
				{
					this.onEvent(new Event(null, 2, message));
					return;
				}
				this.navigator.inputField.append(message);
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 26)
			{
				this.showProfile(event);
				return;
			}
			if (event.code == 27)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			// Codes 29 and 40 link the input field to the current chat as in code 23, then open
			// screen 7 (set to the chat's network) or screen 11 instead of compose.
			if (event.code == 29)
			{
				final Conversation currentSession = (Conversation) this.navigator.chatForm.current.data;
				final String conversationName = currentSession.alias == null ? currentSession.userId : currentSession.alias;
				
				this.navigator.inputField.linkedItem = conversationName;
				this.navigator.inputField.userItem = null;
				this.navigator.inputField.account = currentSession.account;
				this.navigator.setWaiting(false);
				
				((EmoticonSelector) this.navigator.getScreen(7).rootItem).selectStatus(currentSession.account.network.ordinal);
				this.navigator.showScreen(7);
				return;
			}
			if (event.code == 40)
			{
				final Conversation currentSession = (Conversation) this.navigator.chatForm.current.data;
				final String conversationName = currentSession.alias == null ? currentSession.userId : currentSession.alias;
				
				this.navigator.inputField.linkedItem = conversationName;
				this.navigator.inputField.userItem = null;
				this.navigator.inputField.account = currentSession.account;
				this.navigator.setWaiting(false);
				this.navigator.showScreen(11);
				return;
			}
			// Code 30 sends a nudge to the current conversation and logs a local notice line in
			// it.
			if (event.code == 30)
			{
				this.navigator.setWaiting(false);
				
				final Conversation currentSession = (Conversation) this.navigator.chatForm.current.data;
				
				this.app.currentView.buzz(currentSession);
				this.navigator.appendMessage(this.navigator.chatForm.current, "`c808080`", this.strings.getString("%TXT_YOUSENTNUDGE%"));
				return;
			}
			// Both calls read chatForm.current, so they run before removeItem takes that panel off
			// the chat form.
			if (event.code == 32)
			{
				this.navigator.setWaiting(false);
				this.app.currentView.leaveRoom((Conversation) this.navigator.chatForm.current.data);
				this.navigator.conversations.removeElement((Conversation) this.navigator.chatForm.current.data);
				this.navigator.chatForm.removeItem(this.navigator.chatForm.current);
				return;
			}
			if (event.code == 33)
			{
				this.addBuddy();
				return;
			}
			// Deleting needs confirmation: the buddy from event.extra becomes the "delete" alert's
			// data, which onDialogResult reads back.
			if (event.code == 34)
			{
				this.navigator.setWaiting(false);
				final Buddy targetItem = (Buddy) event.extra;
				final Alert alert = new Alert("delete", new StringBuffer().append(targetItem.userName).append("\n").append(this.strings.getString("%TXT_SURETODELETE%")).toString(), 1, this, targetItem);
				this.navigator.showAlert(alert);
				return;
			}
			// The blocked flag is flipped locally before blockContact sends it, and the tree entry
			// is then redrawn to show the new state.
			if (event.code == 35)
			{
				this.navigator.setWaiting(false);
				final Buddy buddy;
				(buddy = (Buddy) event.extra).blocked = !buddy.blocked;
				this.app.currentView.blockContact(buddy);
				buddy.refreshTree();
				return;
			}
			if (event.code == 31)
			{
				this.showBuddyList2();
				return;
			}
			if (event.code == 37)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			if (event.code == 36)
			{
				this.startConversation();
				return;
			}
			if (event.code == 38)
			{
				this.navigator.showScreen(14);
				return;
			}
			if (event.code == 39)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			// Shows the participant list: the first element of the conversation's chats vector is
			// a ScrollItem rewritten with a header and one line per resource, using the display
			// name when the buddy is known.
			if (event.code == 41)
			{
				this.navigator.setWaiting(false);
				
				final TextItem chatItem = this.navigator.chatForm.current;
				final Conversation currentSession = (Conversation) chatItem.data;
				final ScrollItem partsItem = (ScrollItem) currentSession.chats.firstElement();
				final StringBuffer participants = new StringBuffer(new StringBuffer().append("`c").append(Integer.toString(2631720, 16)).append("`").append(this.strings.getString("%TXT_PARTICIPANTS%")).append("\n\n").toString());
				final Enumeration chatUsers = currentSession.resources.elements();
				
				while (chatUsers.hasMoreElements())
				{
					final String userName = (String) chatUsers.nextElement();
					final Buddy buddy = currentSession.account.findBuddy(userName);
					
					participants.append(buddy == null ? userName : buddy.displayName);
					participants.append("\n");
				}
				partsItem.setText(participants.toString());
				
				// The panel now shows chats instead of messages and is scrolled to the top; code
				// 42 switches it back to messages.
				chatItem.items = currentSession.chats;
				this.navigator.chatForm.layout();
				this.navigator.setCurrent(partsItem);
				chatItem.scrollTarget = 0;
				chatItem.scrollPos = 0;
				return;
			}
			if (event.code == 42)
			{
				final TextItem targetItem = this.navigator.chatForm.current;
				final Vector messages = ((Conversation) targetItem.data).messages;
				
				targetItem.items = messages;
				this.navigator.chatForm.layout();
				this.navigator.setCurrent(targetItem.focusedItem);
				return;
			}
			if (event.code == 44)
			{
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			// Code 43 records that the disclaimer was seen, saves, and re-enters code 1, so
			// enterMainScreen passes its disclaimer check this time.
			if (event.code == 43)
			{
				this.settings.disclaimerShown = true;
				this.settings.saveSettings();
				this.onEvent(new Event(this.navigator, 1, null));
				return;
			}
			if (event.code == 45)
			{
				final ScrollItem scroll = (ScrollItem) this.navigator.getScreen(9).rootItem.findChild("text");
				
				this.navigator.getScreen(9).currentItem = scroll;
				this.navigator.getScreen(9).rootItem.layout();
				this.navigator.showScreen(9);
				return;
			}
			if (event.code == 46)
			{
				this.navigator.showScreen(16);
				return;
			}
			// The language list is loaded on a separate thread so the download does not block
			// event handling.
			if (event.code == 47)
			{
				new Thread()
				{
					private final MainController controller;

					{
						this.controller = MainController.this;
					}

					public final void run()
					{
						// IOException and SecurityException both count as failure, and an empty
						// file list is reported as failure as well.
						final LanguageDownloader downloader = MainController.getApp(this.controller).eventDispatcher;
						boolean success = true;
						
						try
						{
							downloader.loadLanguageList();
						}
						catch (final IOException exception)
						{
							success = false;
						}
						catch (final SecurityException exception)
						{
							success = false;
						}
						MainController.getConnector(this.controller).applyLanguage(success && !downloader.files.isEmpty());
					}
				}.start();
				// Screen 18 is shown at once while the thread runs; applyLanguage later reports
				// the outcome.
				this.navigator.showScreen(18);
				return;
			}
			// Code 48 stops any live connection and drops it, so the next login creates a new
			// DispatchConnection.
			if (event.code == 48)
			{
				final DispatchConnection connection;
				
				if ((connection = this.app.currentView) != null)
				{
					connection.stop(true);
				}
				this.app.currentView = null;
				this.navigator.showScreen(20);
				return;
			}
			if (event.code == 49)
			{
				this.navigator.showScreen(21);
				return;
			}
			// The confirmation text names the language at the drop-down's selected index on screen
			// 21.
			if (event.code == 51)
			{
				final DropDown language = (DropDown) this.navigator.getScreen(21).rootItem.findChild("language");
				final Label langLabel = (Label) language.list.values.elementAt(language.list.selectedIndex);
				final Alert alert = new Alert("confirmlanguage", new StringBuffer().append(langLabel.text).append(".\n").append(this.strings.getString("%TXT_SURE%")).toString(), 2, this, null);
				this.navigator.showAlert(alert);
				return;
			}
			if (event.code == 52)
			{
				this.app.eventDispatcher.clear();
				this.navigator.showScreen(21);
				return;
			}
			// If platformRequest throws, the error is swallowed and setReady is not called.
			if (event.code == 50)
			{
				this.navigator.setWaiting(false);
				try
				{
					AppMIDlet.getInstance().platformRequest("http://m.messenger.example");
					this.app.setReady();
					return;
				}
				catch (final Exception exception)
				{
					return;
				}
			}
			// Code 55 clears the loading state, resumes the connection and reconnects; code 56
			// clears it and disconnects instead.
			if (event.code == 55)
			{
				this.navigator.setLoading(false);
				this.app.currentView.paused = false;
				this.connector.reconnect();
				return;
			}
			if (event.code == 56)
			{
				this.navigator.setLoading(false);
				// Walks account indexes from 0 up to Network.getNextOrdinal() and disconnects each
				// connected account by network name.
				for (int menuNetwork = 0; menuNetwork < Network.getNextOrdinal(); menuNetwork++)
				{
					if (this.accounts[menuNetwork].connected)
					{
						this.connector.disconnect(this.accounts[menuNetwork].network.name, true, false);
					}
				}
			}
			// Reached after code 56 and by any code not matched above.
			return;
		}
		// Only codes 6, 7, 8, 9 and 53 get here.
		this.onDialogResult(event);
	}

	/**
	 * Fills profile screen 12 for the buddy in event.extra with three heading/value pairs: display
	 * name, user name and status label. Each line starts with a backquoted `c` tag holding a hex
	 * value made with Integer.toString(..., 16).
	 */
	private void showProfile(final Event event)
	{
		final Buddy buddyItem = (Buddy) event.extra;
		final ContactPanel panel = (ContactPanel) this.navigator.getScreen(12).rootItem;
		final ScrollItem scroll = (ScrollItem) panel.findChild("scroll");
		final StringBuffer content = new StringBuffer();
		
		content.append(new StringBuffer().append("`c").append(Integer.toString(16406528, 16)).append("`").append(this.strings.getString("%TXT_PROFILEDISPLAYNAME%")).append("\n").toString());
		content.append(new StringBuffer().append("`c").append(Integer.toString(2631720, 16)).append("`").append(buddyItem.displayName).append("\n").toString());
		content.append(new StringBuffer().append("`c").append(Integer.toString(16406528, 16)).append("`").append(this.strings.getString("%TXT_PROFILEPASSPORT%")).append("\n").toString());
		content.append(new StringBuffer().append("`c").append(Integer.toString(2631720, 16)).append("`").append(buddyItem.userName).append("\n").toString());
		content.append(new StringBuffer().append("`c").append(Integer.toString(16406528, 16)).append("`").append(this.strings.getString("%TXT_PROFILESTATUS%")).append("\n").toString());
		content.append(new StringBuffer().append("`c").append(Integer.toString(2631720, 16)).append("`").append(buddyItem.getLabel()).toString());
		scroll.setText(content.toString());
		this.navigator.showScreen(12);
	}

	/**
	 * Starts a conference with the contacts ticked on screen 13, or invites them into the current
	 * room. The room is named for the network and created as a chat panel, except on MSN.
	 */
	private void startConversation()
	{
		final Widget target = (ContactPanel) this.navigator.getScreen(13).rootItem;
		TextItem chatItem = null;
		boolean isYahoo = false;
		String userName;
		Account account;

		// A new conference is needed when no conversation is current or the current one is
		// one-to-one (alias null); otherwise the existing room, named by its alias, receives the
		// invites.
		if (!(this.navigator.chatForm.current.data instanceof Conversation) || ((Conversation) this.navigator.chatForm.current.data).alias == null)
		{
			Buddy fromBuddy = null;
			final Enumeration allItems = target.items.elements();
			
			while (allItems.hasMoreElements())
			{
				final Widget item;
				
				if ((item = (Widget) allItems.nextElement()) instanceof CheckItem && ((CheckItem) item).checked)
				{
					fromBuddy = (Buddy) ((CheckItem) item).tag;
					break;
				}
			}
			
			// fromBuddy stays null when no contact is checked; then no conference is started.
			if (fromBuddy == null)
			{
				// With no contact ticked, the screen simply returns and nothing is created or
				// sent.
				this.navigator.showScreen(this.navigator.returnScreen);
				return;
			}
			// YAHOO rooms are named after the own username, a dash and the last ten digits of the
			// current time in milliseconds; a 13-digit time string keeps its final ten digits.
			if ((account = fromBuddy.account).network == Network.YAHOO)
			{
				isYahoo = true;
				final String name = account.username;
				final String time = String.valueOf(System.currentTimeMillis());
				userName = new StringBuffer().append(name).append("-").append(time.substring(time.length() - 10)).toString();
			}
			else if (account.network == Network.AOL)
			{
				// room name made of eleven pseudo-random digits
				userName = "Chat ";
				int time = this.random.nextInt();
				
				for (int i = 0; i < 11; i++)
				{
					// Each pass appends one digit: for example time = 1234 gives 4, then 3, 2, 1
					// and zeros, so the name grows from the low digit up; the absolute value keeps a
					// negative remainder from producing a minus sign.
					userName = new StringBuffer().append(userName).append(Math.abs(time % 10)).toString();
					time /= 10;
				}
			}
			else
			{
				userName = fromBuddy.userName;
			}

			// On MSN no chat panel is made here, so chatItem stays null and no "inviting" lines
			// are appended, though each contact is still invited.
			if (account.network != Network.MSN)
			{
				chatItem = this.navigator.createChat(userName, account, fromBuddy.displayName, true);
				this.navigator.chatForm.select(chatItem);
			}
		}
		else
		{
			final Conversation currentSession;
			
			// An existing room reuses its alias as the room name and its own panel for the
			// notices.
			userName = (currentSession = (Conversation) (chatItem = this.navigator.chatForm.current).data).alias;
			isYahoo = (account = currentSession.account).network == Network.YAHOO;
		}
		// Runs over the ticked boxes again, this time for every ticked contact rather than just
		// the first.
		String registered = "";
		final Enumeration allItems = target.items.elements();
		
		while (allItems.hasMoreElements())
		{
			final Widget item;
			
			if ((item = (Widget) allItems.nextElement()) instanceof CheckItem && ((CheckItem) item).checked)
			{
				final Buddy contact = (Buddy) ((CheckItem) item).tag;
				
				if (chatItem != null)
				{
					this.navigator.appendMessage(chatItem, "`c808080`", new StringBuffer().append(this.strings.getString("%TXT_INVITINGCHAT%")).append(" ").append(contact.displayName).append("...").toString());
				}
				// YAHOO contacts are only collected here; every other network gets one
				// inviteContact call per contact.
				if (isYahoo)
				{
					registered = new StringBuffer().append(registered).append(contact.userName).append(",").toString();
					continue;
				}
				this.app.currentView.inviteContact(account, userName, contact.userName, this.strings.getString("%TXT_JOIN_CONFERENCE%"));
			}
		}
		// Yahoo invites all contacts in one call with a comma-separated list; the trailing comma
		// is cut off, and no call is made when no contact is checked.
		if (isYahoo && registered.length() > 0)
		{
			final String inviteList = registered.substring(0, registered.length() - 1);

			this.app.currentView.inviteContact(account, userName, inviteList, this.strings.getString("%TXT_JOIN_CONFERENCE%"));
		}
		this.navigator.showScreen(this.navigator.returnScreen);
	}

	/**
	 * Builds the invite list on screen 13 as check boxes sorted by the buddies' sort keys. The
	 * list leaves out sortOrder-7 buddies and those already in the current room, and pre-ticks the
	 * current partner or the focused buddy.
	 */
	private void showBuddyList2()
	{
		this.navigator.showScreen(13);
		Conversation currentSession = null;
		Buddy targetBuddy = null;
		final Account account;

		// The account comes from the current conversation, or else from the buddy node that was
		// current on the return screen.
		if (this.navigator.chatForm.current.data instanceof Conversation)
		{
			account = (currentSession = (Conversation) this.navigator.chatForm.current.data).account;
		}
		else
		{
			account = (targetBuddy = (Buddy) ((TreeNode) this.navigator.getScreen(this.navigator.returnScreen).currentItem).data).account;
		}
		final ContactPanel panel;
		
		(panel = (ContactPanel) this.navigator.getScreen(this.navigator.currentScreen).rootItem).removeAll();
		final Enumeration groups = account.groups.elements();
		
		while (groups.hasMoreElements())
		{
			final ContactGroup group = (ContactGroup) groups.nextElement();
			final Enumeration buddies = group.items.elements();
			
			while (buddies.hasMoreElements())
			{
				final Buddy buddy = (Buddy) buddies.nextElement();
				
				// A sortOrder-7 buddy, or a buddy already among the room's resources, gets no
				// check box.
				boolean isAccepted = true;
				
				if (buddy.sortOrder == 7)
				{
					isAccepted = false;
				}
				boolean isSelected = false;
				
				// In a one-to-one chat the partner is pre-ticked, so a conference started from it
				// includes that partner.
				if (currentSession != null)
				{
					if (currentSession.alias == null && currentSession.userId.equals(buddy.userName))
					{
						isSelected = true;
					}
					if (currentSession.alias != null && currentSession.resources.contains(buddy.userName))
					{
						isAccepted = false;
					}
				}
				if (isAccepted)
				{
					final CheckItem newItem;
					
					(newItem = new CheckItem("", buddy.displayName, this)).tag = buddy;
					newItem.parent = panel;
					// Counts the boxes whose sort key is not greater than the new one, stopping at
					// the first greater key. For example, keys "a" and "c" with new key "b" give i
					// = 1, and "b" is inserted between them; equal keys go after existing ones.
					int i = 0;
					final Enumeration recipients = panel.items.elements();
					
					// keep the list sorted
					while (recipients.hasMoreElements()
							&& ((Buddy) ((CheckItem) recipients.nextElement()).tag).listNode.sortKey.compareTo(buddy.listNode.sortKey) <= 0)
					{
						i++;
					}
					if (i >= panel.items.size())
					{
						panel.items.addElement(newItem);
					}
					else
					{
						panel.items.insertElementAt(newItem, i);
					}
					if (buddy == targetBuddy || isSelected)
					{
						newItem.setChecked(true);
					}
				}
			}
		}
		// When no box was added, a placeholder label is added so the panel is never empty and
		// firstElement below has an element to return.
		if (panel.items.size() == 0)
		{
			final Label label;
			(label = new Label("", this.strings.getString("%TXT_NOBUDDIES%"), null)).setWidth(1);
			label.offsetX = 8;
			panel.addChild(label);
		}
		panel.layout();
		this.navigator.getScreen(13).currentItem = (Widget) panel.items.firstElement();
		this.navigator.setCurrent(this.navigator.getScreen(13).currentItem);
	}

	/**
	 * Prepares add-contact screen 10 for the account behind the focused node. It clears all three
	 * id fields, shows the one for that network and stores the account in the group drop-down for
	 * saveSettings2.
	 */
	private void addBuddy()
	{
		this.navigator.setWaiting(false);
		
		final TreeNode treeNode = (TreeNode) this.navigator.focusedItem;
		final Account pbAccount;
		
		// The focused node may hold a buddy, a group or an account; each is resolved to its
		// account.
		if (treeNode.data instanceof Buddy)
		{
			pbAccount = ((Buddy) treeNode.data).account;
		}
		else if (treeNode.data instanceof ContactGroup)
		{
			pbAccount = ((ContactGroup) treeNode.data).owner;
		}
		else
		{
			pbAccount = (Account) treeNode.data;
		}
		final TextFieldItem msnItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_msn");
		msnItem.setText("");
		final TextFieldItem gtalkItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_gtalk");
		gtalkItem.setText("");
		final TextFieldItem otherItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_other");
		otherItem.setText("");
		final DropDown groupItem = (DropDown) this.navigator.getScreen(10).rootItem.findChild("buddygroup");
		
		// MSN shows only its id field, with no group choice; GTALK and others show their own field
		// plus a group list rebuilt from the account's groups.
		if (pbAccount.network == Network.MSN)
		{
			groupItem.visible = false;
			msnItem.visible = true;
			gtalkItem.visible = false;
			otherItem.visible = false;
			this.navigator.getScreen(10).currentItem = msnItem;
		}
		else
		{
			msnItem.visible = false;
			if (pbAccount.network == Network.GTALK)
			{
				gtalkItem.visible = true;
				otherItem.visible = false;
				this.navigator.getScreen(10).currentItem = gtalkItem;
			}
			else
			{
				gtalkItem.visible = false;
				otherItem.visible = true;
				this.navigator.getScreen(10).currentItem = otherItem;
			}
			groupItem.visible = false;
			groupItem.list.values.removeAllElements();
			final Enumeration groups = pbAccount.groups.elements();
			
			while (groups.hasMoreElements())
			{
				final ContactGroup group;
				
				// groups whose id starts with "__" and unnamed groups are not offered
				if (!(group = (ContactGroup) groups.nextElement()).groupId.startsWith("__") && group.groupId.length() > 0)
				{
					groupItem.list.addItem(group.label);
				}
			}
			// The group list is shown only when at least one group qualified, with the first group
			// preselected.
			if (groupItem.list.values.size() > 0)
			{
				groupItem.select(0);
				groupItem.visible = true;
			}
		}
		// The target account rides along in the drop-down's value, which saveSettings2 reads back.
		groupItem.value = pbAccount;
		this.navigator.showScreen(10);
	}

	/**
	 * Adds the contact typed on screen 10 to the account stored in the group drop-down, or shows
	 * an "invalidbuddy" alert and stays on the form.
	 */
	private void saveSettings2()
	{
		boolean isValid = true;
		final TextFieldItem msnItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_msn");
		final TextFieldItem gtalkItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_gtalk");
		final TextFieldItem pbItem;
		
		// MSN and GTALK ids must contain '@', while the other field is not checked: "alice" is
		// rejected in the MSN field but accepted in the other one.
		if (msnItem.visible)
		{
			if (msnItem.text.indexOf('@') < 0)
			{
				isValid = false;
			}
			pbItem = msnItem;
		}
		else if (gtalkItem.visible)
		{
			if (gtalkItem.text.indexOf('@') < 0)
			{
				isValid = false;
			}
			pbItem = gtalkItem;
		}
		else
		{
			pbItem = (TextFieldItem) this.navigator.getScreen(10).rootItem.findChild("new_id_other");
		}
		final String pbText = pbItem.text;
		
		if (isValid)
		{
			final DropDown pbGroup = (DropDown) this.navigator.getScreen(10).rootItem.findChild("buddygroup");
			final Account pbAccount = (Account) pbGroup.value;
			
			// The group name is sent only when the group list was shown; otherwise an empty group
			// is passed.
			this.app.currentView.addContact(pbAccount, pbText, pbGroup.visible ? ((TextFieldItem) pbGroup).selected.text : "");
			this.navigator.showScreen(this.navigator.returnScreen);
			return;
		}
		this.navigator.showAlert(new Alert("invalidbuddy", this.strings.getString("%TXT_INVALIDENTRY%"), 0, this, null));
	}

	/**
	 * Applies preferences form 8: it re-sorts the contact list, pushes the message, nickname and
	 * status to the server, sets sound and vibration, then saves and returns to screen 5.
	 */
	private void saveSettings()
	{
		final Form prefs = (Form) this.navigator.getScreen(8).rootItem;
		
		// After re-sorting, focus goes to the first contact-list item, and screen 5 is told to use
		// it as its current item.
		this.navigator.contactList.sort(((DropDown) prefs.getItem("sortby")).list.selectedIndex, ((DropDown) prefs.getItem("showby")).list.selectedIndex);
		this.navigator.contactList.focusedItem = (Widget) this.navigator.contactList.items.firstElement();
		this.navigator.getScreen(5).currentItem = this.navigator.contactList.focusedItem;
		// Personal message and nickname are stored whether or not MSN is connected, but are pushed
		// only to a connected MSN account.
		if (this.settings.personalMessage != ((TextFieldItem) prefs.getItem("msg")).text)
		{
			this.settings.personalMessage = ((TextFieldItem) prefs.getItem("msg")).text;
			if (this.accounts[Network.MSN.ordinal].connected)
			{
				this.app.currentView.setPersonalMessage(this.accounts[Network.MSN.ordinal], this.settings.personalMessage);
			}
		}
		if (this.settings.nickname != ((TextFieldItem) prefs.getItem("nick")).text)
		{
			this.settings.nickname = ((TextFieldItem) prefs.getItem("nick")).text;
			if (this.accounts[Network.MSN.ordinal].connected)
			{
				this.app.currentView.setNickname(this.accounts[Network.MSN.ordinal], this.settings.nickname);
			}
		}

		// The status drop-down's text is turned into a status index, and screen 0's drop-down is
		// kept on the same entry.
		final String newStatusName = ((DropDown) prefs.getItem("status")).selected.text;
		final int newStatus = DispatchConnection.findStatusIndex(newStatusName);

		if (this.settings.status != newStatus)
		{
			this.settings.status = newStatus;
			((DropDown) this.navigator.getScreen(0).rootItem.findChild("status")).selectByText(newStatusName);
			String typingStatus = "";
			
			// The first connected account in ordinal order supplies its color string for
			// sendStatus; with none connected, an empty string is sent.
			for (int i = 0; i < Network.getNextOrdinal(); i++)
			{
				if (this.accounts[i].connected)
				{
					typingStatus = this.accounts[i].color;
					break;
				}
			}
			final DispatchConnection connection;
			
			if ((connection = this.app.currentView) != null)
			{
				connection.sendStatus(typingStatus, this.settings.status);
			}
		}

		// Volume is 100 * slider / 10, multiplied first so integer division keeps it: slider 7
		// gives 700 / 10 = 70, where 7 / 10 * 100 would give 0.
		this.settings.soundVolume = ((Slider) prefs.getItem("sound")).value;
		SoundPlayer.getInstance().volume = 100 * this.settings.soundVolume / 10;
		
		final boolean vibraChecked;
		
		// Without vibration support, vibration is stored as off whatever the check box says.
		if (!SoundPlayer.getInstance().vibrationSupported)
		{
			vibraChecked = false;
		}
		else
		{
			vibraChecked = ((CheckItem) prefs.getItem("vibra")).checked;
		}
		this.settings.vibraEnabled = vibraChecked;
		SoundPlayer.getInstance().vibrateEnabled = vibraChecked;
		this.settings.saveSettings();
		this.navigator.showScreen(5);
	}

	/**
	 * Builds the main chat screen and logs in each network ticked on screen 0. It runs only after
	 * the disclaimer was accepted, and focus goes to the first account added.
	 */
	private void enterMainScreen()
	{
		// Until the disclaimer is accepted, screen 15 is shown instead; menu code 43 records
		// acceptance and comes back here.
		if (!this.settings.disclaimerShown)
		{
			this.navigator.showScreen(15);
			return;
		}
		
		final Form prefsForm = (Form) this.navigator.getScreen(8).rootItem;
		final String currentStatusText = ((DropDown) this.navigator.getScreen(0).rootItem.findChild("status")).selected.text;
		
		// The status picked on screen 0 becomes the setting and is copied into both drop-downs so
		// they agree.
		this.settings.status = DispatchConnection.findStatusIndex(currentStatusText);
		((DropDown) prefsForm.getItem("status")).selectByText(currentStatusText);
		((DropDown) this.navigator.getScreen(0).rootItem.findChild("status")).selectByText(currentStatusText);
		// A fresh ContactList becomes the first panel of a cleared chat form, so old panels do not
		// survive a new entry.
		this.navigator.chatForm = (Form) this.navigator.getScreen(5).rootItem;
		final ContactList contacts = new ContactList("contacts", this);

		this.navigator.contactList = contacts;
		contacts.sort(((DropDown) prefsForm.getItem("sortby")).list.selectedIndex, ((DropDown) prefsForm.getItem("showby")).list.selectedIndex);
		this.navigator.chatForm.clear();
		this.navigator.chatForm.addPanel(contacts, false);
		this.navigator.focusedItem = null;
		
		// The event queue is emptied before logging in, so it holds only the logins queued in this
		// pass.
		if (this.app.currentView == null)
		{
			this.app.currentView = new DispatchConnection(2, this.connector);
		}
		contacts.focusedItem = null;
		this.app.eventQueue.removeAllElements();
		
		final Enumeration loginTaskqueue = Network.elements();
		
		while (loginTaskqueue.hasMoreElements())
		{
			final Network network;
			final int ordinal = (network = (Network) loginTaskqueue.nextElement()).ordinal;

			// For each ticked network the account is marked connected, added to the list, set to
			// state 1 and given a queued login request.
			if (((CheckItem) this.navigator.getScreen(0).rootItem.findChild(network.name)).checked)
			{
				this.accounts[ordinal].connected = true;
				contacts.addAccount(this.accounts[ordinal]);
				this.accounts[ordinal].setState(1);
				this.app.eventQueue.addElement(this.app.currentView.login(this.accounts[ordinal].username, this.accounts[ordinal].password, network.name, this.settings.status));
				this.navigator.setStatus(this.strings.getString("%TXT_CONNECTING%"));
				this.accounts[ordinal].loggedIn = true;
				// The first ticked account's tree node becomes the focused item.
				if (contacts.focusedItem == null)
				{
					contacts.focusedItem = this.accounts[ordinal].treeNode;
				}
			}
		}
		this.navigator.getScreen(5).currentItem = contacts.focusedItem;
		// A contact list that flags needsRefresh reloads its groups before the screen is shown.
		if (contacts.needsRefresh)
		{
			contacts.reloadGroups();
		}
		this.navigator.showScreen(5);
		this.settings.saveSettings();
	}

	/**
	 * Stores the credentials typed on the current login form, then either warns, asks to confirm a
	 * change, asks to sign in, or just returns.
	 */
	private void signIn()
	{
		// Inverse of the 1 + ordinal screen mapping: screen 1 gives index 0.
		final int loginIndex = this.navigator.currentScreen - 1;
		String pbUsername = ((TextFieldItem) this.navigator.getScreen(1 + loginIndex).rootItem.findChild("username")).text;
		final String pbPassword = ((TextFieldItem) this.navigator.getScreen(1 + loginIndex).rootItem.findChild("password")).text;
		
		// Only MSN usernames are trimmed; other networks keep spaces as typed.
		if (loginIndex == Network.MSN.ordinal)
		{
			pbUsername = pbUsername.trim();
		}
		// isChanged is true when the username or the password differs from the stored one.
		final boolean isChanged = !(pbUsername.equals(this.accounts[loginIndex].username) && pbPassword.equals(this.accounts[loginIndex].password));
		
		// Old credentials are kept so a declined "accountchange" alert can restore them.
		this.lastUsername = this.accounts[loginIndex].username;
		this.lastPassword = this.accounts[loginIndex].password;
		this.accounts[loginIndex].setUsername(pbUsername);
		this.accounts[loginIndex].password = pbPassword;
		// The new credentials are saved before validation, so incomplete details are stored too.
		this.settings.saveSettings();
		if (!this.app.isAccountValid(loginIndex))
		{
			((CheckItem) this.navigator.getScreen(0).rootItem.findChild(Network.fromOrdinal(loginIndex).name)).setChecked(false);
			this.navigator.showAlert(new Alert("details", this.strings.getString("%TXT_NOTALLDETAILS%"), 2, this, null));
			return;
		}
		// Changing credentials of a connected account not in state 3 needs confirmation; the
		// account rides along as the alert's data.
		if (isChanged && this.accounts[loginIndex].connected && this.accounts[loginIndex].state != 3)
		{
			final Alert alert = new Alert("accountchange", this.strings.getString("%TXT_CONFIRMCHANGE%"), 1, this, this.accounts[loginIndex]);
			this.navigator.showAlert(alert);
			return;
		}
		// The condition groups as (connected and state not 3) or (return screen is 0), so coming
		// from screen 0 never asks to sign in.
		if (this.accounts[loginIndex].connected && this.accounts[loginIndex].state != 3 || this.navigator.returnScreen == 0)
		{
			this.navigator.showScreen(this.navigator.returnScreen);
			return;
		}
		// Otherwise the user is asked whether to sign in, with the account index boxed as the
		// alert's data.
		final Alert alert = new Alert("signin", this.strings.getString("%TXT_LIKETOSIGNIN%"), 1, this, new Integer(loginIndex));
		this.navigator.showAlert(alert);
	}

	/**
	 * Acts on the answer to the alert on top of the screen stack, chosen by its id. Alerts built
	 * here with type 1 test for code 8, and those with type 2 test for code 6.
	 */
	private void onDialogResult(final Event event)
	{
		// The top of screenStack is the alert being answered; its rootItem's toString gives the id
		// passed to the Alert constructor.
		final Screen zScreen = (Screen) this.navigator.screenStack.lastElement();
		
		if (zScreen.rootItem.toString().equals("details") && event.code == 6)
		{
			this.navigator.showScreen(this.navigator.returnScreen);
			return;
		}
		// For "updatemessage", code 6 opens the update location held in currentView.updateInfo,
		// and a failure is swallowed.
		if (zScreen.rootItem.toString().equals("updatemessage"))
		{
			this.navigator.setWaiting(false);
			if (event.code == 6)
			{
				try
				{
					AppMIDlet.getInstance().platformRequest(this.app.currentView.updateInfo);
					return;
				}
				catch (final Exception exception)
				{
					return;
				}
			}
		}
		else if (zScreen.rootItem.toString().equals("delete"))
		{
			// After deletion, focus moves to the removed buddy's parent node in the tree.
			this.navigator.setWaiting(false);
			if (event.code == 8)
			{
				final Buddy buddyItem = (Buddy) ((Alert) zScreen.rootItem).data;
				this.app.currentView.deleteContact(buddyItem);
				this.navigator.contactList.removeBuddy(buddyItem);
				this.navigator.setCurrent(buddyItem.treeItem.parentNode);
				return;
			}
		}
		else
		{
			// For a new-contact request, acceptContact runs on every answer, with code 8 meaning
			// accept.
			if (zScreen.rootItem.toString().equals("new"))
			{
				this.navigator.setWaiting(false);
				final Buddy newBuddy = (Buddy) ((Alert) zScreen.rootItem).data;
				this.app.currentView.acceptContact(newBuddy.account, newBuddy.userName, event.code == 8);
				return;
			}
			// "exit" quits through navigator.exit only on code 8; any other answer just clears the
			// waiting state.
			if (zScreen.rootItem.toString().equals("exit"))
			{
				this.navigator.setWaiting(false);
				if (event.code == 8)
				{
					this.navigator.exit();
					return;
				}
			}
			else
			{
				// A "reconnecting" alert, whatever the answer, keeps the waiting state and asks
				// the connector to refresh.
				if (zScreen.rootItem.toString().equals("reconnecting"))
				{
					this.navigator.setWaiting(true);
					this.connector.refresh();
					return;
				}
				// "connectionlost" always clears app.stopped: code 6 only shows the loading state,
				// while any other code resumes the paused connection and reconnects.
				if (zScreen.rootItem.toString().equals("connectionlost"))
				{
					this.app.stopped = false;
					this.navigator.setWaiting(true);
					if (event.code == 6)
					{
						this.navigator.setLoading(true);
						return;
					}
					this.app.currentView.paused = false;
					this.connector.reconnect();
					return;
				}
				// On code 8 the account is logged out and disconnected; waiting ends whatever the
				// answer.
				if (zScreen.rootItem.toString().equals("signout"))
				{
					if (event.code == 8)
					{
						final Account account = (Account) ((Alert) zScreen.rootItem).data;
						
						this.app.currentView.logout(account);
						this.connector.disconnect(account.network.name, false, true);
					}
					this.navigator.setWaiting(false);
					return;
				}
				// On code 6 the language file at the drop-down's selected index is downloaded on a
				// new thread, while screen 22 is shown.
				if (zScreen.rootItem.toString().equals("confirmlanguage"))
				{
					this.navigator.setWaiting(false);
					if (event.code == 6)
					{
						final DropDown zDropDown = (DropDown) this.navigator.getScreen(21).rootItem.findChild("language");
						final String selectedLanguage = (String) this.app.eventDispatcher.files.elementAt(zDropDown.list.selectedIndex);
						final LanguageDownloader languageDownloader = this.app.eventDispatcher;
						
						this.navigator.showScreen(22);
						new Thread()
						{
							private final LanguageDownloader downloader;
							private final String language;
							private final MainController controller;

							{
								this.controller = MainController.this;
								this.downloader = languageDownloader;
								this.language = selectedLanguage;
							}

							public final void run()
							{
								this.downloader.downloadLanguage(this.controller, this.language);
							}
						}.start();
						return;
					}
				}
				else if (zScreen.rootItem.toString().equals("invitation"))
				{
					// The invitation alert's data is a Hashtable with keys "session" (account),
					// "room" and "user".
					this.navigator.setWaiting(false);
					final Hashtable reference = (Hashtable) ((Alert) zScreen.rootItem).data;
					final Account acct = (Account) reference.get("session");
					final String chat = (String) reference.get("room");
					final String misc = (String) reference.get("user");
					final Buddy buddy = acct.findBuddy(misc);
					
					// Any answer other than 8 declines the invitation.
					if (event.code != 8)
					{
						this.app.currentView.declineInvitation(acct, chat);
						return;
					}
					this.app.currentView.acceptInvitation(acct, chat);
					// After acceptance, a chat panel for the room is found or created, the
					// inviting user is added as a resource, a join line is logged and the panel is
					// selected.
					if (chat != null)
					{
						TextItem item;
						
						if ((item = this.navigator.findChat(acct, chat)) == null)
						{
							item = this.navigator.createChat(chat, acct, buddy == null ? "conference" : buddy.displayName, true);
						}
						final Conversation session;
						
						(session = (Conversation) item.data).addResource(misc, chat);
						
						final String join;
						
						if ((join = new StringBuffer().append(buddy == null ? misc : buddy.displayName).append(" ").append(this.strings.getString("%TXT_JOINEDROOM%")).toString()) != null)
						{
							this.navigator.appendMessage(session.session, "`c808080`", join);
						}
						this.navigator.chatForm.select(item);
					}
				}
				else if (zScreen.rootItem.toString().equals("accountchange"))
				{
					// Waiting ends and the return screen is shown before the answer is examined.
					this.navigator.setWaiting(false);
					this.navigator.showScreen(this.navigator.returnScreen);
					final Account oldAccount = (Account) ((Alert) zScreen.rootItem).data;

					// Declining restores the credentials saved by signIn into the account and the
					// login form, then saves.
					if (event.code != 8)
					{
						oldAccount.setUsername(this.lastUsername);
						oldAccount.password = this.lastPassword;
						final int index = oldAccount.network.ordinal;
						((TextFieldItem) this.navigator.getScreen(1 + index).rootItem.findChild("username")).setText(oldAccount.username);
						((TextFieldItem) this.navigator.getScreen(1 + index).rootItem.findChild("password")).setText(oldAccount.password);
						this.settings.saveSettings();
						return;
					}
					// Confirming logs out and disconnects with the old session, then queues a
					// login with the new credentials and expands the account's tree node.
					this.app.currentView.logout(oldAccount);
					this.connector.disconnect(oldAccount.network.name, false, false);
					if (this.app.currentView == null)
					{
						this.app.currentView = new DispatchConnection(2, this.connector);
					}
					this.app.eventQueue.removeAllElements();
					this.app.eventQueue.addElement(this.app.currentView.login(oldAccount.username, oldAccount.password, oldAccount.network.name, this.settings.status));
					oldAccount.loggedIn = true;
					oldAccount.setState(1);
					oldAccount.treeNode.expanded = true;
				}
				else
				{
					// "signin" on code 8 adds the account to the contact list if needed, sets
					// state 1, queues a login as the only pending request and focuses the account
					// node when nothing else has focus.
					if (zScreen.rootItem.toString().equals("signin"))
					{
						this.navigator.setWaiting(false);
						final int accountIndex = ((Integer) ((Alert) zScreen.rootItem).data).intValue();

						if (event.code == 8)
						{
							this.navigator.showScreen(this.navigator.returnScreen);
							if (this.app.currentView == null)
							{
								this.app.currentView = new DispatchConnection(2, this.connector);
							}
							if (!this.accounts[accountIndex].connected)
							{
								this.accounts[accountIndex].connected = true;
								this.navigator.contactList.addAccount(this.accounts[accountIndex]);
							}
							this.accounts[accountIndex].setState(1);
							this.app.eventQueue.removeAllElements();
							this.app.eventQueue.addElement(this.app.currentView.login(this.accounts[accountIndex].username, this.accounts[accountIndex].password, Network.fromOrdinal(accountIndex).name, this.settings.status));
							this.accounts[accountIndex].loggedIn = true;
							if (this.navigator.contactList.focusedItem == null)
							{
								this.navigator.contactList.focusedItem = this.accounts[accountIndex].treeNode;
							}
							this.settings.saveSettings();
						}
						return;
					}
					// Any other alert id only ends the waiting state.
					this.navigator.setWaiting(false);
				}
			}
		}
	}

	/**
	 * Static accessor that the anonymous thread in menu code 47 uses to reach this controller's
	 * AppCore.
	 */
	public static AppCore getApp(final MainController controller)
	{
		return controller.app;
	}

	/**
	 * Static accessor that the same thread uses to pass the outcome of the language download to
	 * the connector.
	 */
	public static ChatController getConnector(final MainController controller)
	{
		return controller.connector;
	}
}
