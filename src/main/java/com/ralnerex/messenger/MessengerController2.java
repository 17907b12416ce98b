/*
 * Acts as the application-wide singleton that builds the messenger's main objects and holds the
 * state they share: the account sessions, the session listeners, the roster, the signed-in
 * Account2 and the AdRenderer handler. getInstance must run first: it constructs everything, loads
 * settings, and either restores the last screen or wipes stored accounts and starts the connection
 * test; getInstance2 then returns that same object. Sessions enter and leave through addSession
 * and removeSession, which notify the SessionListener objects, while rebuildContactList regroups
 * the roster from the sort and show settings. Static helpers keep a small in-memory debug log,
 * choose a display name across sessions and percent-encode feedback URL parameters.
 */
package com.ralnerex.messenger;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AdManager;
import unnamed.AdRenderer;
import unnamed.AppCanvas;
import unnamed.Buddy;
import unnamed.CallsForm;
import unnamed.CheckBoxItem;
import unnamed.Contact;
import unnamed.ContactBlockComparator;
import unnamed.ContactGroupLoader;
import unnamed.ContactStatusComparator;
import unnamed.DropDown;
import unnamed.LevelSlider;
import unnamed.LifestreamList;
import unnamed.MainScreen;
import unnamed.MessageDialog;
import unnamed.MessageHandler;
import unnamed.NameGrouping;
import unnamed.ObjectComparator;
import unnamed.PlatformDetector;
import unnamed.RosterGroup;
import unnamed.ScreenId;
import unnamed.SoftKeyBar;
import unnamed.SoftKeys;
import unnamed.StatusPanel;
import unnamed.TabBar2;
import unnamed.TextEditForm;
import unnamed.TextItem;
import unnamed.TypeGrouping;
import unnamed.UiComponent;
import unnamed.UiEvent;
import unnamed.UiEventListener;
import unnamed.WrappedContact;

public final class MessengerController2
{
    /**
     * Global monitor handed out by getLock; applyAccountProvider and shutdownConnection hold it so
     * that refilling the provider dropdowns and stopping the handler do not interleave with other
     * holders.
     */
    private static final Object lock = new byte[0];
    private static MessengerController2 instance;
    private final ImageCache eventHandler;
    private final Vector sessions;
    private final Vector listeners;
    private ServerMessageHandler screenManager;
    private MessengerController navigator;
    private LifestreamList protocolClient;
    private LifestreamSettings messageQueue;
    private final Settings settings;
    private MainScreen uiController;
    private final AppCanvas canvas;
    private final String version;
    private final RosterGroup contactList;
    private AdRenderer sessionHandler;
    private Account2 currentSession;
    private boolean startupDone;
    private String userName;
    private String userPassword;
    private final AdManager layout;
    private final Vector pendingSessions;
    private final LanguageLoader cacheStore;
    private final EmoticonLoader storage;
    /**
     * Read and written through synchronized accessors but also volatile, so a thread that polls
     * isReady sees the latest value.
     */
    private volatile boolean ready = false;
    private volatile boolean initialized = false;
    private Timer timer;
    private Hashtable sessionIndex;
    private Runnable pendingAction;
    private SignInThread connectionThread;
    private Contact currentMessage;
    private final int buildNumber;
    /**
     * Private monitor that guards only currentItem; it is separate from the instance monitor, so
     * setCurrentItem never waits on synchronized methods such as startConnection.
     */
    private final byte[] currentLock = new byte[0];
    private Account currentItem;
    private volatile boolean legacyMode;
    /**
     * Ring of recent log lines; log drops the oldest entry only when the size is already above 10,
     * so it holds at most 11 lines.
     */
    private static final Vector debugLog = new Vector(10);
    private volatile boolean convertedToFacebook;

    /**
     * Result codes of getSessionStatus; SESSION_NEW is the only one that lets an entered account
     * through unchanged.
     */
    public static final int SESSION_ALREADY_EXISTS = 3;
    public static final int SESSION_FILLED = 2;
    public static final int SESSION_INVALID_NAME = 1;
    public static final int SESSION_NEW = 0;

    private static final String FEEDBACK_URL =
            "http://feedback.example/feedback/im.php?IM_platform=J2ME";

    /**
     * The construction order matters: settings must be loaded before the UI reads sort, show and
     * hide-offline values, and the navigator must exist before MainScreen and ServerMessageHandler
     * are built around this controller.
     */
    private MessengerController2(AppCanvas canvas)
    {
        this.canvas = canvas;
        eventHandler = new ImageCache(this);
        pendingSessions = new Vector();
        cacheStore = new LanguageLoader();
        storage = new EmoticonLoader();
        startupDone = false;
        listeners = new Vector();
        settings = new Settings(this);
        // Passing false only loads stored values; true would call refreshSettingsUi, which
        // dereferences uiController, and that is still null at this point.
        applySettings(false);
        sessions = new Vector();
        contactList = new RosterGroup(true);
        navigator = new MessengerController(this);
        uiController = new MainScreen(this);
        uiController.init();
        screenManager = new ServerMessageHandler(this);
        // The ImageCache built above is registered as proxy listener, so it receives what the
        // ServerMessageHandler forwards.
        screenManager.addProxyListener(eventHandler);
        // The lifestream objects exist only when this feature is enabled; otherwise protocolClient
        // stays null and getProtocolClient returns null.
        if (settings.isFeatureEnabled())
        {
            protocolClient = new LifestreamList(this);
            messageQueue = LifestreamSettings.getInstance();
            addListener(messageQueue);
        }
        layout = new AdManager();
        // The ad area is 90 percent of the screen width and half its height; a 240 by 320 screen
        // gives 216 by 160.
        layout.setSize((90 * AppCanvas.getScreenWidth() / 100),
                AppCanvas.getScreenHeight() / 2);
        uiController.getCommandBar().init();
        refreshUi();
        // When the contacts tree already exists it applies the display options itself; otherwise
        // only the roster grouping is rebuilt here.
        if (uiController.getContactsTree() != null)
        {
            uiController.getContactsTree().setDisplayOptions(settings.getContactSort(),
                    settings.getNameShow(), settings.isHideOffline());
        }
        else
        {
            rebuildContactList(settings.getContactSort(), settings.getNameShow());
        }
        AppMIDlet.getInstance().getEngine();
        buildNumber = PlatformDetector.getBuildId();
        // For a MIDlet-Version of 1.2 and build 345 this yields "version 1.2 build 345";
        // openFeedback sends this string.
        version = new StringBuffer("version ").append(
                ((MIDlet) AppMIDlet.getInstance()).getAppProperty("MIDlet-Version"))
                .append(" build ").append(buildNumber).toString();
        navigator.initialize(uiController, settings, screenManager);
        // The previous screen is restored only when the connection test has passed and the stored
        // build number equals this build; after an update or on first start all account stores are
        // deleted, settings are reset and either the key test warning or the connection test
        // screen is shown.
        if (settings.isConnectionTested()
                && settings.getBuildNr() == buildNumber)
        {
            UiTheme.getInstance().releaseLayout();
            navigator.refreshScreen(false, false);
        }
        else
        {
            Account.deleteAllRecordStores();
            settings.resetSettings();
            final ScreenId startScreenId = !uiController.getCommandBar().isInitialized()
                    ? ScreenId.KEYTEST_WARNING
                    : ScreenId.CT_IN_PROGRESS;
            uiController.showView(startScreenId, true);
        }
    }

    public static PlatformDetector getCore()
    {
        return AppMIDlet.getInstance().getEngine();
    }

    public static long currentTimeMillis()
    {
        return AppCanvas.currentTime();
    }

    /**
     * Used by code that runs after startup; it throws instead of creating the object because
     * creation needs the AppCanvas.
     */
    public static synchronized MessengerController2 getInstance2()
    {
        if (instance == null)
        {
            throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
        }
        return instance;
    }

    /**
     * Creates the controller once; the sign-in thread starts only when the constructor chose the
     * connection test screen, and later calls just return the existing object.
     */
    public static synchronized MessengerController2 getInstance(final AppCanvas ac)
    {
        if (instance == null)
        {
            instance = new MessengerController2(ac);
            instance.navigator.refreshOwnPicture();
            if (instance.uiController.getCurrentView() == ScreenId.CT_IN_PROGRESS)
            {
                instance.startConnection();
            }
        }
        return instance;
    }

    public static synchronized boolean isCreated()
    {
        return (instance != null);
    }

    /**
     * Drops the main references so a following getInstance2 throws until getInstance builds a new
     * controller.
     */
    public static synchronized void destroy()
    {
        if (instance != null)
        {
            instance.navigator = null;
            instance.uiController = null;
            instance.screenManager = null;
            instance = null;
        }
    }

    /**
     * Draws the log in small red monospace text, one line per entry with font height plus 2 pixels
     * between rows, so a 12 pixel font puts rows at y 0, 14 and 28; the caller's colour and font
     * are restored afterwards, and holding the log lock keeps log from changing the list during
     * the loop.
     */
    public static final void drawDebugLog(final Graphics g)
    {
        synchronized (debugLog)
        {
            final int prevColor = g.getColor();
            final Font prevFont = g.getFont();
            g.setColor(0xff0000);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            final int lnh = g.getFont().getHeight() + 2;
            int y = 0;
            if (debugLog.isEmpty())
            {
                g.drawString("[NO DATA YET]", 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                for (int i = 0; i < debugLog.size(); i++, y += lnh)
                {
                    final String str = (String)debugLog.elementAt(i);
                    g.drawString(str, 0, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setColor(prevColor);
            g.setFont(prevFont);
        }
    }

    /**
     * Each entry is followed by a newline, including the last, and an empty log gives an empty
     * string.
     */
    public static String getDebugLog()
    {
        final StringBuffer sb = new StringBuffer();
        synchronized (debugLog)
        {
            for (int i = 0; i < debugLog.size(); i++)
            {
                final String str = (String)debugLog.elementAt(i);
                sb.append(str).append('\n');
            }
        }
        return sb.toString();
    }

    public static final void logInfo(final String message)
    {
        log(null, message, null);
    }

    public static final void log(final String strClassName,
            final String strMessage)
    {
        log(strClassName, strMessage, null);
    }

    /**
     * Builds "class >> message # throwable": log("Net", "timeout", ex) produces "Net >> timeout #
     * " followed by ex.toString(); a null message becomes empty. The line is kept in debugLog only
     * in debug mode but is always printed to standard output.
     */
    public static void log(final String strClassName, String strMessage, final Throwable t)
    {
        if (strMessage == null)
        {
            strMessage = "";
        }
        if (strClassName != null)
        {
            strMessage = strClassName + " >> " + strMessage;
        }
        if (strMessage != null)
        {
            if (t != null)
            {
                strMessage += " # " + t;
            }
            if (AppCanvas.isDebug())
            {
                synchronized (debugLog)
                {
                    // Trimming happens before the add, so a list of 11 loses its oldest line and
                    // returns to 11.
                    if (debugLog.size() > 10)
                    {
                        debugLog.removeElementAt(0);
                    }
                    debugLog.addElement(strMessage);
                }
            }//if isDebug
            System.out.println(strMessage);
        }
    }

    /**
     * Stores the given string as the current session's personal message, then, the first time
     * only, sends the language setting with underscores turned into hyphens, so "en_US" is sent as
     * "lang=en-US", and records that it was saved. Needs both currentSession and sessionHandler to
     * be set, because both are dereferenced directly.
     */
    public final void setLanguage(final String language)
    {
        currentSession.setPersonalMessage(language);
        if (!settings.isProfileLangSaved() &&
                settings.getLanguage() != null)
        {
            getSessionHandler().sendSetting(currentSession, "lang=" +
                    settings.getLanguage().replace('_', '-'));
            settings.setProfileLangSaved(true);
            saveSettings();
        }
        sessionHandler.flush();
        layout.startRefresh(true);
    }

    public final AdManager getLayout()
    {
        return layout;
    }

    /**
     * Only a SoftKeyBar command bar gets its layout updated; other SoftKeys implementations just
     * see the header bar refresh.
     */
    public final void refreshUi()
    {
        final SoftKeys commandBar = uiController.getCommandBar();
        if (commandBar instanceof SoftKeyBar)
        {
            ((SoftKeyBar) commandBar).updateLayout();
        }
        uiController.getHeaderBar().refresh();
    }

    /**
     * Loads the default emoticon pack and the packs listed in the settings.
     */
    public final void loadResources()
    {
        //Load emoticon packs
        Emoticons.loadPack("/standard.eep", false);
        // Configured packs are loaded in list order after the standard pack, each path taken as a
        // String from the settings vector.
        Vector v=settings.getEmoPacks();
        for (int i=0; i<v.size(); i++)
        {
            String eepPath = (String)v.elementAt(i);
            Emoticons.loadPack(eepPath, true);
        }
    }

    /**
     * First compares against every known session with equals and stops at the first match; only a
     * new session is checked further: both name and password non-empty leads to the provider's
     * user name check, and either one empty gives SESSION_FILLED. Needs getInstance to have run
     * and a non-null name and password.
     */
    public static int getSessionStatus(final Buddy session)
    {
        int status = SESSION_NEW;
        final String sessionName = session.getName();
        final String sessionPassword = session.getPassword();
        final Network sessionType = session.getProvider();
        final MessengerController2 ub = getInstance2();
        for (Enumeration e = ub.sessions.elements(); e.hasMoreElements();)
        {
            final Buddy known = (Buddy) e.nextElement();
            if (known.equals(session))
            {
                status = SESSION_ALREADY_EXISTS;
                break;
            }
        }
        if (status == SESSION_NEW)
        {
            if ((sessionName.length() > 0) && (sessionPassword.length() > 0))
            {
                if (!sessionType.isValidUserName(sessionName))
                {
                    status = SESSION_INVALID_NAME;
                }
                else
                {
                    status = SESSION_NEW;
                }
            }
            else
            {
                status = SESSION_FILLED;
            }
        }
        return status;
    }

    /**
     * Does nothing while the current account is invisible or has no Pm link or no handler;
     * otherwise it sends the away update for each session whose provider reports isGTalk, then
     * sets the account itself to away and sends that status.
     */
    public final void flushSessions()
    {
        if ((currentSession != null) &&
                (currentSession.getStatus() != Status.invisible))
        {
            if (currentSession.hasPmLink() &&
                    sessionHandler != null)
            {
                for (int i=0; i<sessions.size(); i++)
                {
                    final Buddy c = (Buddy) sessions.elementAt(i);
                    if (c.getProvider().isGTalk())
                    {
                        updateSessionLog(c);
                    }
                }
                currentSession.setStatus(Status.away);
                sessionHandler.sendStatus(currentSession);
            }
        }
    }

    /**
     * Sends away only for a session whose prefix ends with the current account's Pm link, and only
     * while the account is not invisible; currentSession must be non-null.
     */
    public final void updateSessionLog(final Buddy c)
    {
        if (currentSession.hasPmLink() &&
                c.getPrefix().endsWith(currentSession.getPmLink(false)) &&
                currentSession.getStatus() != Status.invisible)
        {
            if (sessionHandler != null)
            {
                sessionHandler.updateStatus(c, Status.away, currentSession.getPmLink(false));
            }
        }
    }

    public final void refreshContactList()
    {
        rebuildContactList(settings.getContactSort(), settings.getNameShow());
    }

    /**
     * showBy 0 picks the block comparator and 1 the status comparator, any other value leaves it
     * null; sort 0 groups by type, 1 by name and 2 by contact group, while any other value adds no
     * grouping at all.
     */
    public final void rebuildContactList(final int sort, final int showBy)
    {
        ObjectComparator comp = null;
        switch (showBy)
        {
            case 0:
                comp = new ContactBlockComparator();
                break;
            case 1:
                comp = new ContactStatusComparator();
                break;
        }
        // The leaves are taken before clear, since clearing would otherwise lose the contacts that
        // are re-added below.
        final Vector v = contactList.getLeaves();
        contactList.clear();
        // Stays on while every contact is re-added and is switched off only after the last one.
        contactList.setSuppressed(true);
        switch (sort)
        {
            case 0:
                contactList.addGrouping(new TypeGrouping(comp));
                break;
            case 1:
                contactList.addGrouping(new NameGrouping(comp));
                break;
            case 2:
                contactList.addGrouping(new ContactGroupLoader(comp));
                break;
        }
        for (final Enumeration e = v.elements(); e.hasMoreElements();)
        { //re-add all contacts
            final Contact c = (Contact) e.nextElement();
            contactList.addContact(c);
        }
        contactList.setSuppressed(false);
        // Focus is reset because the nodes it pointed to were replaced by the rebuild.
        if (uiController.getContactsTree() != null)
        {
            uiController.getContactsTree().resetFocus2();
        }
    }

    public final boolean isStartupDone()
    {
        return startupDone;
    }

    public final void markStartupDone()
    {
        startupDone = true;
    }

    public final AppCanvas getCanvas()
    {
        return canvas;
    }

    public final MainScreen getUiController()
    {
        return uiController;
    }

    public final synchronized AdRenderer getSessionHandler()
    {
        return sessionHandler;
    }

    public final synchronized void setSessionHandler(final AdRenderer sh)
    {
        sessionHandler = sh;
    }

    /**
     * Creates the handler lazily, in mode 1 after enableLegacyMode and mode 2 otherwise; an
     * existing handler is kept as is.
     */
    public final void ensureSessionHandler()
    {
        if (sessionHandler == null)
        {
            sessionHandler = new AdRenderer(this,
                        legacyMode ? 1 : 2, screenManager);
        }
    }

    public final Settings getSettings()
    {
        return settings;
    }

    public final MessageHandler getScreenManager()
    {
        return screenManager;
    }

    public final UiEventListener getNavigator()
    {
        return navigator;
    }

    /**
     * Returns a new Vector with the sessions that are both valid and visible, so callers may
     * change it without touching the shared list.
     */
    public final Vector getOnlineSessions(final boolean onlyValidPrefixes)
    {
        final Vector connected = new Vector();
        for (Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            final Buddy session = (Buddy) e.nextElement();
            if (session.isValid() && session.isVisible())
            {
                connected.addElement(session);
            }
        }
        return connected;
    }

    /**
     * Returns the current sessions.
     * @return Vector of Buddy instances.
     */
    public final Vector getSessions()
    {
        return sessions;
    }

    /**
     * True as soon as one session has status code 2 and an instant messaging provider; an empty
     * list gives false.
     */
    public final boolean hasOnlineSession()
    {
        boolean has = false;
        for (Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            final Buddy session = (Buddy) e.nextElement();
            final int status = session.getStatus();
            if (status == 2 && session.getProvider().isInstantMessaging())
            {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * False as soon as any session has status code 1 or 2; an empty list counts as idle.
     */
    public final boolean allSessionsIdle()
    {
        boolean idle = true;
        for (Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            final Buddy session = (Buddy) e.nextElement();
            final int status = session.getStatus();
            if (status == 2 || status == 1)
            {
                idle = false;
                break;
            }
        }
        return idle;
    }

    /**
     * Names match ignoring case while providers must be the same object; the first match wins and
     * null means none, and name must not be null.
     */
    public final Buddy findSession(final String name, final Network type)
    {
        for (Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            final Buddy session = (Buddy) e.nextElement();
            if (session.getName().toLowerCase().equals(name.toLowerCase()) &&
                    (session.getProvider() == type))
            {
                return session;
            }
        }
        return null;
    }

    /**
     * Duplicates are not stored twice, but listeners are told about the session either way; the
     * contacts tree is created on the first session if missing and the lifestream panel is then
     * refreshed.
     */
    public final void addSession(final Buddy session)
    {
        synchronized (sessions)
        {
            if (!sessions.contains(session))
            {
                sessions.addElement(session);
            }
        }
        for (Enumeration e = listeners.elements(); e.hasMoreElements();)
        {
            ((SessionListener) e.nextElement()).onSessionAdded(session);
        }
        //update session panel
        if (uiController.getContactsTree() == null)
        {
            uiController.initContactsTree();
        }
        uiController.updateLifestreamPanel(true);
    }

    /**
     * Listeners are notified even when the session was not in the list.
     */
    public final void removeSession(final Buddy session)
    {
        sessions.removeElement(session);
        for (Enumeration e = listeners.elements(); e.hasMoreElements();)
        {
            ((SessionListener) e.nextElement()).onSessionRemoved(session);
        }
    }

    public final void addListener(final SessionListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(final SessionListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * A WrappedContact is unwrapped first, so the inner contact is what leaves recent chats and
     * the roster.
     */
    public final void addMessage(final Contact w)
    {
        Contact c = w;
        if (w instanceof WrappedContact)
        {
            c = ((WrappedContact) w).getWrapped();
        }
        RecentChats.getInstance().removeChat(c);
        contactList.removeContact(c);
    }

    /**
     * Keys are the email, a colon and the lowercased key, matching putPendingSession; the table is
     * dropped once empty, so null means nothing is pending. btsKey must not be null.
     */
    public final Buddy removePendingSession(final String email,
            final String btsKey)
    {
        if (sessionIndex == null)
        {
            return null;
        }
        final Buddy session = (Buddy) sessionIndex.remove(email + ':'
                + btsKey.toLowerCase());
        if (sessionIndex.isEmpty())
        {
            // Discard empty sessionIndex instance
            sessionIndex = null;
        }
        return session;
    }

    /**
     * A null btsKey stores nothing; only the key part is lowercased, so ("net", "Bob") is stored
     * as "net:bob" while the email keeps its case.
     */
    public final void putPendingSession(final String email,
            final String btsKey, final Buddy session)
    {
        if (btsKey != null)
        {
            sessionIndex = (sessionIndex == null) ? new Hashtable()
                    : sessionIndex;
            sessionIndex.put(email + ':' + btsKey.toLowerCase(), session);
        }
    }

    public final String getVersion()
    {
        return version;
    }

    public static Object getLock()
    {
        return lock;
    }

    public final synchronized boolean isReady()
    {
        return ready;
    }

    public final synchronized void setReady(final boolean ready)
    {
        this.ready = ready;
    }

    public final synchronized LanguageLoader getCacheStore()
    {
        return cacheStore;
    }

    public final synchronized EmoticonLoader getStorage()
    {
        return storage;
    }

    public final Vector getPendingSessions()
    {
        return pendingSessions;
    }

    public final synchronized Account2 getCurrentSession()
    {
        return currentSession;
    }

    public final synchronized void setCurrentSession(final Account2 currentSession)
    {
        this.currentSession = currentSession;
    }

    /**
     * Runs the stored pending action at most once and then clears it, so a second login does not
     * repeat it.
     */
    public final void finishLogin(final String name)
    {
        loadResources();
        applyAccountProvider(name);
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Both provider dropdowns are emptied first so no stale provider stays listed, then each
     * enabled network is added to both by its key, and finally index 0 is selected and a change is
     * signalled so dependent fields follow.
     */
    public final void applyAccountProvider(final String name)
    {
        Network.setEnabledNetworks(name);
        settings.setProvidersName(name);
        synchronized (MessengerController2.getLock())
        {// refill the provider dropdowns
            final DropDown[] dds = new DropDown[]{
                        (DropDown) uiController.findSettingsPanel("addaccount_ea").getChildByName("provider"),
                        (DropDown) uiController.findSettingsPanel("edit_network").getChildByName("provider")
                    };
            for (int j = 0; j < dds.length; j++)
            {
                final DropDown dd = dds[j];
                dd.getDropdownList().clear();
            }
            for (Enumeration e = Network.elements(); e.hasMoreElements();)
            {
                final Network np = (Network) e.nextElement();
                for (int j = 0; j < dds.length; j++)
                {
                    final DropDown dd = dds[j];
                    dd.getDropdownList().put(np.getKey(), np);
                }
            }
            for (int j = 0; j < dds.length; j++)
            {
                final DropDown dd = dds[j];
                dd.selectIndex(0);
                dd.notifyChange();
            }
        }
    }

    public final RosterGroup getContactList()
    {
        return contactList;
    }

    /**
     * Resets the progress bar to 0 and aborts any running sign-in thread before starting a new
     * one; being synchronized with stopConnection, at most one thread is referenced at a time.
     */
    public final synchronized void startConnection()
    {
        final StatusPanel sp = (StatusPanel) uiController.getPanel(ScreenId.CT_IN_PROGRESS).getContent();
        sp.getProgressBar().setProgress(0);
        stopConnection();
        connectionThread = new SignInThread(this, sp);
        connectionThread.start();
    }

    public final synchronized void stopConnection()
    {
        if (connectionThread != null)
        {
            connectionThread.abort();
            connectionThread = null;
        }
    }

    public final String getUserName()
    {
        return userName;
    }

    public final String getUserPassword()
    {
        return userPassword;
    }

    public final void setCredentials(final String userName, final String userPassword)
    {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public final void setPendingAction(final Runnable pendingAction)
    {
        this.pendingAction = pendingAction;
    }

    public final Timer getTimer()
    {
        return timer;
    }

    /**
     * The previous timer is cancelled before being replaced, so two timers never run under this
     * field.
     */
    public final void setTimer(final Timer timer)
    {
        cancelTimer();
        this.timer = timer;
    }

    public final synchronized void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public final boolean isInitialized2()
    {
        return initialized;
    }

    public final void setInitialized(final boolean initialized)
    {
        this.initialized = initialized;
    }

    public final Contact getCurrentMessage()
    {
        return currentMessage;
    }

    public final void setCurrentMessage(final Contact currentMessage)
    {
        this.currentMessage = currentMessage;
    }

    public final LifestreamList getProtocolClient()
    {
        return protocolClient;
    }

    public final ImageCache getConnectionListener()
    {
        return eventHandler;
    }

    /**
     * Returns 0, 1 or 2. Only with a counter of at least 0, an updates flag of 0 and a stored time
     * above 0 is anything checked: a count of 0 needs more than 172800000 ms since the stored
     * time, later counts more than 86400000 ms. Below 10 the result is 1 and the time and counter
     * are advanced; from 10 on it returns 2 without saving, so every later call returns 2.
     * Example: count 3 and 25 hours elapsed gives 1 and stores count 4.
     */
    public static int getBufferLimit(final Settings settings)
    {
        int resetAttempts = 0;
        final long lastTime = settings.getAgeGenderTime();
        final int count = settings.getCounter();
        final int updatesFlag = settings.getUserDetailUpdatesFlag();
        if (count >= 0 && updatesFlag == 0 && lastTime > 0)
        {
            final long now = AppCanvas.currentTime();
            // first prompt after two days, later ones after one day
            if ((count == 0 && now - lastTime > 2 * 24 * 60 * 60 * 1000) ||
                    (count > 0 && now - lastTime > 24 * 60 * 60 * 1000))
            {
                resetAttempts = count < 10 ? 1 : 2;
                if (count < 10)
                {
                    settings.setAgeGenderTime(now);
                    settings.setCounter((byte) (count + 1));
                }
            }
        }
        return resetAttempts;
    }

    /**
     * The handler is always stopped; when goToMSN is true settings and the current account are
     * also cleared and the fixed invalidated text replaces the given message.
     */
    public final void showLoginInvalid(final boolean goToMSN,
            String message)
    {
        shutdownConnection();
        if (goToMSN)
        {
            clearSession();
        }
        navigator.refreshScreen(false, false);
        final UiTheme strings = UiTheme.getInstance();
        navigator.getAlerts().showDialog(
                new MessageDialog("ea_login_invalidated", strings.getTextOrKey("%TXT_ALERT%"),
                goToMSN ? strings.getTextOrKey("%TXT_M_EA_LOGIN_INVALIDATED%") : message, "warning",
                0, navigator, null));
    }

    /**
     * Resets the settings and drops the signed-in account; showLoginInvalid runs it after the
     * handler is stopped.
     */
    final void clearSession()
    {
        settings.reset();
        setCurrentSession(null);
    }

    /**
     * Stops with true and clears the field under the global lock, so ensureSessionHandler creates
     * a fresh handler next time.
     */
    public final void shutdownConnection()
    {
        synchronized (MessengerController2.getLock())
        {
            if (sessionHandler != null)
            {
                sessionHandler.stop(true);
                setSessionHandler(null);
            }
        }
    }

    public final void enableLegacyMode()
    {
        legacyMode = true;
    }

    /**
     * A Buddy is also registered as pending session under its network name and buddy name, inside
     * the same lock as the assignment.
     */
    public final void setCurrentItem(final Account a)
    {
        synchronized (currentLock)
        {
            if (a instanceof Buddy)
            {
                final Buddy buddy = (Buddy)a;
                putPendingSession(buddy.getNetworkName(), buddy.getName(), buddy);
            }
            this.currentItem = a;
        }
    }

    public final Account getCurrentItem()
    {
        synchronized (currentLock)
        {
            return this.currentItem;
        }
    }

    /**
     * The previous status is read before the new item is set and falls back to online when nobody
     * is signed in; afterwards the pending list holds only the connect result for this buddy.
     */
    public final void selectSession(final Buddy c)
    {
        final Vector toConnect = pendingSessions;
        toConnect.removeAllElements();
        ensureSessionHandler();
        final Status previous = (getCurrentSession() != null) ? getCurrentSession().getStatus() : Status.online;
        setCurrentItem(c);
        c.setStatusCode(1);
        toConnect.addElement(getSessionHandler().connect(c, previous, true));
    }

    /**
     * An empty or blank away message is replaced by the display name of the online sessions before
     * the header title is updated.
     */
    public final void updateDisplayName()
    {
        if (currentSession != null)
        {
            String awayMessage = currentSession.getAwayMessage();
            if(awayMessage == null || awayMessage.trim().equals(""))
            {
                awayMessage = getDisplayName(sessions, true);
                currentSession.setAwayMessage(awayMessage);
            }
            uiController.getHeaderBar().updateTitle(currentSession);
        }
    }

    /**
     * Picks the first online Network.facebookConnect session and stops there, else the first
     * Network.facebook one, else the first Network.msn one, else the first session in the list.
     * The name is the nickname, or the name cut before '@', so "bob@host" gives "bob"; no sessions
     * gives "".
     */
    public static String getDisplayName(final Vector sessions, final boolean onlineOnly)
    {
        logInfo("getUserFriendlyDisplayName() called with..." +
        "sessionsToCheck: " + sessions + ", ignoreOfflines: " +
        onlineOnly);
        Buddy foundFBCSession = null
        ,foundFBSession = null
        ,foundMSNSession = null
        ,foundSession = null;
        Network networkType;
        for (final Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            final Buddy session = (Buddy) e.nextElement();
            networkType = session.getProvider();
            // Taken before the online filter, so the fallback can be an offline session.
            if (foundSession == null)
            {
                foundSession = session;
            }
            if (onlineOnly && !Status.online.equals(session.getGroup()))
            {
                continue;
            }
            if (Network.facebookConnect.equals(networkType))
            {
                foundFBCSession = session;
                break;
            }
            else if (Network.facebook.equals(networkType))
            {
                if (foundFBSession == null)
                {
                    foundFBSession = session;
                }
            }
            else if (Network.msn.equals(networkType))
            {
                if (foundMSNSession == null)
                {
                    foundMSNSession = session;
                }
            }
        }
        Buddy preferredSession = null;
        if (foundFBCSession != null)
        {
            preferredSession = foundFBCSession;
        }
        else if (foundFBSession != null)
        {
            preferredSession = foundFBSession;
        }
        else if (foundMSNSession != null)
        {
            preferredSession = foundMSNSession;
        }
        else
        {
            preferredSession = foundSession;
        }
        String screenName = null;
        if (preferredSession != null)
        {
            logInfo("foundSession: " + preferredSession);
            screenName = preferredSession.getNickname();
            if (screenName == null)
            {
                screenName = preferredSession.getName();
                if (screenName != null)
                {//strip domain, i.e. @facebook.com
                    final int idx = screenName.indexOf('@');
                    if (idx != -1)
                    {
                        screenName = screenName.substring(0, idx);
                    }
                }
            }
            logInfo("nickName: " + preferredSession);
        }
        if (screenName != null)
        {
            return screenName;
        }
        return "";
    }

    /**
     * A true result means the MIDlet must exit before the platform handles the request, so an EXIT
     * event goes to the navigator; when platformRequest throws, false is returned.
     */
    public final boolean platformRequest(final String url)
    {
        boolean result = false;
        try
        {
            result = ((MIDlet) AppMIDlet.getInstance()).platformRequest(url);
            if (result)
            {
                // the platform asks the MIDlet to exit before handling the request
                final UiEvent e = new UiEvent(uiController, UiEvent.EXIT,
                        UiTheme.getInstance().getTextOrKey("%TXT_EXIT%"));
                navigator.onEvent(e);
            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public final void showContactScreen()
    {
        final CallsForm cs = (CallsForm) uiController.getPanel(ScreenId.TAKE_PICTURE).getContent();
        cs.show();
    }

    public final void saveSettings()
    {
        settings.saveSettings();
    }

    /**
     * Loading always happens; only with true are the settings panel and sound manager updated,
     * which needs uiController to exist.
     */
    public final void applySettings(final boolean save)
    {
        settings.load();
        if (save)
        {
            refreshSettingsUi();
        }
    }

    /**
     * Copies every stored value into the settings panel; the sound level is scaled by ten for the
     * sound manager, so a level of 7 sets volume 70. The quick texts node is then rebuilt with six
     * editors named qt1 to qt6, labelled with the translated text plus the number.
     */
    public final void refreshSettingsUi()
    {
        final MessengerController2 ub = this;
        final TabBar2 tr = (TabBar2) uiController.getPanel(ScreenId.SETTINGS).getContent();
        ((LevelSlider) tr.findItemByName("sound")).setValue(ub.settings.getSound());
        if (SoundManager.getInstance().isVibrateSupported())
        {
            final CheckBoxItem vibraItem=(CheckBoxItem) tr.findItemByName("vibra");
            vibraItem.setChecked(ub.settings.isVibra());
        }
        SoundManager.getInstance().setVibrateEnabled(ub.settings.isVibra());
        SoundManager.getInstance().setVolume(100 * ub.settings.getSound() / 10);

        final CheckBoxItem o= (CheckBoxItem) tr.findItemByName("showdp");
        o.setChecked(ub.settings.isShowDp());
        o.setVisible(AppMIDlet.getInstance().getEngine().isAvatarEnabled());

        ((CheckBoxItem) tr.findItemByName("blockSpimMsgs")).setChecked(ub.settings.isBlockSpimMsgs());
        ((CheckBoxItem) tr.findItemByName("hideoffline")).setChecked(ub.settings.isHideOffline());
        ((CheckBoxItem) tr.findItemByName("showdyk")).setChecked(ub.settings.isShowDyk());
        ((CheckBoxItem) tr.findItemByName("showrecentchats")).setChecked(ub.settings.isShowRecentChats());
        final CheckBoxItem inputField = (CheckBoxItem) tr.findItemByName("directTextInput");
        inputField.setChecked(ub.settings.isDirectTextInput());
        inputField.setVisible(ub.settings.isDpEnabled());
        ((DropDown) tr.findItemByName("sortby")).selectIndex(ub.settings.getContactSort());
        ((DropDown) tr.findItemByName("showby")).selectIndex(ub.settings.getNameShow());
        ((DropDown) tr.findItemByName("customColor")).selectIndex(ub.settings.getCustomColor());
        if (ub.uiController != null && ub.uiController.getContactsTree() != null)
        {
            ub.uiController.getContactsTree().setDisplayOptions(ub.settings.getContactSort(),
                    ub.settings.getNameShow(), ub.settings.isHideOffline());
        }
        final UiComponent qt = ub.uiController.findContactsItem("quicktexts");
        qt.removeAllChildren();
        final String qtName = UiTheme.getInstance().getTextOrKey("%TXT_QUICKTEXT%");
        Settings.initQuickTexts();
        for (int i = 0; i < 6; i++)
        {
            final String name = "qt" + (1 + i);
            final String label = qtName + ' ' + (1 + i);
            final String text = ub.settings.getQuickText(i);
            final TextEditForm te = new TextEditForm(name, i, label, text, ub.navigator, Network.unknown);
            te.setInputEnabled(false);
            qt.addChild(te);
        }
    }

    /**
     * Each parameter is percent-encoded; String.valueOf turns a null language or account id into
     * the text "null", and the account id is added only when someone is signed in.
     */
    public final void openFeedback()
    {
        final StringBuffer url = new StringBuffer(FEEDBACK_URL);
        url.append("&IM_build").append("=").append(urlEncode(getInstance2().version));
        url.append("&IM_client_lang").append("=").append(urlEncode(String.valueOf(settings.getLanguage())));
        if (currentSession != null)
        {
            url.append("&IM_ebuddyid").append("=").append(urlEncode(String.valueOf(currentSession.getAccountId())));
        }
        platformRequest(url.toString());
    }

    /**
     * Works on UTF-8 bytes and keeps letters, digits and "-_.~"; every other byte becomes %XX in
     * upper case, so a space gives "%20" and "é" gives "%C3%A9". The default encoding is used when
     * UTF-8 is missing.
     */
    private static String urlEncode(final String s)
    {
        final String hex = "0123456789ABCDEF";
        byte[] b;
        try
        {
            b = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            b = s.getBytes();
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            final int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~')
            {
                sb.append((char) c);
            }
            else
            {
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0x0f));
            }
        }
        return sb.toString();
    }

    /**
     * The engine timeout is doubled when no account is signed in, so 30 becomes 60.
     */
    public final int getSigninTimeout()
    {
        int signinTimeout = AppMIDlet.getInstance().getEngine().getSigninTimeout();
        if (getCurrentSession() == null)
        {
            signinTimeout <<= 1;
        }
        return signinTimeout;
    }

    /**
     * Marks the conversion, shows contacts and loads recent chats, then offers conversion only
     * when no Network.facebookConnect session exists but one whose network name matches
     * Network.facebook does; finally every thread waiting on the ImageCache lock is woken.
     */
    public final void onFacebookConnected()
    {
        convertedToFacebook = true;
        uiController.showContacts();
        RecentChats.getInstance().loadRecentChats(getCurrentSession());
        Buddy facebook = null;
        for (int i = 0; i < getSessions().size(); i++)
        {
            final Buddy session = (Buddy) getSessions().elementAt(i);
            // Names are compared ignoring case, and the loop keeps the last matching session; a
            // facebookConnect session clears it and ends the scan.
            if (Network.facebook.toString().toLowerCase().equals(session.getNetworkName().toLowerCase()))
            {
                facebook = session;
            }
            else if (session.getProvider() == Network.facebookConnect)
            {
                facebook = null;
                break;
            }
        }
        if (facebook != null)
        {
            showFacebookConnectPrompt(facebook, UiTheme.getInstance().getTextOrKey("%TXT_FBCONNECT_CONVERT%"));
        }
        synchronized(ImageCache.lockObject())
        {
            ImageCache.lockObject().notifyAll();
        }
    }

    public final boolean hasFacebookConverted()
    {
        return convertedToFacebook;
    }

    /**
     * Opens the dialog layer before building the dialog, then adds a name line when one applies
     * and the message below it.
     */
    final void showFacebookConnectPrompt(final Buddy toLogin, final String message)
    {
        uiController.getDialogLayer().setOpen(true);
        final String title = UiTheme.getInstance().getTextOrKey("%TXT_FBCONNECT_TITLE%");
        final String icon = "`ifacebook`+`iebuddy_icon`";
        final MessageDialog dlg =
                new MessageDialog("fbConnectRequired", title, icon, "facebook", 1, navigator, toLogin);
        dlg.setBuddy(toLogin);
        final TextItem info = dlg.getMessageLabel();
        info.setWidth(dlg.getWidth());
        info.setCentered(true);
        String userName = null;
        // For a facebookConnect buddy with a nickname the line reads "nickname (name)"; without a
        // nickname, or for a Network.facebook buddy, only the name is shown, and other providers
        // get no name line.
        if (toLogin.getProvider() == Network.facebookConnect)
        {
            if (toLogin.getNickname() != null && toLogin.getNickname().length() > 0)
            {
                userName = toLogin.getNickname() + " (" + toLogin.getName() + ")";
            }
            else
            {
                userName = toLogin.getName();
            }
        }
        else if (Network.facebook.toString().toLowerCase().equals(toLogin.getNetworkName().toLowerCase()))
        {
            userName = toLogin.getName();
        }
        if (userName != null)
        {
            final TextItem name = new TextItem("", userName, navigator);
            name.setFontSize(1);
            dlg.addChild(name);
        }
        final TextItem item1 = new TextItem("", message, navigator);
        dlg.addChild(item1);
        uiController.getDialogLayer().showDialog(dlg);
    }

    /**
     * Static accessor that returns the cacheStore field of the given controller.
     */
    static LanguageLoader getCacheStoreOf(final MessengerController2 messengercontroller2)
    {
        return messengercontroller2.cacheStore;
    }

    /**
     * Static accessor that returns the screenManager field of the given controller, typed as
     * ServerMessageHandler, not as the MessageHandler returned by getScreenManager.
     */
    static ServerMessageHandler getScreenManagerOf(final MessengerController2 messengercontroller2)
    {
        return messengercontroller2.screenManager;
    }
}
