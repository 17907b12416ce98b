/*
 * Receives callbacks from the server connection as a SessionListener and turns them into changes
 * on sessions, contacts, chat tabs, banners and alert dialogs. onMessage is the main entry point.
 * It resolves the network and session for each event and drops events whose session is unknown or
 * disabled. It then dispatches on the event number to a private handler. Most work that touches
 * shared UI state runs inside the AppController lock. During batched delivery, contact updates are
 * parked in pendingRequests and feed entries in pendingEntries. onFinished then flushes the
 * entries and queues a SyncTask built on this handler, while processPendingBatch applies the
 * parked contacts.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import unnamed.BigNumber;
import unnamed.Buddy;
import unnamed.CodeSequenceDetector;
import unnamed.Contact;
import unnamed.DropDownItem;
import unnamed.GraphObject;
import unnamed.ImageCallback;
import unnamed.KeyNamePair;
import unnamed.MainScreen;
import unnamed.MessageComposeBox;
import unnamed.MessageDialog;
import unnamed.NoticePanel;
import unnamed.PopupManager;
import unnamed.ScreenId;
import unnamed.ServerConnection;
import unnamed.SessionListener;
import unnamed.TabItem;
import unnamed.TreeNode3;
import unnamed.UiEventListener;
import unnamed.DeviceProfile;
import unnamed.TaskQueue;
import unnamed.Utils;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class IncomingMessageHandler implements SessionListener {

    /**
     * Controller that supplies sessions, settings, the server connection, the master account and
     * the UI managers; it is assigned only in the constructor.
     */
    private AppController client;

    /**
     * The controller's session list, read once in the constructor. logoutAll walks it to mark each
     * session logged off.
     */
    private final Vector sessions;

    /**
     * Callbacks for the "proxy" and "proxy_convert" command results. They are registered through
     * setHistoryStore without duplicates and copied to an array before each dispatch.
     */
    private final Vector proxyListeners;

    /**
     * Tried in order by handleEntry to encode XML content and read it back. The first name the
     * platform accepts is used, and the default encoding is used only if every name is rejected.
     */
    private final String[] charsetNames = { "UTF-8", "utf-8", "UTF8", "utf8" };

    /**
     * Callbacks for "retrieve_file" results, maintained by addFileListener and removeFileListener.
     */
    private final Vector fileListeners;

    /**
     * Feed entries that arrived during a batch. onFinished hands them to the notifier and then
     * empties this vector whether or not the notifier was ready.
     */
    private final Vector pendingEntries;

    /**
     * Resolves the %TXT_...% keys used for dialog titles and messages.
     */
    private Localizer resources;

    /**
     * Contacts updated during batched delivery, each stored as its own key. removePendingRequest
     * looks entries up with a new Contact built from a session and a user id, so lookups depend on
     * Contact equality for that pair.
     */
    private final Hashtable pendingRequests;

    /**
     * UI listener passed to every MessageDialog and NoticePanel created here.
     */
    private UiEventListener display;

    /**
     * Screen manager that owns the conversation tabs, the compose box, the search field and screen
     * switching.
     */
    private final MainScreen chatManager;

    /** The banner  */
    private PopupManager alertManager;

    /** The task queue to process the messages  */
    private final TaskQueue taskQueue;

    /** The phone configuration */
    private final DeviceProfile config;

    /**
     * Store that handleSigninStatus asks to save the master account together with the session
     * list.
     */
    private final ContactListStore loginCoordinator;

    /**
     * Each handler made through this public constructor gets its own new TaskQueue, on which
     * onFinished schedules batch processing.
     */
    public IncomingMessageHandler(final AppController client, final Localizer resources, final DeviceProfile config,
            final ContactListStore storage) {
        this(client, resources, config, storage, new TaskQueue());
    }

    /**
     * Fetches the view manager, session list, UI manager and banner from the client once. If the
     * controller later replaces any of these objects, these fields keep the old references.
     */
    private IncomingMessageHandler(final AppController client, final Localizer resources, final DeviceProfile config,
            final ContactListStore storage, final TaskQueue queue) {
        this.client = client;
        this.resources = resources;
        this.config = config;
        this.loginCoordinator = storage;
        this.chatManager = client.getViewManager();
        sessions = client.getSessionList();
        display = client.getUiManager();
        alertManager = chatManager.getBanner();
        proxyListeners = new Vector();
        fileListeners = new Vector();
        pendingEntries = new Vector();
        pendingRequests = new Hashtable();
        taskQueue = queue;
    }

    /**
     * Shows the server's text in an alert dialog. When urgent is true, every session is first
     * marked logged off and the dialog gets 0 instead of 2 as its fifth argument.
     */
    public final void onPresenceChanged(final String content, final boolean urgent) {
        synchronized (AppController.getLock()) {
            final String alertText = content;
            if (urgent) {
                logoutAll();
                alertManager.addItem(new MessageDialog("updatemessage", resources.lookup("%TXT_ALERT%"), alertText,
                        "warning", 0, display, null));
            } else {
                alertManager.addItem(new MessageDialog("updatemessage", resources.lookup("%TXT_ALERT%"), alertText,
                        "warning", 2, display, null));
            }
        }
    }

    /**
     * Removes a session's UI state: its notifier items, its chat tabs and its contacts. It then
     * sets the session's status to 4 when on is true and to 3 otherwise. logoutAll,
     * handleDisconnect and handleLoginOperation call it with on set to false.
     */
    public final void onLogin(final Buddy session, final boolean on) {

        // A session with status 0 is left completely untouched, status included, so logoutAll
        // skips such sessions.
        if (session.getStatus() == 0) {
            return;
        }

        synchronized (AppController.getLock()) {
            if (client.getSettings().isDpAllowed()) {
                client.getNotifier().removeAllFor(session);
            }
            if (chatManager.getRootTree() != null) {

                // Remove the chats of this session
                boolean disposeCompleted = false;
                // Each removal abandons the current enumeration because the children vector has
                // just changed. The outer loop rescans until a full pass removes nothing. Example:
                // with tabs A (this session), B (another) and C (this session), pass one removes
                // A, pass two removes C, and pass three finds nothing and ends.
                while (!disposeCompleted) {
                    disposeCompleted = true;
                    final Enumeration children = chatManager.getRootTree().getChildren().elements();
                    while (children.hasMoreElements()) {
                        final TabItem tabItem = (TabItem) children.nextElement();
                        final Object rowUserData = tabItem.getPayload();
                        if (rowUserData instanceof ChatRoom) {
                            final ChatRoom oldRoom = (ChatRoom) rowUserData;
                            if (oldRoom.getAccount().equals(session)) {
                                chatManager.getConversations().removeElement(oldRoom);
                                chatManager.getRootTree().removeChild(tabItem);
                                disposeCompleted = false;
                                break;
                            }
                        }
                    }
                }

                // A Contact for the session's own username is built only to unregister it from the
                // recent chat manager.
                final Contact contact = new Contact(session, session.getUsername());
                client.getRecentChatManager().unregister(contact);

                // Mark the contacts of this session offline
                final TreeNode3 tree = client.getContactTree();
                final RecentChats gc = client.getRecentChatManager().getChatState();
                // Tree notifications and the recent-chat loading flag are held during the bulk
                // removal. They are released only after refreshList, so the list is rebuilt once
                // rather than once per removed contact.
                tree.setSuppressNotify(true);
                gc.setLoading(true);
                final Vector contacts = tree.getLeaves();
                // Each leaf belonging to this session is removed from both the contact tree and
                // the recent chats.
                for (int i = 0; i < contacts.size(); i++) {
                    final Contact cItem = (Contact) contacts.elementAt(i);
                    if (cItem.getAccount().equals(session)) {
                        tree.removeItem(cItem);
                        gc.removeChatEntry(cItem, false);
                    }
                }
                gc.refreshList();
                client.getContactTree().setSuppressNotify(false);
                gc.setLoading(false);
                client.getViewManager().rebuildContactList();
            }
            // The status is written even when there is no root tree. onMessage later relies on
            // status 4 when it lowers a disabled session to 3 on event 1.
            if (on)
                session.setStatus(4);
            else
                session.setStatus(3);
            chatManager.refresh();
        }
    }

    /**
     * When match is true, fills the language drop-down with the loader's keys and selects the
     * first file name containing the current locale, lower-cased. Otherwise it shows the install
     * screen. The server connection is cleared in both cases.
     */
    public final void applyLanguageSetting(final boolean match) {
        synchronized (AppController.getLock()) {
            if (match) {
                final DropDownItem langList = (DropDownItem) chatManager.getScreenState(ScreenId.LANG).getContent()
                        .findChildByName("language");
                final LanguageLoader loader = client.getClientInfo();
                Enumeration langNames = loader.getKeys().elements();
                while (langNames.hasMoreElements()) {
                    final String lang = (String) langNames.nextElement();
                    langList.getDropList().addOption(lang);
                }
                final String locale = resources.getLocale().toLowerCase();
                // The index counts file names but selects a drop-down entry, so it is correct only
                // when getKeys and getFileNames list languages in the same order. Example: locale
                // "de" with file names "en.lang", "de.lang" selects 1. With no match, index 0 is
                // selected.
                int select = 0;
                int index = 0;
                langNames = loader.getFileNames().elements();
                while (langNames.hasMoreElements()) {
                    if (((String) langNames.nextElement()).toLowerCase().indexOf(locale) >= 0) {
                        select = index;
                        break;
                    }
                    index++;
                }
                langList.setSelectedIndex(select);
                chatManager.switchScreen(ScreenId.LANG, true, new CodeSequenceDetector());

            } else {
                chatManager.showScreen(ScreenId.LANG_INSTALL, true);

            }
            client.setCommunicator((ServerConnection) null);
        }
    }

    /**
     * Marks every contact offline through the static controller instance and before taking the
     * lock. It then replaces any visible alert with a connection-lost dialog and flags the
     * connection as reconnecting.
     */
    public final void onConnecting() {
        AppController.getInstance2().getViewManager().getContactList().setAllOffline();
        synchronized (AppController.getLock()) {
            alertManager.dismissCurrent(true);
            final MessageDialog alert = new MessageDialog("connectionlost", "CONNECTION_LOST",
                    3, display, null);
            alertManager.addItem(alert);
            client.getCommunicator().setReconnecting(true);
        }
    }

    /**
     * Acts only on the offline-to-online transition: it shows the reconnect dialog once and sets
     * the online flag, so repeated calls while online do nothing.
     */
    public final void onRosterUpdated() {
        synchronized (AppController.getLock()) {
            if (!client.isOnline()) {
                alertManager.showReconnectDialog();
                client.setOnline(true);
            }
        }
    }

    /**
     * Clears the online flag so that the next onRosterUpdated shows the reconnect dialog again.
     */
    public final void onIdle() {
        synchronized (AppController.getLock()) {
            client.setOnline(false);
            alertManager.dismissCurrent(true);
        }
    }

    public final void setBusy(final boolean busy) {
        reloginInternal(busy);
    }

    /**
     * Logs every session off and rebuilds the master login from scratch. The master account's
     * login data and both hashes are set to null before sendEaLogin, so the login goes out without
     * them. The relogin banner then reflects the busy flag.
     */
    private void reloginInternal(final boolean busy) {
        synchronized (AppController.getLock()) {
            logoutAll();
            final ServerConnection handler = client.getCommunicator();

            // With transport 1, the queue is reduced to a single table: the one returned by
            // pollQueued is taken, the queue is cleared, and that table is put back.
            if (handler.getTransport() == 1) {
                final Hashtable loginTable = handler.pollQueued();
                handler.clearQueue();
                handler.enqueue(loginTable);
            }
            final MasterAccount mAcc = client.getAccount();
            mAcc.setLoginData((Hashtable) null);
            mAcc.setHash((String) null);
            mAcc.setClientHash((String) null);

            handler.sendEaLogin(mAcc);
            alertManager.showRelogin(busy);
        }
    }

    /**
     * Switches to the login-failed screen and, if a connection exists, stops it and drops it from
     * the controller.
     */
    public final void onReconnect() {
        synchronized (AppController.getLock()) {
            chatManager.showScreen(ScreenId.LOGIN_FAILED, true);
            final ServerConnection relayServer = client.getCommunicator();
            if (relayServer != null) {
                relayServer.stop(true);
                client.setCommunicator(null);
            }
        }
    }

    /**
     * Marks every session logged off and installs a new ServerConnection of type 1 that reports
     * back to this handler. It then enqueues each of the controller's pending request tables on it
     * in their stored order.
     */
    public final void onAuthenticated() {
        synchronized (AppController.getLock()) {
            logoutAll();
            client.setCommunicator(new ServerConnection(client, (byte) 1, this));
            final Vector props = client.getPendingRequests();
            final Enumeration loginTable = props.elements();
            while (loginTable.hasMoreElements()) {
                final Hashtable props1 = (Hashtable) loginTable.nextElement();
                client.getCommunicator().enqueue(props1);
            }
            chatManager.refresh();
        }
    }

    /**
     * Resets the stored counter and time to -1 and persists the settings. Unlike most callbacks
     * here, it runs without the controller lock.
     */
    public final void onSync() {
        final AppSettings settings = client.getSettings();
        settings.setCounter((byte) -1);
        settings.setTime(-1L);
        client.saveSettings();
    }

    /**
     * Outgoing and incoming states of the search field mirror onConnected and onDisconnected.
     */
    public final void onConnected() {
        chatManager.getSearchField().markOutgoing();
    }

    public final void onDisconnected() {
        chatManager.getSearchField().markIncoming();
    }

    /**
     * Dispatches one server event. Known networks need an existing, enabled session. Unknown
     * networks pass only for a fixed set of events. timestamp is forwarded only to handleMessage.
     */
    public final void onMessage(final int event, final String pid, final String name, final Hashtable data,
            final boolean batch, long timestamp) {

        Buddy buddy = null;
        final Network network = Network.findNetwork(name, true);
        // For a known network, event 20 skips this gate entirely because handleNewLogin creates
        // the session. For an unknown network, only events 15, 23, 25, 35 and 39, or the name
        // "MASTER", get through, always with buddy left null. Example: event 3 with an unknown
        // network name returns here, and event 20 with an unknown network also returns unless the
        // name is "MASTER".
        if (event != 20 || network == Network.UNKNOWN) {
            if (network != Network.UNKNOWN) {
                buddy = client.findSession(pid, network);

                if (buddy == null) {
                    return;
                }

                // A disabled session swallows every event. The only side effect is on event 1,
                // which lowers status 4 to 3 and refreshes the screen.
                if (!buddy.isEnabled()) {
                    if (event == 1 && buddy.getStatus() == 4) {
                        buddy.setStatus(3);
                        synchronized (AppController.getLock()) {
                            chatManager.refresh();
                        }
                    }
                    return;
                }

            }

            else if (event != 15 && event != 35 && event != 39 && !name.equals("MASTER") && event != 25 && event != 23) {
                return;
            }
        }

        // Event numbers without a case are ignored. Events 1, 5, 15 and 39 are locked here, while
        // the other handlers take the lock themselves around the steps that need it.
        switch (event) {

            case 0: {
                // "MASTER" completes the master login. Any other name reaches handleLoginSuccess
                // with a non-null buddy, because the gate already returned for unknown networks on
                // event 0.
                if (name.equals("MASTER")) {
                    markLoggedIn();
                } else {
                    handleLoginSuccess(buddy, data);
                }

            }
                break;

            case 1:
                synchronized (AppController.getLock()) {
                    handleDisconnect(buddy, data);
                }
                break;

            case 2:
                handleContactList(buddy, data, batch);
                break;

            case 3:
                handleMessage(buddy, data, true, batch, timestamp);
                break;

            case 4:
                handleTypingStatus(buddy, data, batch);
                break;

            case 5:
                synchronized (AppController.getLock()) {
                    handleAccountError(buddy, data);
                }
                break;

            case 10:
                handleRoomEvent(buddy, data, batch);
                break;

            case 12:
                handleNudge(buddy, data, batch);
                break;

            case 13:
                addContactEntry(buddy, data);
                break;

            case 14:
                handleFileTransfer(buddy, data, batch);
                break;

            case 15:
                synchronized (AppController.getLock()) {
                    handleSystemMessage(data);
                }
                break;

            case 16:
                handleChatMessage(buddy, data, batch);
                break;

            case 17:
                handleInvitation(buddy, data, batch);
                break;

            case 18:
                handleMessage(buddy, data, false, batch, timestamp);
                break;

            case 19:
                handleNewsletterUpdate(data);
                break;

            case 20:
                // By the gate above, the network here is known, and the "MASTER" name is excluded.
                if (!name.equals("MASTER")) {
                    handleNewLogin(network, pid, data);
                }
                break;

            case 22:
                handleUserRename(data);
                break;

            case 23:
                handleSigninStatus(data);
                break;

            case 24:
                handleLoginOperation(data);
                break;

            case 25:
                handleTargetId(data);
                break;

            case 27:
                handleEntry(buddy, data, batch);
                break;

            case 35:
                handleBannerResponse(data);
                break;

            case 38:
                handleServerSwitch(data);
                break;

            case 39:
                synchronized (AppController.getLock()) {
                    handleOAuthStatus(buddy, data);
                }
                break;
        }
    }

    /**
     * Handles only content whose type is "xml". It parses the content, and when the root tag is
     * "entry" it builds a GraphObject from the flattened fields. Batched entries wait in
     * pendingEntries, and the rest go to the notifier at once.
     */
    private void handleEntry(final Buddy session, final Hashtable data, final boolean batch) {
        final String content = (String) data.get("content");
        final String p = (String) data.get("from");

        final String type = (String) data.get("type");
        if (content != null && "xml".equals(type)) {
            InputStreamReader reader = null;
            // Encodes and decodes with the same charset name, so the reader yields the original
            // characters whenever that charset round-trips them.
            for (int i = 0; i < charsetNames.length; i++) {
                try {
                    final byte[] b = content.getBytes(charsetNames[i]);
                    reader = new InputStreamReader(new ByteArrayInputStream(b), charsetNames[i]);
                    break;
                } catch (final UnsupportedEncodingException e) {
                    // try the next charset
                }
            }

            // Reached only when the platform rejects every name in charsetNames; the platform
            // default encoding is then used for both steps.
            if (reader == null) {
                final byte[] b = content.getBytes();
                reader = new InputStreamReader(new ByteArrayInputStream(b));
            }

            final XmlElement root = XmlParser.parse(reader);
            try {
                // The stream wraps an in-memory byte array, so a failure to close is ignored.
                reader.close();
            } catch (final IOException ignore) {
            }
            if (root != null && "entry".equals(root.getTagName())) {
                final Hashtable entries = Utils.toHashtable(root);
                final String id = (String) entries.get("id");
                // The entry must carry a date that parses as a long. A missing or non-numeric date
                // throws NumberFormatException out of this handler.
                final long created = Long.parseLong((String) entries.get("date"));
                // In a batch, the poster's parked contact is applied now through addMessage and
                // removed from pendingRequests, so processPendingBatch does not apply it again.
                if (batch && p != null) {
                    removePendingRequest(session, p, true);
                }
                Contact poster = null;
                if (p != null) {
                    poster = client.createMessage(session, p);
                }
                final GraphObject entry = new GraphObject(id, created, poster, session, entries);
                // Only the exact string "true" in user_likes marks the entry as liked.
                entry.setLiked("true".equals(entry.getField("user_likes")));
                if (batch) {
                    pendingEntries.addElement(entry);
                } else {
                    client.getNotifier().addItem(entry);
                }
            }
        }
    }

    /**
     * Handles Banner Response
     * @param data
     */
    private void handleBannerResponse(final Hashtable data) {

        // On "success", type "1" shows a text banner and type "2" shows an image banner read from
        // the InputStream under content_base64, skipped when absent. Other types do nothing, and
        // any other status hides the banner. Exceptions are swallowed.
        final String status = (String) data.get("status");
        try {

            if ("success".equals(status)) {
                final String type = (String) data.get("type");
                if ("1".equals(type) || "2".equals(type)) {
                    final String link = (String) data.get("link");
                    final String text = (String) data.get("text");
                    final String bannerId = (String) data.get("banner_id");
                    // Prepare the parameters
                    final Hashtable parameters = new Hashtable();
                    parameters.put("type", type);
                    parameters.put("link", link);
                    parameters.put("banner_id", bannerId);

                    if ("1".equals(type)) {
                        parameters.put("text", text);
                        client.getLayout().showTextBanner(parameters);
                    } else if ("2".equals(type)) {
                        final InputStream input = (InputStream) data.get("content_base64");
                        if (null != input) {
                            client.getLayout().showImageBanner(input, parameters);
                        }
                    }
                }
            } else {
                client.getLayout().hideBanner();
            }

        } catch (final Exception ignore) {
        } finally {
            // Runs on every path, including after a swallowed exception. It releases the banner by
            // its id and empties the caller's table, so data holds nothing after this method
            // returns.
            final String bannerId = (String) data.get("banner_id");
            client.getLayout().releaseBanner(bannerId);
            // Clearing resources that occupies lot size
            data.clear();
        }

    }

    /**
     * Acts only on type "3" with a user and a file value longer than 10 characters; for example, a
     * 3-character file value is ignored. The session's own user name, compared ignoring case,
     * updates the session's display picture, and any other user's value becomes that contact's
     * alias.
     */
    private void handleFileTransfer(final Buddy session, final Hashtable data, final boolean batch) {
        final String type = (String) data.get("type");
        if ("3".equals(type)) {

            final String user = (String) data.get("user");
            final String content = (String) data.get("file");
            if (user != null && content != null && content.length() > 10) {
                if (user.toLowerCase().equals(session.getUsername().toLowerCase())) {
                    synchronized (AppController.getLock()) {
                        updateDisplayPicture(session, content);
                    }
                } else {
                    // The parked contact is applied first so the alias is set on the contact that
                    // createMessage returns.
                    if (batch) {
                        removePendingRequest(session, user, true);
                    }
                    final Contact contact = client.createMessage(session, user);
                    // update avatar
                    if (contact != null) {
                        contact.setAlias(content);
                    }
                }
            }
        }

    }

    /**
     * Updates email subscription status
     * @param data
     */
    private void handleNewsletterUpdate(final Hashtable data) {

        // The email is applied to the master account only when one exists.
        final String email = (String) data.get("email");
        final String status = (String) data.get("newsletter");

        status.equals("1");
        final MasterAccount account = client.getAccount();
        if (account != null) {
            account.updateEmail(email);
        }
    }

    /**
     * A missing mode counts as typing "on". Own echoes, where the user matches the session name
     * ignoring case, are ignored.
     */
    private void handleTypingStatus(final Buddy session, final Hashtable data, final boolean batch) {
        final String user = (String) data.get("from");
        final String statusString = (String) data.get("mode");

        final boolean status = ((statusString == null) || "on".equals(statusString));

        if (batch && user != null) {
            removePendingRequest(session, user, true);
        }

        synchronized (AppController.getLock()) {
            final Contact contact = client.createMessage(session, user);
            // do not update typing status twice - when user account and
            // buddy have the same name
            if (contact != null && user != null && !user.toLowerCase().equals(session.getUsername().toLowerCase())) {
                long value = -1L;
                // Networks without typing-mode support get an expiry 5000 ms ahead regardless of
                // mode; for example, at time 1,000,000 the value is 1,005,000. Other networks
                // store -1 for "on" and 0 for anything else.
                if (!session.getNetwork().supportsTypingMode()) {
                    value = AppController.currentTimeMillis() + 5000L;
                } else {
                    value = status ? -1L : 0L;
                }
                contact.setLastSeen(value);

            }
        }
    }

    /**
     * Called from onMessage inside the controller lock; it queues a warning dialog with the
     * server's message text.
     */
    private void handleSystemMessage(final Hashtable data) {
        final String noticeMessage = (String) data.get("message");
        // prepare the dialog for display to the user
        final MessageDialog dialog = new MessageDialog("system", resources.lookup("%TXT_ALERT%"), noticeMessage,
                "warning", 0, display, null);

        alertManager.addItem(dialog);
    }

    /**
     * The session is stored into data, and the whole table becomes the dialog's payload, so
     * whoever handles the answer gets the session and the invitation fields together.
     */
    private void handleInvitation(final Buddy session, final Hashtable data, final boolean batch) {
        data.put("session", session);
        final String user = (String) data.get("user");
        if (batch && user != null) {
            removePendingRequest(session, user, true);
        }
        synchronized (AppController.getLock()) {
            final Contact contact = client.createMessage(session, user);
            String message = (String) data.get("msg");
            // The msg field is dereferenced directly, so it must be present. An empty message is
            // replaced with the localized join text.
            if (message.equals("")) {
                message = resources.lookup("%TXT_JOIN_CONFERENCE%");
            }
            String invitor = user;
            if (contact != null) {
                invitor = contact.getDisplayName();
            }
            // prepare the dialog for display to the user
            final MessageDialog dialog = new MessageDialog("invitation", resources.lookup("%TXT_INVITATION%"), invitor
                    + ":\n" + message, "question", 1, display, data);

            alertManager.addItem(dialog);
        }
    }

    /**
     * When the user is the session itself, the unescaped msg becomes the session's status text and
     * the master account's custom message. Any named user, the session included, also gets it as
     * its contact's status text. The screen is refreshed outside the lock.
     */
    private void handleChatMessage(final Buddy buddy, final Hashtable data, final boolean batch) {
        final String user = (String) data.get("user");
        if (user != null && user.toLowerCase().equals(buddy.getUsername().toLowerCase())) {
            final String content = (String) data.get("msg");
            if (content != null) {
                final String text = Utils.unescapeXml(content);
                buddy.setStatusText(text);
                if (client.getAccount() != null) {
                    client.getAccount().setCustomMessage(text, false);
                }
            }
        }
        if (user != null) {
            if (batch) {
                removePendingRequest(buddy, user, true);
            }
            synchronized (AppController.getLock()) {
                final Contact contact = client.createMessage(buddy, user);
                if (contact != null) {
                    final String text = (String) data.get("msg");
                    if (text != null) {
                        contact.setStatusText(Utils.unescapeXml(text));
                    }
                }
            }
        }
        chatManager.refresh();
    }

    /**
     * Finds the conversation by room and then by user, creating one if neither exists. It appends
     * the localized nudge line, flags the tab when it is not selected or the canvas is hidden, and
     * plays sound 1 with vibration. Nudges from the session's own name are ignored.
     */
    private void handleNudge(final Buddy buddy, final Hashtable data, final boolean batch) {
        final String user = (String) data.get("from");
        if (batch && user != null) {
            removePendingRequest(buddy, user, true);
        }
        synchronized (AppController.getLock()) {
            final Contact contact = client.createMessage(buddy, user);
            final String room = (String) data.get("room");

            // Work around for our own messages been echoed back
            if ((user != null) && !user.toLowerCase().equals(buddy.getUsername().toLowerCase())) {
                TabItem tabItem = null;
                if (room != null) {
                    tabItem = chatManager.findConversation(buddy, room);
                }

                if (tabItem == null) {
                    tabItem = chatManager.findConversation(buddy, user);
                }
                if (tabItem == null) {
                    // Tab does not exist
                    tabItem = chatManager.addConversation(room != null ? room : user, buddy, contact == null ? user
                            : contact.getDisplayName(), true);
                }

                chatManager.sendMessage(tabItem, (contact == null ? user : contact.getDisplayName()) + " "
                        + resources.lookup("%TXT_SENTNUDGE%"), null, false);
                if (tabItem != chatManager.getRootTree().getSelectedTab()
                        || !((Displayable) client.getCanvas()).isShown()) {
                    tabItem.setAlert(true);
                }
                // Play sound for new messages
                SoundManager.getInstance().play(1);
                SoundManager.getInstance().vibrate();
            }
        }
    }

    /**
     * Records a participant joining or leaving a room conversation, creating the tab when needed.
     * It announces the change in the tab and rebinds the compose box when that box targets this
     * contact or this room. The action field must be present.
     */
    private void handleRoomEvent(final Buddy buddy, final Hashtable data, final boolean batch) {
        final String user = (String) data.get("user");

        if (batch && user != null) {
            removePendingRequest(buddy, user, true);
        }

        synchronized (AppController.getLock()) {
            // Work around for our own messages been echoed back
            if (user == null || user.toLowerCase().equals(buddy.getUsername().toLowerCase())) {
                return;
            }
            final Contact contact = client.createMessage(buddy, user);
            String original = (String) data.get("original");
            final String roomName = (String) data.get("room");

            // original defaults to the user and is used as the tab key when there is no room name,
            // as the display title when there is no contact, and as the login name compared
            // against the compose box.
            if (original == null) {
                original = user;
            }

            TabItem tabItem = null;
            if (roomName != null) {
                tabItem = chatManager.findConversation(buddy, roomName);
            }
            if (tabItem == null) {
                tabItem = chatManager.addConversation(roomName != null ? roomName : original, buddy, contact == null ? original
                        : contact.getDisplayName(), true);
            }

            final ChatRoom crItem = (ChatRoom) tabItem.getPayload();
            final MessageComposeBox textBox = chatManager.getMessagePanel();
            boolean updateTab = false;

            // The compose box is rebound only when it already points here: by recipient login
            // name, or else by context key against the room id, falling back to the room's own id.
            if (textBox.getRecipient() != null) {

                updateTab = textBox.getRecipient().getLoginName().equals(contact == null ? original : contact.getLoginName());

            } else if (textBox.getContextKey() != null) {
                updateTab = (textBox.getContextKey().equals((crItem.getRoomId() != null) ? crItem.getRoomId() : crItem.getId()));
            }

            final String action = (String) data.get("action");

            String messageContent = null;
            // A join is announced only when addParticipant reports a change, so a repeated join
            // stays silent. A leave is always announced.
            if (action.equals("joined")) {
                final boolean joined = crItem.addParticipant(user, roomName);
                if (joined) {
                    messageContent = (contact == null ? user : contact.getDisplayName()) + " "
                            + resources.lookup("%TXT_JOINEDROOM%");
                }
            } else if (action.equals("left")) {
                // Remove the participant who left
                messageContent = (contact == null ? user : contact.getDisplayName()) + " "
                        + resources.lookup("%TXT_LEFTROOM%");
                final String u = (String) data.get("user");
                crItem.removeParticipant(u);
            }

            if (updateTab) {
                textBox.bind(buddy, null, crItem.getRoomId() != null ? crItem.getRoomId() : crItem.getId());
            }

            if (messageContent != null) {
                chatManager.sendMessage(crItem.getTab(), messageContent, null, false);
            }
            chatManager.getRootTree().layoutChildren();
        }
    }

    /**
     * Handles only the "add" action, which is also the default when action is missing. An empty or
     * missing id falls back to the name. These are the resources that updateContactFields later
     * resolves group names against, and an existing key is never replaced.
     */
    private static void addContactEntry(final Buddy session, final Hashtable data) {
        String type = (String) data.get("action");
        if (type == null) {
            type = "add";
        }
        if (type.equals("add")) {
            final String name = (String) data.get("name");
            String user = (String) data.get("id");
            if (user == null || user.length() == 0) {
                user = name;
            }
            if (session.findResource(user) == null) {
                session.addResource(new KeyNamePair(user, name));
            }
        }
    }

    /**
     * A missing action defaults to "add". A batched add only refreshes the contact's fields and
     * parks it, leaving it for processPendingBatch. A non-batched add or update applies
     * immediately. A "new" request opens a dialog.
     */
    private void handleContactList(final Buddy currentSession, final Hashtable data, final boolean batch) {
        if (currentSession == null) {
            return;
        }
        String type = (String) data.get("action");
        String currUserUid = (String) data.get("user");
        if (type == null) {
            type = "add";
        }

        // The contact's fields are updated with batch set to true, so presence is set without
        // notification and addMessage is deferred until processPendingBatch.
        if (batch && "add".equals(type)) {
            Contact contact = client.getContactTree().find(currUserUid, currentSession);
            if (contact == null) {
                contact = new Contact(currentSession, currUserUid);
            }
            updateContactFields(contact, data, batch);
            pendingRequests.put(contact, contact);
        } else if ("update".equals(type)) {
            if (batch && currUserUid != null) {
                // remove matching contact from a hashtable so processPending
                // will not update it again
                removePendingRequest(currentSession, currUserUid, true);
            }
            synchronized (pendingRequests) {
                handleContactUpdate(currentSession, data);
            }
            if (currUserUid != null) {
                client.getViewManager().rebuildContactList();
            }
        } else if ("add".equals(type)) {
            synchronized (pendingRequests) {
                handleContactAddIfAbsent(currentSession, data);
            }
            client.getViewManager().rebuildContactList();
        } else if ("del".equals(type)) {
            boolean removeContact = true;
            // If the contact was added earlier in the same batch, the parked entry is dropped
            // without being applied and the delete is skipped. Example: "add bob" then "del bob"
            // in one batch leaves bob untouched in the tree.
            if (batch && currUserUid != null) {
                // remove matching contact from a hashtable so processPending
                // will not update it again
                if (removePendingRequest(currentSession, currUserUid, false) != null) {
                    removeContact = false;
                }
            }
            if (removeContact) {
                synchronized (pendingRequests) {
                    handleContactDelete(currentSession, data);
                }
            }
        } else if ("new".equals(type)) {
            synchronized (pendingRequests) {
                handleNewContactRequest(currentSession, data);
            }
        }
    }

    /**
     * Removes and returns the parked contact for this session and user, or returns null when none
     * is parked. With repaint set to true, a found contact is applied through addMessage under the
     * lock.
     */
    private Contact removePendingRequest(final Buddy currentSession, final String currUserUid, final boolean repaint) {
        final Contact contact = new Contact(currentSession, currUserUid);
        final Contact dummy = (Contact) pendingRequests.remove(contact);
        if (dummy != null && repaint) {
            synchronized (AppController.getLock()) {
                client.addMessage(dummy);
            }
        }
        return dummy;
    }

    /**
     * The dialog's payload is a throwaway Contact carrying the requested user and the screen name
     * as its nickname. The dialog text shows the login name.
     */
    private void handleNewContactRequest(final Buddy currentSession, final Hashtable data) {
        final Contact dummyContact = new Contact(currentSession, (String) data
                .get("user"));
        dummyContact.setNickname((String) data.get("screen"));

        // prepare the dialog for display
        final MessageDialog dialog = new MessageDialog("new", resources.lookup("%TXT_NEW_USER%"),
                dummyContact.getLoginName() + " " + resources.lookup("%TXT_USERREQUEST%"), "question", 1, display,
                dummyContact);
        synchronized (AppController.getLock()) {
            alertManager.addItem(dialog);
        }
    }

    /**
     * Passes an existing contact to addMessageToHistory; a user that is not in the tree is
     * ignored.
     */
    private void handleContactDelete(final Buddy currentSession, final Hashtable data) {
        final String currUserUid = (String) data.get("user");
        synchronized (AppController.getLock()) {
            final Contact contact = client.getContactTree().find(currUserUid, currentSession);
            if (contact != null) {
                client.addMessageToHistory(contact);
            }
        }
    }

    /**
     * Both branches call updateContactFields with batch set to false, so each ends with
     * addMessage. A contact that already exists keeps its object and receives the list's fields.
     */
    private void handleContactAddIfAbsent(final Buddy currentSession, final Hashtable data) {

        final String currUserUid = (String) data.get("user");
        final Contact presence = client.getContactTree().find(currUserUid, currentSession);

        if (presence == null) {
            final Contact contact = new Contact(currentSession, (String) data.get("user"));
            updateContactFields(contact, data, false);
        } else {
            // made by a chat restored at sign-in before the list came: the list's fields apply
            updateContactFields(presence, data, false);
        }
    }

    /**
     * A missing user or the session's own name updates the session's identity first. Any non-null
     * user is then also applied as a contact, so the session's own name goes through both blocks.
     */
    private void handleContactUpdate(final Buddy currentSession, final Hashtable data) {
        Contact contact = null;
        final String user = (String) data.get("user");
        if (user == null || user.toLowerCase().equals(currentSession.getUsername().toLowerCase())) {
            // current session's identity
            currentSession.setCustomName((String) data.get("screen"));
            PresenceStatus presence = PresenceStatus.fromCode((String) data.get("status"));
            if (presence == PresenceStatus.CUSTOM) {
                if ("true".equals(data.get("bi"))) {
                    presence = PresenceStatus.CUSTOM_BUSY;
                }
            }
            // A CUSTOM presence becomes CUSTOM_BUSY only when bi is the string "true", the same
            // rule that updateContactFields uses for contacts.
            currentSession.setPresenceValue(presence);
            String customStatus = (String) data.get("cs");
            if (customStatus == null) {
                customStatus = "";
            } else {
                currentSession.setStatusText(customStatus);
            }
            // Group-aware list updates, the optional push manager and the display name are
            // refreshed only when the session has a non-empty custom name.
            if (currentSession.getCustomName() != null && currentSession.getCustomName().length() > 0) {
                synchronized (AppController.getLock()) {
                    if (currentSession.getNetwork().isGroupSupported()) {
                        client.getViewManager().getContactList().updateSessionItem(currentSession);
                        if (client.getSettings().isDpAllowed()) {
                            final LifestreamSettingsPage pushManager = client.getPushManager();
                            if (pushManager != null) {
                                pushManager.onSessionUpdated(currentSession);
                            }
                        }
                    }
                    client.updateDisplayName();
                }
            }

            final MasterAccount account = client.getAccount();
            // sync up master account's status with server's
            if (account != null && currentSession.getNetwork().supportsStatus(presence) && currentSession.isStatusSynced()) {
                account.setCustomMessage(customStatus, false);
            }
            final String dp = (String) data.get("dp");
            if (dp != null && dp.length() > 10) {
                updateDisplayPicture(currentSession, dp);
            }
        } // if current session's identity
        if (user != null) {
            contact = client.createMessage(currentSession, user);
            if (contact != null) {
                synchronized (AppController.getLock()) {
                    // The old presence is captured before updateContactFields overwrites it, so
                    // updatePresence sees the transition.
                    final PresenceStatus oldPresence = contact.getPresence();
                    updateContactFields(contact, data, false);
                    ((MainController) client.getUiManager()).updatePresence(contact, oldPresence, currentSession);
                }
            }
        }
    }

    /**
     * Compares two user names, ignoring case; when only one of them
     * contains '@', only the part before it is compared, e.g.
     * abc@tagged and abc.
     * @param s1
     * @param s2
     * @return
     */
    private static boolean sameUser(final String s1, final String s2) {
        // The product is negative only when exactly one name contains '@' at an index above 0.
        // Example: "abc@x" against "ABC" gives 3 × -1 = -3, so "abc" is compared with "abc" and
        // the result is true. With '@' at index 0 the product is 0 and the full names are
        // compared.
        final int index1 = s1.indexOf('@');
        final int index2 = s2.indexOf('@');
        if (index1 * index2 >= 0) {
            return s1.toLowerCase().equals(s2.toLowerCase());
        }
        if (index1 > 0) {
            return s1.substring(0, index1).toLowerCase().equals(s2.toLowerCase());
        }
        // index2 > 0
        return s1.toLowerCase().equals(s2.substring(0, index2).toLowerCase());
    }

    /**
     * Delivers a message from another user to the chat manager. Event 3 passes true as mt and
     * event 18 passes false. Own messages, matched by sameUser, are skipped.
     */
    private void handleMessage(final Buddy session, final Hashtable data, final boolean mt, final boolean batch,
            final long timestamp) {
        final String p = (String) data.get("from");

        if (p != null && !sameUser(p, session.getUsername())) {
            if (batch && p != null) {
                removePendingRequest(session, p, true);
            }
            synchronized (AppController.getLock()) {
                final Contact contact = client.createMessage(session, p);
                if (!isUnknownSender(session, contact)) {
                    final String roomId = (String) data.get("room");

                    final Object from = (contact == null ? p : contact);
                    final String msg = (String) data.get("msg");
                    final String time = (String) data.get("time");

                    // A time field is parsed as epoch milliseconds and must be numeric. Without
                    // one, the local clock is used.
                    long date = System.currentTimeMillis();

                    if (time != null) {
                        date = Long.parseLong(time);
                    }

                    chatManager.receiveMessage(session, mt, timestamp, p, contact, roomId, from, msg, date);
                }
            }
        }
    }

    /**
     * True when no contact could be created and acceptsUnknown holds, in which case handleMessage
     * drops the message.
     */
    private boolean isUnknownSender(final Buddy session, final Contact contact) {
        return contact == null && acceptsUnknown(session);

    }

    /**
     * Holds when the session's network reports isFacebookConnect or the spam-blocking setting is
     * on.
     */
    private boolean acceptsUnknown(final Buddy session) {
        return (session.getNetwork().isFacebookConnect() || (client.getSettings().isBlockSpimMessages()));
    }

    /**
     * Returns the username with its first letter lowered, only when that letter is uppercase. A
     * null buddy, an empty name or an already lowercase initial returns null, meaning no retry.
     * Example: "Alice" gives "alice", and "bob" gives null.
     */
    private static String decapitalizeName(final Buddy currentBuddy) {
        if (currentBuddy == null) {
            return null;
        }
        final StringBuffer nameBuffer = new StringBuffer(currentBuddy.getUsername());
        if (nameBuffer.length() > 0) {
            final char initialChar = nameBuffer.charAt(0);
            if (Character.isUpperCase(initialChar)) {
                nameBuffer.setCharAt(0, Character.toLowerCase(initialChar));
                return nameBuffer.toString();
            }
        }
        return null;
    }

    /**
     * Retries a failed login once with a lowered initial letter. After renaming, decapitalizeName
     * returns null for the new name, so a second failure does not loop. Returns true when a retry
     * was started.
     */
    private boolean retryLogin(final Buddy currUserUid) {

        // if current login was tried with capital case buddy, then try login
        // with lower case modified buddy

        final String decapitalUsername = decapitalizeName(currUserUid);
        if (decapitalUsername != null) {
            currUserUid.setUsername(decapitalUsername);

            if (client.getAccount() != null) {
                client.getCommunicator().loginSession(currUserUid, client.getAccount(), null);
                client.getCommunicator().attachSession(currUserUid, client.getAccount().getOverallStatus());
            } else {

                // Object.wait needs the caller to hold the controller lock, which both callers do
                // through onMessage. The wait releases the lock for up to the network's poll delay
                // in milliseconds.
                final int retry = currUserUid.getNetwork().getPollDelay();
                if (retry > 0) {
                    try {
                        AppController.getLock().wait(retry);
                    } catch (final InterruptedException ignore) {
                    }
                }
                client.shutdownConnection();
                client.performMainLoginWithNetwork(currUserUid);// retry with the changed buddy name

            }
            return true;
        }
        return false;
    }

    /**
     * A retry is tried only for a session with a username and status 1. Otherwise, or when the
     * name cannot be lowered, an error naming the account and network is shown.
     */
    private void handleAccountError(final Buddy session, final Hashtable data) {
        boolean sent = false;
        if (!(session.getUsername() == null || (session.getStatus() != 1))) {
            // current buddy is capital case, try with lower case
            sent = retryLogin(session);
        }

        if (!sent) {
            final StringBuffer message = new StringBuffer("Error: ")
                    .append(data.get("error")).append("\n")
                    .append(resources.lookup("%TXT_ACCOUNT%"))
                    .append(": ").append(session.getUsername()).append(" (").append(session.getNetwork().toString())
                    .append(")");

            ((MainController) client.getUiManager()).showError(session, message.toString());
        }
    }

    /**
     * A non-null session is a per-session disconnect; otherwise it is a global disconnect.
     * Status-1 sessions first get a lowercase-name retry, and a successful retry suppresses
     * everything else.
     */
    private void handleDisconnect(final Buddy session, final Hashtable data) {
        final MasterAccount account = client.getAccount();

        final String reason = (String) data.get("reason");

        if (session != null) {
            boolean logout = true;
            if (!(session.getUsername() == null || (session.getStatus() != 1))) {
                logout = !retryLogin(session);
            }
            if (logout) {
                onLogin(session, false);
                ((MainController) client.getUiManager()).onSessionDisconnected(session);

                String msg = null;
                // A background disconnect applies when a logged-in master account exists or the
                // session is not the active one. Otherwise, meaning no logged-in master and the
                // active session, the session is removed, logged out on the server when an account
                // exists, and the connection is shut with a wrong-credentials message.
                if (!(account == null || !account.isLogged()) || !session.equals(client.getActiveSession())) {
                    // background session
                    msg = resources.lookup("%TXT_DISCONNECTED%") + "\n" + resources.lookup("%TXT_ACCOUNT%") + ": "
                            + session.getUsername() + " (" + session.getNetwork().toString() + ")"
                            + (reason == null ? "" : ("\n" + reason));
                } else {
                    // current messaging session
                    client.removeSession(session);
                    if (account != null) {
                        client.getCommunicator().logoutSession(session);
                    }
                    client.shutdownConnection();
                    chatManager.showScreen(ScreenId.CT_FAILED, false);
                    msg = resources.lookup("%TXT_WR_CRED%");
                }

                final MessageDialog dialog = new MessageDialog("disconnected", resources.lookup("%TXT_ALERT%"), msg,
                        "warning", 0, display, session);
                alertManager.addItem(dialog);
            }
        } else if (account != null && !account.isSigninRetry()) // otherwise, this is a
                                                    // global disconnect event
        {
            // A global disconnect is ignored while the account is retrying sign-in. Otherwise the
            // account is marked logged out and every session is logged off.
            account.setLogged(false);
            logoutAll();

            // prepare the dialog for display to the user
            final MessageDialog dialog = new MessageDialog("disconnected", resources.lookup("%TXT_ALERT%"),
                    resources.lookup("%TXT_DISCONNECTED%") + "\n "
                            + (reason == null ? "" : ("\n" + reason)), "warning",
                    0, display, session);

            alertManager.addItem(dialog);
        }
    }

    /**
     * Marks the session valid with status 2, adopts the screen name and applies the master
     * account's status. It finishes with onLoginCompleted(false), whereas markLoggedIn passes true
     * for the master.
     */
    private void handleLoginSuccess(final Buddy currentSession, final Hashtable data) {
        currentSession.setValid(true);
        currentSession.setStatus(2);
        currentSession.setCustomName((String) data.get("screen"));

        final MasterAccount account = resolveAccount();

        configureSession(currentSession, account);

        ((MainController) client.getUiManager()).onSessionConnected(currentSession);
        chatManager.refresh();
        client.onLoginCompleted(false);
    }

    /**
     * Creates, stores and registers a new master account when none exists yet.
     */
    private MasterAccount resolveAccount() {
        MasterAccount account = client.getAccount();
        if (account == null) {
            account = generateNewAccount();
        }
        return account;
    }

    /**
     * Two status messages may be sent in turn. The first is sent when the session's presence
     * differs from the account's overall status and carries the session's own text. The second is
     * sent when the session is not status-synced and the account has a custom message, and carries
     * that message.
     */
    private void configureSession(final Buddy currentSession, final MasterAccount account) {
        if (account != null && currentSession.getPresenceValue() != account.getOverallStatus()) {
            client.getCommunicator().sendStatusMessage(currentSession, account.getOverallStatus(), currentSession.getStatusText());
        }

        if (account != null && !currentSession.isStatusSynced() && account.hasCustomMessage()) {
            client.getCommunicator().sendStatusMessage(currentSession, account.getOverallStatus(), account.getCustomMessage(false));
        }

        currentSession.setSubscribed(true);
    }

    /**
     * Handles a server switch request or its result.
     * @param data Data received from the server
     *
     */
    private void handleServerSwitch(final Hashtable data) {
        // "request" asks the connection to start a switch, and "success" moves it to the named
        // server. Any other status is ignored.
        final String status = (String) data.get("status");
        if ("request".equals(status)) {
            final ServerConnection connection = client.getCommunicator();
            connection.requestServerSwitch();
        } else if ("success".equals(status)) {
            final String server = (String) data.get("server");
            final ServerConnection connection = client.getCommunicator();
            connection.switchServer(server, null, true);
        }

    }

    private void markLoggedIn() {
        client.onLoginCompleted(true);
    }

    /**
     * Copies only the fields present in data. With batch set to true it passes false as
     * setPresence's second argument and skips addMessage, leaving both to processPendingBatch.
     */
    private void updateContactFields(final Contact currContact, final Hashtable data, final boolean batch) {
        String s = null;
        s = (String) data.get("screen");
        if (s != null) {
            currContact.setNickname(s);
        }

        s = (String) data.get("blocked");
        if (s != null) {
            currContact.setBlocked(s.equals("true"));
        }

        s = (String) data.get("status");
        if (s != null) {
            PresenceStatus presence = PresenceStatus.fromCode(s);
            if (presence == PresenceStatus.CUSTOM) {
                if ("true".equals(data.get("bi"))) {
                    presence = PresenceStatus.CUSTOM_BUSY;
                }
            }
            currContact.setPresence(presence, !batch);
        } else if (currContact.getPresence() == null) {
            currContact.setPresence(PresenceStatus.OFFLINE, !batch);
        }

        s = (String) data.get("cs");
        if (s != null) {
            currContact.setStatusText(s);
        }

        s = (String) data.get("dp");
        if (s != null && s.length() > 10) {
            currContact.setAlias(s);
        }

        // Group fallback: an unknown group name falls back to the "" group, and if that is missing
        // it is created with the localized title. Example: group "Work" is not found, "" is looked
        // up, and if still none a new "" group is added to the session. An explicit "" skips the
        // repeated lookup.
        s = (String) data.get("group");
        if (s != null) {
            currContact.setGroup(currContact.getAccount().findResource(s));
        }

        if (currContact.getGroup() == null) {
            if (s == null || s.length() != 0) {
                currContact.setGroup(currContact.getAccount().findResource(""));
            }
            if (currContact.getGroup() == null) {
                final KeyNamePair kv = new KeyNamePair("", resources.lookup("%TXT_OCON%"));
                currContact.getAccount().addResource(kv);
                currContact.setGroup(kv);
            }
        }

        if (!batch) {
            synchronized (AppController.getLock()) {
                client.addMessage(currContact);
            }
        }

    }

    /** Set the status of all sessions to "Logged off". */
    private void logoutAll() {
        // onLogin returns early for status-0 sessions, so those keep their status.
        final Enumeration sessEn = sessions.elements();
        while (sessEn.hasMoreElements()) {
            onLogin((Buddy) sessEn.nextElement(), false);
        }
    }

    /**
     * Both status and operation must be present; status is compared after upper-casing. A FAIL
     * status shows an error only for add_login. An OK status removes or adds a session by user and
     * service.
     */
    private void handleLoginOperation(final Hashtable data) {

        final String status = ((String) data.get("status")).toUpperCase();
        final String operation = (String) data.get("operation");

        if (status.equals("FAIL")) {
            final String message = (String) data.get("msg");
            if (operation.equals("add_login")) {
                ((MainController) client.getUiManager()).showError(null, message);
            }
        } else if (status.equals("OK")) {
            if (operation.equals("remove_login")) {
                final String uid = (String) data.get("user");
                final Network network = Network.findNetworkByName((String) data.get("service"));
                final Buddy session = client.findSession(uid, network);
                if (session != null) {
                    onLogin(session, false);
                    client.removeSession(session);
                }
            } else if (operation.equals("add_login")) {
                final String uid = (String) data.get("user");
                final Network network = Network.findNetworkByName((String) data.get("service"));
                // A new session starts at status 0, which onLogin treats as not yet started, and
                // it is added only when none exists for that user and network.
                if (client.findSession(uid, network) == null) {
                    final Buddy session = new Buddy(network, uid);
                    session.setStatus(0);
                    client.addSession(session);
                }

            }
        }
    }

    /**
     * Clears queued requests and drops the master account. "KO_MASTER_EXISTS", in any case,
     * retries with a fresh random account through the existing communicator; anything else shows
     * the sign-up failure screen.
     */
    public final void onError(final String reason) {
        // signup unsuccessful
        if (client.getCommunicator() != null) {
            client.getCommunicator().clearQueue();
        }
        client.setAccount((MasterAccount) null);
        if ((reason != null) && reason.toUpperCase().equals("KO_MASTER_EXISTS")) {
            generateNewAccount();
        } else {
            ((MainController) client.getUiManager()).showSignupFailed(true);
        }
    }

    public final void onMove(final String oldUid, final String newUid) {
        // Does nothing on restricted devices. Otherwise it shows the send error and messages the
        // current contact with the account's custom name and the old uid.
        if (!config().isRestricted()) {
            synchronized (AppController.getLock()) {
                alertManager.showSendError(oldUid, newUid);
                final Contact mb = client.getCurrentItem();
                client.getCommunicator().sendMessage(mb,
                        mb.getAccount().getCustomName() + ": " + oldUid);
            }
        }
    }

    private DeviceProfile config() {
        return config;
    }

    public final void onRename(final String oldUid, final String newUid) {
        handleSendResult(false, oldUid, newUid);
    }

    public final void onNotify(final String oldUid, final String newUid) {
        handleSendResult(true, oldUid, newUid);
    }

    /**
     * Does nothing on restricted devices. Otherwise it resets state matching newUid and shows
     * oldUid. When missedContacts is true, as from onNotify, it also sends the localized cancel
     * text to the current contact.
     */
    private void handleSendResult(final boolean missedContacts, final String oldUid, final String newUid) {
        if (!config().isRestricted()) {

            synchronized (AppController.getLock()) {
                client.resetIfMatches(newUid);
                client.showMessage(oldUid);

                if (missedContacts) {
                    final Contact myMb = client.getCurrentItem();
                    client.getCommunicator().sendMessage(myMb,
                            myMb.getAccount().getCustomName() + ": " + resources.lookup("%TXT_SEND_CANCEL%"));
                }
            }
        }
    }

    private void handleOAuthStatus(final Buddy session, final Hashtable result) {
        final String user = (String) result.get("user");
        final String service = (String) result.get("service");

        // status must be a numeric string, or parseInt throws. Status 0 does nothing. Status 200
        // disconnects a session that is at status 2. Any other value opens a generic failure
        // dialog.
        final int status = Integer.parseInt((String) result.get("status"));
        switch (status) {
            case 0:
            {
                break;
            }
            case 200:
            {
                if ((session != null) || (user != null && service != null)) {
                    // When no session was passed, one is looked up by user and service; a passed
                    // session is used as is.
                    final Network network = Network.findNetworkByName(service);
                    final Buddy tempSession = (session == null) ? client.findSession(user, network) : session;
                    if (tempSession != null && tempSession.getStatus() == 2) // logged
                                                                             // in?
                    {
                        // Stop the connection and display an error message.
                        client.disconnectSession(tempSession, resources.lookup("%TXT_FBCONNECT_EXP_PERM%"));
                    }
                }
                break;
            }
            default: {

                // Signal a generic authentication failure.
                synchronized (AppController.getLock()) {
                    alertManager.addItem(new MessageDialog("oauth_error", resources.lookup("%TXT_T_OAUTH%"),
                            resources.lookup("%TXT_OAUTH_FAILED%"), "warning", 0, display, null));
                }
                break;
            }
        }
    }

    /**
     * Stores age and gender of user obtained from the target_id network
     * @param data
     */
    private void handleTargetId(final Hashtable data) {
        // Extracts the gender from the "1:" segment and the age from the "2:" segment, each ending
        // at ';' or at the string's end. Example: "1:0;2:25" gives gender "M" and age 25. Other
        // gender values are kept as they are, and a missing gender stays "".
        final String splitMetaData = ";";
        String targetid = (String) data.get("targetid");

        String gender = "";
        String age = "0";
        if (Utils.isNotEmpty(targetid)) {
            int startIndex = targetid.indexOf("1:");
            if (startIndex != -1) {
                startIndex = startIndex + 2;
                int endIndex = targetid.indexOf(splitMetaData, startIndex);
                if (endIndex != -1) {
                    gender = targetid.substring(startIndex, endIndex);
                } else {
                    gender = targetid.substring(startIndex);
                }
                if (gender.equals("0")) {
                    gender = "M";
                } else if (gender.equals("1")) {
                    gender = "F";
                }
            }
            startIndex = targetid.indexOf("2:");
            if (startIndex != -1) {
                startIndex = startIndex + 2;
                final int endIndex = targetid.indexOf(splitMetaData, startIndex);
                if (endIndex != -1) {
                    age = targetid.substring(startIndex, endIndex);
                } else {
                    age = targetid.substring(startIndex);
                }
            }
            int targetAge = -1;
            try {
                targetAge = Integer.parseInt(age);
            } catch (final NumberFormatException e) {
            }
            // The age is stored only when it parses to between 1 and 99. A missing or non-numeric
            // age leaves it at -1 and nothing is stored.
            if (targetAge > 0 && targetAge < 100) {
                client.setAgeAndGender(targetAge, gender);
            }
        }
    }

    private void handleNewLogin(final Network network, final String uid, final Hashtable data) {
        boolean newLogin;
        // An existing session only has its temporary state cleared. A new one is taken from stored
        // sessions by network name and uid, or created, and then added. Either way it gets status
        // 1, a subscription and the new hash, and only a new session is announced to the UI.
        Buddy currLogin = client.findSession(uid, network, true);

        newLogin = currLogin == null;
        if (!newLogin) {
            currLogin.clearTemporary();
        } else {
            // new login from network

            // Check if there is a buddy account created for this uid & service
            currLogin = client.findStoredSession(network.toString(), uid);
            if (currLogin == null) {
                currLogin = new Buddy(network, uid);
            }
            client.addSession(currLogin);
        }

        chatManager.addAccount(currLogin);
        currLogin.setStatus(1);
        currLogin.setSubscribed(true);

        currLogin.setHash((String) data.get("hash"));

        if (newLogin) {
            ((MainController) client.getUiManager()).onNewLogin(currLogin);
        }

    }

    private void handleSigninStatus(final Hashtable data) {
        final String service = (String) data.get("service");
        final String uid = (String) data.get("user");

        final Network network = Network.findNetworkByName(service);
        // A new session is created when none is found or when its key prefix no longer matches the
        // service, ignoring case. For an unknown network the raw service name becomes its
        // nickname.
        Buddy currLogin = client.findSession(uid, network, true);

        if (currLogin == null || !currLogin.getKeyPrefix().toLowerCase().equals(service.toLowerCase())) {
            // not found or changed service
            currLogin = new Buddy(network, uid);
            currLogin.setStatus(0);
            if (network == Network.UNKNOWN) {
                currLogin.setNickname(service);
            }
            client.addSession(currLogin);
        }

        // signin and valid must be present; only the string "true" sets each flag. The account and
        // all sessions are then saved.
        currLogin.setSubscribed(data.get("signin").equals("true"));
        currLogin.setValid(data.get("valid").equals("true"));

        loginCoordinator.saveAccount(client.getAccount(), client.getSessionList());
    }

    /**
     * Update username for a particular network
     * @param data the data from the user command
     *
     */
    private void handleUserRename(final Hashtable data) {
        // A rename needs a known network, both ids and an existing session; otherwise the event is
        // ignored.
        final String currUid = (String) data.get("user");
        final String newUid = (String) data.get("newuser");
        final Network network = Network.findNetworkByName((String) data.get("service"));
        if (network != Network.UNKNOWN && currUid != null && newUid != null) {
            final Buddy currBuddy = client.findSession(currUid, network);
            if (currBuddy != null) {
                currBuddy.setUsername(newUid);
            }
        }
    }

    /**
     * Add a listener to get the response of the proxy requests.
     */
    public final void setHistoryStore(final ImageCallback l) {
        // contains uses equality, so re-registering an equal listener is a no-op.
        if (!proxyListeners.contains(l)) {
            proxyListeners.addElement(l);
        }
    }

    /**
     * Add a listener to get the response of the file requests.
     */
    public final void addFileListener(final ImageCallback l) {
        if (!fileListeners.contains(l)) {
            fileListeners.addElement(l);
        }
    }

    /**
     * Remove the listener to get the response of the file requests.
     */
    public final void removeFileListener(final ImageCallback l) {
        fileListeners.removeElement(l);
    }

    /**
     * Dispatches the data received for a request to its listeners.
     */
    public final void onData(final byte[] data, final Hashtable params) {
        // Listeners are copied first, so one that adds or removes itself during onImageData does
        // not change this round. command must be present. "get_banner" shows the bytes as an image
        // banner instead, and unknown commands are dropped. Unlike onFeed, this runs without the
        // lock.
        ImageCallback[] requestListeners = null;
        final String command = (String) params.get("command");
        final String url = (String) params.get("url");

        if (command.equals("retrieve_file")) {
            requestListeners = new ImageCallback[fileListeners.size()];
            fileListeners.copyInto(requestListeners);
        } else if (command.equals("proxy") || command.equals("proxy_convert")) {
            requestListeners = new ImageCallback[proxyListeners.size()];
            proxyListeners.copyInto(requestListeners);
        } else if (command.equals("get_banner")) {
            client.getLayout().showImageBanner(new ByteArrayInputStream(data), params);
            return;
        }

        if (requestListeners != null) {
            for (int i = 0; i < requestListeners.length; i++) {
                requestListeners[i].onImageData(data, url);
            }
        }
    }

    /**
     * Notifies the proxy or file listeners about the given request.
     */
    public final void onFeed(final Hashtable params) {
        // Failure counterpart of onData. It selects the same listener set by command and calls
        // onImageFailure on each under the controller lock; other commands are ignored.
        ImageCallback[] requestListeners = null;
        final String url = (String) params.get("url");
        final String command = (String) params.get("command");

        if ("retrieve_file".equals(command)) {
            requestListeners = new ImageCallback[fileListeners.size()];
            fileListeners.copyInto(requestListeners);
        } else if ("proxy".equals(command) || "proxy_convert".equals(command)) {
            requestListeners = new ImageCallback[proxyListeners.size()];
            proxyListeners.copyInto(requestListeners);
        }

        if (requestListeners != null) {
            synchronized (AppController.getLock()) {
                for (int i = 0; i < requestListeners.length; i++) {
                    requestListeners[i].onImageFailure(url);
                }
            }
        }

    }

    public final void onStatusText(final String reason) {
        synchronized (AppController.getLock()) {
            // Falls back to the localized invalid-entry text when no reason is given.
            alertManager.addItem(new MessageDialog("invalidbuddy", resources.lookup("%TXT_T_NOTADDBUDDY%"), reason != null ? reason
                    : resources.lookup("%TXT_INVALIDENTRY%"), "warning", 0, display, null));
        }
    }

    public final void onAdd(final String message) {

        // An empty or null message is ignored. Otherwise a notice closes itself after 5000 ms.
        if ((message != null) && (message.length() != 0)) {
            final NoticePanel alert = new NoticePanel("dyk", message, "info", display, null, alertManager,
                    UiToolkit.getInstance());
            alert.setDuration(5000);
            alert.setAutoClose(true);

            synchronized (AppController.getLock()) {
                alertManager.addItem(alert);
            }
        }
    }

    public final void onRemove(final String banner) {
        client.updateBanner(banner);
    }

    /**
     * The username and password come from one Random. The password is a BigNumber(64, rnd)
     * rendered with toString(32). The account is stored on the controller and then registered
     * through the communicator, which must exist.
     */
    private MasterAccount generateNewAccount() {

        final Random rnd = new Random();
        final String userName = generateUserName(rnd);
        final String password = new BigNumber(64, rnd).toString(32);

        final MasterAccount loginName = new MasterAccount(userName, password);
        client.setAccount(loginName);
        client.getCommunicator().registerMaster(loginName);
        return loginName;
    }

    private String generateUserName(final Random rnd) {
        // The name is "J2ME", the platform id, "_" and a random part in base 32.
        final StringBuffer userName = new StringBuffer("J2ME");
        userName.append(config().getPlatformId()).append("_")
                .append(new BigNumber(64, rnd).toString(32));
        return userName.toString();
    }

    /**
     * Updates the current display picture
     * @param newUrl
     */
    private void updateDisplayPicture(final Buddy session, final String newUrl) {
        // The avatar id is always updated. A new picture request is made only when the current one
        // is not active or the network equals Network.FACEBOOK_CONNECT.
        session.setAvatarId(newUrl);
        final AvatarImageCache imageCache = client.getImageCache();
        final ImageRequest currentImage = imageCache.getMyDpRequest();

        if (newUrl != null && (!currentImage.isActive() || Network.FACEBOOK_CONNECT.equals(session.getNetwork()))) {
            final ImageRequest newImage = imageCache.refreshMyDp(newUrl);
            ((MainController) client.getUiManager()).showImage(newImage);
        }

    }

    /**
     * Queued entries reach the notifier only if it is ready; they are discarded either way. Parked
     * contacts are then handed to a task on the queue instead of being applied here.
     */
    public final void onFinished() {
        if (!pendingEntries.isEmpty()) {
            if (AppController.getInstance2().getNotifier().isReady()) {
                client.getNotifier().addAll(pendingEntries);
            }

            pendingEntries.removeAllElements();
        }
        if (pendingRequests.isEmpty()) {
            return;
        }

        processPending(true);
    }

    /**
     * @param start whether the batch is run later on the task queue
     */
    private void processPending(final boolean start) {
        // The only call in this handler passes true, so batches are always applied later from the
        // task queue.
        if (start) {
            final SyncTask postTask = new SyncTask(this);
            taskQueue.enqueue(postTask);
        } else {
            processPendingBatch();
        }
    }

    /**
     * <p>Process the batch messages</p>
     */
    private void processPendingBatch() {
        // Every parked contact is applied through addMessage, then the layout is reloaded and the
        // contact list rebuilt once. The map is cleared after the lock is released.
        final Enumeration e = pendingRequests.keys();

        synchronized (AppController.getLock()) {

            // Process all pending update requests for the contact list
            while (e.hasMoreElements()) {
                // update with most current values
                final Contact key = (Contact) e.nextElement();
                client.addMessage(key);
            }
            client.reloadLayout();

            client.getViewManager().rebuildContactList();
        }

        pendingRequests.clear();
    }

    /**
     * Static accessors that expose the parked map and the batch step to same-package code that
     * holds a handler.
     */
    static Hashtable getPendingMap(final IncomingMessageHandler handler) {
        return handler.pendingRequests;
    }

    static void processPendingRequests(final IncomingMessageHandler handler) {
        handler.processPendingBatch();
    }
}
