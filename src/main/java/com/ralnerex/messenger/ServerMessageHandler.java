/*
 * Receives callbacks from the messenger protocol layer and turns them into changes on sessions,
 * contacts, chat tabs, dialogs, banners, settings and download listeners. onResponse is the main
 * entry point: it resolves the network and session named in a response, drops responses for
 * unknown or disabled sessions, then dispatches on the numeric code to a private handler. Most
 * work that touches the UI or the contact list runs inside the shared
 * MessengerController2.getLock() monitor, and handlers nested inside it take the same lock again.
 * State kept across calls is the buffer of offline feed items, which flushPendingEntries releases,
 * and the proxy and file download listener lists, which onPayload and onParams copy before
 * notifying.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import unnamed.FeedItem;
import unnamed.AdRenderer;
import unnamed.MessengerCallback;
import unnamed.DownloadCallback;
import unnamed.DropDown;
import unnamed.UiEventListener;
import unnamed.HttpFallbackDetector;
import unnamed.MainScreen;
import unnamed.ScreenId;
import unnamed.ComposeTextBox;
import unnamed.TabItem;
import unnamed.TimedProgressBar;
import unnamed.NotificationBar;
import unnamed.DialogQueue;
import unnamed.MessageDialog;
import unnamed.Base64;
import unnamed.BigNumber;
import unnamed.PlatformDetector;
import unnamed.TextUtils;
import unnamed.XmlElement;
import unnamed.XmlParser;
import unnamed.Buddy;
import unnamed.Contact;
import unnamed.RosterGroup;
import unnamed.DisplayName;

/**
 * This class handles incoming server messages and updates them in their respective locations.
 *
 */
public final class ServerMessageHandler implements MessengerCallback
{
    /**
     * Charset names tried in this order when an XML feed entry is turned back into bytes.
     * handleEntry uses the first one whose getBytes call does not throw, and falls back to the
     * platform default charset when none is accepted.
     */
    private final String[] utf8Encodings = new String[] {
    		"UTF-8", "utf-8", "UTF8", "utf8"
    	};
    /**
     * FeedItem objects received with offline set to true. They are held here until
     * flushPendingEntries passes them to the protocol client as one batch.
     */
    private final Vector pendingMessages;
    /**
     * Callbacks told about data or errors for the "proxy" and "proxy_convert" commands.
     * addProxyListener keeps a listener out if an equal one is already present.
     */
    private final Vector proxyListeners;
    /**
     * Callbacks told about data or errors for the "retrieve_file" command. Duplicates are rejected
     * on add, and removeFileListener takes a listener out again.
     */
    private final Vector fileListeners;
    
    /**
     * Collaborators are read from the controller once, in the constructor. These final fields keep
     * the objects returned at that moment.
     */
    private final MessengerController2 messenger;
    private final UiEventListener screenContext;
    private final MainScreen chatManager;
    private final Vector sessions;
    private final DialogQueue alertManager;
    private final RosterGroup buddyList;
    /**
     * Translates the %TXT_...% keys used for dialog titles and texts, and supplies the progress
     * bar style.
     */
    private final UiTheme strings;
    
    /**
     * Caches the controller's collaborators and starts with empty listener lists and an empty
     * offline feed buffer.
     */
    public ServerMessageHandler(MessengerController2 messenger)
    {
        this.messenger = messenger;
        this.chatManager = messenger.getUiController();
        this.buddyList = messenger.getContactList();
        this.sessions = messenger.getSessions();
        this.screenContext = messenger.getNavigator();
        // The dialog queue comes from chatManager, so chatManager has to be assigned on the line
        // above before this call.
        this.alertManager = chatManager.getDialogQueue();
        this.strings = UiTheme.getInstance();
        this.proxyListeners = new Vector();
        this.fileListeners = new Vector();
        this.pendingMessages = new Vector();
    }

    /**
     * Shows an update message from the server.
     *
     * @param message the message text.
     * @param die true to close all sessions before showing the message.
     */
    public final void onStatusChanged(String message, boolean die)
    {
        // Both branches queue the same "updatemessage" warning. They differ only in the dialog
        // mode argument (0 when die is true, 2 otherwise).
        synchronized (MessengerController2.getLock())
        {
            if (die)
            {
                // Sessions are closed before the dialog is queued. Through onSessionChanged, this
                // removes their room tabs and contacts and sets each non-zero status to 3.
                closeAllSessions();
                alertManager.addItem(new MessageDialog("updatemessage",
                        strings.translate("%TXT_ALERT%"),
                        message, "warning", 0, screenContext, null));
            }
            else
            {
                alertManager.addItem(new MessageDialog("updatemessage",
                        strings.translate("%TXT_ALERT%"),
                        message, "warning", 2, screenContext, null));
            }
        }
    }

    /**
     * Called when a session is disconnected.
     *
     * @param session the session.
     * @param unwanted selects the status the session is left in (4 if true, 3 otherwise).
     */
    public final void onSessionChanged(Buddy session, boolean unwanted)
    {
        // A session whose status is 0 is skipped entirely: no tabs or contacts are removed and its
        // status code is not changed. closeAllSessions relies on this for sessions that were only
        // registered.
        if (session.getStatus() == 0)
        {
            return;
        }

        synchronized (MessengerController2.getLock())
        {
            boolean idle;
            // With the lifestream enabled, the protocol client is told to drop the session before
            // any UI cleanup.
            if (messenger.getSettings().isLifestreamEnabled())
            {
                messenger.getProtocolClient().removeSession(session);
            }

            // Tab and contact cleanup runs only when a chat view exists. The status code further
            // down is set in either case.
            if (chatManager.getChatView() != null)
            {
                idle = false;
                // The tab scan starts over from the beginning after each removal, so the
                // enumeration never continues over a tab list it has just changed. The loop ends
                // when a full pass finds no room that belongs to this session.
                while (idle == false)
                {
                    idle = true;
                    Enumeration de = chatManager.getChatView().getTabs().elements();
                    while (de.hasMoreElements())
                    {
                        TabItem item = (TabItem)de.nextElement();
                        Object val = item.getContent();

                        // remove rooms from the multichat...
                        if (val instanceof Room)
                        {
                            Room fr = (Room)val;
                            // Rooms are matched to the session by reference (==), not by equals.
                            if (fr.getSession() == session)
                            {
                                chatManager.getRooms().removeElement(fr);
                                chatManager.getChatView().removeTab(item);
                                idle = false;
                                break;
                            }
                        }
                    }
                }
                // Close the contacts from that network...
                RecentChats.getInstance().removeSession(session);

                // Remove the session's contacts from the contact list and recent chats...
                RosterGroup contacts = messenger.getContactList();
                // Both the contact list and the recent chats are flagged as updating around the
                // bulk removal. Both flags are cleared again after the recent chats refresh.
                RecentChats fr = RecentChats.getInstance();
                contacts.setUpdating(true);
                fr.setUpdating(true);
                Vector mb = contacts.getContacts();
                for (int i = 0; i < mb.size(); i++)
                {
                    Contact bi = (Contact)mb.elementAt(i);
                    // Contacts belong to the disconnected session when their session is the same
                    // object. Each such contact is taken out of both the contact list and the
                    // recent chats.
                    if (bi.getSession() == session)
                    {
                        contacts.removeContact(bi);
                        fr.removeContact(bi, false);
                    }
                }
                fr.refresh();
                messenger.getContactList().setUpdating(false);
                fr.setUpdating(false);
                messenger.refreshContacts();
            }

            // Update session status
            if (unwanted)
            {
                // An unwanted disconnect leaves the session in status 4, any other disconnect
                // leaves it in status 3. onResponse later turns a 4 back into 3 when a disabled
                // session receives code 1.
                session.setStatusCode(4);
            }
            else
            {
                session.setStatusCode(3);
            }
            // The UI is refreshed once, after the status code has changed, so the new state is
            // what gets drawn.
            chatManager.refresh();
        }
    }

    /**
     * Shows the language selection screen or the welcome screen.
     *
     * @param accepted true to show the language selection.
     */
    public final void applyLanguage(boolean accepted)
    {
        synchronized (MessengerController2.getLock())
        {
            if (accepted)
            {
                // The "language" drop-down on the LANGUAGE screen receives every name from the
                // loader, in the loader's order.
                final DropDown menu =
                        (DropDown)chatManager.getScreen(ScreenId.LANGUAGE)
                                .getForm().findItem("language");
                LanguageLoader i18n = messenger.getLanguageLoader();
                Enumeration lan = i18n.getLanguageNames().elements();
                while (lan.hasMoreElements())
                {
                    String l = (String)lan.nextElement();
                    menu.getChoices().add(l);
                }

                // Select the current language...
                int defLang = 0;
                // Picks the index of the first language code that contains the current language
                // code, compared in lower case. Index 0 stays selected when nothing matches.
                // Example: with current "de" and codes ["en", "de_DE"], the loop stops with
                // counter 1. The index is applied to the list of names, so names and codes are
                // expected to come in the same order.
                int counter = 0;
                String current = UiTheme.getCurrentLanguage().toLowerCase();
                Vector langs = i18n.getLanguageCodes();
                lan = langs.elements();
                while (lan.hasMoreElements())
                {
                    String l = ((String)lan.nextElement()).toLowerCase();
                    // This is a substring match, so "en" also matches "en_us". The first match
                    // wins.
                    if (l.indexOf(current) >= 0)
                    {
                        defLang = counter;
                        break;
                    }
                    counter++;
                }
                menu.setSelectedIndex(defLang);
                // The language screen is opened with an HttpFallbackDetector. The welcome screen
                // in the other branch is opened without one.
                chatManager.showScreen(ScreenId.LANGUAGE, true, new HttpFallbackDetector());
            }
            else
            {
                chatManager.showScreen(ScreenId.WELCOME, true);
            }
            // The session handler is cleared on both paths once the screen has been chosen.
            messenger.setSessionHandler((AdRenderer)null);
        }
    }

    /**
     * Called when the connection is lost.
     */
    public final void onStart()
    {
        synchronized (MessengerController2.getLock())
        {
            // Open dialogs are closed before the connection-lost dialog (mode 3) is queued.
            alertManager.closeDialogs(true);

            MessageDialog m = new MessageDialog("connectionlost",
                    "CONNECTION_LOST",
                    3, screenContext, null);

            alertManager.addItem(m);
            // After the dialog is queued, the session handler is put into the suspended state.
            messenger.getSessionHandler().setSuspended(true);
        }
    }

    /**
     * Called when the client starts reconnecting.
     */
    public final void onPause()
    {
        synchronized (MessengerController2.getLock())
        {
            // The reconnecting flag stops a second reconnect dialog from being queued while one is
            // already up. onResume clears the flag again.
            if (!messenger.isReconnecting())
            {
                final MessageDialog m = new MessageDialog("reconnecting",
                        strings.translate("%TXT_RECONNECT1%"),
                        strings.translate("%TXT_RECONNECT2%"),
                        "info", 4, screenContext, null);

                // The dialog gets a progress bar named "test" with the value 20, drawn in theme
                // style 0 and sized to the dialog's content width.
                TimedProgressBar w = new TimedProgressBar("test", 20, screenContext);
                w.setStyle(strings.getStyle(0));
                w.setWidth(m.getContentWidth());
                m.setProgressBar(w);
                m.setWidth(m.getWidth());

                alertManager.addItem(m);
                messenger.setReconnecting(true);
            }
        }
    }

    /**
     * Called when the client is no longer reconnecting.
     */
    public final void onResume()
    {
        synchronized (MessengerController2.getLock())
        {
            // Clears the flag so that a later onPause can show its dialog again, then closes the
            // queued dialogs.
            messenger.setReconnecting(false);
            alertManager.closeDialogs(true);
        }
    }

    /**
     * Called after the client has logged in again.
     */
    public final void onStop()
    {
        synchronized (MessengerController2.getLock())
        {
            // Sessions are closed first, so state from before the new login is cleared before
            // pending work is replayed.
            closeAllSessions();
            AdRenderer spl = messenger.getSessionHandler();
            // In mode 1, the handler's pending request is read before reset() so that it can be
            // sent again once the handler has been reset.
            if (spl.getMode() == 1)
            {
                Hashtable params = spl.getPendingRequest();
                spl.reset();
                spl.send(params);
            }
            // The handler is rebound to the current account after any replay, and a "relogged"
            // notification bar is queued.
            spl.setAccount(messenger.getCurrentSession());
            NotificationBar nb = new NotificationBar("relogged",
                    strings.translate("%TXT_RELOGGED%"),
                    "info", screenContext, null, alertManager);
            alertManager.addItem(nb);
        }
    }

    /**
     * Shows the goodbye screen and stops the session handler.
     */
    public final void onClear()
    {
        synchronized (MessengerController2.getLock())
        {
            chatManager.showScreen(ScreenId.GOODBYE, true);
            AdRenderer spl = messenger.getSessionHandler();
            // The handler may already be null, for example after applyLanguage has cleared it. In
            // that case only the goodbye screen is shown.
            if (spl != null)
            {
                spl.stop(true);
                messenger.setSessionHandler((AdRenderer)null);
            }
        }
    }

    /**
     * Closes all sessions, starts a new session handler and resends the pending requests.
     */
    public final void onIdle()
    {
        synchronized (MessengerController2.getLock())
        {
            closeAllSessions();
            // A new session handler in mode 1 is created with this object as its callback. Each
            // pending request held by the controller is then sent through it, in vector order.
            messenger.setSessionHandler(new AdRenderer(messenger, 1, this));
            Vector pendingGets = messenger.getPendingRequests();
            Enumeration payloads = pendingGets.elements();
            while (payloads.hasMoreElements())
            {
                Hashtable h = (Hashtable)payloads.nextElement();
                messenger.getSessionHandler().send(h);
            }
            chatManager.refresh();
        }
    }

    /**
     * Resets the stored profile state and saves the settings.
     */
    public final void onLoad()
    {
        Settings settings = messenger.getSettings();
        // Profile state -1 stops handleLogin from sending the stored profile. First-login time -1
        // is not 0, so handleLogin will not stamp a fresh first-login time either.
        // handleProfileTarget stores the same pair.
        settings.setProfileState((byte)-1);
        settings.setFirstLoginTime(-1l);
        messenger.saveSettings();
    }

    /**
     * Shows the connected state.
     */
    public final void onConnected()
    {
        synchronized (MessengerController2.getLock())
        {
            chatManager.getStatusBar().showConnected();
        }
    }

    /**
     * Shows the disconnected state.
     */
    public final void onDisconnected()
    {
        synchronized (MessengerController2.getLock())
        {
            chatManager.getStatusBar().showDisconnected();
        }
    }

    /**
     * Dispatches one server response by its numeric code. The lock is held for the filtering step:
     * sessions are looked up for known networks, and responses for missing or disabled sessions
     * stop here. session stays null for code 20 on a known network and for any response from an
     * unknown network. Handlers that are reached with a null session, such as handleDisconnected
     * for the master account, take their own branch for it.
     */
    public final void onResponse(int code, String username, String network,
        Hashtable params, boolean offline)
    {
        Buddy session = null;
        Network net = Network.findNetwork(network);

        synchronized (MessengerController2.getLock())
        {
            // A login status (code 20) for a known network skips the session lookup, because
            // handleLoginStatus creates or reuses the session itself.
            if (code == 20 &&
                    net != Network.unknown)
            {
                // Login status of a known network is handled below
            }
            else if (net != Network.unknown)
            {
                session = messenger.findSession(username, net);
                if (session == null)
                {
                    return;
                }
                else if (!session.isEnabled())
                {
                    // A disabled session still gets one state change: code 1 while its status is 4
                    // moves it to status 3 and refreshes the UI. Every response for a disabled
                    // session then returns here.
                    if (code == 1 &&
                        session.getStatus() == 4)
                    {
                        session.setStatusCode(3);
                        chatManager.refresh();
                    }
                    return;
                }
            }
            else if ((code != 15) &&
                    (code != 35) &&
                    (code != 39) &&
                    (!network.equals("MASTER")) &&
                    (code != 25))
            {
                // For an unknown network, only codes 15, 35, 39 and 25, or any response whose
                // network name is "MASTER", go on to the dispatch. For example, code 3 from an
                // unrecognised network is dropped here.
                return;
            }
        }

        // The lock taken for filtering has been released. Each case takes it again for itself,
        // except codes 2, 35 and 27, whose handlers lock internally or not at all.
        switch (code)
        {
        case 15:
            synchronized (MessengerController2.getLock())
            {
                MessageDialog m = new MessageDialog("system",
                        strings.translate("%TXT_ALERT%"), (String)params.get("message"),
                        "warning", 0, screenContext, null);
                alertManager.addItem(m);
            }
            break;
        case 4:
            synchronized (MessengerController2.getLock())
            {
                handleSeenStatus(session, params);
            }
            break;
        case 16:
            synchronized (MessengerController2.getLock())
            {
                handleStatusMessage(session, params);
            }
            break;
        case 17:
            synchronized (MessengerController2.getLock())
            {
                handleInvitation(session, params);
            }
            break;
        case 32:
            synchronized (MessengerController2.getLock())
            {
                handleLastActivity(session, params);
            }
            break;
        case 2:
            handleBuddyList(session, params);
            break;
        case 14:
            synchronized (MessengerController2.getLock())
            {
                handleAvatar(session, params);
            }
            break;
        case 13:
            synchronized (MessengerController2.getLock())
            {
                handleGroupAdd(session, params);
            }
            break;
        case 25:
            synchronized (MessengerController2.getLock())
            {
                handleProfileTarget(params);
            }
            break;
        case 3:
            synchronized (MessengerController2.getLock())
            {
                handleIncomingMessage(session, params, true);
            }
            break;
        case 18:
            synchronized (MessengerController2.getLock())
            {
                handleIncomingMessage(session, params, false);
            }
            break;
        case 35:
            handleBanner(params);
            break;
        case 20:
            synchronized (MessengerController2.getLock())
            {
                // Only network sessions go through handleLoginStatus. A code 20 whose network is
                // "MASTER" is ignored.
                if (!network.equals("MASTER"))
                {
                    handleLoginStatus(net, username, params);
                }
            }
            break;
        case 39:
            synchronized (MessengerController2.getLock())
            {
                handleOauthStatus(session, params);
            }
            break;

        case 10:
        {
            synchronized (MessengerController2.getLock())
            {
                handleRoomPresence(session, params);
            }
            break;
        }
        case 27:
            handleEntry(session, params, offline);
            break;
        case 1:
        {
            synchronized (MessengerController2.getLock())
            {
                handleDisconnected(session, params);
            }
            break;
        }
        case 12:
        {
            synchronized (MessengerController2.getLock())
            {
                handleNudge(session, params);
            }
            break;
        }
        case 5:
        {
            synchronized (MessengerController2.getLock())
            {
                handleConnectError(session, params);
            }
            break;
        }
        case 23:
        {
            synchronized (MessengerController2.getLock())
            {
                handleAccountValidity(params);
            }
            break;
        }
        case 0:
        {
            synchronized (MessengerController2.getLock())
            {
                handleLogin(session, network);
            }
            break;
        }
        case 24:
        {
            synchronized (MessengerController2.getLock())
            {
                handleOperationResult(params);
            }
            break;
        }
        case 19:
        {
            synchronized (MessengerController2.getLock())
            {
                handleAccountInfo(params);
            }
            break;
        }
        case 22:
        {
            synchronized (MessengerController2.getLock())
            {
                handleChangeUsername(params);
            }
            break;
        }
        // Codes with no case here are ignored without any effect.
        default:
            break;
        }
    }

    /**
     * Handles a successful login of the master account or of a network session.
     *
     * @param session the network session.
     * @param network the network name.
     */
    private void handleLogin(Buddy session, String network)
    {
        // On the master path, handleLogin works only with the current account and settings. The
        // session argument is not used.
        if (network.equals("MASTER"))
        {
            if (messenger.getActiveLogin() != null)
            {
                messenger.clearActiveLogin();
            }
            Account2 account = messenger.getCurrentSession();
            account.setLoggedIn(true);
            account.setConnecting(false);
            Settings settings = messenger.getSettings();
            // A first-login time of 0 means it has never been stamped. The current time is stored
            // and the profile state is set to 0. The value -1 stored by onLoad or
            // handleProfileTarget does not match, so it is kept.
            if (settings.getFirstLoginTime() == 0L)
            {
                settings.setFirstLoginTime(MessengerController2.currentTimeMillis());
                settings.setProfileState((byte)0);
            }
            messenger.saveSettings();
            // The handler is told about the master login before any profile is sent. The profile
            // is sent only when the profile state is not -1 and a positive age is stored.
            messenger.getSessionHandler().onMasterLogin(account);
            if (settings.getProfileState() != -1 && settings.getAge() > 0)
            {
                messenger.getSessionHandler().sendProfile(settings.getAge(),
                        settings.getGender(), settings.getProfileExtra());
            }
            messenger.onMasterLoggedIn();
        }
        else
        {
            session.setValid(true);
            session.setStatusCode(2);
            Account2 account = messenger.getCurrentSession();
            // With no current account, a local account is generated and registered first, so that
            // the session presence settings below have an account to copy from.
            if (account == null)
            {
                account = createLocalAccount();
            }
            // The session's presence mode is brought in line with the account's, keeping the
            // session's own status message.
            if (account != null && session.getPresenceMode() != account.getPresenceMode())
            {
                messenger.getSessionHandler().setPresence(session,
                        account.getPresenceMode(), session.getStatusMessage());
            }
            // The account's status message is pushed to the session only when the session has none
            // of its own. This can be a second setPresence call after the one above.
            if (account != null && !session.hasOwnStatusMessage() && account.hasStatusMessage())
            {
                messenger.getSessionHandler().setPresence(session,
                        account.getPresenceMode(), account.getStatusMessage(false));
            }
            session.setLoaded(true);
            ((MessengerController)messenger.getNavigator()).onSessionLoggedIn(session);
            chatManager.refresh();
            messenger.saveSettings();
        }
    }

    /**
     * Handles the disconnect of a network session or of the master account.
     *
     * @param session the network session, or null for the master account.
     * @param params the parameters.
     */
    private void handleDisconnected(Buddy session, Hashtable params)
    {
        Account2 account = messenger.getCurrentSession();
        String reason = (String)params.get("reason");
        // A null session means the master account lost its connection. A non-null session is a
        // network login.
        if (session != null)
        {
            boolean disconnect = true;
            // A session that is still logging in (status 1) with a login name gets one lower-case
            // retry. If retryLogin starts it, nothing else happens here.
            if (session.getLogin() != null && session.getStatus() == 1)
            {
                disconnect = !retryLogin(session);
            }
            if (disconnect)
            {
                onSessionChanged(session, false);
                ((MessengerController)messenger.getNavigator()).onSessionDisconnected(session);
                String text;
                // A persistent account, or any session other than the primary one, gets only a
                // warning naming the account, the network and the optional reason. Otherwise the
                // primary session is removed and logged out, the connection is shut down, and the
                // login screen appears with the wrong-credentials text.
                if (account != null && account.isPersistent() ||
                    !session.equals(messenger.getPrimarySession()))
                {
                    text = strings.translate("%TXT_DISCONNECTED%") + "\n" +
                            strings.translate("%TXT_ACCOUNT%") + ": " + session.getName() +
                            " (" + session.getNetwork().toString() + ")" +
                            (reason != null ? "\n" + reason : "");
                }
                else
                {
                    messenger.removeSession(session);
                    if (account != null)
                    {
                        messenger.getSessionHandler().logout(session);
                    }
                    messenger.shutdownConnection();
                    chatManager.showScreen(ScreenId.LOGIN, false);
                    text = strings.translate("%TXT_WR_CRED%");
                }
                alertManager.addItem(new MessageDialog("disconnected",
                        strings.translate("%TXT_ALERT%"), text,
                        "warning", 0, screenContext, session));
            }
        }
        else if (account != null && !account.isClosing())
        {
            // The master branch runs only when a current account exists and does not report
            // isClosing(). It marks the account logged out, closes every session and queues a
            // generic disconnect warning.
            account.setLoggedIn(false);
            closeAllSessions();
            alertManager.addItem(new MessageDialog("disconnected",
                    strings.translate("%TXT_ALERT%"),
                    strings.translate("%TXT_DISCONNECTED%") + "\n " +
                    (reason != null ? "\n" + reason : ""),
                    "warning", 0, screenContext, session));
        }
    }

    /**
     * Handles a buddy list change.
     *
     * @param session the network session.
     * @param params the parameters.
     */
    private void handleBuddyList(Buddy session, Hashtable params)
    {
        if (session != null)
        {
            String action = (String)params.get("action");
            // A missing "action" is treated as "add". Actions other than update, add, del and new
            // are ignored.
            if (action == null)
            {
                action = "add";
            }
            if ("update".equals(action))
            {
                handleBuddyUpdate(session, params);
            }
            else if ("add".equals(action))
            {
                String user = (String)params.get("user");
                // A contact is added only if the session does not already have one with that user
                // name, so repeated add messages do not create a second contact.
                if (messenger.getContactList().findContact(user, session) == null)
                {
                    applyBuddyDetails(new Contact(session, (String)params.get("user")), params);
                }
            }
            else if ("del".equals(action))
            {
                handleBuddyRemoved(session, params);
            }
            else if ("new".equals(action))
            {
                handleNewRequest(session, params);
            }
        }
    }

    /**
     * Reports a connection error unless the login name can still be retried in lower case.
     *
     * @param session the network session.
     * @param params the parameters.
     */
    private void handleConnectError(Buddy session, Hashtable params)
    {
        boolean retry = false;
        // Uses the same one-time lower-case retry rule as handleDisconnected. The error is
        // reported to the navigator only when no retry was started.
        if (session.getLogin() != null && session.getStatus() == 1)
        {
            retry = retryLogin(session);
        }
        if (!retry)
        {
            // A missing "error" value is printed as the text null, because String concatenation
            // turns null into "null".
            String text = "Error: " + (String)params.get("error") + "\n" +
                    strings.translate("%TXT_ACCOUNT%") + ": " + session.getName() +
                    " (" + session.getNetwork().toString() + ")";
            ((MessengerController)messenger.getNavigator()).onAccountError(session, text);
        }
    }

    /**
     * Handle a social networking entry.
     *
     * @param network the source network.
     * @param content the data.
     * @param offline true to buffer the entry until it is flushed.
     */
    private void handleEntry(Buddy network, Hashtable content,
        boolean offline)
    {
        String data = (String)content.get("content");
        String from = (String)content.get("from");
        String codec = (String)content.get("type");

        // Entries without "content" are dropped. So are entries whose "type" is not "xml".
        if (null == data)
        {
            return; // ignore empty entry
        }

        if ("xml".equals(codec))
        {
            InputStreamReader isr = null;
            // The string is encoded and then decoded with the same charset name, so the parser
            // reads the same characters. The loop stops at the first name the platform accepts.
            for (int i = 0; i < utf8Encodings.length; i++ )
            {
                try
                {
                    final byte[] postBytes = data.getBytes(utf8Encodings[i]);
                    isr = new InputStreamReader(new ByteArrayInputStream(
                            postBytes), utf8Encodings[i]);
                    break;
                }
                catch (UnsupportedEncodingException unsupported)
                {
                    continue;
                }
            }

            // This runs only if the platform rejected all four UTF-8 spellings. The default
            // charset is then used both to encode and to decode.
            if (null == isr)
            {
                // Try the default encoding...
                final byte[] postBytes = data.getBytes();
                isr = new InputStreamReader(new ByteArrayInputStream(
                        postBytes));
            }

            // The reader is parsed to completion before it is closed. Close errors are ignored
            // because the stream is backed by memory.
            XmlElement x = XmlParser.parse(isr);
            try
            {
                if (null != isr)
                {
                    isr.close();
                }
            }
            catch (IOException e)
            {
                // ignore it
            }

            // Only a parsed root element named "entry" becomes a feed item. Any other root
            // element, or a failed parse, is ignored.
            if (x != null && "entry".equals(x.getName()))
            {
                // Process the stream entry...
                Hashtable table = TextUtils.toTable(x);
                String itemId = (String)table.get("id");
                // "date" must be a decimal long. A missing or malformed value makes Long.parseLong
                // throw out of onResponse.
                long date = Long.parseLong((String)table.get("date"));
                Contact sender = null;
                // The sender is looked up only when "from" is present. It stays null when "from"
                // is absent or names no known contact.
                if (from != null)
                {
                    sender = buddyList.findContact(from, network);
                }
                FeedItem item = new FeedItem(itemId, date, sender, network, table);
                // The item counts as liked only when its "user_likes" attribute is exactly "true".
                item.setLiked("true".equals(item.getAttribute("user_likes")));
                // Offline entries wait in pendingMessages until flushPendingEntries. Live entries
                // go to the protocol client at once.
                if (offline)
                {
                    pendingMessages.addElement(item);
                }
                else
                {
                    messenger.getProtocolClient().addEntry(item);
                }
            }
        }
    }

    /**
     * Handle a banner from the server.
     *
     * @param params the banner parameters.
     */
    private void handleBanner(Hashtable params)
    {
        String error = (String)params.get("status");

        try
        {
            if ("success".equals(error))
            {
                String type = (String)params.get("type");
                // Type "1" shows a text banner from "text". Type "2" shows an image decoded from
                // the Base64 bytes in "content_base64". A successful status with any other type
                // shows nothing.
                if ("1".equals(type) || "2".equals(type))
                {
                    String url = (String)params.get("link");
                    String text = (String)params.get("text");
                    String bid = (String)params.get("banner_id");

                    Hashtable hs = new Hashtable();
                    hs.put("type", type);
                    hs.put("link", url);
                    hs.put("banner_id", bid);

                    if ("1".equals(type))
                    {
                        hs.put("text", text);
                        messenger.getLayout().showTextBanner(hs);
                    }
                    else if ("2".equals(type))
                    {
                        byte[] dta = (byte[])params.get("content_base64");
                        dta = Base64.decode(dta);
                        messenger.getLayout().showImageBanner(dta, hs);
                    }
                }
            }
            else
            {
                // Any status other than "success", including a missing one, clears the current
                // banner.
                messenger.getLayout().clearBanner();
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failed cast or Base64 decode, is swallowed. The finally
            // block still runs before the method returns.
            return;
        }
        finally
        {
            // The banner id is read before params.clear(), which empties the caller's table after
            // every banner, shown or not.
            String id = (String)params.get("banner_id");
            messenger.getLayout().onBannerProcessed(id);
            params.clear();
        }
    }

    /**
     * Updates the last activity.
     *
     * @param session the session.
     * @param params the arguments.
     */
    private void handleLastActivity(Buddy session, Hashtable params)
    {
        String screen = (String)params.get("user");
        // "time" must parse as a long. A known contact gets the time and the recent chats are
        // refreshed. An unknown name is stored by session and screen name without a refresh.
        long t = Long.parseLong((String)params.get("time"));

        Contact bi = buddyList.findContact(screen, session);
        if (bi != null)
        {
            RecentChats.getInstance().setLastActivity(bi, t);
            RecentChats.getInstance().refresh();
        }
        else
        {
            RecentChats.getInstance().setLastActivity(session, screen, t);
        }
    }

    /**
     * Process an avatar update event.
     *
     * @param session session
     * @param params Parameters
     */
    private void handleAvatar(Buddy session, Hashtable params)
    {
        String type = (String)params.get("type");

        // Only type "3" is handled. The file value counts as an avatar URL only when it is longer
        // than 10 characters, so short or empty values are ignored.
        if ("3".equals(type))
        {
            String screen = (String)params.get("user");
            String file = (String)params.get("file");
            if ((screen != null) && (file != null) && (file.length() > 10))
            {
                // A case-insensitive match with the session's own name routes through
                // handleAvatarUrl, which may also show the image. Other names update a known
                // contact's avatar URL.
                if (screen.toLowerCase().equals(session.getName().toLowerCase()))
                {
                    // handle own avatar
                    handleAvatarUrl(session, file);
                }
                else
                {
                    // Updates the buddy icon
                    Contact bi = buddyList.findContact(screen, session);
                    if (bi != null)
                    {
                        bi.setAvatarUrl(file);
                    }
                }
            }
        }
    }

    /**
     * Handle an account info event.
     *
     * @param params Parameters
     */
    private void handleAccountInfo(Hashtable params)
    {
        String email = (String)params.get("email");
        // "newsletter" must be present: equals is called on it directly, and only "1" means
        // subscribed.
        boolean newsletter = ((String)params.get("newsletter")).equals("1");
        Account2 session = messenger.getCurrentSession();
        if (session != null)
        {
            session.setEmail(email);
            session.setNewsletter(newsletter);
        }
    }

    /**
     * Handles a message read status update.
     *
     * @param session session
     * @param params Parameters
     */
    private void handleSeenStatus(Buddy session, Hashtable params)
    {
        String screen = (String)params.get("from");
        String mode = (String)params.get("mode");
        boolean read;
        // A missing "mode" counts as read. Otherwise only "on" means read.
        if (mode != null)
        {
            read = mode.equals("on");
        }
        else
        {
            read = true;
        }
        Contact bi = buddyList.findContact(screen, session);

        // If the buddy was found, update the sent indicator...
        if ((bi != null) &&
            (!screen.toLowerCase().equals(session.getName().toLowerCase())))
        {
            // Networks with read receipts store -1 for read and 0 for unread. Other networks store
            // a deadline 5000 ms from now; for example, at time 1,000,000 the indicator becomes
            // 1,005,000.
            Network network = session.getNetwork();
            long timeout;
            if (network.supportsReadStatus())
            {
                timeout = (read) ? -1 : 0;
            }
            else
            {
                timeout = MessengerController2.currentTimeMillis() + 5000L;
            }
            bi.setSentIndicator(timeout);
        }
    }

    /**
     * Handle a chatroom invitation.
     *
     * @param session the session.
     * @param params the connection arguments.
     */
    private void handleInvitation(Buddy session, Hashtable params)
    {
        // The session is put into the parameter table, which becomes the dialog's data, so whoever
        // answers the invitation has the session with it.
        params.put("session", session);
        String text = (String)params.get("user");
        Contact c = buddyList.findContact(text, session);
        String msg = (String)params.get("msg");
        // "msg" must be present. An empty message is replaced by the translated join-conference
        // text.
        if (msg.equals(""))
        {
            msg = strings.translate("%TXT_JOIN_CONFERENCE%");
        }
        // The inviter is shown by display name when known, otherwise by the raw user name,
        // followed by the message in a question dialog (mode 1).
        text = (c != null) ? c.getDisplayName() : text;
        MessageDialog m = new MessageDialog("invitation",
                strings.translate("%TXT_INVITATION%"),
                text + ":\n" + msg,
                "question", 1, screenContext, params);

        alertManager.addItem(m);
    }

    /**
     * Handles the status message for the current buddy.
     *
     * @param session the network session.
     * @param params the parameter.
     */
    private void handleStatusMessage(Buddy session, Hashtable params)
    {
        String screen = (String)params.get("user");
        // "user" must be present, since it is lower-cased before any null check. A match with the
        // session's own name, ignoring case, unescapes the message into the session and into the
        // current account.
        if (screen.toLowerCase().equals(session.getName().toLowerCase()))
        {
            String cs = (String)params.get("msg");
            if (cs != null)
            {
                cs = TextUtils.unescape(cs);
                session.setStatusText(cs);
                if (messenger.getCurrentSession() != null)
                {
                    messenger.getCurrentSession().setStatusMessage(cs, false);
                }
            }
        }
        // Set this message on the contact
        if (screen != null)
        {
            // The own-name update and the contact update are not exclusive. A contact with the
            // same name in this session also receives the unescaped message.
            Contact bi = buddyList.findContact(screen, session);
            if (bi != null)
            {
                String cs = (String)params.get("msg");
                if (cs != null)
                {
                    bi.setStatusText(TextUtils.unescape(cs));
                }
            }
        }
        chatManager.refresh();
    }

    /**
     * Handles nudge messages...
     *
     * @param session the session.
     * @param params the parameters.
     */
    private void handleNudge(Buddy session, Hashtable params)
    {
        // "from" must be present. A nudge whose sender matches the session name, ignoring case, is
        // ignored.
        String tabType = (String)params.get("from");
        Contact from = buddyList.findContact(tabType, session);
        String room = (String)params.get("room");

        // Ignore nudge messages from ourselves...
        if (!tabType.toLowerCase().equals(
                session.getName().toLowerCase()))
        {
            TabItem tab = null;

            // Is this a reply from a chat room?
            // Locate the appropriate chat room.
            if (room != null)
            {
                // Tab lookup order is the room tab, then the sender's tab. Only if both are
                // missing is a tab created, keyed by the room or the sender and titled with the
                // display name when the contact is known.
                tab = chatManager.findTab(session, room);
            }
            if (tab == null)
            {
                // no, so try to find the tab for this buddy
                tab = chatManager.findTab(session, tabType);
            }
            if (tab == null)
            {
                // create the tab for this buddy
                tab = chatManager.createTab(
                        (room != null) ? room : tabType,
                        session,
                        from == null ? tabType : from.getDisplayName(), true);
            }

            // The nudge is added as a plain line with a null sender, so it is not attributed like
            // a chat message.
            chatManager.addMessage(tab,
                    (from == null ? tabType : from.getDisplayName()) + " " +
                    strings.translate("%TXT_SENTNUDGE%"), null, false);
            // The tab is highlighted when it is not the current tab or when the canvas is hidden.
            // The alert is raised either way.
            if (tab != chatManager.getChatView().getCurrentTab() ||
                    !((Displayable)messenger.getCanvas()).isShown())
            {
                tab.setHighlighted(true);
            }
            // Alert type 1 is used for nudges. handleIncomingMessage uses type 0 for messages.
            Notifier.getInstance().setAlertType(1);
            Notifier.getInstance().alert();
        }
    }

    /**
     * Handle room join/left events.
     *
     * @param session session
     * @param params Parameters
     */
    private void handleRoomPresence(Buddy session, Hashtable params)
    {
        // Presence updates without "user", or from the session's own name (ignoring case), are
        // ignored.
        String tabType = (String)params.get("user");
        if (tabType == null)
        {
            return;
        }
        Contact bi = buddyList.findContact(tabType, session);
        // Ignore presence message from ourselves...
        if (tabType.toLowerCase().equals(
                session.getName().toLowerCase()))
        {
            return;
        }

        // "original" overrides the user name as the tab key and title when no contact is known.
        // Without it the user name is used.
        String netId = (String)params.get("original");
        if (netId == null)
        {
            netId = tabType;
        }

        String room = (String)params.get("room");
        TabItem tab = null;
        if (room != null)
        {
            tab = chatManager.findTab(session, room);
        }
        if (tab == null)
        {
            // A tab is created when the room has none, keyed by the room, or by netId when no room
            // is given.
            tab = chatManager.createTab((room != null) ? room : netId, session,
                    (bi == null) ? netId : bi.getDisplayName(), true);
        }

        // The tab content is cast to Room, so any tab found or created here must hold a Room.
        Room fr = (Room)tab.getContent();
        // Refresh the compose box if it targets this contact or room...
        ComposeTextBox tw = chatManager.getComposer();
        boolean repaint = false;
        // The compose box is retargeted when it points at this contact (compared by id, or by
        // netId for unknown senders) or at this room (its room id, otherwise its contact id).
        if (tw.getTargetContact() != null)
        {
            repaint |= tw.getTargetContact().getId().equals(
                    (bi == null) ? netId : bi.getId());
        }
        else if (tw.getTargetRoom() != null)
        {
            repaint |= tw.getTargetRoom().equals((fr.getRoomId() == null) ?
                    fr.getContactId() : fr.getRoomId());
        }

        String action = (String)params.get("action");
        final String title;

        // "action" must be present. A join is announced only when addMember reports the member as
        // added, so repeated joins are announced once. A leave is always announced.
        if (action.equals("joined"))
        {
            if (fr.addMember(tabType, room))
            {
                title = ((bi == null) ? tabType : bi.getDisplayName()) + " " + strings.translate("%TXT_JOINEDROOM%");
            }
            else
            {
                // ignore it
                title = null;
            }
        }
        else if (action.equals("left"))
        {
            title = ((bi == null) ? tabType : bi.getDisplayName()) + " " + strings.translate("%TXT_LEFTROOM%");
            fr.removeMember((String)params.get("user"));
        }
        else
        {
            title = null;
        }

        if (repaint)
        {
            // The compose box target is set to the room id, or to the contact id when the room has
            // no room id.
            tw.setTarget(session, null,
                    (fr.getRoomId() == null) ? fr.getContactId() : fr.getRoomId());
        }

        if (title != null)
        {
            // The announcement goes to the Room's own tab. The tab found or created above is then
            // redrawn whether or not a line was added.
            chatManager.addMessage(fr.getTab(), title, null, false);
        }
        chatManager.getChatView().refreshTab(tab);
    }

    /**
     * Adds a group to the session when the server announces one. A missing action means "add", and
     * other actions are ignored. A missing or empty "id" falls back to the name, so name "Friends"
     * with id "" gives a group whose id is "Friends". An existing group with that id is kept as it
     * is, label unchanged.
     */
    private static void handleGroupAdd(Buddy session, Hashtable params)
    {
        String action = (String)params.get("action");
        if (action == null)
        {
            action = "add";
        }

        if (action.equals("add"))
        {
            String label = (String)params.get("name");
            String tag = (String)params.get("id");
            if ((tag == null) || (tag.length() == 0))
            {
                tag = label;
            }
            DisplayName grp = session.findGroup(tag);
            if (grp == null)
            {
                grp = new DisplayName(tag, label);
                session.addGroup(grp);
            }
        }
    }

    /**
     * Handles a new request from an external network
     *
     * @param session the network object.
     * @param params the network parameters.
     */
    private void handleNewRequest(Buddy session, Hashtable params)
    {
        // The contact is built only as the dialog's data and is not added to the contact list
        // here. The dialog text uses the contact's id.
        Contact bi = new Contact(session,
                (String)params.get("user"));
        bi.setScreenName((String)params.get("screen"));

        MessageDialog m = new MessageDialog("new",
                strings.translate("%TXT_NEW_USER%"),
                bi.getId() + " " + strings.translate("%TXT_USERREQUEST%"),
                "question", 1, screenContext, bi);
        synchronized (MessengerController2.getLock())
        {
            alertManager.addItem(m);
        }
    }

    /**
     * Invoked when a buddy remove message is received.
     *
     * @param session session
     * @param params Parameters
     */
    private void handleBuddyRemoved(Buddy session, Hashtable params)
    {
        String screen = (String)params.get("user");
        synchronized (MessengerController2.getLock())
        {
            Contact bi = messenger.getContactList().findContact(screen, session);
            if (bi != null)
            {
                // Removal goes through the controller rather than straight to the contact list.
                messenger.removeContact(bi);
            }
        }
    }

    /**
     * Updates the contact's status data.
     *
     * @param session the session.
     * @param params the session parameters.
     */
    private void handleBuddyUpdate(Buddy session, Hashtable params)
    {
        String screen = (String)params.get("user");

        // A null "user" or the session's own name (ignoring case) updates the session itself. A
        // non-null name then also runs the contact branch below.
        if ((screen == null) ||
            screen.toLowerCase().equals(session.getName().toLowerCase()))
        {
            synchronized (MessengerController2.getLock())
            {
                String dpText;

                // This is our own buddy status, so handle
                // the status changes separately...
                session.setScreenName((String)params.get("screen"));

                // An AVAILABLE status sent with "bi" = "true" is stored as IDLE. applyBuddyDetails
                // applies the same rule to contacts.
                Status s = Status.fromString((String)params.get("status"));
                if (s == Status.AVAILABLE && "true".equals(params.get("bi")))
                {
                    s = Status.IDLE;
                }
                session.setStatus(s);
                // A missing "cs" leaves the session's status text alone but becomes "" for the
                // account update below, which can clear the account's message.
                dpText = (String)params.get("cs");
                if (dpText == null)
                {
                    dpText = "";
                }
                else
                {
                    session.setStatusText(dpText);
                }

                // The lifestream and the own-status display are updated only when the session has
                // a non-empty display name.
                if ((null != session.getDisplayName()) && (session.getDisplayName().length() > 0))
                {
                    // Update the lifestream
                    if (session.getNetwork().hasLifestream())
                    {
                        messenger.getUiController().getLifestream().updateSession(session);
                        if (messenger.getSettings().isLifestreamEnabled())
                        {
                            LifestreamSettings.getInstance().update(session);
                        }
                    }
                    messenger.updateOwnStatus();
                }

                // Update the current session as well
                if ((messenger.getCurrentSession() != null) &&
                    (session.getNetwork().showsStatusMessage(s)) &&
                    (session.hasOwnStatusMessage()))
                {
                    // The account's status message is replaced only when the network shows
                    // messages for the new status and the session keeps its own message.
                    messenger.getCurrentSession().setStatusMessage(dpText, false);
                }

                // Update the display picture...
                dpText = (String)params.get("dp");
                // The "dp" value is handled as an avatar URL only when it is longer than 10
                // characters, as in handleAvatar.
                if ((dpText != null) && (dpText.length() > 10))
                {
                    handleAvatarUrl(session, dpText);
                }
            }
            // Fall through to the regular handler...
        }

        if (screen != null)
        {
            Contact bi = buddyList.findContact(screen, session);
            if (bi != null)
            {
                // The old status is captured before applyBuddyDetails changes it, so the navigator
                // can compare the before and after states.
                Status oldStatus = bi.getStatus();
                applyBuddyDetails(bi, params);

                // Update the UI...
                ((MessengerController)messenger.getNavigator()).onContactUpdated(
                        bi, oldStatus, session);
            }
        }
    }

    /**
     * Handles an incoming message...
     *
     * @param session session of owner
     * @param params Parameters
     * @param offlineMessage true if this is an offline message
     */
    private void handleIncomingMessage(Buddy session, Hashtable params, boolean offlineMessage)
    {
        String u = (String)params.get("from");
        // Messages without "from" are dropped.
        if (u == null)
        {
            return;
        }
        // The sender is compared with the session's name, ignoring case. When both names or
        // neither contain '@', the whole names are compared (the product of the indexes is >= 0).
        // Otherwise the part before '@' is compared on the side that has a domain. Example: sender
        // "bob@host" against session "bob" gives at1 = 3 and at2 = -1, so "bob" is compared with
        // "bob", and the message is treated as our own and ignored.
        int at1 = u.indexOf('@'),
            at2 = session.getName().indexOf('@');
        // Ignore our own messages. If only one of the names has a domain,
        // compare without that domain.
        boolean flag = at1 * at2 >= 0 ?
                       !u.toLowerCase().equals(session.getName().
                                                toLowerCase()) :
                       at1 > 0 ? //sender has a domain, session name has none
                       !u.substring(0, at1).toLowerCase().equals(session.getName().
                               toLowerCase()) :
                       !u.toLowerCase().equals(session.getName().
                                                substring(0, at2).
                                                toLowerCase());
        if (flag)
        {
            final Contact contact = buddyList.findContact(u, session);
            boolean isNew = false;

            // A message from an unknown sender is dropped only when the network supports ignoring
            // unknown senders and the user enabled that setting.
            if ((contact != null) || !session.getNetwork().supportsIgnoreUnknown() ||
                !messenger.getSettings().isIgnoreUnknownEnabled())
            {
                // Display the conversation text.
                String room = (String)params.get("room");
                TabItem receipient = null;
                if (room != null)
                {
                   // Tab lookup order is the room tab, then the sender's tab. A new tab marks the
                   // message as new for addMessage.
                   receipient = chatManager.findTab(session, room);
                }

                if (receipient == null)
                {
                    receipient = chatManager.findTab(session, u);
                }

                if (receipient == null)
                {
                    isNew = true;
                    String tg = (room != null) ? room : u;
                    receipient = chatManager.createTab(
                            tg, session,
                            contact == null ? u : contact.getDisplayName(), false);
                }

                // A known contact is passed as the sender object. Otherwise the raw sender string
                // is passed.
                Object who = (contact == null) ? (Object)u : contact;
                Object message;

                // With offlineMessage true (code 3) no timestamp is passed. With false (code 18),
                // "time" must parse as a long.
                if (offlineMessage)
                {
                    message = params.get("msg");
                    chatManager.addMessage(receipient, message,
                            who, isNew);
                }
                else
                {
                    long l = Long.parseLong((String)params.get("time"));
                    message = params.get("msg");
                    chatManager.addMessage(receipient, message,
                            who, l, isNew);
                }

                // Notify the current chat window if needed
                if ((receipient != chatManager.getChatView().getCurrentTab()) ||
                    (!((Displayable)messenger.getCanvas()).isShown()))
                {
                    Notifier.getInstance().setAlertType(0);
                    Notifier.getInstance().alert();
                    receipient.setHighlighted(true);
                    if (contact != null)
                    {
                        receipient.getPendingContacts().addElement(contact);
                        contact.setNotified(true);
                    }
                }

                if (contact != null)
                {
                    // An incoming message resets the contact's sent indicator to 0, which clears
                    // the deadline or read state set by handleSeenStatus.
                    contact.setSentIndicator(0L); // Reset the sent indicator
                }
            }
        }
    }

    /**
     * Checks if the login name starts with an upper case letter.
     *
     * @param targetSession the session.
     *
     * @return the login name with a lower case first letter, or null.
     */
    private static String lowercaseUsername(Buddy targetSession)
    {
        // Gives the login with a lower-case first letter, or null when the session is null, the
        // login is empty, or the first letter is not upper case. Example: "Alice" gives "alice",
        // "alice" gives null, and "ALICE" gives "aLICE".
        if (targetSession == null)
        {
            return null;
        }

        // The login must not be null. Both callers check getLogin() before calling retryLogin.
        StringBuffer b = new StringBuffer(targetSession.getLogin());
        if ((b.length() > 0) && Character.isUpperCase(b.charAt(0)))
        {
            final char c = Character.toLowerCase(b.charAt(0));
            b.setCharAt(0, c);
            return b.toString();
        }
        return null;
    }

    /**
     * Retries the login with a lower case login name if the name is capitalized.
     *
     * @param targetSession target session
     *
     * @return true if a retry was started.
     */
    private boolean retryLogin(Buddy targetSession)
    {
        // The login is stored already lowered, so a later failure for the same session yields null
        // here. A capitalised name is therefore retried at most once.
        String u = lowercaseUsername(targetSession);
        if (u != null)
        {
            targetSession.setLogin(u);
            Account2 session = messenger.getCurrentSession();
            if (session != null)
            {
                // With a current account, the login and presence are sent again through the
                // session handler.
                messenger.getSessionHandler().login(targetSession,
                        messenger.getCurrentSession(), null);
                messenger.getSessionHandler().setPresence(targetSession,
                        messenger.getCurrentSession().getPresenceMode());
            }
            else
            {
                final int delay = targetSession.getNetwork().getRetryDelay();
                if (delay > 0)
                {
                    // Without an account, the thread waits on the shared lock for the network's
                    // retry delay. wait() releases the lock so other handlers can run, and it
                    // requires the caller to hold the lock, as both callers do inside onResponse.
                    try
                    {
                        // Wait a little bit before retrying, letting other handlers run
                        MessengerController2.getLock().wait(delay);
                    }
                    catch (InterruptedException e)
                    {
                        // ignore error
                    }
                }
                messenger.shutdownConnection();
                messenger.connectSession(targetSession);
            }
            // true is returned on both paths once the lowered name is stored, so the callers skip
            // their error handling.
            return true;
        }
        return false;
    }

    /**
     * Applies the values from the hashtable to the buddy.
     *
     * @param bi the buddy to update.
     * @param values the buddy data.
     */
    private void applyBuddyDetails(Contact bi, Hashtable values)
    {
        // Each key is applied only when present. Missing keys leave the contact's current values.
        String tmpStr = (String)values.get("screen");
        if (tmpStr != null)
        {
            bi.setScreenName(tmpStr);
        }

        tmpStr = (String)values.get("blocked");
        if (tmpStr != null)
        {
            // Blocked is set only for "true". Any other present value unblocks the contact.
            bi.setBlocked(tmpStr.equals("true"));
        }

        tmpStr = (String)values.get("status");
        if (tmpStr != null)
        {
            Status s = Status.fromString(tmpStr);
            if (s == Status.AVAILABLE && "true".equals(values.get("bi")))
            {
                s = Status.IDLE;
            }
            bi.setStatus(s);
        }
        else
        {
            // Without a "status" key, only a contact that has no status yet gets OFFLINE.
            if (bi.getStatus() == null)
            {
                bi.setStatus(Status.OFFLINE);
            }
        }

        tmpStr = (String)values.get("cs");
        if (tmpStr != null)
        {
            bi.setStatusText(tmpStr);
        }

        // Update the display picture...
        tmpStr = (String)values.get("dp");
        if ((tmpStr != null) && (tmpStr.length() > 10))
        {
            bi.setAvatarUrl(tmpStr);
        }

        // A "group" id that the session doesn't know makes findGroup return null, and the default
        // group is then used below.
        tmpStr = (String)values.get("group");
        if (tmpStr != null)
        {
            bi.setGroup(bi.getSession().findGroup(tmpStr));
        }

        if (bi.getGroup() == null)
        {
            // The default group "" is looked up unless "group" was exactly "", in which case that
            // lookup has just failed. If it still is missing, a default group with the translated
            // label is created and added to the session.
            if (tmpStr == null || tmpStr.length() != 0)
            {
                bi.setGroup(bi.getSession().findGroup(""));
            }
            if (bi.getGroup() == null)
            {
                // We were unable to locate the default group,
                // so create one to ensure the buddy list update
                // is okay!
                final DisplayName grp = new DisplayName("", strings.translate("%TXT_OCON%"));
                bi.getSession().addGroup(grp);
                bi.setGroup(grp);
            }
        }

        // Buddy changed, update the buddy list and recent chats
        synchronized (MessengerController2.getLock())
        {
            // Update the list of buddies...
            buddyList.updateContact(bi);
            RecentChats.getInstance().updateContact(bi);
        }
    }

    /**
     * Closes all sessions (networks) managed by the current session instance.
     */
    private void closeAllSessions()
    {
        // Each session is passed to onSessionChanged as a wanted disconnect. That method skips
        // status-0 sessions and sets the others to status 3.
        Enumeration e = sessions.elements();
        while (e.hasMoreElements())
        {
            Buddy s = (Buddy)e.nextElement();
            onSessionChanged(s, false);
        }
    }

    /**
     * Processes operation result messages.
     *
     * @param result data arguments for this message.
     */
    private void handleOperationResult(Hashtable result)
    {
        // "status" and "operation" must be present. The status is compared in upper case, so "ok"
        // and "OK" both match.
        String status = ((String)result.get("status")).toUpperCase();
        String code = (String)result.get("operation");

        if (status.equals("FAIL"))
        {
            String msg = (String)result.get("msg");
            // On failure, only "add_login" is reported to the navigator, with the server's
            // message. "create" and other operations fail silently.
            if (!code.equals("create"))
            {
                if (code.equals("add_login"))
                {
                    ((MessengerController)messenger.getNavigator()).onAccountError(null, msg);
                }
            }
        }
        else if (status.equals("OK"))
        {
            // On success, "remove_login" removes the matching session if one exists. "add_login"
            // adds a new session with status 0 when none matches.
            if (code.equals("remove_login"))
            {
                String user = (String)result.get("user");
                Network network = Network.findNetwork(
                        (String)result.get("service"));
                Buddy targetSession = messenger.findSession(user, network);
                if (targetSession != null)
                {
                    messenger.removeSession(targetSession);
                }
            }
            else if (code.equals("add_login"))
            {
                String user = (String)result.get("user");
                Network network = Network.findNetwork(
                        (String)result.get("service"));
                Buddy targetSession = messenger.findSession(user, network);
                if (targetSession == null)
                {
                    targetSession = new Buddy(network, user);
                    targetSession.setStatusCode(0);
                    messenger.addSession(targetSession);
                }
            }
        }
    }

    /**
     * Called when the master login is rejected.
     *
     * @param label the result code.
     */
    public final void onNotice(String label)
    {
        // The pending handler work is cancelled and the account cleared before the rejection label
        // is examined.
        if (null != messenger.getSessionHandler())
        {
            messenger.getSessionHandler().cancel();
        }
        messenger.setAccount((Account2)null);

        // Try to process it...
        if ((label != null) && (label.toUpperCase().equals("KO_MASTER_EXISTS")))
        {
            createLocalAccount();
            return;
        }

        MessengerController s = (MessengerController)messenger.getNavigator();
        s.showLogin(true);
    }

    /**
     * Called when sending a file failed.
     *
     * @param text the error text.
     */
    public final void onLabel(String text)
    {
        // Nothing happens when the core reports isLg(). Otherwise a warning dialog (mode 3) is
        // queued and the error text is sent to the current item, prefixed with its session's
        // display name.
        if (!MessengerController2.getCore().isLg())
        {
            synchronized (MessengerController2.getLock())
            {
                // Tell them...
                MessageDialog m = new MessageDialog(
                        "sendingerror", strings.translate("%TXT_SEND_FAILED%"),
                        strings.translate("%TXT_SEND_FAILED%") + ":" + text,
                        "warning", 3, screenContext, null);
                alertManager.addItem(m);

                Contact bi = messenger.getItem();
                messenger.getSessionHandler().sendText(bi,
                        (bi.getSession())
                        .getDisplayName() + ": " + text);
            }
        }
    }

    /**
     * Called when the file sending has finished.
     */
    public final void onFileSent()
    {
        // A finished transfer resets the transfer state without telling the contact.
        cancelSend(false);
    }

    /**
     * The file sending has been cancelled.
     */
    public final void onFileSendCancelled()
    {
        // A cancelled transfer resets the state and sends the translated cancel text to the
        // contact.
        cancelSend(true);
    }

    /**
     * Ends the sending process.
     *
     * @param notify true if the user should be notified.
     */
    private void cancelSend(boolean notify)
    {
        // Uses the same isLg() gate as onLabel. messenger.getItem() must return a contact when
        // notify is true.
        if (!MessengerController2.getCore().isLg())
        {
            synchronized (MessengerController2.getLock())
            {
                messenger.resetFileTransfer();
                if (notify)
                {
                    Contact bi = messenger.getItem();
                    messenger.getSessionHandler().sendText(bi,
                            (bi.getSession())
                            .getDisplayName() + ": " +
                            strings.translate("%TXT_SEND_CANCEL%"));
                }
            }
        }
    }

    /**
     * Handles an oauth registration message.
     *
     * @param params the registration parameters.
     */
    private void handleOauthStatus(Buddy session, Hashtable params)
    {
        MessageDialog m;
        String screen = (String)params.get("user");
        String code = (String)params.get("service");
        // "status" must parse as an int.
        int status = Integer.parseInt((String)params.get("status"));
        final String msg;

        switch (status)
        {
        case 200:
        {
            // For status 200, either a session or both "user" and "service" must be present. The
            // connect prompt appears only when the session is found and its status is 2.
            if (session == null &&
                (null == screen || null == code))
            {
                return;
            }

            Network network;

            network = Network.findNetwork(code);

            Buddy targetSession = session;

            if (null == targetSession)
            {
                targetSession = messenger.findSession(screen, network);
            }

            if (targetSession != null &&
                targetSession.getStatus() == 2)
            {
                messenger.showFacebookConnectPrompt(
                    targetSession, strings.translate("%TXT_FBCONNECT_EXP_PERM%"));
            }

            return;
        }
        // Status 0 is ignored. Any other code besides 200 queues the generic OAuth failure
        // warning.
        case 0:
            return;
        default:
            msg = strings.translate("%TXT_OAUTH_FAILED%");
        }

        synchronized (MessengerController2.getLock())
        {
            m = new MessageDialog("oauth_error",
                    strings.translate("%TXT_T_OAUTH%"),
                    msg, "warning", 0, screenContext, null);
            alertManager.addItem(m);
        }
    }

    /**
     * Handles a profile target detection message.
     *
     * @param params the profile target parameters.
     */
    private void handleProfileTarget(Hashtable params)
    {
        // The target id holds "key:value" pairs separated by ';'. Key 1 is the gender and key 2
        // the age. Example: "1:1;2:34" gives gender "F" and age 34.
        final String targetId = (String)params.get("targetid");

        String ageValue = "0"; //default age value
        String genderValue = ""; //default gender
        final int minAge = 0;
        final int maxAge = 100;

        if (!TextUtils.hasText(targetId))
        {
            return;
        }

        int start = targetId.indexOf("1:");

        if (start != -1)
        {
            int end = targetId.indexOf(";", start);
            // Gender codes "0" and "1" become "M" and "F". Any other value is stored as it is.
            genderValue = (end != -1) ? targetId.substring(start + 2, end) : targetId.substring(start + 2);

            if (genderValue.equals("0"))
            {
                //MALE
                genderValue = "M";
            }
            else if (genderValue.equals("1"))
            {
                //FEMALE
                genderValue = "F";
            }
        }

        start = targetId.indexOf("2:");

        if (start != -1)
        {
            final int end = targetId.indexOf(";", start);
            if (end != -1)
            {
                ageValue = targetId.substring(start + 2, end);
            }
            else
            {
                ageValue = targetId.substring(start + 2);
            }
        }

        // The age must lie strictly between 0 and 100. A missing, non-numeric, 0 or 100 value
        // makes the method return without storing the age or the gender.
        int nAge = -1;
        try
        {
            nAge = Integer.parseInt(ageValue);
        }
        catch (NumberFormatException e)
        {
            //invalid number
        }
        if (nAge <= minAge || nAge >= maxAge)
        {
            return;
        }

        // store age and gender to settings
        final Settings settings = messenger.getSettings();
        settings.setAge(nAge);
        settings.setGender(genderValue);
        // The same profile state and first-login values as onLoad are stored, so handleLogin
        // neither stamps a fresh first-login time nor sends the profile.
        settings.setProfileState((byte)-1);
        settings.setFirstLoginTime(-1l);
        messenger.saveSettings();
    }

    /**
     * Called when a login confirmation message is received.
     *
     * @param network the network.
     * @param screen the screen name.
     * @param params Parameters
     */
    private void handleLoginStatus(Network network, String screen, Hashtable params)
    {
        // The network's string form is the key under which pending sessions are held.
        final String serviceCode = network.toString();
        Buddy session;

        boolean sendChange = false;
        // Search current sessions...
        session = messenger.findSession(screen, network);
        // With no active session, a pending one is reused if available, otherwise a new session is
        // created. Either way it is added to the controller.
        if (session == null)
        {
            // Reuse a pending session if there is one...
            final Buddy oldSession = messenger.removePendingSession(serviceCode, screen);
            session = (oldSession != null) ? oldSession : new Buddy(network, screen);

            messenger.addSession(session);
            sendChange = true;
        } // Else buddy was found or created

        if (session != null)
        {
            // The session is put into status 1, which lets handleDisconnected and
            // handleConnectError start a lower-case retry. Its local name comes from "hash".
            session.setStatusCode(1);
            session.setLoaded(true);
            session.setLocalName((String) params.get("hash"));

            if (sendChange)
            {
                messenger.getNavigator();
            }
        }
    }

    /**
     * Update account flags.
     *
     * @param params Parameters
     */
    private void handleAccountValidity(Hashtable params)
    {
        String service = (String)params.get("service");
        String screen = (String)params.get("user");
        Network network = Network.findNetwork(service);
        Buddy targetSession = messenger.findSession(screen, network);
        // A new session is created when none matches, or when the found session's identifier
        // differs from "service", ignoring case.
        if ((targetSession == null) ||
            (!targetSession.getIdentifier().
                     toLowerCase().equals(
                             service.toLowerCase())))
        {
            // it wasnt found or the identifier has changed
            targetSession = new Buddy(network, screen);
            targetSession.setStatusCode(0);

            // For an unknown network, the raw service string becomes the identifier, so a later
            // lookup can compare against it.
            if (network == Network.unknown)
            {
                // Update the identifier here...
                targetSession.setIdentifier(service);
            }
            messenger.addSession(targetSession);
        } // Else session was found, leave it alone...

        // "signin" and "valid" must be present. Only "true" sets either flag.
        targetSession.setVisibleFlag(params.get("signin").equals("true"));
        targetSession.setValid(params.get("valid").equals("true"));
    }

    /**
     * Updates the username if the server accepted the change.
     *
     * @param params Parameters
     */
    private void handleChangeUsername(Hashtable params)
    {
        String screen = (String)params.get("user");
        String newScreen = (String)params.get("newuser");
        String service = (String)params.get("service");
        Network network = Network.findNetwork(service);

        // The rename applies only for a known network with both names present, and only when a
        // session with the old name exists.
        if ((network != Network.unknown) &&
            (screen != null) && (newScreen != null))
        {
            Buddy current = messenger.findSession(screen, network);
            if (current != null)
            {
                current.setUsername(newScreen);
            }
        }
    }

    /**
     * Adds a proxy listener.
     *
     * @param listener the listener.
     */
    public final void addProxyListener(DownloadCallback listener)
    {
        // Duplicates are detected with contains, which uses equals.
        if (!proxyListeners.contains(listener))
        {
            proxyListeners.addElement(listener);
        }
    }

    /**
     * Adds the download listener.
     *
     * @param listener the download listener.
     */
    public final void addFileListener(DownloadCallback listener)
    {
        if (!fileListeners.contains(listener))
        {
            fileListeners.addElement(listener);
        }
    }

    /**
     * Removes the specified download listener.
     *
     * @param listener the listener (download).
     */
    public final void removeFileListener(final DownloadCallback listener)
    {
        fileListeners.removeElement(listener);
    }

    /**
     * Called with payload data.
     *
     * @param data the data received
     * @param args data from the client request
     */
    public final void onPayload(byte[] data,
                                Hashtable args)
    {
        // "command" must be present in args.
        String command = (String)args.get("command");
        String url = (String)args.get("url");
        DownloadCallback[] listeners = null;

        // The listener list is copied into an array and the callbacks run over that copy, so
        // listeners added or removed during a callback take effect from the next payload on.
        if (command.equals("retrieve_file"))
        {
            // this was a file fetcher command.
            listeners = new DownloadCallback[fileListeners.size()];
            fileListeners.copyInto(listeners);
        }
        else if (command.equals("proxy") || command.equals("proxy_convert"))
        {
            // it was a proxy command.
            listeners = new DownloadCallback[proxyListeners.size()];
            proxyListeners.copyInto(listeners);
        }
        else if (command.equals("get_banner"))
        {
            // Banner images go to the layout with args as metadata, and no listener is told.
            messenger.getLayout().showImageBanner(data, args);
            return;
        }

        // Inform all the listeners
        if (listeners != null)
        {
            // Payload callbacks run without the shared lock, unlike the error callbacks in
            // onParams.
            for (int i = 0; i < listeners.length; i++)
            {
                DownloadCallback dl = listeners[i];
                dl.onData(data, url);
            }
        }
    }

    /**
     * Called with error data.
     *
     * @param error the description of the error
     */
    public final void onParams(Hashtable error)
    {
        String url = (String)error.get("url");
        String command = (String)error.get("command");
        DownloadCallback[] listeners = null;

        // A null command is handled here: the comparisons start from the literal, and unknown
        // commands notify no one.
        if ("retrieve_file".equals(command))
        {
            listeners = new DownloadCallback[fileListeners.size()];
            fileListeners.copyInto(listeners);
        }
        else if ("proxy".equals(command) ||
                 "proxy_convert".equals(command))
        {
            listeners = new DownloadCallback[proxyListeners.size()];
            proxyListeners.copyInto(listeners);
        }

        // Inform all the listeners
        if (listeners != null)
        {
            // Error callbacks run over the copied array while holding the shared lock.
            synchronized (MessengerController2.getLock())
            {
                for (int i = 0; i < listeners.length; i++)
                {
                    final DownloadCallback dl = listeners[i];
                    dl.onError(url);
                }
            }
        }
    }

    /**
     * Called when a buddy could not be added.
     *
     * @param text the message text.
     */
    public final void onMessage(String text)
    {
        synchronized (MessengerController2.getLock())
        {
            // When text is null, the translated invalid-entry text is shown instead.
            MessageDialog m = new MessageDialog(
                    "invalidbuddy",
                    strings.translate("%TXT_T_NOTADDBUDDY%"),
                    (text != null) ? text : strings.translate("%TXT_INVALIDENTRY%"),
                    "warning", 0, screenContext, null);
            alertManager.addItem(m);
        }
    }

    /**
     * Called with a tip message from the server.
     *
     * @param text the label to display.
     */
    public final void onName(String text)
    {
        // Null or empty tips are ignored. Others appear in a bar that hides itself after 5000 ms.
        if ((text == null) || (text.length() == 0))
        {
            return; // No text was found, so bail out
        }

        NotificationBar nb = new NotificationBar("dyk", text, "info",
                screenContext, null, alertManager);
        nb.setTimeout(5000);
        nb.setAutoHide(true);
        synchronized (MessengerController2.getLock())
        {
            alertManager.addItem(nb);
        }
    }

    /**
     * Called with data from the server.
     *
     * @param label the data received
     */
    public final void onOwner(String label)
    {
        synchronized (MessengerController2.getLock())
        {
            messenger.setOwner(label);
        }
    }

    /**
     * Creates a new local account.
     *
     * @return the new account.
     */
    private Account2 createLocalAccount()
    {
        // Create...
        final Random r = new Random();
        MessengerController2.getCore();
        // The user name is "J2ME" plus the platform name, "_" and a BigNumber from the Random
        // printed in radix 32. The password is a second such value from the same Random.
        String email = "J2ME" + PlatformDetector.getPlatformName() +
                "_" + new BigNumber(64, r).toString(32);
        String password = new BigNumber(64, r).toString(32);
        Account2 ai = new Account2(email, password);
        ai.setEmail("fake@messenger.example");
        // The account gets presence mode 'F', account and login types 1, and a session timeout
        // value of 1800.
        ai.setPresenceMode('F');
        ai.setAccountType(1);
        ai.setLoginType(1);
        ai.setSessionTimeout(1800);

        // The account becomes the controller's current account before it is registered through the
        // session handler, which must not be null.
        messenger.setAccount(ai);

        // Register the account with the session handler
        messenger.getSessionHandler().register(ai);
        return ai;
    }

    /**
     * Handles the URL from a profile picture
     * @param session new user account
     * @param url the image url
     */
    private void handleAvatarUrl(Buddy session, String url)
    {
        // The URL is stored on the session before the null check. A null URL is therefore stored
        // too, but no image is shown for it.
        session.setAvatarUrl(url);
        final ImageCache imageCache = messenger.getImageCache();
        final ImageRequest oldImage = imageCache.getCurrent();
        if (null == url)
        {
            return;
        }

        // The new image is requested and shown when the image currently held is inactive, or when
        // the session is on the primary network. getCurrent() must not return null.
        if (!oldImage.isActive() || Network.PRIMARY.equals(session.getNetwork()))
        {
            final ImageRequest newImage = imageCache.get(url);
            MessengerController uiEventListener = (MessengerController)messenger.getNavigator();
            uiEventListener.showAvatar(newImage);
        }
    }

    /**
     * Passes the buffered social networking feed items to the protocol client.
     */
    public final void flushPendingEntries()
    {
        // Buffered offline entries are handed over in arrival order, then the buffer is emptied so
        // the next offline batch starts fresh.
        if (!pendingMessages.isEmpty())
        {
            messenger.getProtocolClient().addEntries(pendingMessages);
            pendingMessages.removeAllElements();
        }
    }
}
