/*
 * Builds the single application core and wires it together in a fixed order. The constructor
 * creates one Account per Network, then the main controller, the settings screen and the chat
 * controller, then loads settings. It then binds these pieces together and picks the settings
 * screen's starting mode. The instance must be built through create before getInstance2 can return
 * it.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Application core singleton holding the accounts, the main screens and controllers.
 */
public final class AppCore {

    /**
     * Set once by create; getInstance2 throws until that has happened.
     */
    private static AppCore instance;

    public final EventListener screenManager;
    private final ChatController notifier;

    public final SettingsManager sessionManager;
    public final MainScreen settings;
    public final Account[] accounts;

    public final AppCanvas appCanvas;

    /**
     * Declared volatile so a write from one thread is seen by reads in others without locking.
     */
    public volatile boolean stopped = false;
    public final String versionInfo;
    public final byte[] emptyData;

    public Session currentSession;

    public final LanguageDownloader eventDispatcher;
    public final Vector eventQueue;
    public boolean ready;
    
    private AppCore(AppCanvas ac) {
        appCanvas = ac;
        emptyData = new byte[0];
        ready = false;
            
        // init user accounts before we create UI screens
        accounts = new Account[Network.getNextOrdinal()];
        // Each account is stored at its network's ordinal, so every ordinal must be below
        // Network.getNextOrdinal() or the store throws ArrayIndexOutOfBoundsException.
        Enumeration networks = Network.elements();

        while (networks.hasMoreElements()) {
            Network network = (Network) networks.nextElement();

            accounts[network.ordinal] = new Account(network);
        }

        // init UI
        screenManager = new MainController(this);

        settings = new MainScreen(this); // init settings screen
        settings.init();
        notifier = new ChatController(this);

        // Takes the filled accounts array and the view created by settings.init(), so it has to
        // run after both.
        sessionManager = new SettingsManager(accounts, settings.view);
        sessionManager.loadSettings();

        versionInfo = new StringBuffer()
                .append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version"))
                .append(" build ").append(ResourceManager.getInstance().getSetting("build"))
                .toString();

        // bind settings to the appcore
        ((MainController) screenManager).bind(settings, sessionManager, notifier);
        // Mode 0 when the connection was already tested, otherwise 17.
        settings.setMode(sessionManager.connectionTested ? 0 : 17);

        eventQueue = new Vector();
        eventDispatcher = new LanguageDownloader();
    }

    public static synchronized AppCore getInstance2() {
        if(instance == null)
            throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
        return instance;
    }

    /**
     * The check and the creation share one lock, so only one instance is ever built; later calls
     * ignore ac and return the first instance.
     */
    public static synchronized AppCore create(AppCanvas ac) {
        if(instance == null)
            instance = new AppCore(ac);
        return instance;
    }

    public final boolean isAccountValid(int accountOrdinal) {
        String userName = accounts[accountOrdinal].username;
        String passwd = accounts[accountOrdinal].password;

        // A username of "bob" with a non-empty password passes here, but fails the MSN check below
        // because it has no '@'.
        boolean valid = userName.length() > 0 && passwd.length() > 0;

        if (accountOrdinal == Network.MSN.ordinal) {
            valid = valid && userName.indexOf('@') != -1;
        }

        return valid;
    }

    public final void setReady() {
        this.ready = true;
    }
}
