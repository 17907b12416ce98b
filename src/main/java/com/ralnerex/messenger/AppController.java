/*
 * Acts as the single client-wide object: create() builds it once, and the constructor wires
 * settings, contact persistence, chat state, push, ad layout and the UI managers in a fixed order,
 * waiting on the PauseGate between steps. resumeSession() then either restores a stored session by
 * queuing a LoginTask2, or wipes the record stores and shows the key-test or connection-test
 * screen. It owns the IM session list (Buddy objects), the contact item tree, the master account
 * and the server connection. Login callbacks (onLoginCompleted, onMasterLoginError2) move the UI
 * to the contacts screen or back to the first screen. The static lock guards connection shutdown,
 * the provider-list rebuild and the one-time logged-out handling, while sessionLock guards the
 * current target.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.AdManager;
import unnamed.AppCanvas;
import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.Component;
import unnamed.Contact;
import unnamed.ContactDecorator;
import unnamed.ContactInserter;
import unnamed.DropDownItem;
import unnamed.EnumGrouper;
import unnamed.FileBrowser;
import unnamed.LabelFirstComparator;
import unnamed.LifestreamList;
import unnamed.NameGrouper;
import unnamed.PromoCounter;
import unnamed.ServiceRegistry;
import unnamed.SessionController;
import unnamed.TreeNode3;
import unnamed.UiComponent;
import unnamed.UiEvent;
import unnamed.UiEventListener;
import unnamed.NameEditor;
import unnamed.TextItem2;
import unnamed.MainScreen;
import unnamed.ScreenId;
import unnamed.FileMessageLine;
import unnamed.ArrowSlider;
import unnamed.LoadingPanel;
import unnamed.TabBar;
import unnamed.UsernameFirstComparator;
import unnamed.Utils;
import unnamed.VideoCapture;
import unnamed.MessageDialog;
import unnamed.ViewScreen;
import unnamed.SoftKeyBar;
import unnamed.Comparer;
import unnamed.DeviceProfile;
import unnamed.TaskQueue;
import unnamed.ConfigTable;
import unnamed.ServerConfig;
import unnamed.SettingsStore;
import unnamed.RecordStoreUtil;
import unnamed.ServerConnection;
import unnamed.SessionListener;

/**
 * Central application object holding the services of the client.
 */
public final class AppController implements ContactCallback {

	// ---------------------------------------------------------------------
	// Constant
	// ---------------------------------------------------------------------

	/**
	 * Lock guarding the communicator and the logged-out handling.
	 */
	private static final Object lock = new byte[0];

	// ---------------------------------------------------------------------
	// Singleton
	// ---------------------------------------------------------------------

	/**
	 * Singleton instance.
	 */
	private static AppController instance;

	// ---------------------------------------------------------------------
	// Member Fields
	// ---------------------------------------------------------------------
	
	private final AvatarImageCache historyStore;

	/** The sessions. */
	private final Vector sessions = new Vector();

	/** The status listeners. */
	private final Vector listeners = new Vector();

	/**
	 * Built in the constructor, handed to the history store, the UI manager and every
	 * ServerConnection made by ensureCommunicator. destroy() sets it to null.
	 */
	private IncomingMessageHandler chatController;

	/** 
	 * Manager for UI events.
	 */
	private MainController uiManager;

	/**
	 * Created only when settings.isDpAllowed() holds, so getNotifier() may return null.
	 */
	private LifestreamList alertManager;
	
	/**
	 * Created only when settings.isDpAllowed() holds. It is told about the account and about each
	 * new session whose network supports groups, and it is registered as a contact status
	 * listener.
	 */
	private LifestreamSettingsPage pushManager;

	/** 
	 * The persistent application settings.
	 */
	private final AppSettings settings;

	/**
	 * Set in the constructor after the account is loaded. Most UI-facing methods dereference it,
	 * so they must not run after destroy().
	 */
	private MainScreen screenManager;

	/** The main canvas. */
	private final AppCanvas canvas;

	/**
	 * Contact tree whose grouping and ordering applyLayout rebuilds. getItemList() and
	 * getContactTree() both return this same object.
	 */
	private final TreeNode3 itemList = new TreeNode3(true);
	
	/**
	 * Source of the storage manager, the MIDlet-Version property and platformRequest.
	 */
	private final AppMIDlet midlet;

	/**
	 * Compared in resumeSession with the build number stored in settings; a mismatch wipes all
	 * record stores.
	 */
	private int buildNumber;

	/** Version number */
	private String version;

	/** Responsible for the communication to the server. */
	private ServerConnection communicator;

	/** User's account. */
	private MasterAccount account;

	/**
	 * Set only together with secondaryName through setNames.
	 */
	private String displayName;

	private String secondaryName;

	/**
	 * Built from the device profile and the shared SettingsFiles store.
	 */
	private PromoCounter notificationHandler;

	/**
	 * Ad area sized in the constructor: 90% of the screen width and half its height, for example
	 * 216 by 160 on a 240 by 320 screen.
	 */
	private final AdManager layout;
	             
	/**
	 * Cleared and refilled with exactly two requests (session login, then poll) by
	 * performMainLoginWithNetwork. The live Vector is handed out, not a copy.
	 */
	private final Vector pendingRequests = new Vector();

	/**
	 * Built from the server resource URL and the MIDlet version string.
	 */
	private final LanguageLoader clientInfo;

	/**
	 * Built from the same resource URL as clientInfo.
	 */
	private final ResourceDownloader stateStore;

	/** Whether connected. */
	private volatile boolean connected = false;

	/**
	 * Only read and written through isNetworkActive and setNetworkActive.
	 */
	private volatile boolean networkActive = false;

	/**
	 * setTimer cancels any previous timer before storing a new one, and onMasterLogin cancels it,
	 * so at most one timer is kept here.
	 */
	private Timer refreshTimer;

	/**
	 * Runs LoginTask2 for a restored session and PendingActionTask for banner updates.
	 */
	private final TaskQueue eventQueue;

	/**
	 * Sessions cached by network name and username.
	 */
	private Hashtable pendingSessions;

	/**
	 * Stored by setPendingAction and read by helper classes through getPendingActionOf.
	 */
	private Runnable pendingAction;

	/**
	 * At most one thread is kept: startLoginTask aborts the previous one before it starts a new
	 * one.
	 */
	private VersionCheckThread loginTask;

	/**
	 * Plain holder; no logic here depends on it.
	 */
	private Contact currentItem;
	/**
	 * Monitor for currentTarget, kept apart from this object's own monitor.
	 */
	private final byte[] sessionLock = new byte[0];
	/**
	 * Last target passed to setCurrentTarget.
	 */
	private Credentials currentTarget;
	/**
	 * Once set by useAltHost it is never cleared here, so every communicator created afterwards
	 * uses connection type 1 instead of 2.
	 */
	private volatile boolean altHost;
	
	/**
	 * Null when ServiceRegistry supplies no component; isPushSupported() and registerPush() test
	 * for that.
	 */
	private final SessionController pushRegistrar;

	/**
	 * Becomes true on the first onLoginCompleted and returns to false only in resetLoginState.
	 */
	private volatile boolean loggedIn;
	/**
	 * Holds the chat state that the item-list helpers update alongside itemList.
	 * getSessionDispatcher and getRecentChatManager both return it.
	 */
	private final ChatManager sessionDispatcher;
	/**
	 * Loads and saves the contact list and the account with its sessions.
	 */
	private final ContactListStore persistence;
	/**
	 * Gate that the startup steps wait on while the application is paused.
	 */
	private final PauseGate statsRecorder;
	/**
	 * Checked twice in onLoggedOut, the second time under the static lock, so the contacts screen
	 * and the age/gender offer happen once per login cycle. resetLoginState clears it.
	 */
	private volatile boolean loggedOutHandled = false;

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------

	/**
	 * Creates a new <code>AppController</code> instance. This method is only
	 * accessed from {@link #create(AppCanvas, AppMIDlet)}.
	 * 
	 * @param canvas main canvas instance
	 * @param midlet Main class from where the whole app started.
	 * @param statsRecorder gate waited on between the startup steps
	 */
	private AppController(AppCanvas canvas, AppMIDlet midlet, PauseGate statsRecorder) {
		// Assigning the instance fields with the passed parameters
		this.canvas = canvas;
		// The midlet must be stored before createHistory and getDevice-based calls run below.
		this.midlet = midlet;
		this.statsRecorder = statsRecorder;   
		
		// Created first so it exists before tryStartSession enqueues on it later.
		this.eventQueue = new TaskQueue();

		// Must exist before chatController is built, because the handler receives it through
		// setHistoryStore.
		historyStore = createHistory();
		
      	// One codec and one file store are shared by the contact list persistence, the chat
      	// manager and the notification handler.
      	ContactXmlCodec serializer = new ContactXmlCodec();
      	SettingsFiles store = new SettingsFiles();
      		
		persistence = new ContactListStore(serializer, store);
		// The ChatManager gets a MessageSaver bound to this controller as its message callback.
		sessionDispatcher = new ChatManager(this, createListener(), null, store, serializer);
		notificationHandler = new PromoCounter(getDeviceInfo(), store);
		
		// shared UI instances
		UiToolkit uitoolkit = UiToolkit.getInstance();
		
		// Push
		Component primeComponent = ServiceRegistry.getInstance().getComponent();
		// Push support depends only on whether the service registry has a component.
		if (primeComponent != null) {
			pushRegistrar = new SessionController(this, midlet, primeComponent, canvas);
		}
		else {
			pushRegistrar = null;
		}

		// Load the settings
		this.settings = new AppSettings();
		// Loads settings without touching widgets; the Settings screen does not exist yet, so
		// applyUiSettings runs later.
		applySettings(false);
		// Each waitWhilePaused blocks until the gate is released, so a pause holds startup between
		// steps.
		statsRecorder.waitWhilePaused();
		// Sets account and the stored sessions. It runs before pushManager exists, so those
		// silently added sessions are not passed to pushManager from addSessionNotify.
		loadSavedAccounts();

		statsRecorder.waitWhilePaused();
        
        // Building the ad layout
		int width = 90 * AppCanvas.getScreenWidth() / 100;
		int height = AppCanvas.getScreenHeight() / 2;
		layout = new AdManager(width, height);
		
		statsRecorder.waitWhilePaused();
		if (settings.isDpAllowed()) {
			this.pushManager = new LifestreamSettingsPage(this, persistence, uitoolkit);
			// The account is non-null only if loadSavedAccounts found a stored username and
			// password.
			if (account != null) {
				pushManager.onSettingsChanged(account);
			}
		}
		
		statsRecorder.waitWhilePaused();
		// Needs settings and the storage manager; the file browser shares both.
		uiManager = new MainController(this, uitoolkit, uitoolkit, midlet.getStorageManager(), new FileBrowser(settings, midlet.getStorageManager()), midlet);
		screenManager = new MainScreen(this, persistence, uitoolkit, midlet, PauseGate.getInstance());	 
        // Initializing views
		statsRecorder.waitWhilePaused();
		// Views must be initialised before the soft keys, refreshViews and the contact list are
		// used below.
		screenManager.init();
		this.chatController = new IncomingMessageHandler(this, uitoolkit, getDeviceInfo(), persistence);
		chatController.setHistoryStore(historyStore);
		// Same setting as the pushManager check above; the lifestream list and the listener
		// registration come together.
		if (settings.isDpAllowed()) {
			this.alertManager = new LifestreamList(this);
			addListener(pushManager);
		}
		
		screenManager.getSoftKeys().init();
        refreshViews();
        // With a contact list on screen, the view options go to it; otherwise the item tree is
        // regrouped directly.
        if (screenManager.getContactsList() != null) {
			screenManager.getContactsList().setContactViewOptions(settings.getContactSort(), settings.getNameShow(), settings.isHideOfflineContacts());
        }
		else {
			applyLayout(settings.getContactSort(), settings.getNameShow());
		}
		// Constructing the version number
		getDeviceInfo();
		// Version string example: with no MIDlet-Version property and build 120 it reads "version
		// 3.3 build 120".
		buildNumber = DeviceProfile.getBuildNumber();
		String midletVersion = midlet.getProperty("MIDlet-Version");
		if (midletVersion == null) {
			midletVersion = "3.3";
		}
		version = "version " + midletVersion + " build " + buildNumber;
		
		// The UI manager needs the screen manager, settings and chat handler before any events
		// reach it.
		uiManager.attachScreen(screenManager, settings, chatController);
		// the stored volume and vibration apply from the start, not only once Settings opened
		applyUiSettings();
		// the stored network list, or the default one, until the server sends its own
		setUsername(settings.getProvidersName());
		
		// Initializing the client and the state info
		clientInfo = new LanguageLoader(ServerConfig.getInstance().getResourceUrl(), midletVersion);
		stateStore = new ResourceDownloader(ServerConfig.getInstance().getResourceUrl());
		
		// Lets the UI manager hear push registrar events.
		if (pushRegistrar != null) {
			pushRegistrar.addListener(uiManager);
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("RMS list: ").append(RecordStoreUtil.listStores());
	}

	/**
	 * Callback through which the chat manager reports messages back to this controller.
	 */
	private MessageCallback createListener() {
		return new MessageSaver(this);
	}

	// ---------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------

	public final void resumeSession() {
		statsRecorder.waitWhilePaused();
		// A stored session is resumed only after a passed connection test and on the same build; a
		// fresh install or a new build takes the else path.
		if (settings.isConnectionTested() && settings.getBuildNumber() == buildNumber) {
			boolean valid = tryStartSession();
			statsRecorder.waitWhilePaused();
			// In share mode with a successful restore the first-screen decision is skipped,
			// leaving the share flow in charge.
			if (!(midlet.isShareMode() && valid)) {
				UiToolkit.getInstance().clearLayout();
				uiManager.handleFirstScreenDecision(false, false);
			}
		}
		else {
			// clean up previous version/installation
			statsRecorder.waitWhilePaused();
			// Removes every record store, including the stored accounts and settings from earlier
			// builds.
			RecordStoreUtil.deleteAllStores();
			
			// reset the user and the application settings
			settings.resetUserData();
			
			// init the canvas
			statsRecorder.waitWhilePaused();
			ScreenId result;
			// Uninitialised soft keys lead to the key-test warning; otherwise the connection test
			// starts, and showStartupView launches its thread.
			if (!screenManager.getSoftKeys().isInitialized()) {
				result = ScreenId.KEYTEST_WARNING;
			}
			else {
				result = ScreenId.CT_IN_PROGRESS;
			}
			statsRecorder.waitWhilePaused();
			screenManager.showScreen(result, true);
		}

		statsRecorder.waitWhilePaused();
		// Starts the login thread only when the connection-test screen is current.
		showStartupView();
	}
	
	private boolean tryStartSession()
	{
		// Restoring requires stored contacts and an account carrying both the master hash and the
		// client hash. If either is missing, the midlet is told that there is no saved session.
		Vector holdingSessions = persistence.loadContacts(this);
		MasterAccount restoredAcount = getAccount();
		boolean haveSessions = holdingSessions != null && !holdingSessions.isEmpty();
		boolean haveAccount = restoredAcount != null && (account.getHash() != null && account.getClientHash() != null);
		if (haveSessions && haveAccount) {
			screenManager.openContacts();

			// Each stored contact is put back into the item tree and dropped from the chat state
			// before login is queued.
			for (int i = 0; i < holdingSessions.size(); i++) {
				Contact message = (Contact)holdingSessions.elementAt(i);
				removeMessage(message);
			}
			
			// try to startup the session based on the stored account
			eventQueue.enqueue(new LoginTask2(this, restoredAcount));
			return true;
		}
		
		midlet.onNoSavedSession();
		return false;
	}

	private AvatarImageCache createHistory()
	{
		// Either the device's default cache limits, or at most 10 entries and 500 * 1024 = 512000
		// bytes.
		if (getDeviceInfo().useDefaultAvatarCache())
		{
			return new AvatarImageCache(this);
		}
		int maxEntries = 10;
		int maxBytes = 500 * 1024;
		
		return new AvatarImageCache(this, maxEntries, maxBytes, 100000);
	}

	private void showStartupView()
	{
		StringBuffer message = new StringBuffer();
		message.append("onCreate() called...current view: ").append(screenManager.getCurrentScreen());
		uiManager.refreshAvatar();
		statsRecorder.waitWhilePaused();
		if (screenManager.getCurrentScreen() == ScreenId.CT_IN_PROGRESS) {
			statsRecorder.waitWhilePaused();
			startLoginTask();
		}
		message = new StringBuffer();
		message.append("Device:").append(midlet.getStorageManager());
	}

	/**
	 * Loads the saved accounts info from RMS (if present).
	 */
	private synchronized void loadSavedAccounts() {
		try {
			// Reads the "acc_info" table. Any exception is swallowed, leaving no account and no
			// sessions restored.
			ConfigTable recordStore = openRecordStore("acc_info");
			String username = recordStore.getString("acc.usrnm", null);
			String password = recordStore.getString("acc.pwd", null);
			boolean paid = recordStore.getBoolean("paid", false);

			// Reading the account info from recordStore
			if (username != null && password != null) {
				MasterAccount theAccount = new MasterAccount(username,password);
				theAccount.setHash(recordStore.getString("acc.master_hash", null));
				theAccount.setClientHash(recordStore.getString("acc.client_hash", null));
				theAccount.setDisplayName(recordStore.getString("acc." + SettingKeys.displayName, null));
				theAccount.setPaid(paid);
				// The limit level and low-data mode are static on MasterAccount, so they apply to
				// all account objects.
				MasterAccount.setLimitLevel(recordStore.getInt("acc." + SettingKeys.lfsLimit, -1));
				MasterAccount.setLowDataMode(recordStore.getBoolean("acc." + SettingKeys.lowData, false));

				//Restoring the user's IM identities
				Vector list = recordStore.getList("acc.im");
				// Each entry is a Hashtable with the keys "ntwk" and "usrnm" and an lfsEnabled
				// flag; only the exact string "true" enables it.
				if (list != null && !list.isEmpty()) {
					for (int i = 0; i < list.size(); i++) {
						Hashtable map = (Hashtable)list.elementAt(i);
						String network = (String) map.get("ntwk");
						String usid = (String) map.get("usrnm");
						boolean pushEnabled = "true".equals(map.get(SettingKeys.lfsEnabled));
						Network provider = Network.findNetwork(network, true);
						// Entries whose network resolves to UNKNOWN are skipped rather than added
						// as sessions.
						if (provider == Network.UNKNOWN) {
							StringBuffer buffer = new StringBuffer();
							buffer.append("Ignoring account: ").append(usid).append(": ").append(network);
						}
						else {
							Buddy session = new Buddy(provider, usid, true);
							session.setPendingAuth(pushEnabled);
							// Added silently: no listener calls and no screen updates, since the
							// screens are not built yet.
							addSessionNotify(session, true);
						}
					}
				}
				setAccount(theAccount);
			}
			// Runs on every successful read, with or without a stored account; it is skipped only
			// when an exception occurred earlier.
			clearRecentChats();
		} catch (Exception e) {
		}
	}

	private static ConfigTable openRecordStore(String s) {
		return SettingsStore.loadSettings(s);
	}

	private static void clearRecentChats() {
		try {
			// A failure to delete is ignored.
			RecordStoreUtil.deleteIfExists("recentchats");
		} catch (Exception e) {
		}
	}

	public static DeviceProfile getDeviceInfo() {
		// Reaches the device profile through the AppMIDlet singleton, so it works without an
		// AppController instance.
		return AppMIDlet.getInstance().getStorageManager();
	}
	
	private DeviceProfile getDevice() {
		return midlet.getStorageManager();
	}

	public static long currentTimeMillis() {
		return AppCanvas.getCurrentTime();
	}
	
	/**
	 * Getter for the main singleton instance. If it hasn't been created yet,
	 * throws an <code>IllegalStateException</code>. In this case,
	 * {@link #create(AppCanvas, AppMIDlet)} should be called.
	 * 
	 * @return the single instance of <code>AppController</code>
	 * @throws IllegalStateException if the <code>AppController</code> hasn't
	 *                      been created yet
	 */
	public static synchronized AppController getInstance2() {
		// Callers must go through create() first; getInstance() delegates here and throws the same
		// way.
		if (instance == null) {
			throw new IllegalStateException("getInstance(AppCanvas ac) " +
			"should be called first");
		}
		return instance;
	}

	public static AppController getInstance() {
		return getInstance2();
	}

	/**
	 * Creates the singleton instance of {@link AppController}. If it's already
	 * been created before, no change is made.
	 * 
	 * @param ac          the <code>AppCanvas</code> instance to use
	 * @param theMidlet   the <code>AppMIDlet</code>
	 */
	public static synchronized AppController create(AppCanvas ac, AppMIDlet theMidlet) {
		// Synchronized and guarded by null, so repeated calls return the first instance and ignore
		// their arguments.
		if (instance == null) {
			instance = new AppController(ac, theMidlet, PauseGate.getInstance());
		}
		return instance;
	}

	/**
	 * Checks whether the singleton instance has been created.
	 * 
	 * @return <code>true</code> if and only if {@link #create(AppCanvas, AppMIDlet)}
	 *            has been called before
	 */
	public static synchronized boolean isCreated() {
		return instance != null;
	}

	/**
	 * Used to explicitly dispose of the singleton instance.
	 */
	public static synchronized void destroy() {
		// Drops the UI references held by the old object, and the next create() builds a fresh
		// controller.
		if (instance != null) {
			instance.uiManager = null;
			instance.screenManager = null;
			instance.chatController = null;
			instance = null;
		}
	}

	/**
	 * Stores the given value in the account. If the selected language has not
	 * been saved to the server profile yet, it is saved through the communicator.
	 * 
	 * @param language user&rsquo;s logged-in language
	 */
	private void applyLanguage(String language) {
		// Stores the argument as the account hash; onMasterLogin passes the account's own hash
		// here.
		account.setHash(language);
		// Saves the profile language only once: after the first send the flag is persisted.
		// "en_US" is sent as "lang=en-US".
		if (!settings.isProfileLangSaved() && settings.getLanguage() != null) {
			getCommunicator().sendSaveProfile(account,
					"lang=" + settings.getLanguage().replace('_', '-'));
			settings.setProfileLangSaved(true);
			saveSettings();
		}
		// Reads the field once into a local, so a concurrent shutdown cannot null it between the
		// check and the call.
		ServerConnection com = communicator; 
		if (com != null) {
			com.sendEaGetProfile();
		}
		layout.setRefreshEnabled(true);
	}

	public final AdManager getLayout() {
		return layout;
	}

	public final void refreshViews() {
		ViewScreen softKeys = screenManager.getSoftKeys();
		// Only a SoftKeyBar implementation is resized; other soft key views are left as they are.
		if (softKeys instanceof SoftKeyBar) {
			((SoftKeyBar)softKeys).resize();
		}
		screenManager.getSearchField().refreshLayout();
	}

	public final void prepareCommand() {
		// The standard pack is always loaded first with false, then every configured pack with
		// true.
		EmoticonManager.loadPack("/standard.eep", false);
		Vector packs = settings.getEmoticonPacks();
		for (int i = 0; i < packs.size(); i++) {
			EmoticonManager.loadPack((String) packs.elementAt(i), true);
		}
	}

	/**
	 * Result codes: 3 for an equal session already in the list, 2 for an empty username or
	 * password, 1 when the network rejects the username, 0 otherwise. The duplicate check runs
	 * first, so a duplicate with an empty password still yields 3.
	 */
	public static int validateSession(Buddy session) {
		String usrnm = session.getUsername();
		String pwd = session.getPassword();
		Network ntwk = session.getProvider();
		Enumeration e = getInstance2().getSessionList().elements();
		while (e.hasMoreElements()) {
			Buddy s = (Buddy) e.nextElement();
			if (s.equals(session)) {
				return 3;
			}
		}
		if (usrnm.length() < 1 || pwd.length() < 1) {
			return 2;
		}
		if (!ntwk.canUse(usrnm)) {
			return 1;
		}
		return 0;
	}

	public final void sendStatusUpdate()
	{
		ServerConnection com = communicator;
		// Nothing is sent while the account is invisible.
		if (account != null && account.getOverallStatus() == PresenceStatus.INVISIBLE) {
			return;
		}
		if (account != null && account.hasCustomMessage() && com != null) {
			// Sessions on a network where isGtalk() holds get their status message resent before
			// the overall status switches to AWAY.
			for (int i = 0; i < sessions.size(); i++) {
				Buddy s = (Buddy) sessions.elementAt(i);
				if (s.getProvider().isGtalk()) {
					notifySessionStatus(s);
				}
			}
			
			account.setOverallStatus(PresenceStatus.AWAY);
			com.sendStatus(account);
			// Clearing the login flags lets the next onLoginCompleted show the contacts screen
			// again.
			resetLoginState();
		}
	}

	private void resetLoginState() {
		loggedOutHandled = false;
		loggedIn = false;		
	}

	public final void notifySessionStatus(final Buddy session) {
		ServerConnection com = communicator;
		// Dereferences account first, so it requires a non-null account. Sends only when the
		// session's status text ends with the custom message and the account is not invisible.
		if (account.hasCustomMessage() && session.getStatusText().endsWith(account.getCustomMessage(false)) && account.getOverallStatus() != PresenceStatus.INVISIBLE && com != null) {
			com.sendStatusMessage(session, PresenceStatus.AWAY, account.getCustomMessage(false));
		}
	}

	public final void reloadLayout() {
		applyLayout(settings.getContactSort(), settings.getNameShow());
	}
	
	/** adjusts item list to contact list settings */ 
	public final void applyLayout(int contactSort, int showName) {
		Comparer nameComparator = null;
		// showName 0 sorts label first, 1 username first; any other value leaves the comparator
		// null.
		switch (showName) {
		case 0:
			nameComparator = new LabelFirstComparator();
			break;
		case 1:
			nameComparator = new UsernameFirstComparator();
			break;
		}

		// The leaves are taken before clear() and re-added one by one under the new grouping. A
		// contactSort other than 0, 1 or 2 keeps the previous grouping.
		Vector items = itemList.getLeaves();
		itemList.clear();
		// Notifications are suppressed while the items are re-added, and turned back on once all
		// are in.
		itemList.setSuppressNotify(true);
		switch (contactSort) {
		case 0:
			itemList.setGrouping(new ContactInserter(nameComparator), false);
			itemList.notifyChanged();
			break;
		case 1:
			itemList.setGrouping(new NameGrouper(nameComparator), false);
			itemList.notifyChanged();
			break;
		case 2:
			itemList.setGrouping(new EnumGrouper(nameComparator), false);
			itemList.notifyChanged();
			break;
		}
		for (Enumeration it = items.elements(); it.hasMoreElements();) {
			itemList.addItem((Contact) it.nextElement());
		}
		itemList.setSuppressNotify(false);

		// After regrouping, the first entry of the visible list is selected.
		if (screenManager.getContactsList() != null) {
			screenManager.getContactsList().selectFirst();
		}
	}

	public final AppCanvas getCanvas() {
		return canvas;
	}

	public final MainScreen getViewManager() {
		return screenManager;
	}

	public final synchronized ServerConnection getCommunicator() {
		return communicator;
	}

	public final synchronized void setCommunicator(ServerConnection communicator) {
		this.communicator = communicator;
	}

	public final synchronized void ensureCommunicator() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("checkCommunicator() com == ").append(communicator);
		// Created lazily and reused until shutdownConnection clears it.
		if (communicator == null) {
			// Creates a new Communicator instance
			communicator = new ServerConnection(this, getConnectionType(), chatController);
		}
	}

	private int getConnectionType() {
		// 1 after useAltHost, 2 otherwise.
		return altHost ? 1 : 2;
	}

	public final AppSettings getSettings() {
		return settings;
	}

	public final SessionListener getChatManager() {
		return chatController;
	}

	public final UiEventListener getUiManager() {
		return uiManager;
	}

	public final Vector getSessions(boolean onlySubscribed) {
		// Without filtering, the live session Vector is returned, so callers see later changes.
		// With filtering, a new Vector holds only sessions that are valid and subscribed.
		if (!onlySubscribed) {
			return getSessionList();
		}
		Vector subscribed = new Vector();
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			Buddy s = (Buddy) e.nextElement();
			if (s.isValid() && s.isSubscribed()) {
				subscribed.addElement(s);
			}
		}
		return subscribed;
	}

	public final boolean hasOtherSessions(Buddy session) {
		Vector connectedSessions = getSessionsByStatus(2);
		// True unless exactly one session has status 2 and it is this one; with no sessions at
		// status 2 the size is 0, so it returns true.
		return connectedSessions.size() != 1 || connectedSessions.firstElement() != session;
	}

	private Vector getSessionsByStatus(int status) {
		Vector filtered = new Vector();
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			Buddy session = (Buddy) e.nextElement();
			if (session.getStatus() == status) {
				filtered.addElement(session);
			}
		}
		return filtered;
	}

	public final synchronized Vector getSessionList() {
		return sessions;
	}

	public final boolean canAddBuddy() {
		boolean connected = false;
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			Buddy s = (Buddy) e.nextElement();
			// True as soon as one session has status 2 on a network that supports login.
			if (s.getStatus() == 2 && s.getProvider().supportsLogin()) {
				connected = true;
				break;
			}
		}
		return connected;
	}

	public final boolean areAllAccountsDisabled() {
		boolean allIdle = true;
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			Buddy s = (Buddy) e.nextElement();
			// An empty session list counts as all idle and returns true.
			if (s.getStatus() != 0) {
				allIdle = false;
				break;
			}
		}
		return allIdle;
	}

	/**
	 * Find user account.
	 * 
	 * @param username Username of account.
	 * @param provider Network of account.
	 * @return The session, if any.
	 */
	public final Buddy findSession(String username, final Network provider) {
		return findSession(username, provider, false);
	}    

	/**
	 * Find user account. Optionally, find the session for a contact. Set 
	 * <code>findContacts</code> to <code>true</code> to include contacts in the 
	 * search. 
	 *   
	 * @param username Username of account.
	 * @param provider Network of account.
	 * @param findContacts Flag to also find contact sessions. 
	 * @return The session, if any.
	 */
	public final synchronized Buddy findSession(String username, final Network provider, boolean findContacts) {
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			Buddy session = (Buddy) e.nextElement();
			// Temporary sessions are skipped unless findContacts is set. The username is compared
			// ignoring case, and the provider by reference; the first match wins.
			if (findContacts || !session.isTemporary()) {
				if (session.getUsername().toLowerCase().equals(username.toLowerCase()) && session.getProvider() == provider) {
					return session;
				}
			}
		}	    
		return null;
	}

	public final void addSession(Buddy s) {
		addSessionNotify(s, false);
	}

	public final void addSessionNotify(Buddy s, boolean silently) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("addSession called with: ").append(s).append(", silently: ").append(silently);
		synchronized (sessions) {
			// Equality follows Buddy.equals. A temporary equal session is replaced by the new one;
			// a non-temporary equal one stays, and the new object is not added.
			int index = sessions.indexOf(s);
			Buddy existingSession = null;
			if (index != -1) {
				existingSession = (Buddy) sessions.elementAt(index);
			}
			if (existingSession != null && existingSession.isTemporary()) {
				sessions.removeElement(existingSession);
			    existingSession = null;
			}
			if (existingSession == null) {
				sessions.addElement(s);
			}
			// The listener is attached to the passed object even when an equal session was already
			// present.
			s.addStatusListener(this);
			if (pushManager != null && s.getProvider().isGroupSupported()) {
				pushManager.onSettingsChanged(s);
			}
		}
		// Silent adds skip listener notification and the screen and display-name updates.
		if (silently) {
			return;
		}

		buffer = new StringBuffer();
		buffer.append("addSession notify listeners: ").append(listeners);
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((ContactStatusListener) e.nextElement()).onContactOnline(s);
		}
		screenManager.ensureContactsTree();

		screenManager.updateLifestream(true);
		updateDisplayName();
	}

	public final void removeSession(Buddy s) {
		// Listeners are told about the removal even if the session was not in the list.
		sessions.removeElement(s);

		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((ContactStatusListener) e.nextElement()).onContactOffline(s);
		}
		updateDisplayName();
	}

	public final LifestreamSettingsPage getPushManager() {
		return pushManager;
	}

	public final void addListener(ContactStatusListener listener) {
		// A listener is kept only once, so repeated registration does not double notifications.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public final void removeListener(ContactStatusListener listener) {
		listeners.removeElement(listener);
	}

	public final void addMessageToHistory(Contact message) {
		// A decorator is unwrapped so the underlying contact leaves the recent chats and the list.
		if (message instanceof ContactDecorator) {
			// handle decorator by retrieving the target
			message = ((ContactDecorator) message).getTarget();
		}
		sessionDispatcher.getChatState().removeChat(message);
		getItemList().removeItem(message);
	}

	/**
	 * Removes the session from the cache by accessing it through
	 * the combination of network name and the username.
	 * 
	 * @param networkName name of network
	 * @param username    username of the account
	 * @return the {@link Buddy} mapped to those exact values, 
	 *         <code>null</code> if not found
	 * @see #putSessionByKey(String, String, Buddy)
	 */
	public final Buddy findStoredSession(String networkName, String username) {
		if (pendingSessions == null) {
			return null;
		}
		// Keys are the network name, a colon and the lower-cased username, so ("net", "Bob") looks
		// up "net:bob". The entry is removed on lookup, and the table is dropped once empty.
		Buddy result = (Buddy) pendingSessions.remove(networkName + ':' + username.toLowerCase());
		if (pendingSessions.isEmpty()) {
			pendingSessions = null;
		}
		return result;
	}

	/**
	 * Adds a session to the temporary cache by indexing it by network and
	 * username of the account.<br>
	 * 
	 * <code>username</code> is case-insensitive and stored 
	 * in lower-case in this hashtable.
	 *  
	 * @param networkName name of the network of the session
	 * @param username username of the session
	 * @param session session to be stored
	 * @see #findStoredSession(String, String)
	 */
	public final void putSessionByKey(String networkName, String username, Buddy session) {
		// A null username stores nothing; the table is created on first use.
		if (username != null) {
			pendingSessions = pendingSessions == null ? new Hashtable() : pendingSessions; 
			pendingSessions.put(networkName + ':' + username.toLowerCase(), session);
		}
	}

	public final String getVersion() {
		return version;
	}

	public static Object getLock() {
		return lock;
	}

	public final synchronized boolean isOnline() {
		return connected;
	}

	public final synchronized void setOnline(boolean to) {
		connected = to;
	}

	public final synchronized LanguageLoader getClientInfo() {
		return clientInfo;
	}

	public final synchronized ResourceDownloader getStateStore() {
		return stateStore;
	}

	public final Vector getPendingRequests() {
		return pendingRequests;
	}

	public final synchronized MasterAccount getAccount() {
		return account;
	}

	public final synchronized void setAccount(MasterAccount account) {
		this.account = account;
	}

	/** Returns Feedback URL according to current client */
	private String buildFeedbackUrl() {
		StringBuffer url = new StringBuffer("http://www.feedback.example/feedback/im.php?IM_platform=J2ME");
		// Each parameter value is URL-encoded. A null language or username becomes the text "null"
		// through String.valueOf.
		url.append("&").append("IM_build").append("=").append(Utils.urlEncode(getInstance2().getVersion()));
		url.append("&").append("IM_client_lang").append("=").append(Utils.urlEncode(String.valueOf(getSettings().getLanguage())));
		if (account != null) {
			url.append("&").append("IM_ebuddyid").append("=").append(Utils.urlEncode(String.valueOf(account.getUsername())));
		}

		return url.toString();
	}

	public final void updateBanner(final String subject) {
		// Runs later on the event queue with the given subject.
		eventQueue.enqueue(new PendingActionTask(this, subject));
	}

	/** Stores the enabled provider names and refreshes the provider lists. */
	public final void setUsername(String providersName) {
		Network.setEnabledNetworks(providersName);
		getSettings().setProvidersName(providersName);
		// refresh protocol combos
		refreshProviderLists();
	}

	private void refreshProviderLists() {
		// Rebuilt under the static lock so concurrent callers do not interleave clear and add on
		// the drop-downs.
		synchronized (getLock()) {
			DropDownItem[] combos = new DropDownItem[] {
					(DropDownItem) screenManager.findItem("addaccount_ea").findChildByName("provider"),
					(DropDownItem) screenManager.findItem("edit_network").findChildByName("provider") };
			for (int i = 0; i < combos.length; i++) {
				combos[i].getDropList().clear();
			}
			// Both drop-downs get the same options: each network that is not disabled, labelled by
			// its label and carrying the Network as its value.
			for (Enumeration e = Network.elements(); e.hasMoreElements();) {
				Network network = (Network) e.nextElement();
				if (network.isDisabled()) {
					continue;
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("provider: ").append(network);
				for (int i = 0; i < combos.length; i++) {
					combos[i].getDropList().addOptionWithValue(network.getLabel(), network);
				}
			}
			// The first option is selected and the selection is announced, so dependent fields
			// update.
			for (int i = 0; i < combos.length; i++) {
				DropDownItem combo = combos[i];
				combo.selectIndex(0);
				combo.notifySelection();
			}
		}
	}

	public final TreeNode3 getItemList() {
		return itemList;
	}

	public final synchronized void startLoginTask() {
		// The progress bar on the connection-test screen is reset to 0 before a new thread starts.
		LoadingPanel waitPanel = (LoadingPanel) screenManager.getScreenState(ScreenId.CT_IN_PROGRESS).getContent();
		waitPanel.getProgress().setProgress(0);
		// Aborts any running thread, so two version checks never run at once.
		stopLoginTask();
		loginTask = new VersionCheckThread(this, waitPanel);
		loginTask.start();
	}

	public final synchronized void stopLoginTask() {
		if (loginTask != null) {
			loginTask.abort();
			loginTask = null;
		}
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getSecondaryName() {
		return secondaryName;
	}

	public final void setNames(String displayName, String secondaryName) {
		this.displayName = displayName;
		this.secondaryName = secondaryName;
	}

	public final void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
	}

	public final Timer getTimer() {
		return refreshTimer;
	}

	public final void setTimer(Timer refreshTimer) {
		// Cancels the old timer first, so replacing one never leaves it running.
		cancelTimer();
		this.refreshTimer = refreshTimer;
	}

	public final synchronized void cancelTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public final boolean isNetworkActive() {
		return networkActive;
	}

	public final void setNetworkActive(boolean networkActive) {
		this.networkActive = networkActive;
	}

	public final Contact getCurrentItem() {
		return currentItem;
	}

	public final void setCurrentItem(Contact currentItem) {
		this.currentItem = currentItem;
	}

	public final LifestreamList getNotifier() {
		return alertManager;
	}

	public final AvatarImageCache getHistory() {
		return historyStore;
	}

	public static int updateAgeGenderRecord(final AppSettings settingsObject) {
		int results = 0;
		// Returns 0 for no action, 1 when a prompt is due and the counter was advanced, and 2 once
		// the counter has reached 10.
		long startTime = settingsObject.getTime();
		int counter = settingsObject.getCounter();
		int age = settingsObject.getAge();
		// Requires counter >= 0, age 0 and a start time. setAgeAndGender sets counter and time to
		// -1, which stops this record for good.
		if (counter > -1 && age == 0 && startTime > 0) {
			long nowTime = currentTimeMillis();
			// 172800000 ms is 48 hours before the first prompt; 86400000 ms is 24 hours between
			// later ones. Example: counter 0, 49 hours since start gives 1, time set to now and
			// counter 1.
			if (counter == 0 && nowTime-startTime > 172800000L || counter > 0 && nowTime-startTime > 86400000L) {
				results = counter < 10 ? 1 : 2;
				// At counter 10 neither time nor counter changes, so every later call past 24
				// hours returns 2.
				if (counter < 10) {
					settingsObject.setTime(nowTime);
					counter += 1;
					settingsObject.setCounter((byte)counter);
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("[Age Gender record on subsequent login: new time").append(nowTime).append("; latest counter = ").append(counter).append("] ");
			}
		}
		return results;		
	}

	public final void onMasterLoginError2(boolean invalidPassword, String error) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("onMasterLoginError() with masterInvalidated: ").append(invalidPassword).append(", error: ").append(error);
		// handle error
		shutdownConnection();
		// signed out: the network list leads to the sign-in form again
		resetLoginState();

		// Only a rejected master password clears the sessions, the preferences and the account.
		if (invalidPassword) {
			clearSessions();
		}
		uiManager.handleFirstScreenDecision(false, false);

		UiToolkit toolkit = UiToolkit.getInstance();
		boolean masterRejected = invalidPassword;
		// A rejected master shows the localized invalidation text; any other error shows the raw
		// error string.
		MessageDialog dialog = new MessageDialog("ea_login_invalidated", toolkit.lookup("%TXT_ALERT%"),
				masterRejected ? toolkit.lookup("%TXT_M_EA_LOGIN_INVALIDATED%") : error,
				"warning", 0, uiManager, null);
		uiManager.getDialogs().addItem(dialog);
	}

	final void clearSessions() {
		settings.resetPreferences();
		// Emptied under the Vector's monitor, the same one addSessionNotify uses.
		synchronized (sessions) {
			if (sessions != null) {
				sessions.removeAllElements();
			}
		}
		screenManager.getContactList().reloadSessions();
		setAccount(null);
	}

	/**
	 * Method to destroy the connection to the server and clears the
	 * communicator.
	 */
	public final void shutdownConnection() {
		// Stopping the connection
		synchronized (lock) {
			// The communicator is stopped and then cleared, so the next ensureCommunicator builds
			// a new one.
			if (communicator != null) {
				communicator.stop(true);
				setCommunicator(null);
			}
		}
	}

	public final void useAltHost() {
		// Only communicators created afterwards use the other connection type.
		altHost = true;
	}

	public final void setCurrentTarget(Credentials theSession) {
		synchronized (sessionLock) {
			// A Buddy target is also cached by key prefix and username, so findStoredSession can
			// retrieve it once.
			if (theSession instanceof Buddy) {
				Buddy session = (Buddy) theSession;
				putSessionByKey(session.getKeyPrefix(), session.getUsername(), session);
			}
			currentTarget = theSession;
		}
	}

	public final Credentials getActiveSession() {
		synchronized (sessionLock) {
			return currentTarget;
		}
	}

	public final SessionController getPushRegistrar() {
		return pushRegistrar;
	}

	public final void performMainLoginWithNetwork(Buddy session) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("performMainLoginWithNetwork() called with session: ").append(session);
		Vector requests = getPendingRequests();
		// Earlier requests are dropped, so the list holds only this login's two requests.
		requests.removeAllElements();
		ensureCommunicator();
		// Uses the account's overall status, or ONLINE when no account is set.
		PresenceStatus status = getAccount() != null ? getAccount().getOverallStatus() : PresenceStatus.ONLINE;
		setCurrentTarget(session);
		session.setStatus(1);
		requests.addElement(getCommunicator().sendSessionLogin(session, status, true));
		requests.addElement(getCommunicator().pollQueued());
	}

	public final String getDeviceModel() {
		return getDevice().getOperatorOverride();
	}

	public final String getLastKnownName() {
		String id = settings.getUserAgent();
		// The user agent is cached in settings; a downloaded value is stored only when it is
		// non-empty. The result can still be null.
		if (id == null) {
			id = getDevice().getDownloadedUserAgent();
			if (id != null && id.length() > 0) {
				settings.setUserAgent(id);
			}
		}
		return id;
	}

	public final PromoCounter getNotificationHandler() {
		return notificationHandler;
	}

	public final void updateDisplayName() {
		// Without an account nothing changes.
		if (account != null) {
			String name = getDefaultDisplayName();
			account.setDisplayName(name);
			screenManager.getSearchField().setAccount(account);
		}
	}

	private String getDefaultDisplayName() {
		return getUserFriendlyDisplayName(sessions, true);
	}

	public final String getUserFriendlyDisplayName(Vector sessionsToCheck, boolean ignoreOfflines) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("getUserFriendlyDisplayName() called with...sessionsToCheck: ").append(sessionsToCheck)
				.append(", ignoreOfflines: ").append(ignoreOfflines);
		Buddy preferred = null;
		Buddy first = null;
		Buddy fallback = null;
		Enumeration e = sessionsToCheck.elements();
		while (e.hasMoreElements()) {
			Buddy session = (Buddy) e.nextElement();
			Network provider = session.getProvider();
			// The first session is remembered regardless of presence and serves as the last
			// fallback.
			if (first == null) {
				first = session;
			}
			if (ignoreOfflines && !PresenceStatus.ONLINE.equals(session.getPresenceStatus())) {
				continue;
			}
			// The first online session on FACEBOOK_CONNECT or FACEBOOK ends the search. Otherwise
			// the first online PRIMARY session is kept as the fallback.
			if (Network.FACEBOOK_CONNECT.equals(provider)) {
				preferred = session;
				break;
			}
			if (Network.FACEBOOK.equals(provider)) {
				preferred = session;
				break;
			}
			if (Network.PRIMARY.equals(provider) && fallback == null) {
				fallback = session;
			}
		}
		Buddy found = pickSession(preferred, first, fallback);
		String nickName = null;
		if (found != null) {
			buffer = new StringBuffer();
			buffer.append("foundSession: ").append(found);
			nickName = found.getCustomName();
			// Without a custom name, the username up to '@' is used, so "bob@host" becomes "bob".
			if (nickName == null) {
				String username = found.getUsername();
				if (username != null) {
					int index = username.indexOf('@');
					if (index != -1) {
						username = username.substring(0, index);
					}
					nickName = username;
				}
			}
			buffer = new StringBuffer();
			buffer.append("nickName: ").append(found);
		}
		// With an empty session list the name is "", which passes through resolveDisplayName
		// unchanged.
		return resolveDisplayName(nickName != null ? nickName : "");
	}

	private static Buddy pickSession(Buddy preferred, Buddy first, Buddy fallback) {
		Buddy result;
		// Order of preference: the preferred network, then the primary network, then the first
		// session seen.
		if (preferred != null) {
			result = preferred;
		} else if (fallback != null) {
			result = fallback;
		} else {
			result = first;
		}
		return result;
	}

	/**
	 * A name that parses as a negative number is replaced by the name of a
	 * session that is not a Facebook Connect session.
	 */
	public final String resolveDisplayName(String name) {
		boolean numeric = false;
		// Only names that start with '-' and parse as a long, such as "-12345", count as numeric.
		if (name != null && name.length() > 0 && name.charAt(0) == '-') {
			try {
				Long.parseLong(name);
				numeric = true;
			} catch (NumberFormatException e) {
			}
		}
		if (numeric) {
			// The first session outside FACEBOOK_CONNECT with a non-empty custom name or username
			// supplies the name. If there are none, the numeric name is kept; if all are empty,
			// the last candidate is used, and null becomes "".
			Enumeration e = sessions.elements();
			while (e.hasMoreElements()) {
				Buddy session = (Buddy) e.nextElement();
				Network provider = session.getProvider();
				if (!Network.FACEBOOK_CONNECT.equals(provider)) {
					name = session.getCustomName();
					if (name == null || name.length() == 0) {
						name = session.getUsername();
					}
					if (name != null && name.length() > 0) {
						break;
					}
				}
			}
		}
		return name != null ? name : "";
	}

	public final boolean isLoggedIn() {
		return loggedIn;
	}
	
	public final boolean isPushSupported() {
		return pushRegistrar != null;
	}

	public final void onLoginCompleted(boolean isMaster) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("onLoggedState() called :: isMaster == ").append(isMaster);
		if (isMaster) {
			onMasterLogin();
		}

		// a session connected
		boolean li = loggedIn;
		// loggedIn is set to true here; onLoggedIn runs only on the change from false to true.
		boolean loggedInNow = true;
		loggedIn = loggedIn || loggedInNow;
		if (loggedIn && !li) {
			onLoggedIn();
		}
		
		// a master account without IM accounts that sign in has no session login to open the contact list
		if (!isMaster || getSessions(true).isEmpty()) {
			onLoggedOut();
		}

		// Master-only follow-up: check for an account to convert, then release threads waiting on
		// the image cache.
		if (isMaster) {
			convertFacebookAccount();
			AvatarImageCache.wakeWaiters();
		}
	}

	public final void onLoggedIn() {
		sessionDispatcher.initialize();
		screenManager.ensureContactsTree();
	}

	public final void onLoggedOut() {
		if (!loggedOutHandled)
		{
			// Runs before the lock, and again on every call while the flag is false. The screen
			// switch and the age/gender offer happen only once, guarded by the recheck under the
			// lock.
			onLoggedIn();
			synchronized (lock) {
				if (!loggedOutHandled)
				{
					screenManager.showContactsScreen();
					loggedOutHandled = true;
					uiManager.offerAgeGender();
				}
			}
		}
	}

	private void convertFacebookAccount() {
		Buddy facebookSession = null;
		// The last session whose key prefix matches FACEBOOK (ignoring case) is chosen, but any
		// FACEBOOK_CONNECT session cancels the prompt altogether.
		for (int i = 0; i < sessions.size(); i++) {
			Buddy session = (Buddy) sessions.elementAt(i);
			if (Network.FACEBOOK.toString().toLowerCase().equals(session.getKeyPrefix().toLowerCase())) {
				facebookSession = session;
			} else if (session.getProvider() == Network.FACEBOOK_CONNECT) {
				facebookSession = null;
				break;
			}
		}

		if (facebookSession != null) {
			promptFacebookConvert(facebookSession);
		}
	}

	private void promptFacebookConvert(Buddy session) {
		UiToolkit toolkit = UiToolkit.getInstance();
		String convertMessage = toolkit.lookup("%TXT_FBCONNECT_CONVERT%");
		disconnectSession(session, convertMessage);
	}

	final void disconnectSession(Buddy session, String msg) {
		// Replaces whatever banner is showing with a dialog that carries the session as its
		// default attribute.
		screenManager.getBanner().dismissCurrent(true);
		UiToolkit toolkit = UiToolkit.getInstance();
		MessageDialog dialog = new MessageDialog("fbConnectRequired", toolkit.lookup("%TXT_FBCONNECT_TITLE%"),
													"`ifacebook`+`iebuddy_icon`",
													"facebook", 
													1, getUiManager(), session);

		dialog.setDefaultAttribute(session);
		
		// single emphasized line
		TextItem2 messageText = dialog.getBodyLabel();
		messageText.setWidth(dialog.getWidth());
		messageText.setCentered(true); //make sure the body message is centered


		// username@network line
		String headerMessage = null;

		// A FACEBOOK_CONNECT session shows "Custom Name (username)" when it has a custom name; a
		// FACEBOOK-prefix session shows only the username.
		if (session.getProvider() == Network.FACEBOOK_CONNECT) {
			boolean displayRealName = session.getCustomName() != null && session.getCustomName().length() > 0;
			if (displayRealName) {
				headerMessage = session.getCustomName() + " (" + session.getUsername() + ")";
			} else {
				headerMessage = session.getUsername();
			}
		} else if (Network.FACEBOOK.toString().toLowerCase().equals(session.getKeyPrefix().toLowerCase())) {
			headerMessage = session.getUsername();
		}
		if (headerMessage != null) {
			TextItem2 headerLabel = new TextItem2("", headerMessage, getUiManager(), toolkit);
			headerLabel.setFontIndex(1);
			dialog.addChild(headerLabel);
		}
		
		// The given message always ends the dialog body.
		dialog.addChild(new TextItem2("", msg, getUiManager(), toolkit));

		screenManager.getBanner().addItem(dialog);
	}

	private void onMasterLogin() {

		// Requires a non-null account and communicator; both are dereferenced without checks.
		if (getTimer() != null) {
			cancelTimer();
		}
		MasterAccount master = getAccount();
		master.setLogged(true);
		master.setSigninRetry(false);			
		applyLanguage(master.getHash());
		// Ads are shown only to accounts that are not paid.
		getLayout().setVisible(!master.isPaid());
		initAgeGender();		
		getCommunicator().sendRequestSurvey(master);
		if (settings.isShowDykTips()) {
			getCommunicator().sendRequestDyk();
		}
		// its answer stores the networks and loads the emoticon packs (updateBanner)
		getCommunicator().sendNetworkSupport();
	}

	private void initAgeGender() {
		AppSettings settingsObject = getSettings();
		// The first master login starts the age/gender clock at counter 0.
		if (settingsObject.getTime() == 0) {
			settingsObject.setTime(currentTimeMillis());
			settingsObject.setCounter((byte)0);
		}
		saveSettings();

		// Targeting is sent only when the age is known and the counter is not -1.
		if (settingsObject.getCounter() != -1 && settingsObject.getAge() > 0) {
			getCommunicator().sendTargeting(settingsObject.getAge(), settingsObject.getGender(), settingsObject.getRating());
		}		
	}


	public final ChatManager getSessionDispatcher()
	{
		return sessionDispatcher;
	}

	final Contact createMessage(Buddy selected, String label)
	{
		// Looks the contact up by label within the given session.
		return getItemList().find(label, selected);
	}

	final void removeMessage(Contact chatMessage)
	{
		// Puts the contact back into the tree while removing it from the recent-chat state.
		getItemList().addItem(chatMessage);
		sessionDispatcher.getChatState().removeChat(chatMessage);
	}

	final void addMessage(Contact message)
	{
		// Inserts the contact and records it as a recent chat with the flag set to true.
		getItemList().insertItem(message, false);
		sessionDispatcher.getChatState().recordChat(message, true);
	}

	/**
	 * Saves the new received values, resets the counter to -1.
	 * 
	 * @param age
	 * @param gender
	 */
	public final void setAgeAndGender(int age, String gender) {
		AppSettings settingsObject = getSettings();
		settingsObject.setAge(age);
		settingsObject.setGender(gender);
		// Counter -1 and time -1 stop updateAgeGenderRecord from running and keep initAgeGender
		// from restarting the clock.
		settingsObject.setCounter((byte) -1);	
		settingsObject.setTime(-1L);
		saveSettings();
	}

	public final void clearHistory() {
		itemList.notifyChanged();
		sessionDispatcher.getChatState().clear();	
	}

	public final boolean isLoggedOutHandled() {
		return loggedOutHandled;
	}

	public final void registerPush() {
		try {
			// Registers only with a registrar present and push enabled. A SecurityException is
			// shown as an error instead of propagating.
			if (pushRegistrar != null && settings.isPushEnabled()) {
				pushRegistrar.register();
			}
		} catch (SecurityException se) {
			uiManager.showError("Registering NNA: " + se.getMessage());
		}		
	}

	public final void onContactAdded(Buddy session) {
		// A new Contact keyed by the session username is registered at status 2, unregistered at
		// status 3, and ignored at any other status.
		Contact fm = new Contact(session, session.getUsername());

		int status = session.getStatus();
		if (status == 2) {
			getSessionDispatcher().register(fm);
		} else if (status == 3) {
			getSessionDispatcher().unregister(fm);
		}
	}

	public final void saveSettings() {
		settings.saveSettings();
		// Only subscribed sessions are saved here, whereas updateAccountFlags and setAccountMode
		// save the full session list.
		persistence.saveAccount(getAccount(), getSessions(true));
	}

	public final void applySettings(boolean updateView) {
		settings.loadSettings(this, persistence, UiToolkit.getInstance());
		// Pass true once the screens exist; the constructor passes false because they do not exist
		// yet.
		if (updateView) {
			applyUiSettings();
		}
	}

	public final void applyUiSettings() {
		TabBar settingsView = (TabBar) getViewManager().getScreenState(ScreenId.SETTINGS).getContent();

		final ArrowSlider volume = (ArrowSlider)settingsView.findChildByText("sound");
       	volume.setValue(settings.getSoundVolume());
		// The checkbox is set only on devices that can vibrate, but the vibration setting reaches
		// the sound manager in every case.
		if (SoundManager.getInstance().canVibrate()) {
			CheckBoxItem vibra = (CheckBoxItem)settingsView.findChildByText("vibra");
			vibra.setBoxChecked(settings.isVibraEnabled());
		}

		SoundManager.getInstance().setVibrate(settings.isVibraEnabled());
		// The stored volume 0 to 10 becomes a percentage: 7 gives 100 * 7 / 10 = 70.
		SoundManager.getInstance().setVolume(100 * settings.getSoundVolume() / 10);
		
        final CheckBoxItem showAvatar = (CheckBoxItem)settingsView.findChildByText("showdp");
        showAvatar.setBoxChecked(settings.isShowDp());
        showAvatar.setVisible(getDeviceInfo().isAvatarFeatureEnabled());
        
        final CheckBoxItem blockSpam = (CheckBoxItem)settingsView.findChildByText("blockSpimMsgs");
        blockSpam.setBoxChecked(settings.isBlockSpimMessages());
        
        final CheckBoxItem hideOffline = (CheckBoxItem)settingsView.findChildByText("hideoffline");
        hideOffline.setBoxChecked(settings.isHideOfflineContacts());
        
        final CheckBoxItem dykTips = (CheckBoxItem)settingsView.findChildByText("showdyk");
        dykTips.setBoxChecked(settings.isShowDykTips());
        
        final CheckBoxItem recentChats = (CheckBoxItem)settingsView.findChildByText("showrecentchats");
        recentChats.setBoxChecked(settings.isShowRecentChats());
        
        final CheckBoxItem directInput = (CheckBoxItem)settingsView.findChildByText("directTextInput");
        directInput.setBoxChecked(settings.isDirectTextInput());
        directInput.setVisible(settings.canUseDirectInput());

        final DropDownItem sortby = (DropDownItem)settingsView.findChildByText("sortby");
        sortby.selectIndex(settings.getContactSort());
        
        final DropDownItem showby = (DropDownItem)settingsView.findChildByText("showby");
        showby.selectIndex(settings.getNameShow());

        final DropDownItem theme = (DropDownItem)settingsView.findChildByText("customColor");
        theme.selectIndex(settings.getCustomColor());
        
		// Push widgets exist to be set only when a push registrar is present.
		if (isPushSupported()) {
	        final CheckBoxItem push = (CheckBoxItem)settingsView.findChildByText("pushenabled");
	        push.setBoxChecked(settings.isPushEnabled());

	        final DropDownItem pushTimeout = (DropDownItem)settingsView.findChildByText("pushtimeout");
	        pushTimeout.selectIndex(settings.getPushTimeout());
		}
        
		if (getViewManager() != null && getViewManager().getContactsList() != null) {
			getViewManager().getContactsList().setContactViewOptions(settings.getContactSort(), settings.getNameShow(),settings.isHideOfflineContacts());
		}

        rebuildQuickTexts();
	}

	private void rebuildQuickTexts() {
		UiComponent root = getViewManager().findMainItem("quicktexts");
		// All quick-text editors are rebuilt from settings, ids "qt1" to "qtN", each labelled with
		// the localized text and its 1-based number.
		root.removeAllChildren();
		
		String qtexTxt = UiToolkit.getInstance().lookup("%TXT_QUICKTEXT%");
		int qtxtNum = AppSettings.getQuickTextCount();		
		for (int i=0; i<qtxtNum; i++) {
			int index = i;
			NameEditor item = new NameEditor(new StringBuffer().append("qt").append(i+1).toString(), index, qtexTxt + " " + (i+1), settings.getQuickText(i), getUiManager(), Network.UNKNOWN);
			item.setIndicator(false);
			root.addChild(item);
		}		
	}
	
	/**
	 * Opens the feedback page.
	 */
	public final void openFeedbackPage() {
		platformRequest(buildFeedbackUrl());
	}

	public final int getSigninTimeout() {
		int timeout = getDeviceInfo().getSigninTimeout();
		if (getAccount() == null) {
			// With no account yet the device timeout doubles, for example 30000 ms becomes 60000
			// ms.
			timeout *= 2;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("Timeout for signin: ").append(timeout).append("ms");
		return timeout;
	}

	public final void clearCredentials() {
		// Clears both hashes and the login data, so tryStartSession no longer finds a restorable
		// account. Settings are saved either way.
		if (account != null) {
			account.setClientHash(null);
			account.setHash(null);
			account.setLoginData(null);
		}
		saveSettings();
	}

	public final void updateAccountFlags(boolean enabled, boolean save) {
		if (enabled) {
			// Enabling low-data mode also sets the limit level to 10, without saving at that step.
			setAccountMode(10, false);
		}
		MasterAccount.setLowDataMode(enabled);
		if (save) {
			persistence.saveAccount(getAccount(), getSessionList());
		}
	}

	public final void setAccountMode(int level, boolean save) {
		MasterAccount.setLimitLevel(level);
		if (save) {
			persistence.saveAccount(getAccount(), getSessionList());
		}
	}

	public final boolean platformRequest(String url) {
        boolean started = false;
		try {
			// When the platform accepts the request, an EXIT event goes to the UI manager. Any
			// exception is swallowed, and the result is whatever platformRequest returned, or
			// false if it threw first.
			started = ((MIDlet)midlet).platformRequest(url);
			if(started) {
				UiEvent uiEvent = new UiEvent(screenManager, UiEvent.EXIT, UiToolkit.getInstance().lookup("%TXT_EXIT%"));
				uiManager.handleEvent(uiEvent);
			}
		}
		catch (Exception e) {
			// failed
		}
		return started;
	}

	/**
	 * The answer to a photo post, with the id of its request: the camera lets go of the picture
	 * once it has gone out, as after a sent file.
	 */
	public final void onImagePosted(String requestId) {
		// Uses the same reset rule as a sent file.
		resetIfMatches(requestId);
	}

	public final void resetIfMatches(String code) {
		VideoCapture banner = screenManager.getRosterPanel();

		// compare codes
		String current = banner.getSnapshotId();
		
		// reset only if current code is null or endWith 
		if (current == null || current.endsWith(code)) {
			banner.reset();
		}
	}

	public final void showMessage(final String message) {
		try {
			// If the focused item is not a FileMessageLine, the cast throws and the exception is
			// ignored, so nothing changes.
			FileMessageLine headingLabel = (FileMessageLine) screenManager.getFocused();
			headingLabel.setDisplayName(message);
		}
		catch (Exception e) {
			// ignored
		}
	}

	public final TreeNode3 getContactTree() {
		return itemList;
	}

	public final ChatManager getRecentChatManager() {
		return sessionDispatcher;
	}

	public final AvatarImageCache getImageCache() {
		return historyStore;
	}

	public final void setLanguage(String language) {
		settings.setLanguage(language);
	}

	final void onLoginFinished() {
		onLoggedIn();
	}

	/**
	 * Static accessors let helper classes read private state of a given controller.
	 */
	static AppMIDlet getMidletOf(AppController controller) {
		return controller.midlet;
	}

	static LanguageLoader getClientInfoOf(AppController controller) {
		return controller.clientInfo;
	}

	static MainController getChatManagerOf(AppController controller) {
		return controller.uiManager;
	}

	static PauseGate getPlatformInfoOf(AppController controller) {
		return controller.statsRecorder;
	}

	static Runnable getPendingActionOf(AppController controller) {
		return controller.pendingAction;
	}

}
