/*
 * Acts as the application's single central object: create builds it once from the main canvas, and
 * every later caller reaches it through getInstance2, which fails until then. The constructor
 * wires up the UI, settings, protocol handler and event controller, then picks the opening panel
 * from whether the connection was tested for the current build. It keeps the list of IM accounts
 * and a set of AccountListManager listeners that are told of each add or remove. It rebuilds the
 * contact tree when the sort or name style changes, and copies the current user account into the
 * login and edit forms whenever that account is replaced.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Account;
import unnamed.AccountListManager;
import unnamed.Buddy;
import unnamed.CheckBox;
import unnamed.Comparator;
import unnamed.ContactComparator;
import unnamed.ContactGrouping;
import unnamed.ContactTreeCanvas;
import unnamed.DispatchConnection;
import unnamed.GameCanvas;
import unnamed.IconLabelItem;
import unnamed.ItemComparator;
import unnamed.MainScreen;
import unnamed.ResultListener;
import unnamed.RosterUpdateHandler;
import unnamed.StyledWidget;
import unnamed.TextInputField;
import unnamed.TextItemView;
import unnamed.TreeBuilder;
import unnamed.TreeNode;

public final class AppCore
{
    private final Vector accounts;
    private final Vector listeners;
    private final MainScreen uiManager;
    private final GameCanvas mainCanvas;
    private final ResultListener dataStore;
    private final TreeNode contactList;
    private final ProtocolEventHandler navigator;
    private final Settings settings;
    private final String version;
    private DispatchConnection connection;
    private UserAccount currentAccount;
    /**
     * Set only by requestExit and read through quitRequestedFlag; nothing in this class resets it.
     */
    private boolean quitRequested;
    private final Object lock;
    private ConnectionTester loader;
    private final Vector queue;
    private final LanguageDownloader notifier;
    private final EmoticonLoader history;
    private static AppCore instance;
    /**
     * Volatile and also read and written in synchronized accessors, so a value set on one thread
     * is seen by others.
     */
    private volatile boolean aborted = false;

    private AppCore(GameCanvas mc)
    {
        mainCanvas = mc;
        // A zero-length array serves only as a monitor object, handed out by getLock for callers
        // to synchronize on.
        lock = new byte[0];
        quitRequested = false;
        listeners = new Vector();
        accounts = new Vector();
        contactList = new TreeNode();

        // Created first but left unattached; attach below hands it the UI, settings and navigator
        // only after all three have been built.
        dataStore = new EventController(this);

        uiManager = new MainScreen(this);
        // Settings below takes uiManager.getPanels(), so the screen is initialised before that
        // call.
        uiManager.init();

        navigator = new ProtocolEventHandler(this);
        settings = new Settings(this, uiManager.getPanels());
        settings.loadSettings();
        // When a contacts tree already exists, the saved sort, name display and hide-offline
        // choice go straight to it; otherwise only the model in contactList is regrouped.
        if (uiManager.getContactsTree() != null)
        {
            uiManager.getContactsTree().updateSelection(settings.getContactSort(), settings.getNameShow(), settings.isHideOffline());
        }
        else
        {
            rebuildContactList(settings.getContactSort(), settings.getNameShow());
        }

        // The stored "build" setting must parse as an int, or parseInt throws
        // NumberFormatException and construction fails; the value is compared with the build saved
        // in settings below.
        int currentBuild = Integer.parseInt(UiResources.getInstance().getSetting("build"));
        version = "version " + AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + " build " + currentBuild;
        ((EventController) dataStore).attach(uiManager, settings, navigator);

        // Index of the panel to open: 6 when the connection test must run, 10 when there is no
        // current account (shown with a choice dialog), 11 when there is one and its details fill
        // the login form.
        int init = 0;

        IconLabelItem ila = null;
        // Both conditions must hold, so a build that differs from the saved one takes the reset
        // path even after a successful test, e.g. saved build 41 against current 42.
        if (settings.isConnectionTested() && settings.getBuildNumber() == currentBuild)
        {
            UiResources.getInstance().clearLayout();
            loadDefaultPackages();
            UserAccount user = getCurrentAccount();
            if (user != null)
            {
                refreshLoginFields();
                init = 11;
            }
            else
            {
                init = 10;
                ila = new IconLabelItem("ea_choice", UiResources.getInstance().localize("%TXT_EBUDDYACCOUNT%"), UiResources.getInstance().localize("%TXT_EA_DOYOU%"), "info", 6, dataStore, null, uiManager);
            }
        }
        else
        {
            // new build or untested connection: start from scratch
            UiResources.deleteAllRecordStores();
            settings.resetSettings();
            init = 6;
        }
        uiManager.switchTab(init, true);
        // The dialog is shown only after switchTab, so it opens on top of the newly selected
        // panel.
        if (ila != null)
        {
            uiManager.getOverlay().showDialog(ila);
        }

        queue = new Vector();
        notifier = new LanguageDownloader();
        history = new EmoticonLoader();

        // The tester thread starts last, after queue, notifier and history are assigned, so those
        // fields are already set when it runs.
        if (init == 6)
        {
            loader = new ConnectionTester(this, (TextItemView) uiManager.getPanel(6).getPage());
            loader.start();
        }
    }

    /**
     * Unlike create, this never constructs; it throws IllegalStateException if create has not yet
     * run.
     */
    public static synchronized AppCore getInstance2()
    {
        if (instance == null)
        {
            throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
        }

        return instance;
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their canvas
     * argument.
     */
    public static synchronized AppCore create(GameCanvas ac)
    {
        if (instance == null)
        {
            instance = new AppCore(ac);
        }

        return instance;
    }

    public static synchronized boolean isCreated()
    {
        if (instance != null)
        {
            return true;
        }

        return false;
    }

    /**
     * The bundled standard pack loads first with false, then each pack path saved in settings
     * loads with true, in stored order.
     */
    public final void loadDefaultPackages()
    {
        EmoticonManager.loadPack("/standard.eep", false);

        Vector packs = settings.getEmoticonPacks();
        for (int i = 0; i < packs.size(); i++)
        {
            String s = (String) packs.elementAt(i);
            EmoticonManager.loadPack(s, true);
        }
    }

    public static int validateAccount(Account creds)
    {
        final int PROVIDER_NEEDS_EMAIL = 1;
        final int EMPTY_LOGIN = 2;

        String user = creds.getUser();
        String pwd = creds.getPassword();
        IMNetwork provider = creds.getProvider();

        if ((user.length() < 1) || (pwd.length() < 1))
        {
            return EMPTY_LOGIN;
        }

        if ((provider == IMNetwork.MSN) || (provider == IMNetwork.GTALK))
        {
            if (!(isEmailAddress(user) && ((provider != IMNetwork.GTALK) || user.endsWith("gmail.com"))))
            {
                return PROVIDER_NEEDS_EMAIL;
            }
        }

        return 0;
    }

    public static boolean isEmailAddress(String email)
    {
        if (email != null)
        {
            int atIndex = email.indexOf('@');
            if ((atIndex == -1) || (email.indexOf('.', atIndex + 2) == -1) || (email.length() < 5))
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Does nothing when the current account is invisible, has no personal message or there is no
     * connection. Otherwise each GTALK account gets an away status via sendPresenceUpdate, the
     * current account is set to AWAY, and the connection then sends a remove-login for it.
     */
    public final void disconnectAccounts()
    {
        if ((currentAccount.getPresence() == OnlineStatus.INVISIBLE) || !currentAccount.hasPersonalMessage() || (connection == null))
        {
            return;
        }

        for (int i = 0; i < accounts.size(); i++)
        {
            Account account = (Account) accounts.elementAt(i);
            if (account.getProvider() == IMNetwork.GTALK)
            {
                sendPresenceUpdate(account);
            }
        }

        currentAccount.setPresence(OnlineStatus.AWAY);

        connection.sendRemoveLogin(currentAccount);
    }

    /**
     * Sends AWAY with the personal message only when that message is set, the account's note ends
     * with it, the user is not invisible and a connection exists; if any check fails, nothing is
     * sent.
     */
    public final void sendPresenceUpdate(Account creds)
    {
        if (!currentAccount.hasPersonalMessage() || !creds.getNote().endsWith(currentAccount.getPersonalMessage(false)) || (currentAccount.getPresence() == OnlineStatus.INVISIBLE) || (connection == null))
        {
            return;
        }

        connection.sendPresenceStatus(creds, OnlineStatus.AWAY, currentAccount.getPersonalMessage(false));
    }

    public final void applyViewSettings()
    { rebuildContactList(settings.getContactSort(), settings.getNameShow()); }

    /**
     * A style of 0 picks ItemComparator and 1 picks ContactComparator, while any other style
     * leaves the comparator null; a sort of 0, 1 or 2 chooses the grouping owner, and any other
     * sort adds none.
     */
    public final void rebuildContactList(int sort, int style)
    {
        Comparator comp = null;
        switch (style)
        {
            case 0:
            { comp = new ItemComparator(); break; }
            case 1:
            { comp = new ContactComparator(); break; }
        }

        // Buddies are captured before clear, then re-added one by one so each is placed under the
        // new owner and comparator.
        Vector temp = contactList.getAllItems();
        contactList.clear();

        contactList.setSilent(true);
        switch (sort)
        {
            case 0:
            { contactList.addOwner(new ContactGrouping(comp)); break; }
            case 1:
            { contactList.addOwner(new RosterUpdateHandler(comp)); break; }
            case 2:
            { contactList.addOwner(new TreeBuilder(comp)); break; }
        }

        Enumeration enu = temp.elements();
        while (enu.hasMoreElements())
        {
            Buddy buddy = (Buddy) enu.nextElement();
            contactList.addItem(buddy);
        }
        contactList.setSilent(false);

        if (uiManager.getContactsTree() != null)
        { uiManager.getContactsTree().resetSelection(); }
    }

    public final boolean quitRequestedFlag()
    { return quitRequested; }

    public final void requestExit()
    { quitRequested = true; }

    public final GameCanvas getMainCanvas()
    { return mainCanvas; }

    public final MainScreen getUiManager()
    { return uiManager; }

    public final synchronized DispatchConnection getConnection()
    { return connection; }

    public final synchronized void setConnection(DispatchConnection sm)
    { connection = sm; }

    public final Settings getSettings()
    { return settings; }

    public final ProtocolEventHandler getNavigator()
    { return navigator; }

    public final ResultListener getDataStore()
    { return dataStore; }

    public final Vector getAccounts()
    { return accounts; }

    /**
     * Returns false as soon as any account reports status 1 or 2, and true otherwise, including
     * when there are no accounts.
     */
    public final boolean allAccountsIdle()
    {
        Enumeration enu = accounts.elements();
        while (enu.hasMoreElements())
        {
            Account a = (Account) enu.nextElement();
            int status = a.getStatus();
            if ((status == 2) || (status == 1))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches user names case-insensitively and the provider exactly, returning the first match or
     * null.
     */
    public final Account findAccount(String userName, IMNetwork protocol)
    {
        Enumeration enu = accounts.elements();
        while (enu.hasMoreElements())
        {
            Account account = (Account) enu.nextElement();
            if (account.getUser().toLowerCase().equals(userName.toLowerCase()) && (account.getProvider() == protocol))
            {
                return account;
            }
        }
        return null;
    }

    /**
     * Builds the contacts view first if it does not exist yet.
     */
    public final void addAccount(Account account)
    {
        ContactTreeCanvas gtc = uiManager.getContactsTree();
        if (gtc == null)
        {
            uiManager.initContacts();
        }

        // contains and addElement run under the vector's lock, so concurrent adds cannot insert
        // the same account twice; listeners are still told of the account even when it was already
        // present.
        synchronized (accounts)
        {
            if (!accounts.contains(account))
            {
                accounts.addElement(account);
            }
        }

        Enumeration enu = listeners.elements();
        while (enu.hasMoreElements())
        {
            AccountListManager panel = (AccountListManager) enu.nextElement();
            panel.addSession(account);
        }
    }

    /**
     * Removing an absent account leaves the vector unchanged, yet every listener still receives
     * removeSession.
     */
    public final void removeAccount(Account account)
    {
        accounts.removeElement(account);

        Enumeration enu = listeners.elements();
        while (enu.hasMoreElements())
        {
            AccountListManager panel = (AccountListManager) enu.nextElement();
            panel.removeSession(account);
        }
    }

    /**
     * A listener that is already registered is ignored, so each one is notified once per change.
     */
    public final void addListener(AccountListManager l)
    {
        if (!listeners.contains(l))
        {
            listeners.addElement(l);
        }
    }

    public final void removeListener(AccountListManager l)
    { listeners.removeElement(l); }

    public final String getVersion()
    { return version; }

    public final Object getLock()
    { return lock; }

    public final synchronized boolean abortRequested()
    { return aborted; }

    /**
     * hubTask is stored as is; true marks the abort that abortRequested reports.
     */
    public final synchronized void setAborted(boolean hubTask)
    { aborted = hubTask; }

    public final synchronized LanguageDownloader getNotifier()
    { return notifier; }

    public final synchronized EmoticonLoader getHistory()
    { return history; }

    public final Vector getPendingMessages()
    { return queue; }

    public final synchronized UserAccount getCurrentAccount()
    { return currentAccount; }

    /**
     * Replacing the current account also rewrites the login and edit forms through
     * refreshLoginFields.
     */
    public final synchronized void sendAccountUpdate(UserAccount acct)
    {
        currentAccount = acct;
        refreshLoginFields();
    }

    /**
     * With no current account, nothing changes. Otherwise panel 11's username, password,
     * silent-login and remember fields and the "edit_ralnerex" screen's password, confirmation,
     * email and newsletter fields are filled from it, and then the accounts state is told of the
     * change.
     */
    public final void refreshLoginFields()
    {
        if (currentAccount != null)
        {
            ((TextInputField) uiManager.getPanel(11).getPage().findItem("username")).setText(currentAccount.getUser());
            ((TextInputField) uiManager.getPanel(11).getPage().findItem("password")).setText(currentAccount.getPassword());
            ((CheckBox) uiManager.getPanel(11).getPage().findItem("silentlogin")).setChecked(currentAccount.isInvisible());
            ((CheckBox) uiManager.getPanel(11).getPage().findItem("remember")).setChecked(currentAccount.isAvailable());

            StyledWidget tp = uiManager.findScreen("edit_ralnerex");
            ((TextInputField) tp.findItem("password")).setText(currentAccount.getPassword());
            ((TextInputField) tp.findItem("password2")).setText(currentAccount.getPassword());
            ((TextInputField) tp.findItem("email")).setText(currentAccount.getStatusMessage());
            ((CheckBox) tp.findItem("newsletter")).setChecked(currentAccount.isOnline());

            uiManager.getAccountsState().onActiveAccountChanged(currentAccount);
        }
    }

    public final TreeNode getContactList()
    { return contactList; }

    /**
     * Has an effect only when a connection tester was started, which the constructor does only on
     * the reset path.
     */
    public final void abortLoader()
    {
        if (loader != null)
        { loader.abort(); }
    }

    /**
     * Package-level static access to the navigator, the same object getNavigator returns.
     */
    static ProtocolEventHandler navigatorOf(AppCore core)
    { return core.navigator; }
}
