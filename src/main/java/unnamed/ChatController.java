/*
 * Routes network events and user actions to the main screen, the accounts and the contact list.
 * Every method that changes state runs under one lock object taken from AppCore. handleEvent
 * filters each event by its network's account and then passes it to a private handler chosen by
 * the event's type number; these handlers run while that lock is held. connectAll first
 * disconnects every enabled account, then opens a new DispatchConnection and replays the queued
 * events through it. disconnect removes an account's tabs and contacts, and it stops the shared
 * connection once no enabled account is still connected.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatController {

    private final ResourceManager textResolver;
    
    private final AppCore state;
    private final MainScreen view;
    private final EventListener displayer;
    private final Account[] accounts;
    /**
     * Shared monitor. The delayed thread started in handleConnected locks on it too, so its screen
     * changes never interleave with event handling.
     */
    private final Object lock;
    /**
     * Sound handles are fetched once here and reused for every message and nudge.
     */
    private final Object messageSound;
    private final Object buzzSound;

    /**
     * These references are copied once from appCore. If AppCore later replaces those fields, this
     * controller keeps using the old objects.
     */
    public ChatController(AppCore appCore) {
      this.state = appCore;
      this.view = appCore.settings;
        this.accounts = appCore.accounts;
        this.displayer = appCore.screenManager;
        this.lock = appCore.emptyData;
        this.textResolver = ResourceManager.getInstance();
        this.messageSound = SoundPlayer.getInstance().getPlayer("/message");
        this.buzzSound = SoundPlayer.getInstance().getPlayer("/buzz");
    }

    /**
     * When forceDisconnect is set, every enabled account is dropped before the alert is shown.
     * Otherwise only the alert is shown, with kind 2 instead of 0.
     */
    public final void updateMessage(String message, boolean forceDisconnect) {
        Object monitor = this.lock;
        synchronized(monitor) {
            if (forceDisconnect) {
                this.disconnectAll();
                this.view.showAlert(new Alert("updatemessage", message, 0, this.displayer, null));
            } else {
                this.view.showAlert(new Alert("updatemessage", message, 2, this.displayer, null));
            }
        }
    }

    /**
     * The nickname is stored only while the account's state is 1; in any other state the call does
     * nothing. The protocol must map to a known Network, because the ordinal is read directly from
     * the lookup result.
     */
    public final void setNickname(String protocol, String nickname) {
        Object monitor = this.lock;
        synchronized(monitor) {
            Account account;
            if ((account = this.accounts[Network.fromProtocol(protocol).ordinal]).state == 1) {
                account.nickname = nickname;
            }
        }
    }

    /**
     * markPending picks the account's final state: 4 when set, 3 when not. stopFlag is only passed
     * on to DispatchConnection.stop, and only when this was the last connected enabled account.
     */
    public final void disconnect(String protocol, boolean stopFlag, boolean markPending) {
        Object monitor = this.lock;
        synchronized(monitor) {
            Account account = this.accounts[Network.fromProtocol(protocol).ordinal];
            if (this.view.chatWindow != null) {
                boolean done = false;

                // remove every conversation tab that belongs to this account
                while(!done) {
                    done = true;
                    Enumeration tabs = this.view.chatWindow.tabs.elements();

                    while(tabs.hasMoreElements()) {
                        TextItem tab;
                        Object data;
                        Conversation conversation;
                        if ((data = (tab = (TextItem)tabs.nextElement()).data) instanceof Conversation && (conversation = (Conversation)data).account == account) {
                            this.view.conversations.removeElement(conversation);
                            this.view.chatWindow.remove(tab);
                            done = false;
                            break;
                        }
                    }
                }

                ContactList contactList;
                if ((contactList = this.view.contactList) != null) {
                    contactList.removeAccount(account);
                    // The selection moves to the first remaining entry. If the list is now empty,
                    // the old selection is left unchanged.
                    if (!contactList.entries.isEmpty()) {
                        contactList.selectedItem = (Widget)contactList.entries.firstElement();
                    }

                    // The list is shown again only when the chat window is showing this contact
                    // list, no tabs are open and screenState is 5.
                    if (this.view.chatWindow.contacts == contactList && this.view.openTabs.size() == 0 && this.view.screenState == 5) {
                        this.view.showItem(contactList.selectedItem);
                    }
                }
            }

            if (markPending) {
                account.setState(4);
            } else {
                account.setState(3);
            }

            account.connected = false;
            // Only enabled accounts count here. A disabled account with connected still set does
            // not keep the connection alive.
            int i = 0;
            boolean allDisconnected = true;

            while(i < Network.getNextOrdinal()) {
                if (this.accounts[i].enabled && this.accounts[i].connected) {
                    allDisconnected = false;
                    break;
                }

                ++i;
            }

            // Example: account A was disconnected earlier with markPending and is in state 4, and
            // B is now the last to disconnect. The connection is stopped, currentView becomes
            // null, and A moves to state 3.
            DispatchConnection connection = this.state.currentView;
            if (allDisconnected && connection != null) {
                connection.stop(stopFlag);
                this.state.currentView = null;
                int j = 0;

                while(j < Network.getNextOrdinal()) {
                    if (this.accounts[j].state == 4) {
                        this.accounts[j].setState(3);
                    }

                    ++j;
                }
            }

            this.view.refresh();
        }
    }

    /**
     * When loaded is true, the "language" box on screen 21 is filled from downloader.names, a
     * language is preselected, and screen 19 is shown. When it is false, screen 20 is shown. In
     * both cases currentView is cleared afterwards.
     */
    public final void applyLanguage(boolean loaded) {
        Object monitor = this.lock;
        synchronized(monitor) {
            Enumeration names;
            if (loaded) {
                DropDown languageBox = (DropDown)this.view.getScreen(21).content.findChild("language");
                LanguageDownloader downloader = this.state.eventDispatcher;
                names = downloader.names.elements();

                while(names.hasMoreElements()) {
                    String name = (String)names.nextElement();
                    languageBox.list.addItem(name);
                }

                // preselect the first language file matching the current locale
                String locale = ResourceManager.getLocale().toLowerCase();
                // The index is found in downloader.files but applied to the box built from
                // downloader.names, so the two vectors must be in the same order. Example: files
                // ["en.lng", "de.lng"] with locale "de" selects index 1. If no file matches, index
                // 0 is selected.
                int selected = 0;
                int index = 0;
                Vector files;
                Enumeration fileNames = (files = downloader.files).elements();

                while(fileNames.hasMoreElements()) {
                    String file;
                    if ((file = ((String)fileNames.nextElement()).toLowerCase()).indexOf(locale) >= 0) {
                        selected = index;
                        break;
                    }

                    ++index;
                }

                languageBox.select(selected);
                this.view.showScreen(19);
            } else {
                this.view.showScreen(20);
            }

            this.state.currentView = null;
        }
    }

    /**
     * Requires state.currentView to be non-null, because the method marks that connection as
     * paused.
     */
    public final void connectionLost() {
        Object monitor = this.lock;
        synchronized(monitor) {
            this.view.setLoading(true);
            Alert alert = new Alert("connectionlost", this.textResolver.getString("%TXT_CONNECTION_LOST%"), 3, this.displayer, null);
            this.view.showAlert(alert);
            this.state.currentView.paused = true;
        }
    }

    public final void onReconnecting() {
        Object monitor = this.lock;
        synchronized(monitor) {
            // The stopped flag lets only one reconnect alert appear. Later calls do nothing until
            // clearReconnect resets the flag.
            if (!this.state.stopped) {
                Alert alert = new Alert("reconnecting", this.textResolver.getString("%TXT_RECONNECT1%") + "\n" + this.textResolver.getString("%TXT_RECONNECT2%"), 4, this.displayer, null);
                Command2 testCommand;
                (testCommand = new Command2("test", 20, this.displayer)).setPriority(this.textResolver.getLineHeight());
                testCommand.setOwner(alert.owner);
                alert.addCommand(testCommand);
                this.view.showAlert(alert);
                this.state.stopped = true;
            }

        }
    }

    /**
     * Clears the flag that onReconnecting sets, so the next reconnect shows its alert again.
     */
    public final void clearReconnect() {
        Object monitor = this.lock;
        synchronized(monitor) {
            this.state.stopped = false;
            this.view.setLoading(true);
        }
    }

    /**
     * No lock is taken here. Each disconnect call inside disconnectAll takes the lock itself.
     */
    public final void onPause() {
        this.disconnectAll();
    }

    public final void onClose() {
        this.disconnectAll();
    }

    public final void connectAll() {
        Object monitor = this.lock;
        synchronized(monitor) {
            // Disconnecting first means the previous DispatchConnection is stopped before a new
            // one replaces currentView.
            this.disconnectAll();
            this.state.currentView = new DispatchConnection(1, this);
            Vector queue;
            // The queue is only read here, never emptied, so each call replays every queued event.
            // Each event must be a Hashtable whose "e_network" names a known network.
            Enumeration events = (queue = this.state.eventQueue).elements();

            while(events.hasMoreElements()) {
                Hashtable event;
                Network network = Network.fromProtocol((String)(event = (Hashtable)events.nextElement()).get("e_network"));
                Account account;
                (account = this.accounts[network.ordinal]).connected = true;
                account.setState(1);
                this.state.currentView.send(event);
            }

            this.view.refresh();
        }
    }

    public final void pageUp() {
        Object monitor = this.lock;
        synchronized(monitor) {
            this.view.scrollPageUp();
        }
    }

    public final void pageDown() {
        Object monitor = this.lock;
        synchronized(monitor) {
            this.view.scrollPageDown();
        }
    }

    public final void handleEvent(int type, String protocol, Hashtable data) {
        Object monitor = this.lock;
        synchronized(monitor) {
            Network network = Network.fromProtocol(protocol);
            Account account = null;
            int index = 0;
            // For a known network whose account is not connected, the event is dropped. The one
            // exception is type 1 on an account in state 4, which moves that account to state 3.
            // An unknown network is accepted only for type 15; account then stays null and index
            // stays 0. Type numbers with no case below are ignored.
            if (network != null) {
                index = network.ordinal;
                if (!(account = this.accounts[index]).connected) {
                    if (type == 1 && account.state == 4) {
                        account.setState(3);
                        this.view.refresh();
                    }

                    return;
                }
            } else if (type != 15) {
                return;
            }

            switch(type) {
                case 0:
                    this.handleConnected(account);
                    break;
                case 1:
                    this.handleDisconnect(index, account, data, protocol);
                    break;
                case 2:
                    this.handleBuddyUpdate(account, data);
                    break;
                case 3:
                case 18:
                    this.handleIncomingMessage(account, data);
                    break;
                case 4:
                    handleTyping(account, data);
                    break;
                case 5:
                    this.handleError(account, data);
                    break;
                case 10:
                    this.handleRoomEvent(account, data);
                    break;
                case 12:
                    this.handleNudge(account, data);
                    break;
                case 13:
                    this.handleGroupAdd(account, data);
                    break;
                case 15:
                    this.handleSystemMessage(data);
                    break;
                case 16:
                    this.handleMessage(account, data);
                    break;
                case 17:
                    this.handleInvitation(account, data);
            }

        }
    }

    /**
     * A missing mode counts as typing on. On MSN, idleUntil is set 5 s ahead whatever the mode. On
     * other networks it becomes -1 for typing on and 0 for off. Events whose lower-cased sender
     * equals account.username are ignored.
     */
    private static void handleTyping(Account account, Hashtable data) {
        String from = (String)data.get("from");
        String mode = (String)data.get("mode");
        boolean typing;
        if (mode != null) {
            typing = mode.equals("on");
        } else {
            typing = true;
        }

        Buddy buddy;
        if ((buddy = account.findBuddy(from)) != null && !from.toLowerCase().equals(account.username)) {
            Network network;
            buddy.idleUntil = (network = account.network) == Network.MSN ? System.currentTimeMillis() + 5000L : (typing ? -1L : 0L);
        }

    }

    private void handleSystemMessage(Hashtable data) {
        Alert alert = new Alert("system", (String)data.get("message"), 0, this.displayer, null);
        this.view.showAlert(alert);
    }

    /**
     * The account is stored in data under "session", so the alert carries the inviting account
     * along with the event fields. The "msg" key must be present. An empty message is replaced by
     * the localized conference text.
     */
    private void handleInvitation(Account account, Hashtable data) {
        data.put("session", account);
        String user = (String)data.get("user");
        Buddy buddy = account.findBuddy(user);
        String message;
        if ((message = (String)data.get("msg")).equals("")) {
            message = this.textResolver.getString("%TXT_JOIN_CONFERENCE%");
        }

        if (buddy != null) {
            user = buddy.displayName;
        }

        Alert alert = new Alert("invitation", user + ":\n" + message, 1, this.displayer, data);
        this.view.showAlert(alert);
    }

    private void handleMessage(Account account, Hashtable data) {
        String user;
        // The sender is compared without case against the MSN account's username, whichever
        // account the event came from. On a match, the text is the user's own message: it is
        // stored unescaped in sessionManager.username and shown in the "msg" field of screen 8.
        if ((user = (String)data.get("user")).toUpperCase().compareTo(this.accounts[Network.MSN.ordinal].username.toUpperCase()) == 0) {
            this.state.sessionManager.username = DispatchConnection.unescapeXml((String)data.get("msg"));
            ((TextFieldItem)((Form)this.view.getScreen(8).content).findItem("msg")).setText(this.state.sessionManager.username);
        } else {
            Buddy buddy;
            if ((buddy = account.findBuddy(user)) != null) {
                buddy.awayMessage = DispatchConnection.unescapeXml((String)data.get("msg"));
            }
        }

        this.view.refresh();
    }

    /**
     * Nudges whose sender equals the account's username, ignoring case, are ignored. The tab is
     * looked up by room first and then by sender. If neither exists, a tab is opened keyed by the
     * room, or by the sender when there is no room.
     */
    private void handleNudge(Account account, Hashtable data) {
        TextItem tab = null;
        String from = (String)data.get("from");
        Buddy buddy = account.findBuddy(from);
        String room = (String)data.get("room");
        if (!from.toLowerCase().equals(account.username.toLowerCase())) {
            if (room != null) {
                tab = this.view.findTab(account, room);
            }

            if (tab == null) {
                tab = this.view.findTab(account, from);
            }

            if (tab == null) {
                tab = this.view.openTab(room != null ? room : from, account, buddy == null ? from : buddy.displayName, false);
            }

            this.view.appendLine(tab, "`c808080`", (buddy == null ? from : buddy.displayName) + " " + this.textResolver.getString("%TXT_SENTNUDGE%"));
            SoundPlayer.getInstance().playSound(this.buzzSound);
            SoundPlayer.getInstance().vibrate2();
        }
    }

    /**
     * Events without a user are ignored. So are events from the account's own username, ignoring
     * case. When "original" is absent, the user id is used for the tab key and the title.
     */
    private void handleRoomEvent(Account account, Hashtable data) {
        String user = (String)data.get("user");
        if (user == null) {
            return;
        }
        Buddy buddy = account.findBuddy(user);
        String original = (String)data.get("original");
        String room = (String)data.get("room");
        if (!user.toLowerCase().equals(account.username.toLowerCase())) {
            if (original == null) {
                original = user;
            }

            TextItem tab = null;
            // Only the room is used to find an existing tab. Without a room, a new tab keyed by
            // original is opened, with true as the last openTab argument.
            if (room != null) {
                tab = this.view.findTab(account, room);
            }

            if (tab == null) {
                tab = this.view.openTab(room != null ? room : original, account, buddy == null ? original : buddy.displayName, true);
            }

            Conversation conversation = (Conversation)tab.data;
            boolean matchesCurrent = false;
            ChatState chatState;
            // If the chat state is focused on this buddy (or this room when no buddy is set), it
            // is moved onto the room's conversation further down.
            if ((chatState = this.view.chatState).buddy != null) {
                matchesCurrent = matchesCurrent | chatState.buddy.userName.equals(buddy == null ? original : buddy.userName);
            } else if (chatState.room != null) {
                matchesCurrent = matchesCurrent | chatState.room.equals(conversation.alias == null ? conversation.userId : conversation.alias);
            }

            // The "action" key must be present. A join adds a notice only when addResource returns
            // true. A leave always adds a notice before removing the resource.
            String action = (String)data.get("action");
            String notice = null;
            if (action.equals("joined")) {
                if (conversation.addResource(user, room)) {
                    notice = (buddy == null ? user : buddy.displayName) + " " + this.textResolver.getString("%TXT_JOINEDROOM%");
                }
            } else if (action.equals("left")) {
                notice = (buddy == null ? user : buddy.displayName) + " " + this.textResolver.getString("%TXT_LEFTROOM%");
                conversation.removeResource((String)data.get("user"));
            }

            if (matchesCurrent) {
                chatState.buddy = null;
                chatState.room = conversation.alias == null ? conversation.userId : conversation.alias;
                chatState.account = account;
            }

            if (notice != null) {
                this.view.appendLine(conversation.session, "`c808080`", notice);
            }

            // addTab is called on every room event, including when the tab already existed.
            this.view.chatWindow.addTab(tab);
        }
    }

    private void handleGroupAdd(Account account, Hashtable data) {
        String action;
        if ((action = (String)data.get("action")).equals("add")) {
            String name = (String)data.get("name");
            String id;
            // A missing or empty id falls back to the group name. Example: id "" with name
            // "Friends" creates a group with id "Friends". Actions other than "add" are ignored.
            if ((id = (String)data.get("id")) == null || id.length() == 0) {
                id = name;
            }

            ContactGroup group = new ContactGroup(account, id, name);
            this.view.contactList.addGroup(group, 1);
        }

    }

    private void handleBuddyUpdate(Account account, Hashtable data) {
        String action = (String)data.get("action");
        if (action.equals("update")) {
            String user;
            // The buddy is removed and later re-added through updateBuddy, so the list picks up
            // its new status, name and group.
            if ((user = (String)data.get("user")) != null) {
                Buddy buddy;
                if ((buddy = account.findBuddy(user)) != null) {
                    this.view.contactList.removeBuddy(buddy);
                    // If the buddy's tree item is current or selected, its ancestors are collapsed
                    // and the list is rebuilt. With tabs open, the item is only recorded as
                    // current; otherwise it is shown.
                    if (this.view.currentNode == buddy.treeItem || this.view.selectedNode == buddy.treeItem) {
                        for(TreeNode node = buddy.treeItem.parentNode; node != null; node = node.parentNode) {
                            node.expanded = false;
                        }

                        this.view.contactList.rebuild();
                        if (this.view.openTabs.size() > 0) {
                            this.view.currentNode = buddy.treeItem;
                        } else {
                            this.view.showItem(buddy.treeItem);
                        }
                    }

                    int previousStatus = buddy.status;
                    this.updateBuddy(account, buddy, data);
                    TextItem tab;
                    // status 7 is offline: announce sign-in and sign-off in an open tab
                    if ((previousStatus == 7 || buddy.status == 7) && (tab = this.view.findTab(account, user)) != null) {
                        String shownName;
                        // Names longer than 10 characters are cut. Example: "abcdefghijkl" becomes
                        // "abcdefghij...".
                        if ((shownName = buddy.displayName).length() > 10) {
                            shownName = shownName.substring(0, 10) + "...";
                        }

                        if (buddy.status == 7) {
                            this.view.appendLine(tab, "`c808080`", shownName + " " + this.textResolver.getString("%TXT_SIGNED_OFF%"));
                        } else {
                            this.view.appendLine(tab, "`c808080`", shownName + " " + this.textResolver.getString("%TXT_SIGNED_IN%"));
                        }
                    }
                }
            } else {
                // An update without a user carries the account's own screen name. It is stored in
                // sessionManager.password and shown in the "nick" field of screen 8.
                this.state.sessionManager.password = (String)data.get("screen");
                ((TextFieldItem)((Form)this.view.getScreen(8).content).findItem("nick")).setText(this.state.sessionManager.password);
            }
        } else if (action.equals("add")) {
            Buddy added = new Buddy();
            this.updateBuddy(account, added, data);
        } else if (action.equals("del")) {
        } else if (action.equals("new")) {
            Buddy requester;
            (requester = new Buddy()).account = account;
            requester.userName = (String)data.get("user");
            String screenName = (String)data.get("screen");
            requester.setDisplayName(screenName);
            Alert request = new Alert("new", (String)data.get("user") + " " + this.textResolver.getString("%TXT_USERREQUEST%"), 1, this.displayer, requester);
            this.view.showAlert(request);
        }

    }

    private void handleError(Account account, Hashtable data) {
        // A missing "error" value is shown as the text "null", because string concatenation
        // converts null that way.
        String message = "Error: " + (String)data.get("error") + "\n" + this.textResolver.getString("%TXT_NETWORK%") + ": " + account.network.name;
        Alert alert = new Alert("error", message, 0, this.displayer, null);
        this.view.showAlert(alert);
    }

    private void handleIncomingMessage(Account account, Hashtable data) {
        String from;
        // Type 18 events also arrive here. Messages with no sender, or from the account's own
        // username ignoring case, are ignored.
        if ((from = (String)data.get("from")) != null && !from.toLowerCase().equals(account.username.toLowerCase())) {
            Buddy buddy = account.findBuddy(from);
            String room = (String)data.get("room");
            TextItem tab = null;
            if (room != null) {
                tab = this.view.findTab(account, room);
            }

            if (tab == null) {
                tab = this.view.findTab(account, from);
            }

            if (tab == null) {
                tab = this.view.openTab(room != null ? room : from, account, buddy == null ? from : buddy.displayName, false);
            }

            String shownName;
            if ((shownName = buddy == null ? from : buddy.displayName).length() > 10) {
                shownName = shownName.substring(0, 10) + "...";
            }

            String prefix = "`cf06000`" + shownName + ": `c0` ";
            this.view.appendLine(tab, prefix, (String)data.get("msg"));
            // notify when the message arrives in a tab the user is not looking at
            if (tab != this.view.chatWindow.contacts || !this.state.appCanvas.isShown()) {
                SoundPlayer.getInstance().playSound(this.messageSound);
                SoundPlayer.getInstance().vibrate2();
                // The tab is marked changed, and the buddy is added to the tab's items and given a
                // star, for messages that arrive unseen.
                tab.changed = true;
                if (buddy != null) {
                    tab.items.addElement(buddy);
                    buddy.adjustStar(true);
                }
            }

            if (buddy != null) {
                // Resets idleUntil to 0, the same value handleTyping sets for typing off on
                // networks other than MSN.
                buddy.idleUntil = 0L;
            }

        }
    }

    private void handleDisconnect(int index, Account account, Hashtable data, String protocol) {
        // The account is disconnected without markPending, so it ends in state 3. The alert then
        // names the network from its ordinal, adds the reason when one is given, and carries the
        // account as data.
        this.disconnect(protocol, true, false);
        String reason = (String)data.get("reason");
        Alert alert = new Alert("disconnected", this.textResolver.getString("%TXT_DISCONNECTED%") + "\n" + this.textResolver.getString("%TXT_NETWORK%") + ": " + Network.fromOrdinal(index) + (reason != null ? "\n" + reason : ""), 0, this.displayer, account);
        this.view.showAlert(alert);
    }

    private void handleConnected(final Account connectedAccount) {
        connectedAccount.setState(2);
        this.view.refresh();
        int nConnected = 0;

        // Counts the accounts that are both connected and in state 2, including the one just set.
        // Example: the first account to connect counts 1 and triggers the panel; a second one
        // counts 2 and does nothing.
        for(int i = 0; i < Network.getNextOrdinal(); ++i) {
            if (this.accounts[i].connected && this.accounts[i].state == 2) {
                ++nConnected;
            }
        }

        // the first connected account gets its panel shown after a short delay
        if (nConnected == 1) {
            (new Thread() {
                public final void run() {
                    try {
                        // An interrupt only cuts the 1.5 s wait short; the panel is still shown.
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                    }

                    // This runs on its own thread, so it must take the same lock as the event
                    // handlers before touching the screen.
                    synchronized(ChatController.this.lock) {
                        connectedAccount.panel.refresh();
                        ChatController.getView(ChatController.this).contactList.selectedItem = connectedAccount.panel;
                        ChatController.getView(ChatController.this).showItem(connectedAccount.panel);
                    }
                }
            }).start();
        }

    }

    /**
     * Each field is overwritten only when its key is present, so a partial update keeps the
     * buddy's other values.
     */
    private void updateBuddy(Account account, Buddy buddy, Hashtable data) {
        buddy.account = account;
        buddy.userName = (String)data.get("user");
        String value;
        if ((value = (String)data.get("screen")) != null) {
            buddy.setDisplayName(value);
        }

        if ((value = (String)data.get("blocked")) != null) {
            buddy.blocked = value.equals("true");
        }

        if ((value = (String)data.get("status")) != null) {
            buddy.setStatus(value);
        }

        if ((value = (String)data.get("group")) != null) {
            buddy.group = account.findGroup(value);
        }

        // If no group was found and the group key was absent or non-empty, the group with id "" is
        // tried. An empty key skips this step, since that lookup was already done. If still no
        // group is found, a "Default" group with id "" is created and added at position 0.
        if (buddy.group == null) {
            if (value == null || value.length() != 0) {
                buddy.group = account.findGroup("");
            }

            if (buddy.group == null) {
                buddy.group = new ContactGroup(account, "", "Default");
                this.view.contactList.addGroup(buddy.group, 0);
            }
        }

        this.view.contactList.addBuddy(buddy, true);
    }

    /**
     * This method does not lock itself. Each disconnect call takes the lock, and does so
     * reentrantly when the caller already holds it. The network's name is passed as the protocol,
     * so Network.fromProtocol must accept it.
     */
    private void disconnectAll() {
        for(int i = 0; i < Network.getNextOrdinal(); ++i) {
            if (this.accounts[i].enabled) {
                this.disconnect(this.accounts[i].network.name, true, false);
            }
        }

    }

    /**
     * Static accessor used by the delayed thread in handleConnected.
     */
    public static MainScreen getView(ChatController controller) {
        return controller.view;
    }
}
