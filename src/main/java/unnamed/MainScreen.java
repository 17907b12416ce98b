/*
 * Runs the messenger's main canvas. It keeps one AppView per ScreenId, switches between them and
 * rebuilds the soft key labels for whichever panel is showing. Pointer and key input goes first to
 * the soft key bar and popup banner, then to the search field, and last to the focused component
 * or screen content. It also holds the ChatRoom conversations and puts sent and received lines
 * into their tabs, trimming each history to 30 entries. The exit sequence paints a splash until
 * the connection closes or a deadline passes. init must run before most other methods, because
 * they look up screen states that initScreens creates.
 */
package unnamed;

import com.ralnerex.messenger.LifestreamSettingsPage;
import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.ContactListStore;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.MainController;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PauseGate;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.SoundManager;
import com.ralnerex.messenger.UiToolkit;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends UiComponent
        implements Refreshable {

    private static String tag = "Main";
    /**
     * Closed by paintExitState once the exit deadlines allow it; its isClosed check keeps that
     * close from running twice.
     */
    private final PauseGate prefs;
    /**
     * Maps each ScreenId to its AppView. It is filled once in initScreens and read everywhere
     * through getScreenState.
     */
    private final Hashtable screenStates;
    /**
     * Null until the first switchScreen. switchScreen moves the old value into previousScreen, and
     * fillSoftKeys reads previousScreen to tell whether quick texts were opened from settings.
     */
    private ScreenId currentScreen;
    private ScreenId previousScreen;
    /**
     * Holds one ChatRoom per conversation in creation order. findConversation, findConversationFor
     * and openConversation scan it linearly.
     */
    private final Vector conversations;
    /**
     * Created in setupSettings. It is shown as its own Displayable when switchScreen is asked for
     * COMPOSE, and updateChatSelection keeps its last message in step with incoming lines.
     */
    private MessageComposeBox messagePanel;
    /**
     * Replaced in setupSettings; the earlier controller is removed from the session's listeners
     * before the new one is assigned.
     */
    private AccountListController contactList;
    private final AppController session;
    private final ContactListStore notifier;
    /**
     * Content of the current screen. switchScreen and relayout size it to the area between the
     * title field and the soft key bar, and paintMain draws it.
     */
    private UiComponent activeCanvas;
    /**
     * Main tab bar with the contacts, promo, lifestream and chat tabs. It stays null until
     * initTree runs, which is what hasLoaded tests.
     */
    private TabBar rootTree;
    /**
     * Built by addContactsPanel. Comparing focused against it decides whether up, down and other
     * keys move between the list and the search field.
     */
    private ContactListView contactsList;
    /**
     * Component that currently carries the selection. lastFocused keeps the one before it, so
     * setFocusedItem can validate the field just left.
     */
    private UiComponent focused;
    private UiComponent lastFocused;
    /**
     * Created lazily by updateLifestream and kept across tab removal so later calls can refresh it
     * instead of rebuilding it.
     */
    private LifestreamScreen lifestreamNode;
    /**
     * -1 means no exit is in progress. exitApp sets both deadlines from AppCanvas.getElapsedTime,
     * and paint switches to paintExitState as soon as exitDeadline is no longer -1.
     */
    private int exitDeadline = -1;
    private int exitForceDeadline = -1;
    /**
     * Set only by exitApp. While it is non-null, handleKey ignores every key.
     */
    private SplashScreen exitScreen;
    /**
     * A message deferred by setPendingText. The next paint sends it inside the lock and then
     * clears both fields.
     */
    private String pendingText;
    private TabItem pendingRoom;
    /**
     * Gradient strip behind the title and tab headers, rebuilt by updateBackground whenever the
     * layout or theme may have changed.
     */
    private Image backgroundImage;
    private final Object lock;
    /**
     * Counts '#' presses on the about panel and goes back to 0 on the third, so every third press
     * toggles the details.
     */
    private int tapCount = 0;
    /**
     * Non-null while the about panel shows connection details; it then holds the plain text to
     * restore on the next toggle.
     */
    private String aboutText;
    /**
     * When true, updateSoftKeys offers only Connect and Quit, ahead of any screen-specific keys.
     */
    private boolean disconnected = false;
    private final SoftKeyBar softKeys;
    /**
     * Works as the title bar, whose height offsets the content area, and on the contacts panel as
     * a search field that focus can move into from the list.
     */
    private final ChatListItem searchField;
    /**
     * Popup notices. They get the first chance at pointer and key input and at filling the soft
     * keys.
     */
    private final PopupManager banner;
    /**
     * Set when focus moves upward in handleKey, so setFocusedItem skips validating the field being
     * left. It is cleared by the next focus change that goes through.
     */
    private boolean suppressFocus;
    /**
     * Static capture target. While it is set, pointer types 2 and 3 go only to it, and a type 1
     * event clears it.
     */
    public static PointerHandler headerBar = null;
    /**
     * The lifestream tab, detached from the main bar in initLifestreams. updateLifestream inserts
     * it again once accounts use the feature.
     */
    private CardSwitcher lifestreamGroup;
    private final AppMIDlet midlet;
    /**
     * Chosen by exitApp and read by paintExitState to decide whether settings and push rows are
     * saved before prefs closes.
     */
    private boolean persistOnExit;
    final ChatScreen localizer = resources;

    /**
     * Builds the soft key bar, title field and popup manager, and registers this component with
     * the chat screen. The screens themselves are not built until init, so getScreenState returns
     * null for every id before that.
     */
    public MainScreen(AppController session, ContactListStore notifier, ChatScreen chatScreen, AppMIDlet midlet, PauseGate prefs) {
        super(null, chatScreen);
        setFocusable(false);
        this.prefs = prefs;
        this.session = session;
        this.notifier = notifier;
        this.midlet = midlet;
        // The app-wide lock object. pointerEvent, handleKey, paint and the message insert paths
        // synchronize on it, and initScreens holds AppController.getLock() while it builds.
        this.lock = AppController.getLock();
        softKeys = new SoftKeyBar(this, session, chatScreen, midlet.getStorageManager());
        searchField = new ChatListItem(this, chatScreen);
        ((MainController) session.getUiManager()).attachScreen(this, null, null);
        banner = new PopupManager(this, session.getUiManager(), chatScreen);
        screenStates = new Hashtable<>();
        conversations = new Vector<>();
        chatScreen.addComponent(this);
    }

    /**
     * Returns null for any id with no entry, which is every id until initScreens has run.
     */
    public final AppView getScreenState(ScreenId screen) {
        return (AppView) screenStates.get(screen);
    }

    public final ViewScreen getSoftKeys() {
        return softKeys;
    }

    /**
     * Order matters here. initScreens must come first because updateBackground reads the SETTINGS
     * tab bar. Both screen fields are reset afterwards, so the first switchScreen has no old state
     * to save focus into.
     */
    public final void init() {
        initScreens();
        updateBackground();
        LoadingPanel.setSource(this);
        session.setLanguage(session.getSettings().getLanguage());
        previousScreen = null;
        currentScreen = null;
    }

    /**
     * Takes the lifestream tab out of the main bar and keeps it in lifestreamGroup for
     * updateLifestream. On devices without lifestreams, the matching settings entries are dropped
     * as well.
     */
    private void initLifestreams() {
        TabBar tabs = (TabBar) getScreenState(ScreenId.MAIN).getContent();
        lifestreamGroup = (CardSwitcher) tabs.findTab("lifestream");
        tabs.removeTab(lifestreamGroup);
        if (AppController.getDeviceInfo().hasLifestreams()) {
            session.getPushManager().setPage(findItem("settings_lifestreams_main"));
        } else {
            removeFromAccounts("settings_lifestreams");
        }
    }

    /**
     * Adjusts the settings tabs to the device and session. It adds push options when push is
     * supported, drops the vibration toggle when the device cannot vibrate, refills the status
     * choice, and creates the compose box and the account list controller.
     */
    private void setupSettings(UiEventListener context) {
        TabBar tabs = (TabBar) getScreenState(ScreenId.SETTINGS).getContent();
        UiComponent generalPanel = findItem("settings_general_main");
        // Both push controls are inserted at index 0. The dropdown goes in first and the checkbox
        // second, so the checkbox ends up above the dropdown at the top of the general panel.
        if (session.isPushSupported()) {
            CheckBoxItem pushEnabled = new CheckBoxItem("pushenabled", resources.translate("%TXT_ENABLE_PUSH%"), session.getUiManager());
            // The labels are listed in SHORT, MEDIUM, LONG order; refreshSettings later selects
            // among them by the index stored in settings.
            String[] timeouts = {
                resources.translate(PushTimeout.SHORT.getName()),
                resources.translate(PushTimeout.MEDIUM.getName()),
                resources.translate(PushTimeout.LONG.getName())
            };
            generalPanel.insertChild(new DropDownItem("pushtimeout", resources.translate("%TXT_PUSH_TIMEOUT%"), timeouts, session.getUiManager(), UiToolkit.getInstance()), 0);
            generalPanel.insertChild(pushEnabled, 0);
        }
        if (!SoundManager.getInstance().canVibrate()) {
            // The vibration checkbox is detached from its own parent component, not from the tab
            // bar.
            UiComponent vibra = (CheckBoxItem) tabs.findComponent("vibra");
            vibra.getComponent().removeChild(vibra);
        }
        DropDownItem statusChoice = (DropDownItem) findItem("settings_ea_main").findChildByName("status");
        (statusChoice.getOptions()).removeAllChildren();
        ((TextItem2) generalPanel.findChildByName("edit_quicktexts")).setIcon(new FrameImage("edit_acc", 1, resources));
        // The do/while(true) with a break works as a plain loop over the enumeration. OFFLINE is
        // never added as an option, and ONLINE becomes the preselected entry when it appears.
        Enumeration enumeration = PresenceStatus.statusEnumeration((Network) null);
        do {
            if (!enumeration.hasMoreElements()) {
                break;
            }
            PresenceStatus status = (PresenceStatus) enumeration.nextElement();
            if (status == PresenceStatus.OFFLINE) {
                continue;
            }
            statusChoice.getOptions().addOption(status.getName());
            if (status == PresenceStatus.ONLINE) {
                statusChoice.selectByText(status.getName());
            }
        } while (true);
        // The compose box is built here, after the settings screens exist, and is handed the
        // canvas that switchScreen later pauses and resumes.
        messagePanel = new MessageComposeBox(context, getStatusBar());
        ((DropDownItem) findItem("addaccount_ea").findChildByName("provider")).notifySelection();
        // Detaches the previous controller before replacing it. On the first run contactList is
        // still null.
        session.removeListener(contactList);
        CardSwitcher accountsPanel = (CardSwitcher) tabs.findTab("settings_accounts");
        contactList = new AccountListController(session, accountsPanel.findPanel("settings_accounts_main"));
    }

    /**
     * The loop, buildCommands, setupSettings and initLifestreams run in that order while the
     * AppController lock is held, because each later step looks up states the earlier ones
     * created.
     */
    private void initScreens() {
        synchronized (AppController.getLock()) {
            UiEventListener context = session.getUiManager();
            ScreenId screen;
            // Every ScreenId gets its AppView before buildCommands runs, because buildCommands
            // and setupSettings look up states by id.
            for (Enumeration enumeration = ScreenId.elements(); enumeration.hasMoreElements(); screenStates.put(screen, new AppView(screen.getName(), context))) {
                screen = (ScreenId) enumeration.nextElement();
            }

            buildCommands();
            setupSettings(context);
            initLifestreams();
        }
    }

    /**
     * Labels are translated when the menus are built, so this must be called again after the
     * language changes for the new text to appear.
     */
    public final void refreshMenus() {
        buildCommands();
        updateSoftKeys();
    }

    /**
     * Each SoftKeyParams gets four entries. An entry is either null or an array of label, event
     * id, a submenu of UiEvents and a trailing null. Several screens repeat the same action in the
     * third and fourth entries.
     */
    private void buildCommands() {
        getScreenState(ScreenId.NOTICE).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, new Object[]{
            resources.translate("%TXT_OK%"), new Integer(UiEvent.NOTICE_OK), null, null
        }, null, null)));
        getScreenState(ScreenId.RIGHT_KEY_PROMPT).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_RIGHTKEY%"), new Integer(UiEvent.RIGHT_KEY), null, null
        }, null)));
        getScreenState(ScreenId.LEFT_KEY_PROMPT).setMenu(new SoftKeyManager(this, new SoftKeyParams(new Object[]{
            resources.translate("%TXT_LEFTKEY%"), new Integer(UiEvent.LEFT_KEY), null, null
        }, null, null, null)));
        getScreenState(ScreenId.CONNECTION_ERROR).setMenu(new SoftKeyManager(this, new SoftKeyParams(new Object[]{
            resources.translate("%TXT_GOTO%"), new Integer(UiEvent.GOTO), null, null
        }, new Object[]{
            resources.translate("%TXT_RETRY%"), new Integer(UiEvent.RETRY_CONNECTION), null, null
        }, new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.QUIT_ERROR), null, null
        }, new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.QUIT_ERROR), null, null
        })));
        getScreenState(ScreenId.CAMERA).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, new Object[]{
            resources.translate("%TXT_SNAP%"), new Integer(UiEvent.CAMERA_SNAP), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CAMERA_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CAMERA_CANCEL), null, null
        })));
        getScreenState(ScreenId.RETRY_PROMPT).setMenu(new SoftKeyManager(this, new SoftKeyParams(new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.EXIT), null, null
        }, null, new Object[]{
            resources.translate("%TXT_RETRY%"), new Integer(UiEvent.RETRY), null, null
        }, new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.EXIT), null, null
        })));
        getScreenState(ScreenId.WAITING).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.WAITING_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.WAITING_CANCEL), null, null
        })));
        // The second entry has a label but no event id, so that key carries text only.
        getScreenState(ScreenId.CONFIRM_CHANGE).setMenu(new SoftKeyManager(this, new SoftKeyParams(new Object[]{
            resources.translate("%TXT_OK%"), new Integer(UiEvent.CONFIRM_OK), null, null
        }, new Object[]{
            resources.translate("%TXT_CHANGE%"), null, null, null
        }, null, new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.EXIT), null, null
        })));
        getScreenState(ScreenId.PROGRESS).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.PROGRESS_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.PROGRESS_CANCEL), null, null
        })));
        // MAIN, SETTINGS, QUIT, AGE_GENDER and AVATAR get their own menu types instead of a fixed
        // table; the first three are built from this screen.
        getScreenState(ScreenId.MAIN).setMenu(new CloseAction(this, this));
        getScreenState(ScreenId.SETTINGS).setMenu(new SettingsMenu(this, this));
        getScreenState(ScreenId.INFO).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_BACK%"), new Integer(UiEvent.INFO_BACK), null, null
        }, new Object[]{
            resources.translate("%TXT_BACK%"), new Integer(UiEvent.INFO_BACK), null, null
        })));
        // Submenu for LOGIN's first entry, whose event slot is null, so that key opens this list
        // instead of firing an event.
        UiEvent[] loginCommands = {
            new UiEvent(this, UiEvent.ABOUT, resources.translate("%TXT_ABOUT%")),
            new UiEvent(this, UiEvent.HELP, resources.translate("%TXT_HELP%")),
            new UiEvent(this, UiEvent.SWITCH_USER, resources.translate("%TXT_SWITCH_USER%")),
            new UiEvent(this, UiEvent.EXIT, resources.translate("%TXT_EXIT%"))
        };
        // Marking LOGIN makes handleKey drop the fire key on this screen whenever
        // softKeys.goBack() returns false.
        getScreenState(ScreenId.LOGIN).setMarked(true);
        getScreenState(ScreenId.LOGIN).setMenu(new SoftKeyManager(this, new SoftKeyParams(new Object[]{
            resources.translate("%TXT_OPTIONS%"), null, loginCommands, null
        }, new Object[]{
            resources.translate("%TXT_SIGNIN%"), new Integer(UiEvent.SIGN_IN), null, null
        }, null, new Object[]{
            resources.translate("%TXT_QUIT%"), new Integer(UiEvent.EXIT), null, null
        })));
        getScreenState(ScreenId.REQUEST).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.REQUEST_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.REQUEST_CANCEL), null, null
        })));
        getScreenState(ScreenId.CONFIRM).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, new Object[]{
            resources.translate("%TXT_YES%"), new Integer(UiEvent.CONFIRM_YES), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CONFIRM_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CONFIRM_CANCEL), null, null
        })));
        getScreenState(ScreenId.IMAGE_CAPTURE).setMenu(new SoftKeyManager(this, new SoftKeyParams(null, new Object[]{
            resources.translate("%TXT_SNAP%"), new Integer(UiEvent.CAPTURE_SNAP), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CAPTURE_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.CAPTURE_CANCEL), null, null
        })));
        getScreenState(ScreenId.BROWSER).setMenu(new GotoMenu(this, this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_BACK%"), new Integer(UiEvent.BROWSER_BACK), null, null
        }, new Object[]{
            resources.translate("%TXT_BACK%"), new Integer(UiEvent.BROWSER_BACK), null, null
        })));
        getScreenState(ScreenId.QUIT).setMenu(new QuitMenu(this, this));
        getScreenState(ScreenId.NETWORK).setMenu(new NetworkMenu(this, this, new SoftKeyParams(null, null, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.NETWORK_CANCEL), null, null
        }, new Object[]{
            resources.translate("%TXT_CANCEL%"), new Integer(UiEvent.NETWORK_CANCEL), null, null
        })));
        getScreenState(ScreenId.AGE_GENDER).setMenu(new AgeGenderMenu(this, this));
        getScreenState(ScreenId.AVATAR).setMenu(new OptionsMenu(this, this));
    }

    /**
     * Requires contactsList to exist, so initTree or ensureContactsTree must have run first.
     */
    public final void rebuildContactList() {
        synchronized (lock) {
            contactsList.rebuild();
        }
    }

    /**
     * Recomputes geometry after a size or theme change. Content height is the screen height minus
     * the title height minus the bar height, for example 320 - 30 - 40 = 250.
     */
    public final void relayout() {
        getSearchField().relayout();
        getScreenState(ScreenId.SETTINGS).getContent();
        updateBackground();
        softKeys.reflow();
        if (activeCanvas != null) {
            activeCanvas.setWidth(AppCanvas.getScreenWidth());
            activeCanvas.setHeight(AppCanvas.getScreenHeight() - getSearchField().getHeight() - softKeys.getBarHeight());
            activeCanvas.layoutChildren();
        }
        banner.refreshLayout();
    }

    /**
     * Offers a pointer event to the header capture, the soft key bar, the banner, the search field
     * and then the screen content, stopping at the first one that takes it.
     */
    public final void pointerEvent(int x, int y, int type) {
        synchronized (lock) {
            // Coordinates are converted through getItemX and getItemY plus the capture's content
            // size before they are passed on.
            if (headerBar != null && (type == 3 || type == 2)) {
                headerBar.pointerEvent(headerBar.getItemX(x) + headerBar.getContentWidth(), headerBar.getItemY(y) + headerBar.getContentHeight(), type);
                return;
            }
            if (type == 1) {
                headerBar = null;
            }
            // Each handler returns true when it consumed the event, which ends the dispatch.
            if (softKeys.handlePointer(x, y, type)) {
                return;
            }
            if (banner.handlePointer(x, y, type)) {
                return;
            }
            if (getSearchField().isVisible() && y >= getSearchField().getHeight()) {
                // Touch below an active search field hands the focus back to the list
                if (getSearchField().isActive() && focused == contactsList && y < AppCanvas.getScreenHeight() - softKeys.getBarHeight()) {
                    // Below an active search field, only a type 1 event hands focus back to the
                    // list; other types are swallowed.
                    if (type != 1) {
                        return;
                    }
                    searchField.setActive(false);
                    contactsList.setSelected(true);
                    updateSoftKeys();
                }
            }
            if (getSearchField().isVisible() && y < getSearchField().getHeight() && focused == contactsList) {
                // Touch on the search field itself
                if (getSearchField().isActive()) {
                    getSearchField().onPointer(type);
                } else if (type == 3) {
                    searchField.setActive(true);
                    contactsList.setSelected(false);
                    updateSoftKeys();
                }
                return;
            }
            // Example: with a 320 high screen and a 40 high bar, a type 1 event at y 281 or below
            // counts as a tap on the bar.
            if (y > AppCanvas.getScreenHeight() - softKeys.getBarHeight() && type == 1) {
                // A tap on the soft key bar acts as the fire key
                boolean forward = true;
                if (searchField != null && searchField.isActive()) {
                    // The tap is offered as action 8. A true result means it was not consumed, so
                    // it goes on to the content in content-relative coordinates.
                    forward = searchField.handleAction(8);
                } else if (focused != null) {
                    forward = focused.onKeyScroll(-1, 8);
                }
                if (forward && currentScreen != null) {
                    UiComponent content = getScreenState(currentScreen).getContent();
                    if (content != null) {
                        content.pointerEvent(x - content.x, y - content.y, type);
                        return;
                    }
                }
            } else {
                // Everything else reaches the content with its coordinates shifted by the
                // content's x and y.
                if (currentScreen != null) {
                    UiComponent content = getScreenState(currentScreen).getContent();
                    if (content != null) {
                        content.pointerEvent(x - content.x, y - content.y, type);
                    }
                }
            }
            return;
        }
    }

    /**
     * Rebuilds the four soft keys from scratch in priority order: banner commands, the
     * disconnected pair, then the current screen's menu. After that, key 1 may be overwritten
     * based on the focused component.
     */
    public final void updateSoftKeys() {
        SoftKeyBar keys = this.softKeys;
        if (keys == null) {
            return;
        }
        // focused is captured before the keys are cleared. The expand check below casts this
        // copy's parent to ExpandablePanel.
        UiComponent current = focused;
        keys.clear();
        // When the banner fills the keys, nothing from the screen is shown.
        if (banner.hasItems() && banner.fillCommands(keys)) {
            return;
        }
        if (disconnected) {
            keys.setKey(0, resources.translate("%TXT_CONNECT%"), UiEvent.CONNECT, null);
            keys.setKey(2, resources.translate("%TXT_QUIT%"), UiEvent.QUIT_OFFLINE, null);
            return;
        }
        if (currentScreen != null) {
            // Lets the current AppView react first; the branches below then overwrite only key 1.
            getScreenState(currentScreen).onShow();
            if (focused instanceof AdView) {
                keys.setKey(1, resources.translate("%TXT_VISITAD%"), UiEvent.VISIT_AD, null);
            }
            if (current != null && "ex_panel_title_name".equals(focused.getName())) {
                boolean expanded = ((ExpandablePanel) current.getComponent()).isExpanded();
                keys.setKey(1, resources.translate((expanded ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%")), -1, null);
            } else if (focused != null && "likes".equals(focused.getName())) {
                // The like and view labels come from the notifier's current status item rather
                // than from the focused component. Nothing is set when there is no item.
                FeedItem item = AppController.getInstance().getNotifier().getStatusNotifier().getItem();
                if (item != null) {
                    GraphObject post = item.getPost();
                    String label = resources.translate((post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
                    softKeys.setKey(1, label, -1, null);
                }
            } else if (focused != null && (focused instanceof FeedItem)) {
                FeedItem item = AppController.getInstance().getNotifier().getStatusNotifier().getItem();
                if (item != null && item.canView() && item.getPost().hasType("txt")) {
                    softKeys.setKey(1, resources.translate("%TXT_VIEW%"), -1, null);
                }
            }
        }
    }

    /**
     * The gradient is as tall as the title plus the tab headers; with a 30 high title and 24 high
     * tabs it is 54 pixels tall and one screen wide.
     */
    private void updateBackground() {
        TabBar tabs = (TabBar) getScreenState(ScreenId.SETTINGS).getContent();
        synchronized (lock) {
            int height = getSearchField().getHeight() + tabs.getTabHeight();
            backgroundImage = resources.createGradientImage(AppCanvas.getScreenWidth(), height, resources.selectFromArray(UiToolkit.deepColors), resources.selectFromArray(UiToolkit.softColors), resources.selectFromArray(UiToolkit.darkColors));
        }
    }

    /**
     * Sets the soft keys for the active MAIN panel. Panels are tested in order and each branch
     * returns, with the final branch treating the selected tab as a chat. Options arrays are sized
     * by starting from the maximum and subtracting one for each missing entry, then filled in the
     * same order.
     */
    private void fillSoftKeys(SoftKeyManager menu) {
        boolean canAddBuddy = session.canAddBuddy();
        searchField.setAccount(session.getAccount());
        if (isMainPanel("contactstree_main")) {
            // While the search field is active, the contacts panel offers only Edit and Logout.
            if (searchField.isActive()) {
                softKeys.setKey(1, resources.translate("%TXT_EDIT%"), -1, null);
                softKeys.setKey(0, resources.translate("%TXT_LOGOUT%"), UiEvent.LOGOUT, null);
                return;
            }
            TreeNode item = contactsList.getSelectedItem();
            // Up to five group options. Example: buddy adding off, SMS on, minimize on gives 5 - 1
            // = 4 entries: SMS a friend, help, logout, minimize. The last entry is written at
            // index without incrementing it.
            boolean minimizable = canMinimize();
            if ((item instanceof TreeNode3) || (item instanceof AdView)) {
                int count = 5;
                if (!canAddBuddy) {
                    count--;
                }
                if (!DeviceProfile.supportsSms()) {
                    count--;
                }
                if (!minimizable) {
                    count--;
                }
                UiEvent[] commands = new UiEvent[count];
                int index = 0;
                if (canAddBuddy) {
                    commands[index++] = new UiEvent(this, UiEvent.ADD_BUDDY, resources.translate("%TXT_ADD_BUDDY%"));
                }
                if (DeviceProfile.supportsSms()) {
                    commands[index++] = new UiEvent(this, UiEvent.SMS_A_FRIEND, resources.translate("%TXT_SMSAFRIEND%"));
                }
                commands[index++] = new UiEvent(this, UiEvent.HELP, resources.translate("%TXT_HELP%"));
                commands[index++] = new UiEvent(this, UiEvent.LOGOUT, resources.translate("%TXT_LOGOUT%"));
                if (minimizable) {
                    commands[index] = new UiEvent(this, UiEvent.MINIMIZE, resources.translate("%TXT_MINIMIZE%"));
                }
                softKeys.setKey(0, resources.translate("%TXT_OPTIONS%"), -1, commands);
                if (item instanceof AdView) {
                    softKeys.setKey(1, resources.translate("%TXT_VISITAD%"), UiEvent.VISIT_AD, null);
                } else if (item instanceof TreeNode3
                        && (((TreeNode3) item).size() - (!contactsList.isHidingOffline() ? 0 : ((TreeNode3) item).getSelectedCount())) != 0) {
                    softKeys.setKey(1, resources.translate((((TreeNode3) item).isOpen() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%")), UiEvent.TOGGLE_GROUP, null);
                } else {
                    softKeys.setKey(1, null, -1, null);
                }
            } else if (item instanceof Contact) {
                Contact contact = (Contact) item;
                // 1 when the network reports presence support and the contact is not offline; this
                // decides the conference entry.
                int canConference = (!contact.getAccount().getNetwork().isPresenceSupported() || contact.getPresence() == PresenceStatus.OFFLINE ? 0 : 1);
                boolean canBlock = contact.getAccount().getNetwork().isVoiceSupported();
                boolean canMessageOffline = contact.getAccount().getNetwork().isFileTransferSupported();
                boolean smsSupported = DeviceProfile.supportsSms();
                // 1 only when SMS is supported, the network lacks file transfer and the contact is
                // offline. Example: an offline contact on such a network with SMS gives 1, so Send
                // text message is offered.
                int textOnly = ((!smsSupported || canMessageOffline || contact.getPresence() != PresenceStatus.OFFLINE ? 0 : 1) == 0 ? 0 : 1);
                boolean canDelete = contact.getAccount().getNetwork().allowsSearch();
                // Ten possible entries: view profile, help and logout are fixed, and seven are
                // optional. With every optional entry absent, 10 - 7 = 3 remain.
                int count = 10;
                if (!canAddBuddy) {
                    count--;
                }
                if (textOnly == 0) {
                    count--;
                }
                if (!smsSupported) {
                    count--;
                }
                if (!minimizable) {
                    count--;
                }
                if (!canBlock) {
                    count--;
                }
                if (canConference == 0) {
                    count--;
                }
                if (!canDelete) {
                    count--;
                }
                UiEvent[] commands = new UiEvent[count];
                int index = 0;
                commands[index++] = new UiEvent(this, UiEvent.VIEW_PROFILE, resources.translate("%TXT_VIEW_PROFILE%"), contact);
                if (textOnly != 0) {
                    commands[index++] = new UiEvent(this, UiEvent.SEND_TEXT_MESSAGE, resources.translate("%TXT_SEND_TEXT_MESSAGE%"), contact);
                }
                if (canConference != 0) {
                    commands[index++] = new UiEvent(this, UiEvent.INVITE, resources.translate("%TXT_STARTCONFERENCE%"));
                }
                if (canAddBuddy) {
                    commands[index++] = new UiEvent(this, UiEvent.ADD_BUDDY, resources.translate("%TXT_ADD_BUDDY%"));
                }
                if (canBlock) {
                    commands[index++] = new UiEvent(this, UiEvent.TOGGLE_BLOCK, resources.translate((!contact.isBlocked() ? "%TXT_BLOCK%" : "%TXT_UNBLOCK%")), contact);
                }
                if (canDelete) {
                    commands[index++] = new UiEvent(this, UiEvent.DELETE_CONTACT, resources.translate("%TXT_DELETE%"), contact);
                }
                if (smsSupported) {
                    commands[index++] = new UiEvent(this, UiEvent.SMS_A_FRIEND, resources.translate("%TXT_SMSAFRIEND%"));
                }
                commands[index++] = new UiEvent(this, UiEvent.HELP, resources.translate("%TXT_HELP%"));
                commands[index++] = new UiEvent(this, UiEvent.LOGOUT, resources.translate("%TXT_LOGOUT%"));
                if (minimizable) {
                    commands[index] = new UiEvent(this, UiEvent.MINIMIZE, resources.translate("%TXT_MINIMIZE%"));
                }
                softKeys.setKey(0, resources.translate("%TXT_OPTIONS%"), -1, commands);
                UiEvent[] chatCommands = null;
                boolean showChat = false;
                // When textOnly is 0, an online contact gets Chat. An offline contact gets a
                // two-entry submenu when both SMS and file transfer are available, and plain Chat
                // with file transfer alone. When textOnly is 1, key 1 stays empty here.
                if (textOnly == 0) {
                    if (contact.getPresence() == PresenceStatus.OFFLINE) {
                        if (smsSupported && canMessageOffline) {
                            chatCommands = new UiEvent[2];
                            chatCommands[0] = new UiEvent(this, UiEvent.SEND_OFFLINE_MESSAGE, resources.translate("%TXT_SEND_OFFLINE_MESSAGE%"), contact);
                            chatCommands[1] = new UiEvent(this, UiEvent.SEND_TEXT_MESSAGE, resources.translate("%TXT_SEND_TEXT_MESSAGE%"), contact);
                            showChat = true;
                        } else {
                            showChat = canMessageOffline;
                        }
                    } else {
                        showChat = true;
                    }
                }
                if (showChat) {
                    String label = resources.translate("%TXT_CHAT%");
                    // In share mode the same key is labelled Share but keeps its submenu.
                    if (midlet.isShareMode()) {
                        label = resources.translate("%TXT_SHARE%");
                    }
                    softKeys.setKey(1, label, -1, chatCommands);
                }
            } else {
                softKeys.setKey(0, resources.translate("%TXT_LOGOUT%"), UiEvent.LOGOUT, null);
            }
            // Every contacts case ends with Settings on key 2, and key 3 shows Minimize or Logout
            // depending on canMinimize.
            softKeys.setKey(2, resources.translate("%TXT_SETTINGS%"), UiEvent.SETTINGS, null);
            if (minimizable) {
                softKeys.setKey(3, resources.translate("%TXT_MINIMIZE%"), UiEvent.MINIMIZE, null);
            } else {
                softKeys.setKey(3, resources.translate("%TXT_LOGOUT%"), UiEvent.LOGOUT, null);
            }
            return;
        }
        // The picker's target decides the label: with no target the emoticon is inserted,
        // otherwise it is sent.
        if (isMainPanel("emoselect")) {
            EmoticonPicker picker = (EmoticonPicker) findMainItem("emoselect");
            if (picker.needsDownload()) {
                softKeys.setKey(1, resources.translate("%TXT_DOWNLOAD%"), -1, null);
            } else {
                softKeys.setKey(1, resources.translate((picker.getTarget() == null ? "%TXT_INSERT%" : "%TXT_SEND%")), UiEvent.EMOTICON_SELECT, null);
            }
            softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.EMOTICON_BACK, null);
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.EMOTICON_BACK, null);
            return;
        }
        if (isMainPanel("quicktexts")) {
            // Opened from settings, quick texts can only be edited; from a chat they can also be
            // inserted.
            if (ScreenId.SETTINGS.equals(previousScreen)) {
                softKeys.setKey(1, resources.translate("%TXT_EDIT%"), UiEvent.QUICKTEXT_EDIT, null);
                softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.QUICKTEXT_BACK, null);
            } else {
                softKeys.setKey(0, resources.translate("%TXT_EDIT%"), UiEvent.QUICKTEXT_EDIT, null);
                softKeys.setKey(1, resources.translate("%TXT_INSERT%"), UiEvent.QUICKTEXT_INSERT, null);
                softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.QUICKTEXT_BACK, null);
            }
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.QUICKTEXT_BACK, null);
            return;
        }
        // The contact comes from the picture item's "contact" attribute. With neither block nor
        // delete available, count reaches 0 and no Options key is set.
        if (isMainPanel("profile")) {
            Contact contact = (Contact) ((AvatarItem) findMainItem("profile").findChildByName("picture")).getAttribute("contact");
            boolean canBlock = contact.getAccount().getNetwork().isVoiceSupported();
            boolean canDelete = contact.getAccount().getNetwork().allowsSearch();
            int count = 2;
            if (!canBlock) {
                count--;
            }
            if (!canDelete) {
                count--;
            }
            UiEvent[] commands = null;
            if (count > 0) {
                commands = new UiEvent[count];
                int index = 0;
                if (canBlock) {
                    commands[index++] = new UiEvent(this, UiEvent.TOGGLE_BLOCK, resources.translate((!contact.isBlocked() ? "%TXT_BLOCK%" : "%TXT_UNBLOCK%")), contact);
                }
                if (canDelete) {
                    commands[index] = new UiEvent(this, UiEvent.DELETE_CONTACT, resources.translate("%TXT_DELETE%"), contact);
                }
            }
            if (commands != null) {
                softKeys.setKey(0, resources.translate("%TXT_OPTIONS%"), -1, commands);
            }
            softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.PROFILE_BACK, null);
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.PROFILE_BACK, null);
            return;
        }
        if (isMainPanel("add_buddy")) {
            // Add appears only once the username field holds at least one character.
            if (((InputItem) findMainItem("add_buddy").findChildByName("username")).getText().length() > 0) {
                softKeys.setKey(0, resources.translate("%TXT_ADD%"), UiEvent.ADD_BUDDY_CONFIRM, null);
            }
            softKeys.setKey(1, resources.translate("%TXT_EDIT%"), -1, null);
            softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.ADD_BUDDY_BACK, null);
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.ADD_BUDDY_BACK, null);
            return;
        }
        // Counts checked boxes and notes whether a checked box is also the selected one;
        // focusedChecked drives the Select and Unselect label.
        if (isMainPanel("invite_buddy")) {
            UiComponent invitePanel = findMainItem("invite_buddy");
            if (invitePanel.getChildren().size() > 0) {
                int checkedCount = 0;
                int focusedChecked = 0;
                for (Enumeration enumeration =
                        invitePanel.getChildren().elements(); enumeration.hasMoreElements();) {
                    Object child = enumeration.nextElement();
                    if (child instanceof CheckBoxItem) {
                        CheckBoxItem checkBox = (CheckBoxItem) child;
                        if (checkBox.isBoxChecked()) {
                            checkedCount++;
                            if (checkBox.isSelected()) {
                                focusedChecked = 1;
                            }
                        }
                    }
                }

                int total = checkedCount;
                ChatRoom room = (ChatRoom) invitePanel.getAttribute("room");
                if (room != null) {
                    total += room.getParticipants().size();
                }
                // Invite needs at least one new pick and at least two people in total. Example: a
                // room with one participant plus one checked box makes 2, while without a room two
                // boxes must be checked.
                if (checkedCount > 0 && total >= 2) {
                    softKeys.setKey(0, resources.translate("%TXT_INVITE%"), UiEvent.INVITE_CONFIRM, null);
                }
                if (focused instanceof CheckBoxItem) {
                    softKeys.setKey(1, resources.translate((focusedChecked == 0 ? "%TXT_SELECT%" : "%TXT_UNSELECT%")), -1, null);
                }
            }
            softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.INVITE_BACK, null);
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.INVITE_BACK, null);
            return;
        }
        if (isMainPanel("send_sms")) {
            softKeys.setKey(0, resources.translate("%TXT_SEND%"), UiEvent.SMS_SEND, null);
            if (focused instanceof InputItem && ((InputItem) focused).isEnabled()) {
                softKeys.setKey(1, resources.translate("%TXT_EDIT%"), -1, null);
            }
            softKeys.setKey(2, resources.translate("%TXT_BACK%"), UiEvent.SMS_BACK, null);
            softKeys.setKey(3, resources.translate("%TXT_BACK%"), UiEvent.SMS_BACK, null);
            return;
        }
        if (isMainPanel("fileexplorer")) {
            // Files and folders both fire FILE_OPEN; only the label differs.
            if (focused instanceof TextItem2 && (((TextItem2) focused).getPayload() instanceof FileNode)) {
                FileNode node = (FileNode) ((TextItem2) focused).getPayload();
                if (node != null) {
                    if (node.isFile()) {
                        softKeys.setKey(1, resources.translate("%TXT_SELECT%"), UiEvent.FILE_OPEN, null);
                    } else {
                        softKeys.setKey(1, resources.translate("%TXT_OPEN%"), UiEvent.FILE_OPEN, null);
                    }
                }
            }
            softKeys.setKey(0, resources.translate("%TXT_REFRESH%"), UiEvent.FILE_REFRESH, null);
            softKeys.setKey(2, resources.translate("%TXT_CANCEL%"), UiEvent.FILE_CANCEL, null);
            softKeys.setKey(3, resources.translate("%TXT_CANCEL%"), UiEvent.FILE_CANCEL, null);
            return;
        }
        // Key 1 depends on the focused element's type. The Options list comes from the notifier's
        // current item: like or unlike, about and logout are fixed, while view, chat and minimize
        // are added when they apply.
        if (isLifestreamPanel("lifestream_details")) {
            if (focused instanceof ExpandablePanel) {
                softKeys.setKey(1, resources.translate((((ExpandablePanel) focused).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%")), -1, null);
            } else if (focused instanceof TextItem2) {
                if ("add_comment_button".equals(focused.getName()) || "load_more_comments_button".equals(focused.getName())) {
                    softKeys.setKey(1, resources.translate("%TXT_SELECT%"), -1, null);
                }
            } else if (focused instanceof ToggleBar) {
                if ("ex_panel_title_name".equals(focused.getName())) {
                    boolean expanded = ((ExpandablePanel) focused.getComponent()).isExpanded();
                    softKeys.setKey(1, resources.translate(expanded ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), -1, null);
                }
            } else if (focused instanceof FeedItem) {
                FeedItem feedItem = (FeedItem) focused;
                if (feedItem.isDownloadable()) {
                    softKeys.setKey(1, resources.translate("%TXT_DOWNLOAD%"), UiEvent.OPEN_ATTACHMENT, null);
                } else if (feedItem.isLink()) {
                    softKeys.setKey(1, resources.translate("%TXT_GOTO%"), UiEvent.OPEN_ATTACHMENT, null);
                }
            }
            FeedItem item = AppController.getInstance().getNotifier().getStatusNotifier().getItem();
            GraphObject post = item.getPost();
            Contact author = AppController.getInstance().getItemList().find(post.getFromId(), post.getSession());
            // Chat is offered only when the post is from someone else whose contact is known and
            // not blocked.
            boolean canChat = !post.isFromMe() && author != null && !author.isBlocked();

            int count = 3;
            if (canChat) {
                count++;
            }
            if (item.canView()) {
                count++;
            }
            if (canMinimize()) {
                count++;
            }

            UiEvent[] commands = new UiEvent[count];
            int index = 0;

            if (item.canView()) {
                commands[index++] = new UiEvent(this,
                        UiEvent.VIEW_POST,
                        resources.translate("%TXT_VIEW%"));
            }
            commands[index++] = new UiEvent(this,
                    ((post.isLiked() ? UiEvent.UNLIKE : UiEvent.LIKE)),
                    resources.translate(((post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"))));
            if (canChat) {
                commands[index++] = new UiEvent(this,
                        UiEvent.CHAT,
                        resources.translate("%TXT_CHAT%"));
            }

            commands[index++] = new UiEvent(this,
                    UiEvent.ABOUT,
                    resources.translate("%TXT_ABOUT%"));

            commands[index++] = new UiEvent(this,
                    UiEvent.LOGOUT,
                    resources.translate("%TXT_LOGOUT%"));

            if (canMinimize()) {
                commands[index] = new UiEvent(this,
                        UiEvent.MINIMIZE,
                        resources.translate("%TXT_MINIMIZE%"));
            }

            softKeys.setKey(0,
                    resources.translate("%TXT_OPTIONS%"),
                    -1, commands);
            softKeys.setKey(2,
                    resources.translate("%TXT_BACK%"),
                    UiEvent.DETAILS_BACK, null);
            softKeys.setKey(3,
                    resources.translate("%TXT_BACK%"),
                    UiEvent.DETAILS_BACK, null);

            return;
        }

        // Options hold refresh, about and logout, plus minimize when allowed. Key 1 opens details
        // for a focused feed item; otherwise the menu sets it.
        if (isLifestreamPanel("lifestream_main")) {
            boolean minimizable = canMinimize();
            UiEvent[] commands = new UiEvent[minimizable ? 4 : 3];

            commands[0] = new UiEvent(this,
                    UiEvent.LIFESTREAM_REFRESH,
                    resources.translate("%TXT_REFRESH%"));
            commands[1] = new UiEvent(this,
                    UiEvent.ABOUT,
                    resources.translate("%TXT_ABOUT%"));
            commands[2] = new UiEvent(this,
                    UiEvent.LOGOUT,
                    resources.translate("%TXT_LOGOUT%"));

            if (minimizable) {
                commands[3] = new UiEvent(this,
                        UiEvent.MINIMIZE,
                        resources.translate("%TXT_MINIMIZE%"));
            }

            softKeys.setKey(0,
                    resources.translate("%TXT_OPTIONS%"),
                    -1, commands);

            if (focused instanceof FeedItem) {
                GraphObject post = ((FeedItem) focused).getPost();
                softKeys.setKey(1,
                        resources.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"),
                        UiEvent.VIEW_DETAILS,
                        null, post);
            } else {
                menu.updateSoftKeys();
            }

            softKeys.setKey(2,
                    resources.translate("%TXT_SETTINGS%"),
                    UiEvent.SETTINGS, null);

            if (minimizable) {
                softKeys.setKey(3,
                        resources.translate("%TXT_MINIMIZE%"),
                        UiEvent.MINIMIZE, null);
            } else {
                softKeys.setKey(3,
                        resources.translate("%TXT_LOGOUT%"),
                        UiEvent.LOGOUT, null);
            }

            return;
        }

        // The promo panel offers only logout under Options, and key 3 gets an empty label with
        // NO_ACTION.
        if (isLifestreamPanel("lifestream_promo")) {
            UiEvent[] commands = new UiEvent[1];

            commands[0] = new UiEvent(this,
                    UiEvent.LOGOUT,
                    resources.translate("%TXT_LOGOUT%"));

            softKeys.setKey(0,
                    resources.translate("%TXT_OPTIONS%"),
                    -1, commands);

            menu.updateSoftKeys();

            softKeys.setKey(2,
                    resources.translate("%TXT_SETTINGS%"),
                    UiEvent.SETTINGS, null);
            softKeys.setKey(3, "",
                    UiEvent.NO_ACTION, null);

            return;
        }

        if (isMainPanel("xms_promo")) {
            softKeys.setKey(2,
                    resources.translate("%TXT_CLOSE%"),
                    UiEvent.PROMO_CLOSE, null);
            softKeys.setKey(0,
                    resources.translate("%TXT_MORE%"),
                    UiEvent.PROMO_MORE, null);
            softKeys.setKey(3, "",
                    UiEvent.NO_ACTION, null);
        } else {
            // Any other MAIN panel is taken to be a chat tab whose data is its ChatRoom.
            TabItem tab = rootTree.getSelectedTab();
            ChatRoom room = (ChatRoom) tab.getData();
            // When the tab shows the participant list instead of the messages, only Back keys are
            // offered.
            if (tab.getItems() == room.getParticipantItems()) {
                softKeys.setKey(2,
                        resources.translate("%TXT_BACK%"),
                        UiEvent.PARTICIPANTS_BACK, null);
                softKeys.setKey(3, resources.translate("%TXT_BACK%"),
                        UiEvent.PARTICIPANTS_BACK, null);
            } else {
                // A room with more than one participant is a group. Images can be sent only in
                // one-to-one chats on devices with a camera or a file system.
                boolean isGroup = (room.getParticipants().size() > 1);
                boolean canNudge = room.getAccount().getNetwork().isDefaultFor(isGroup);
                boolean canConference = room.getAccount().getNetwork().isPresenceSupported();
                AppController.getDeviceInfo();
                boolean hasCamera = DeviceProfile.hasCamera();
                boolean hasFileSystem = AppController.getDeviceInfo().hasFileSystem();
                boolean canSendImage = !hasCamera && !hasFileSystem ? false : !isGroup;
                boolean directInput = session.getSettings().isDirectTextInput();
                boolean showChat = !directInput;
                GraphObject post = null;
                if (tab instanceof ChatForm) {
                    if (focused instanceof FeedItem) {
                        post = ((FeedItem) focused).getPost();
                    }
                }

                // Four entries are fixed: emoticon, quick text, the participants/profile/add-buddy
                // entry and close chat. Example: direct input off, nudge available, no conference,
                // no image gives 4 + 1 + 1 = 6.
                UiEvent[] commands = new UiEvent[4 + ((showChat ? 1 : 0)) + ((canNudge ? 1 : 0)) + ((canConference ? 1 : 0)) + ((canSendImage ? 1 : 0))];
                int index = 0;
                if (showChat) {
                    commands[index++] = new UiEvent(this, UiEvent.CHAT, resources.translate("%TXT_CHAT%"));
                }
                if (canNudge) {
                    commands[index++] = new UiEvent(this, UiEvent.SEND_NUDGE, resources.translate("%TXT_SEND_NUDGE%"));
                }
                if (canSendImage) {
                    Contact contact = room.getContact();
                    commands[index++] = new UiEvent(this, UiEvent.SEND_IMAGE, resources.translate("%TXT_SEND_IMAGE%"), contact);
                }
                commands[index++] = new UiEvent(this, UiEvent.INSERT_EMOTICON, resources.translate("%TXT_INSERT_EMOTICON%"));
                commands[index++] = new UiEvent(this, UiEvent.INSERT_QUICKTEXT, resources.translate("%TXT_INSERT_QUICKTEXT%"));
                if (isGroup) {
                    commands[index++] = new UiEvent(this, UiEvent.VIEW_PARTICIPANTS, resources.translate("%TXT_VIEW_PARTICIPANTS%"));
                } else {
                    Contact contact = room.getContact();
                    if (contact == null) {
                        commands[index++] = new UiEvent(this, UiEvent.ADD_BUDDY, resources.translate("%TXT_ADD_BUDDY%"), room);
                    } else {
                        commands[index++] = new UiEvent(this, UiEvent.VIEW_PROFILE, resources.translate("%TXT_VIEW_PROFILE%"), contact);
                    }
                }
                if (canConference) {
                    if (isGroup) {
                        commands[index++] = new UiEvent(this, UiEvent.INVITE, resources.translate("%TXT_INVITE%"));
                    } else {
                        commands[index++] = new UiEvent(this, UiEvent.INVITE, resources.translate("%TXT_STARTCONFERENCE%"));
                    }
                }
                commands[index] = new UiEvent(this, UiEvent.CLOSE_CHAT, resources.translate("%TXT_CLOSE_CHAT%"));
                softKeys.setKey(0, resources.translate("%TXT_OPTIONS%"), -1, commands);
                // Key 1 precedence: an undownloaded file, then a lifestream post, then Send when
                // direct input has text, else Chat.
                if ((focused instanceof FileMessageLine) && !((FileMessageLine) focused).isDownloaded()) {
                    softKeys.setKey(1, resources.translate("%TXT_DOWNLOAD%"), UiEvent.DOWNLOAD_FILE, null);
                } else if (post != null) {
                    softKeys.setKey(1, resources.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"), UiEvent.VIEW_DETAILS, null, post);
                } else if (directInput && (tab instanceof ChatForm) && !((ChatForm) tab).isInputEmpty()) {
                    softKeys.setKey(1, resources.translate("%TXT_SEND%"), UiEvent.SEND_MESSAGE, null);
                } else {
                    softKeys.setKey(1, resources.translate("%TXT_CHAT%"), UiEvent.CHAT, null);
                }
                softKeys.setKey(3, "", UiEvent.NO_ACTION, null);
                // With direct input and no post, key 2 deletes. Otherwise a conference-capable
                // group gets Invite, and any other chat gets Close chat.
                if (session.getSettings().isDirectTextInput() && post == null) {
                    softKeys.setKey(2, resources.translate("%TXT_DELETE%"), UiEvent.DELETE_MESSAGE, null);
                } else if (canConference) {
                    if (isGroup) {
                        softKeys.setKey(2, resources.translate("%TXT_INVITE%"), UiEvent.INVITE, null);
                    } else {
                        softKeys.setKey(2, resources.translate("%TXT_CLOSE_CHAT%"), UiEvent.CLOSE_CHAT, null);
                    }
                } else {
                    softKeys.setKey(2, resources.translate("%TXT_CLOSE_CHAT%"), UiEvent.CLOSE_CHAT, null);
                }
            }
        }
    }

    public final void addNotification(PanelContent notice) {
        banner.addItem(notice);
    }

    /**
     * Synchronizes on this screen rather than on the shared lock. It builds the tree only once,
     * then shows and selects the contacts panel.
     */
    public final void ensureContactsTree() {
        synchronized (this) {
            if (contactsList == null) {
                initTree();
                CardSwitcher contactsPanel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.MAIN).getContent()).findTab("contactstree");
                if (contactsPanel != null) {
                    contactsPanel.showPanel("contactstree_main");
                    ((TabBar) getScreenState(ScreenId.MAIN).getContent()).selectTab(contactsPanel);
                }
            }
        }
    }

    /**
     * Does nothing when MAIN is already current. If every account is disabled it opens the
     * settings accounts tab with a notice instead. Unlike showContactsAfterRefresh, it does not
     * build the tree or change the active contacts panel.
     */
    public final void showContactsScreen() {
        if (currentScreen != ScreenId.MAIN) {
            if (session.areAllAccountsDisabled()) {
                if (currentScreen != ScreenId.SETTINGS) {
                    switchScreen(ScreenId.SETTINGS, false, null);
                }
                TabBar tabs = (TabBar) getScreenState(ScreenId.SETTINGS).getContent();
                tabs.selectTab(tabs.findTab("settings_accounts"));
                MessageDialog failure = new MessageDialog("all_accounts_disabled", "ALLDISABLED", 0, session.getUiManager(), null);
                banner.addItem(failure);
            } else {
                UiComponent target = null;
                CardSwitcher contactsPanel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.MAIN).getContent()).findTab("contactstree");
                if (contactsPanel != null) {
                    target = contactsPanel.getFocusedChild();
                }
                switchScreen(ScreenId.MAIN, false, null);
                if (target != null) {
                    setFocusedItem(target);
                }
            }
        }
    }

    /**
     * Same as showContactsScreen, but it builds the tree if needed and forces the contacts main
     * panel and tab before switching.
     */
    public final void showContactsAfterRefresh() {
        if (currentScreen != ScreenId.MAIN) {
            if (session.areAllAccountsDisabled()) {
                if (currentScreen != ScreenId.SETTINGS) {
                    switchScreen(ScreenId.SETTINGS, false, null);
                }
                TabBar tabs = (TabBar) getScreenState(ScreenId.SETTINGS).getContent();
                tabs.selectTab(tabs.findTab("settings_accounts"));
                MessageDialog failure = new MessageDialog("all_accounts_disabled", "ALLDISABLED", 0, session.getUiManager(), null);
                banner.addItem(failure);
            } else {
                if (contactsList == null) {
                    initTree();
                }
                UiComponent target = null;
                CardSwitcher contactsPanel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.MAIN).getContent()).findTab("contactstree");
                if (contactsPanel != null) {
                    contactsPanel.showPanel("contactstree_main");
                    ((TabBar) getScreenState(ScreenId.MAIN).getContent()).selectTab(contactsPanel);
                    target = contactsPanel.getFocusedChild();
                }
                switchScreen(ScreenId.MAIN, false, null);
                if (target != null) {
                    setFocusedItem(target);
                }
            }
        }
    }

    /**
     * Runs whatever screen is current, with no disabled-account check, and always ends on MAIN
     * with focus on the contacts panel's child when there is one.
     */
    public final void openContacts() {
        if (contactsList == null) {
            initTree();
        }
        UiComponent target = null;
        CardSwitcher contactsPanel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.MAIN).getContent()).findTab("contactstree");
        if (contactsPanel != null) {
            contactsPanel.showPanel("contactstree_main");
            ((TabBar) getScreenState(ScreenId.MAIN).getContent()).selectTab(contactsPanel);
            target = contactsPanel.getFocusedChild();
        }
        switchScreen(ScreenId.MAIN, false, null);
        if (target != null) {
            setFocusedItem(target);
        }
    }

    public final void showScreen(ScreenId screen, boolean closePopups) {
        switchScreen(screen, closePopups, null);
    }

    /**
     * Saves the leaving screen's focus as its current page and clears its filter, then lays out
     * the new content and restores its saved focus. currentScreen must be assigned before
     * setFocusedItem, which only accepts items inside the current screen's content.
     */
    public final void switchScreen(ScreenId screen, boolean closePopups, Filter filter) {
        if (closePopups) {
            banner.dismissCurrent(true);
        }
        if (currentScreen != null) {
            getScreenState(currentScreen).setFilter(null);
            if (focused != null) {
                getScreenState(currentScreen).setCurrentPage(focused);
            }
        }
        previousScreen = currentScreen;
        currentScreen = screen;
        // COMPOSE has no AppView content; the compose box is reset and made the display's current
        // Displayable instead.
        if (screen == ScreenId.COMPOSE) {
            Display display = Display.getDisplay(midlet);
            messagePanel.reset();
            display.setCurrent(messagePanel);
        } else {
            AppView state = getScreenState(screen);
            state.setFilter(filter);
            getSearchField().setVisible(state.isTitleVisible());
            getSearchField().setTitle(state.getTitle());
            activeCanvas = state.getContent();
            // Each entry starts scrolled to the top, sized to the area between the title and the
            // bar.
            activeCanvas.scrollTarget = 0;
            activeCanvas.setX(0);
            activeCanvas.setY(getSearchField().getHeight());
            activeCanvas.setWidth(AppCanvas.getScreenWidth());
            activeCanvas.setHeight(AppCanvas.getScreenHeight() - getSearchField().getHeight() - softKeys.getBarHeight());
            activeCanvas.layoutChildren();
            setFocusedItem(state.getCurrentPage());
        }
        // The canvas is paused only while COMPOSE is shown and is resumed for every other screen.
        if (isAccountScreen(screen)) {
            getStatusBar().pauseGame();
        } else {
            getStatusBar().resumeGame();
        }
    }

    private static boolean isAccountScreen(ScreenId screen) {
        return ScreenId.COMPOSE.equals(screen);
    }

    private AppCanvas getStatusBar() {
        return session.getCanvas();
    }

    /**
     * Opens a SETTINGS tab and panel and dismisses any open popup.
     */
    public final void openPanel(String tabName, String panelName) {
        openPanelInFocus(tabName, panelName, null);
    }

    /**
     * If the tab is missing, the SETTINGS switch still happens and focus comes from that screen's
     * saved page.
     */
    private void openPanelInFocus(String tabName, String panelName, Filter filter) {
        CardSwitcher panel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.SETTINGS).getContent()).findTab(tabName);
        UiComponent target = null;
        if (panel != null) {
            panel.showPanel(panelName);
            ((TabBar) getScreenState(ScreenId.SETTINGS).getContent()).selectTab(panel);
            target = panel.getFocusedChild();
        } else {
            (new StringBuffer()).append("Could not find: ").append(tabName).toString();
        }
        switchScreen(ScreenId.SETTINGS, true, filter);
        if (target != null) {
            setFocusedItem(target);
        }
    }

    /**
     * With show false, only the tab's active panel changes; the screen and focus stay where they
     * are.
     */
    public final void updatePanel(String tabName, String panelName, boolean show) {
        CardSwitcher panel = (CardSwitcher) ((TabBar) getScreenState(ScreenId.MAIN).getContent()).findTab(tabName);
        UiComponent target = null;
        if (panel != null) {
            panel.showPanel(panelName);
            if (show) {
                ((TabBar) getScreenState(ScreenId.MAIN).getContent()).selectTab(panel);
            }
            target = panel.getFocusedChild();
        } else {
            (new StringBuffer()).append("Could not find: ").append(tabName).toString();
        }
        if (show) {
            switchScreen(ScreenId.MAIN, true, null);
            if (target != null) {
                setFocusedItem(target);
            }
        }
    }

    /**
     * Adds the room to conversations whether or not a tab is inserted, and returns its tab either
     * way. Inserting builds the tree first when it does not exist yet.
     */
    public final TabItem addConversation(String id, Buddy account, String name, boolean addTab) {
        ChatRoom room = new ChatRoom(id, account, name);
        conversations.addElement(room);
        if (addTab) {
            if (rootTree == null) {
                initTree();
            }
            int position = getTabCount();
            rootTree.insertTab(room.getTab(), position);
            rootTree.layoutChildren();
        }
        return room.getTab();
    }

    /**
     * Example: with a lifestream tab and no promo the position is 2. When a chat tab is selected,
     * its index is returned instead.
     */
    private int getTabCount() {
        int count = 1;
        if (rootTree.findTab("lifestream") != null) {
            count++;
        }
        if (rootTree.findTab("xmspromo") != null) {
            count++;
        }
        return rootTree.getSelectedTab() instanceof ChatForm ? rootTree.getSelectedIndex() : count;
    }

    /**
     * Clears the bar with removeAllTabs, then adds a fresh contacts panel and the promo panel when
     * it is visible. The lifestream tab is left to updateLifestream.
     */
    private void initTree() {
        rootTree = (TabBar) getScreenState(ScreenId.MAIN).getContent();
        CardSwitcher promoPanel = (CardSwitcher) rootTree.findTab("xmspromo");
        CardSwitcher contactsPanel = (CardSwitcher) rootTree.findTab("contactstree");
        rootTree.removeAllTabs();
        addContactsPanel(contactsPanel);
        if (session.getNotificationHandler().isPromoVisible()) {
            addPromoPanel(promoPanel);
        }
        rootTree.layoutChildren();
    }

    /**
     * The promo tab goes right after the contacts tab and starts alerted when there is a new
     * promo.
     */
    private void addPromoPanel(CardSwitcher promoPanel) {
        promoPanel.setAlert(session.getNotificationHandler().hasNewPromo());
        int contactsIndex = rootTree.indexOfTab("contactstree");
        rootTree.insertTab(promoPanel, contactsIndex + 1);
    }

    public final void removePromo() {
        TabItem promoTab = rootTree.findTab("xmspromo");
        if (promoTab != null) {
            rootTree.removeTab(promoTab);
        }
        rootTree.layoutChildren();
    }

    /**
     * Each call creates a new contact list view, configured from settings only when they exist.
     * Making it MAIN's current page lets switchScreen focus it.
     */
    private void addContactsPanel(CardSwitcher contactsPanel) {
        contactsList = new ContactListView("contactstree_main", session, resources);
        if (session.getSettings() != null) {
            contactsList.configure(session.getSettings().getContactSort(), session.getSettings().getNameShow(), session.getSettings().isHideOfflineContacts());
        }
        contactsPanel.setContent(contactsList);
        contactsList.setFocusable(true);
        rootTree.addTab(contactsPanel);
        getScreenState(ScreenId.MAIN).setCurrentPage(contactsList);
        if (isMainPanel("contactstree_main")) {
            focused = contactsList;
        }
    }

    /**
     * enabledCount > 0 with no tab inserts the group; if a reload finds one enabled session and a
     * tab, the content is replaced; otherwise a non-reload refreshes. With no lifestream sessions
     * at all, the tab is also inserted; with lifestream sessions but none enabled, it is removed.
     */
    public final void updateLifestream(boolean reload) {
        CardSwitcher lifestreamTab = (CardSwitcher) rootTree.findTab("lifestream");
        Vector accounts = session.getSessionList();
        if (session.getSettings().isDpAllowed()) {
            int enabledCount = session.getPushManager().countEnabledSessions(accounts);
            int lifestreamCount = LifestreamSettingsPage.countSessionsWithFeature(accounts);
            if (enabledCount > 0) {
                if (lifestreamTab == null) {
                    CardSwitcher group = lifestreamGroup;
                    if (lifestreamNode != null) {
                        lifestreamNode.refresh();
                        // Removing before adding keeps the lifestream view registered with the
                        // notifier once rather than twice.
                        session.getNotifier().removeListener(lifestreamNode);
                        session.getNotifier().addListener(lifestreamNode);
                    } else {
                        lifestreamNode = new LifestreamScreen("lifestream_main", listener);
                    }
                    group.setContent(lifestreamNode);
                    group.setEnabled(true);
                    rootTree.insertTab(group, -1);
                    rootTree.layoutChildren();
                } else if (enabledCount == 1 && reload) {
                    if (lifestreamNode != null) {
                        lifestreamNode.refresh();
                        session.getNotifier().removeListener(lifestreamNode);
                        session.getNotifier().addListener(lifestreamNode);
                    } else {
                        lifestreamNode = new LifestreamScreen("lifestream_main", listener);
                    }
                    lifestreamTab.setContent(lifestreamNode);
                    lifestreamTab.setEnabled(true);
                    rootTree.layoutChildren();
                } else {
                    if (!reload) {
                        lifestreamNode.refresh();
                    }
                }
            } else if (lifestreamCount == 0) {
                if (lifestreamTab == null) {
                    CardSwitcher group = lifestreamGroup;
                    if (lifestreamNode != null) {
                        lifestreamNode.refresh();
                    } else {
                        lifestreamNode = new LifestreamScreen("lifestream_main", listener);
                        group.setContent(lifestreamNode);
                    }
                    group.setEnabled(true);
                    rootTree.insertTab(group, -1);
                    rootTree.layoutChildren();
                }
            } else if (lifestreamCount > 0 && enabledCount == 0) {
                if (lifestreamTab != null) {
                    unsubscribeLifestream();
                }
            }
        }
    }

    public final TabItem findConversation(Buddy account, String id) {
        TabItem found = null;
        for (Enumeration enumeration = conversations.elements(); enumeration.hasMoreElements();) {
            ChatRoom room = (ChatRoom) enumeration.nextElement();
            // A room is keyed by its status text when set, otherwise by its peer id, compared
            // case-insensitively, so "Bob" matches "bob". The first matching room wins.
            if (account.equals(room.getAccount()) && (room.getStatusText() != null ? room.getStatusText() : room.getPeerId()).toLowerCase().equals(id.toLowerCase())) {
                found = room.getTab();
                break;
            }
        }

        return found;
    }

    protected final void showNotify() {
        if (rootTree != null) {
            rootTree.showNotify();
        }
    }

    protected final void hideNotify() {
    }

    /**
     * Gates a key in order: bound to a soft key, allowed by the banner, no exit running, and
     * accepted by the current screen. It then moves between the search field and the list, offers
     * the key to a chat tab and finally to the focused item. Every path returns false.
     */
    public final boolean handleKey(int key, int action) {
        synchronized (lock) {
            if (!softKeys.isKeyBound(key)) {
                return false;
            }
            if (!banner.handleKey(key, action)) {
                return false;
            }
            if (exitScreen != null) {
                return false;
            }
            if (currentScreen != null) {
                AppView state = getScreenState(currentScreen);
                // On a marked screen the fire key, action 8, is dropped whenever softKeys.goBack()
                // returns false.
                if (action == 8 && state.isMarked() && !softKeys.goBack()) {
                    (new StringBuffer()).append("applying fire-key priority override: ").append(state).toString();
                    return false;
                }
                if (!state.accepts(key)) {
                    (new StringBuffer()).append("keyevent captured by the screen: ").append(getScreenState(currentScreen)).toString();
                    return false;
                }
            }
            // Key 35 is '#'; three presses on the about panel toggle the connection details
            if (isSettingsPanel("aboutpanel") && key == 35) {
                countAboutTaps();
            }
            // Action 1 from the search field jumps to the last contact, and at the top of the list
            // it enters the search field. Action 6 mirrors this using the first contact and the
            // bottom of the list. Other actions go to an active search field.
            if (focused == contactsList) {
                if (action == 1) {
                    if (searchField.isActive()) {
                        searchField.setActive(false);
                        contactsList.setSelected(true);
                        contactsList.selectLast();
                        updateSoftKeys();
                        return false;
                    }
                    if (contactsList.isAtTop()) {
                        searchField.setActive(true);
                        contactsList.setSelected(false);
                        updateSoftKeys();
                        return false;
                    }
                } else if (action == 6) {
                    if (searchField.isActive()) {
                        searchField.setActive(false);
                        contactsList.setSelected(true);
                        contactsList.selectFirst();
                        updateSoftKeys();
                        return false;
                    }
                    if (contactsList.isAtBottom()) {
                        searchField.setActive(true);
                        contactsList.selectFirst();
                        contactsList.setSelected(false);
                        updateSoftKeys();
                        return false;
                    }
                } else if (searchField.isActive()) {
                    searchField.handleAction(action);
                    return false;
                }
            }
            if (currentScreen == ScreenId.MAIN) {
                if (getRootTree().getSelectedTab() instanceof ChatForm) {
                    // A chat tab sees the key first; when it returns false the key goes no
                    // further.
                    if (!((ChatForm) getRootTree().getSelectedTab()).onKeyScroll(key, action)) {
                        return false;
                    }
                }
            }
            // When the focused item passes the key on, actions 1 and 6 walk backward or forward to
            // the next focusable, visible item. Wrapping follows the state's isSplash and is on
            // when there is no state; the walk stops if it repeats or returns to the start.
            if (focused != null && focused.onKeyScroll(key, action)) {
                if ((action == 1 || action == 6) && focused != null) {
                    UiComponent candidate = focused;
                    AppView state = currentScreen != null ? getScreenState(currentScreen) : null;
                    boolean wrap = state != null ? state.isSplash() : true;
                    UiComponent previous;
                    do {
                        previous = candidate;
                        candidate = action == 1 ? candidate.previousFocus(wrap) : candidate.nextFocus(wrap);
                    } while (candidate != previous && candidate != focused && (!candidate.isFocusable() || !candidate.isVisible()));
                    if (candidate != null) {
                        if (candidate.isFocusable()) {
                            if (action == 1) {
                                suppressFocus = true;
                            }
                            setFocusedItem(candidate);
                        }
                    }
                }
                // Tabbed content also gets the key. Elsewhere, a passed-on fire key triggers
                // goBack.
                if (currentScreen != null && (getScreenState(currentScreen).getContent() instanceof TabBar)) {
                    getScreenState(currentScreen).getContent().onKeyScroll(key, action);
                } else if (action == 8) {
                    softKeys.goBack();

                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Example: the first two '#' presses only count, and the third resets the count and toggles
     * the about text.
     */
    private void countAboutTaps() {
        tapCount++;
        if (tapCount == 3) {
            tapCount = 0;
            showAboutPanel();
        }
    }

    /**
     * Toggles the about text. The first call saves the plain text and appends transport, host and
     * port, plus push details when there is an account and push is supported; the next call
     * restores the saved text. Transport 2 is labelled SOCKET and any other value HTTP.
     */
    public final void showAboutPanel() {
        TextItem2 textItem = (TextItem2) findItem("aboutpanel").findChildByName("text");
        String info;
        if (aboutText != null) {
            info = aboutText;
            aboutText = null;
        } else {
            aboutText = textItem.getText();
            info = (new StringBuffer()).append(aboutText).append("\n\nConnection: ").append((session.getCommunicator().getTransport() != 2 ? "HTTP" : "SOCKET")).append("\nServer: ").append(session.getCommunicator().getHost()).append(":").append(session.getCommunicator().getPort()).toString();
            MasterAccount account = session.getAccount();
            if (account != null && session.isPushSupported()) {
                String withType = (new StringBuffer()).append(info).append("\nPush Type: ").append(ServiceRegistry.getInstance().getComponent().getName()).toString();
                info = (new StringBuffer()).append(withType).append("\nPush Destination: ").append(account.getPushDest()).toString();
            }
        }
        textItem.setText(info);
        findItem("aboutpanel").layoutChildren();
    }

    /**
     * Focus moves only to a visible item that differs from the current one and lies inside the
     * current screen's content. The old item is deselected, and left ValidatedFields are checked
     * unless suppressFocus is set. Soft keys are rebuilt on every call, even when focus did not
     * move.
     */
    public final void setFocusedItem(UiComponent item) {
        UiComponent content = currentScreen != null ? getScreenState(currentScreen).getContent() : null;
        if (item != null && item != focused && item.isVisible()) {
            if (content != null) {
                if (content.containsComponent(item)) {
                    if (focused != null) {
                        focused.setSelected(false);
                        focused.scrollIntoView();
                    }
                    lastFocused = focused;
                    focused = item;
                    focused.setSelected(true);
                    focused.scrollIntoView();
                    if (!suppressFocus
                            && (lastFocused instanceof ValidatedField)
                            && ((ValidatedField) lastFocused).isChecked()) {
                        FieldValidator.validate((ValidatedField) lastFocused);
                    }
                    suppressFocus = false;
                }
            }
        }
        updateSoftKeys();
    }

    /**
     * Starts at the content root and walks forward with wrapping to the first focusable, visible
     * item, stopping if it comes back to the root.
     */
    public final void focusNext() {
        if (currentScreen != null) {
            UiComponent content = getScreenState(currentScreen).getContent();
            UiComponent candidate = content;
            do {
                candidate = candidate.nextFocus(true);
            } while (candidate != content && (!candidate.isFocusable() || !candidate.isVisible()));
            if (candidate != null) {
                setFocusedItem(candidate);
            }
            return;
        }
    }

    /**
     * Uses -1 for both times and always marks the line as changed with the dispatcher.
     */
    public final void sendMessage(TabItem tab, Object content, Object sender, boolean addTab) {
        sendMessageDetailed(tab, content, sender, -1L, addTab, true, -1L);
    }

    /**
     * Content that is neither an Image nor a String produces no message, and nothing is inserted
     * or dispatched.
     */
    public final void sendMessageDetailed(TabItem tab, Object content, Object sender, long time, boolean addTab, boolean dispatch, long receivedTime) {
        ChatRoom room = (ChatRoom) tab.getData();
        MessageItem message = buildMessage(tab, room, content, sender, time, receivedTime);
        if (message == null) {
            return;
        }
        if (dispatch) {
            session.getSessionDispatcher().markChanged(room.getContact(), message);
        }
        insertMessage(tab, room, message, addTab);
        updateChatSelection(content, room);
    }

    /**
     * When the tab shows the room's message vector, the line is added through the tab. Otherwise,
     * for example while participants are shown, it is appended to the room and parented to the tab
     * directly.
     */
    private void insertMessage(TabItem tab, ChatRoom room, MessageItem message, boolean addTab) {
        synchronized (lock) {
            if (tab.getItems() == room.getMessages()) {
                tab.addItem(message);
            } else {
                room.getMessages().addElement(message);
                message.setParent(tab);
            }
            if (true) {
                // A focusable line takes focus and becomes MAIN's saved page when its tab is
                // selected. A line that cannot take focus only scrolls the existing focused child
                // back into view.
                if (message.isFocusable()) {
                    tab.setFocusedChild(message);
                    if (tab == rootTree.getSelectedTab()) {
                        getScreenState(ScreenId.MAIN).setCurrentPage(message);
                        if (currentScreen == ScreenId.MAIN && tab.getItems() == room.getMessages()) {
                            setFocusedItem(message);
                        }
                    }
                } else {
                    tab.getFocusedChild().scrollIntoView();
                }
            }

            // Keep at most 30 messages per conversation
            while (room.getMessages().size() > 30) {
                // The oldest messages are removed one at a time until the history is back at 30.
                // Limit 30 with 31 present leaves 30 after the trim.
                trimHistory(tab, room);
            }
            // A new conversation tab goes in at the getTabCount position; an existing tab only
            // lays itself out again.
            if (addTab) {
                int position = getTabCount();
                rootTree.insertTab(tab, position);
                rootTree.layoutChildren();
            } else {
                tab.layoutChildren();
            }
        }
    }

    private MessageItem buildMessage(TabItem tab, ChatRoom room, Object content, Object sender, long time, long receivedTime) {
        int kind = classifyMessage(tab, sender, room);
        MessageItem message;
        if (content instanceof Image) {
            message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, (Image) content, receivedTime);
        } else {
            if (!(content instanceof String)) {
                return null;
            }
            if (FileMessageLine.isFileMessage((String) content)) {
                int urlStart = ((String) content).indexOf("http://");
                if (urlStart > -1) {
                    String url = ((String) content).substring(urlStart);
                    message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, url, receivedTime);
                    ((FileMessageLine) message).setDisplayName(url);
                } else {
                    message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, AppController.getInstance().getHistory().getDefaultImage("_thumb"), receivedTime);
                }
            } else {
                message = new MessageItem("", session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, receivedTime);
                message.setTextInternal((String) content, true);
                message.setWidth(rootTree.getViewWidth() - 4);
            }
        }
        return message;
    }

    /**
     * The kind depends on the previous message in this conversation. A String or Contact sender
     * gets 0 when it repeats the last sender and 5 when it changes. A Buddy sender gets
     * 3 when repeated and 4 when it changes. Any other sender gets 7.
     */
    private static int classifyMessage(TabItem tab, Object sender, ChatRoom room) {
        int kind = 0;
        // An empty conversation yields a null last sender, so its first String sender gets 5 and
        // its first Buddy sender gets 4.
        Object lastSender = lastMessageOf(tab, room);
        if (!(sender instanceof String) && !(sender instanceof Contact)) {
            if (sender instanceof Buddy) {
                if (!sender.equals(lastSender)) {
                    kind = 4;
                } else {
                    kind = 3;
                }
            } else {
                kind = 7;
            }
        } else if (!sender.equals(lastSender)) {
            kind = 5;
        }
        return kind;
    }

    /**
     * Needs at least two messages, which the callers guarantee by trimming only above 30. After
     * dropping the oldest line, a new first line of kind 0 or 3 is raised to 5 or 4, the kinds
     * used when the sender changes. Focus moves to it if the removed line had focus.
     */
    private void trimHistory(TabItem tab, ChatRoom room) {
        int focusedFirst = (tab.getFocusedChild() == (UiComponent) room.getMessages().firstElement() ? 1 : 0);
        room.getMessages().removeElementAt(0);
        MessageItem first = (MessageItem) room.getMessages().elementAt(0);
        if (first.getKind() == 0) {
            first.setKind(5);
        }
        if (first.getKind() == 3) {
            first.setKind(4);
        }
        if (focusedFirst != 0) {
            tab.setFocusedChild((UiComponent) room.getMessages().firstElement());
            if (tab == rootTree.getSelectedTab()) {
                getScreenState(ScreenId.MAIN).setCurrentPage(tab.getFocusedChild());
                if (currentScreen == ScreenId.MAIN && tab.getItems() == room.getMessages()) {
                    setFocusedItem((UiComponent) room.getMessages().firstElement());
                }
            }
        }
    }

    /**
     * Returns the payload of the last MessageItem, or null when the history is empty or ends with
     * another kind of item.
     */
    private static Object lastMessageOf(TabItem tab, ChatRoom room) {
        Object sender = null;
        if (tab.getItems() == room.getMessages()) {
            if (!tab.getItems().isEmpty()) {
                Object last = tab.getItems().lastElement();
                if (last instanceof MessageItem) {
                    sender = ((MessageItem) last).getPayload();
                }
            }
        } else if (!room.getMessages().isEmpty()) {
            Object last = room.getMessages().lastElement();
            if (last instanceof MessageItem) {
                sender = ((MessageItem) last).getPayload();
            }
        }
        return sender;
    }

    /**
     * Only while the composer, emoticon picker or quick texts are showing. With a context key, a
     * room matches on its status text, or on its peer id when it has none; without one, the peer
     * id is compared with the recipient's login name.
     */
    private void updateChatSelection(Object content, ChatRoom room) {
        if (currentScreen == ScreenId.COMPOSE
                || isMainPanel("emoselect")
                || isMainPanel("quicktexts")) {
            boolean matches = false;
            if (messagePanel.getContextKey() != null) {
                matches |= (room.getStatusText() == null && room.getPeerId().equals(messagePanel.getContextKey()));
                matches |= (room.getStatusText() != null && room.getStatusText().equals(messagePanel.getContextKey()));
            } else {
                matches |= room.getPeerId().equals(messagePanel.getRecipient().getLoginName());
            }
            if (matches) {
                messagePanel.setLastMessage((String) content);
            }
        }
    }

    /**
     * Inserts a stored line that did not arrive live. A "received offline" header of kind 6 starts
     * each run of such lines, and the newest line in the run is kind 2 while earlier ones become
     * 1. Example: an empty room gets a header plus kind 2; the next line turns that into 1 and is
     * itself 2.
     */
    private void insertReceivedMessage(TabItem tab, Object content, Object sender, long time, boolean addTab, long receivedTime) {
        ChatRoom room = (ChatRoom) tab.getData();
        synchronized (lock) {
            boolean followNew = true;
            // Focus stays put when the user is on this tab and has scrolled away from the last
            // message.
            if (currentScreen == ScreenId.MAIN) {
                if (getRootTree().getSelectedTab() == tab) {
                    if (tab.getFocusedChild() != null && tab.getFocusedChild() != room.getMessages().lastElement()) {
                        followNew = false;
                    }
                }
            }
            MessageItem last = null;
            if (tab.getItems() == room.getMessages()) {
                if (!tab.getItems().isEmpty()) {
                    Object lastItem = tab.getItems().lastElement();
                    if (lastItem instanceof MessageItem) {
                        ((MessageItem) lastItem).getPayload();
                        last = (MessageItem) lastItem;
                    }
                }
            } else if (!room.getMessages().isEmpty()) {
                Object lastItem = room.getMessages().lastElement();
                if (lastItem instanceof MessageItem) {
                    ((MessageItem) lastItem).getPayload();
                    last = (MessageItem) lastItem;
                }
            }
            if (last == null || last.getKind() != 1 && last.getKind() != 2) {
                UiComponent header = new MessageItem(resources.translate("%TXT_REC_OFFL%"), session.getUiManager(), Network.UNKNOWN, 6, null, -1L, receivedTime);
                if (tab.getItems() == room.getMessages()) {
                    tab.addItem(header);
                } else {
                    room.getMessages().addElement(header);
                    header.setParent(tab);
                }
            }
            int kind = 1;
            if (!(sender instanceof String) && !(sender instanceof Contact)) {
                kind = 7;
            } else if (last == null || last.getKind() == 2) {
                if (last != null) {
                    last.setKind(1);
                }
                kind = 2;
            }
            MessageItem message;
            if (content instanceof Image) {
                message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, (Image) content, receivedTime);
            } else {
                if (!(content instanceof String)) {
                    return;
                }
                if (FileMessageLine.isFileMessage((String) content)) {
                    int urlStart = ((String) content).indexOf("http://");
                    if (urlStart > -1) {
                        String url = ((String) content).substring(urlStart);
                        message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, url, receivedTime);
                    } else {
                        message = new FileMessageLine(session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, AppController.getInstance().getHistory().getDefaultImage("_thumb"), receivedTime);
                    }
                } else {
                    // Only plain text lines are marked changed with the dispatcher here.
                    message = new MessageItem((String) content, session.getUiManager(), room.getAccount().getNetwork(), kind, sender, time, receivedTime);
                    session.getSessionDispatcher().markChanged(room.getContact(), message);
                }
            }
            if (tab.getItems() == room.getMessages()) {
                tab.addItem(message);
            } else {
                room.getMessages().addElement(message);
                message.setParent(tab);
            }
            while (room.getMessages().size() > 30) {
                trimHistory(tab, room);
            }
            // When following, the new line takes focus the same way insertMessage gives it.
            if (followNew) {
                tab.setFocusedChild(message);
                if (tab == rootTree.getSelectedTab()) {
                    getScreenState(ScreenId.MAIN).setCurrentPage(message);
                    if (currentScreen == ScreenId.MAIN && tab.getItems() == room.getMessages()) {
                        setFocusedItem(message);
                    }
                }
            }
            if (addTab) {
                int position = getTabCount();
                rootTree.insertTab(tab, position);
                rootTree.layoutChildren();
            } else {
                tab.layoutChildren();
            }
            updateChatSelection(content, room);
            return;
        }
    }

    /**
     * Once an exit has started, only the exit splash is painted. Otherwise a deferred message is
     * sent inside the lock before the main painting.
     */
    public final void paint(Graphics graphics) {
        if (exitDeadline != -1) {
            paintExitState(graphics);
            return;
        }
        synchronized (lock) {
            if (pendingText != null) {
                sendMessage(pendingRoom, pendingText, ((ChatRoom) pendingRoom.getData()).getAccount(), false);
                pendingRoom = null;
                pendingText = null;
            }
            paintMain(graphics);
        }
    }

    /**
     * Draws back to front: background, soft keys, title, content, then the banner on top. When the
     * title painted, the clip is set to the content area so content cannot draw over it.
     */
    private void paintMain(Graphics graphics) {
        System.currentTimeMillis();
        paintBackground(graphics);
        softKeys.paint(graphics);
        if (getSearchField().isVisible() && getSearchField().paintHeader(graphics)) {
            graphics.setClip(0, getSearchField().getHeight(), AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight() - getSearchField().getHeight() - softKeys.getBarHeight());
        }
        if (activeCanvas != null) {
            activeCanvas.paint(graphics);
        }
        banner.paint(graphics);
    }

    /**
     * Every screen except MAIN and SETTINGS gets a flat fill first. The gradient is drawn one
     * pixel above the title's bottom, and anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void paintBackground(Graphics graphics) {
        if (!isContactsOrSettingsScreen()) {
            graphics.setColor(resources.selectFromArray(UiToolkit.softColors));
            graphics.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight() - softKeys.getBarHeight());
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, getSearchField().getHeight() - 1, 20);
        }
    }

    private boolean isContactsOrSettingsScreen() {
        ScreenId screen = getCurrentScreen();
        return ScreenId.MAIN.equals(screen)
                || ScreenId.SETTINGS.equals(screen);
    }

    /**
     * prefs closes once the connection is closed and the short deadline has passed, or once the
     * force deadline has passed whatever the connection's state. Example: a connection that closes
     * after 1000 waits until 3000, and one that never closes ends at the force deadline. Settings
     * are saved first when requested.
     */
    private void paintExitState(Graphics graphics) {
        exitScreen.paint(graphics);
        ServerConnection communicator = session.getCommunicator();
        boolean closed = true;
        if (communicator != null && !communicator.isClosed()) {
            closed = false;
        }
        int now = AppCanvas.getElapsedTime();
        boolean pastDeadline = now > exitDeadline;
        boolean pastForceDeadline = now > exitForceDeadline;
        if ((closed && pastDeadline || pastForceDeadline) && !prefs.isClosed()) {
            if (persistOnExit) {
                session.saveSettings();
                session.getPushManager().applyRowChanges();
            }
            prefs.close();
        }
    }

    /**
     * Always asks for settings to be saved on exit.
     */
    public final void requestExit(boolean shouldSignout) {
        exitApp(shouldSignout, true);
    }

    /**
     * Saves data, optionally signs out, shuts down push, stops the connection and starts the exit
     * splash. Deadlines are set last because a non -1 exitDeadline switches paint to
     * paintExitState, which needs exitScreen. Transport 1 gets 15000 before prefs is force-closed;
     * any other transport gets 10000.
     */
    public final void exitApp(boolean shouldSignout, boolean shouldPersist) {
        (new StringBuffer()).append("exiting app: shouldSignout=").append(shouldSignout).append(" shouldPersist=").append(shouldPersist).toString();
        persistOnExit = shouldPersist;
        session.getHistory().stopLoader();
        if (session.getAccount() != null) {
            session.getSessionDispatcher().autoSave(true);
        }
        session.getSessionDispatcher().autoSave(true);
        Vector changed = session.getItemList().getLeaves();
        if (!changed.isEmpty()) {
            notifier.saveContacts(changed);
        }
        if (shouldSignout) {
            signOut();
        }
        destroyPush();
        focused = null;
        softKeys.clear();
        exitScreen = getStatusBar().createSplashScreen();
        exitScreen.setMessage(shouldSignout ? resources.translate("%TXT_T_SURETOSIGNOUT%") : resources.translate("%TXT_MINIMIZING%"));
        resources.clearImages();
        ServerConnection communicator = session.getCommunicator();
        if (communicator != null) {
            session.cancelTimer();
            if (shouldSignout) {
                communicator.logout();
            }
            communicator.stop(false);
        }
        int now = AppCanvas.getElapsedTime();
        exitDeadline = now + 3000;
        if (communicator != null
                && communicator.getTransport() == 1) {
            exitForceDeadline = now + 15000;
        } else {
            exitForceDeadline = now + 10000;
        }
    }

    /**
     * Sends a final push registrar message only while it is connected and a communicator exists,
     * then releases the registrar either way.
     */
    private void signOut() {
        if (session.isPushSupported()) {
            SessionController registrar = session.getPushRegistrar();
            if (registrar.isConnected() && session.getCommunicator() != null) {
                registrar.sendMessage(null, -1);
            }
            registrar.release();
        }
    }

    private void destroyPush() {
        if (session.isPushSupported()) {
            session.getPushRegistrar().destroy();
        }
    }

    /**
     * Changes the screen id only. It skips the focus saving, layout and canvas pause that
     * switchScreen does.
     */
    public final void setCurrentScreenRaw(ScreenId screen) {
        currentScreen = screen;
    }

    public final ScreenId getCurrentScreen() {
        return currentScreen;
    }

    public final ContactListView getContactsList() {
        return contactsList;
    }

    public final TabBar getRootTree() {
        return rootTree;
    }

    public final MessageComposeBox getMessagePanel() {
        return messagePanel;
    }

    /**
     * The text is sent on the next paint. A null text only stores the room, and nothing is sent.
     */
    public final void setPendingText(String text, TabItem room) {
        pendingText = text;
        pendingRoom = room;
    }

    public final Vector getConversations() {
        return conversations;
    }

    public final UiComponent getFocused() {
        return focused;
    }

    /**
     * Sets the field directly, with no selection flags and no soft key refresh.
     */
    public final void setFocused(UiComponent item) {
        focused = item;
    }

    public final ScreenId getPreviousScreen() {
        return previousScreen;
    }

    public final PopupManager getBanner() {
        return banner;
    }

    /**
     * Sends the fire action, 8, to the banner when it has items, otherwise to the focused item,
     * which must then be non-null.
     */
    public final void handleBackKey() {
        if (banner.hasItems()) {
            banner.handleKey(0, 8);
        } else {
            focused.onKeyScroll(0, 8);
        }
    }

    /**
     * Shows the translated disconnected notice in the title after the fixed prefix, or clears the
     * title when back online. The soft keys are rebuilt either way.
     */
    public final void setDisconnected(boolean offline) {
        if (offline) {
            getSearchField().setTitle("`ccc0000`"
                    + resources.translate("%TXT_DISCONNECTED%"));
            disconnected = offline;
        } else {
            disconnected = offline;
            getSearchField().setTitle("");
        }
        updateSoftKeys();
    }

    public final boolean isDisconnected() {
        return disconnected;
    }

    public final AccountListController getContactList() {
        return contactList;
    }

    public final ChatListItem getSearchField() {
        return searchField;
    }

    /**
     * Searches only the SETTINGS tabs, matching tab names through toString and then panels inside
     * CardSwitchers. It returns the first hit, or null.
     */
    public final StyledPanel findItem(String name) {
        Vector tabs = ((TabBar) getScreenState(ScreenId.SETTINGS).getContent()).getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = (TabItem) tabs.elementAt(i);
            if (name.equals(tab.toString())) {
                return tab;
            }
            if (tab instanceof CardSwitcher) {
                StyledPanel panel = ((CardSwitcher) tab).findPanel(name);
                if (panel != null) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Takes the lifestream tab off the bar and stops its view from hearing notifier updates;
     * lifestreamNode itself is kept.
     */
    private void unsubscribeLifestream() {
        rootTree.removeTab(rootTree.findTab("lifestream"));
        session.getNotifier().removeListener(lifestreamNode);
    }

    /**
     * Removes tabs from the Vector returned by getTabs, matching either the tab's own name or a
     * panel it contains.
     */
    private void removeMatching(ScreenId screen, String name) {
        Vector tabs = ((TabBar) getScreenState(screen).getContent()).getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            UiComponent tab = (TabItem) tabs.elementAt(i);
            if (name.equals(tab.toString())) {
                tabs.removeElementAt(i);
            } else if (tab instanceof CardSwitcher) {
                if (((CardSwitcher) tab).findPanel(name) != null) {
                    tabs.removeElementAt(i);
                }
            }
        }
    }

    private void removeFromAccounts(String name) {
        removeMatching(ScreenId.SETTINGS, name);
    }

    /**
     * Same search as findItem, over the MAIN tabs.
     */
    public final StyledPanel findMainItem(String name) {
        Vector tabs = ((TabBar) getScreenState(ScreenId.MAIN).getContent()).getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = (TabItem) tabs.elementAt(i);
            if (name.equals(tab.toString())) {
                return tab;
            }
            if (tab instanceof CardSwitcher) {
                StyledPanel panel = ((CardSwitcher) tab).findPanel(name);
                if (panel != null) {
                    return panel;
                }
            }
        }

        return null;
    }

    final boolean isAccountsPanel(String name) {
        return isSettingsPanel(name);
    }

    /**
     * True only when SETTINGS is current and its selected tab is a CardSwitcher whose active panel
     * has this name.
     */
    public final boolean isSettingsPanel(String name) {
        if (currentScreen != ScreenId.SETTINGS || name == null) {
            return false;
        }
        TabBar tabs = (TabBar) getScreenState(ScreenId.SETTINGS).getContent();
        if (tabs.getSelectedTab() instanceof CardSwitcher) {
            return name.equals(((CardSwitcher) tabs.getSelectedTab()).getActivePanelName());
        }
        return false;
    }

    /**
     * The MAIN counterpart of isSettingsPanel.
     */
    public final boolean isMainPanel(String name) {
        if (currentScreen != ScreenId.MAIN || name == null) {
            return false;
        }
        TabBar tabs = (TabBar) getScreenState(ScreenId.MAIN).getContent();
        if (tabs.getSelectedTab() instanceof CardSwitcher) {
            return name.equals(((CardSwitcher) tabs.getSelectedTab()).getActivePanelName());
        }
        return false;
    }

    /**
     * Reads rootTree whenever MAIN is current, so the tree must exist by then.
     */
    public final boolean isLifestreamShown() {
        return currentScreen == ScreenId.MAIN
                && "lifestream".equals(rootTree.getSelectedTab().getName());
    }

    public final boolean isLifestreamPanel(String name) {
        if (!isLifestreamShown()) {
            return false;
        }
        if (name != null) {
            TabBar tabs = (TabBar) getScreenState(ScreenId.MAIN).getContent();
            if (tabs.getSelectedTab() instanceof CardSwitcher) {
                return name.equals(((CardSwitcher) tabs.getSelectedTab()).getActivePanelName());
            }
        }
        return false;
    }

    /**
     * Loads the custom message and display name into their fields and marks them unmodified. The
     * nick field stays hidden unless a session's network supports video; if the field is still
     * empty, it is filled from such a session's custom name, and later sessions do not overwrite a
     * filled value.
     */
    private void refreshAccountInfo() {
        MasterAccount account = session.getAccount();
        if (account != null) {
            UiComponent panel = findItem("settings_ea_main");
            InputItem customField = (InputItem) panel.findChildByName("custom");
            customField.setText(account.getCustomMessage(true));
            customField.setModified(false);
            InputItem nickField = (InputItem) panel.findChildByName("nick");
            ((UiComponent) nickField).setVisible(false);
            nickField.setText(account.getDisplayName());
            nickField.setModified(false);
            Enumeration enumeration = session.getSessionList().elements();
            while (enumeration.hasMoreElements()) {
                Buddy imAccount = (Buddy) enumeration.nextElement();
                if (imAccount.getNetwork().isVideoSupported()) {
                    ((UiComponent) nickField).setVisible(true);
                    if ("".equals(nickField.getText())) {
                        nickField.setText(imAccount.getCustomName());
                    }
                }
            }
        }
    }

    /**
     * Copies each stored setting into its control. Controls that are absent are skipped by the
     * helpers' null checks, and the push timeout choice is enabled only when push is on.
     */
    private void refreshSettings() {
        AppSettings settings = session.getSettings();
        StyledPanel panel = findItem("settings_general_main");
        applyToggleSetting(panel, "pushenabled", settings.isPushEnabled());
        applyChoiceSetting(panel, "pushtimeout", settings.getPushTimeout(), settings.isPushEnabled());
        applyColorSetting(panel, "customColor", settings.getCustomColor());
        applyColorSetting(panel, "sortby", settings.getContactSort());
        applyColorSetting(panel, "showby", settings.getNameShow());
        applyToggleSetting(panel, "hideoffline", settings.isHideOfflineContacts());
        applyToggleSetting(panel, "directTextInput", settings.isDirectTextInput());
        applyIntSetting(panel, "sound", settings.getSoundVolume());
        applyToggleSetting(panel, "vibra", settings.isVibraEnabled());
        applyToggleSetting(panel, "showdp", settings.isShowDp());
        applyToggleSetting(panel, "showdyk", settings.isShowDykTips());
        applyToggleSetting(panel, "showrecentchats", settings.isShowRecentChats());
    }

    private static void applyIntSetting(StyledPanel panel, String name, int value) {
        ArrowSlider slider = (ArrowSlider) panel.findChildByName(name);
        if (slider != null) {
            slider.setValue(value);
        }
    }

    private static void applyColorSetting(StyledPanel panel, String name, int value) {
        applyChoiceSetting(panel, name, value, true);
    }

    /**
     * Selects by index, so the stored value must be a valid option position.
     */
    private static void applyChoiceSetting(StyledPanel panel, String name, int value, boolean enabled) {
        DropDownItem choice = (DropDownItem) panel.findChildByName(name);
        if (choice != null) {
            choice.setSelectedIndex(value);
            choice.setEnabled(enabled);
        }
    }

    private static void applyToggleSetting(StyledPanel panel, String name, boolean checked) {
        CheckBoxItem checkBox = (CheckBoxItem) panel.findChildByName(name);
        if (checkBox != null) {
            checkBox.setBoxChecked(checked);
        }
    }

    /**
     * Push rows are synced only when settings allow it.
     */
    public final void reloadSettings() {
        refreshSettings();
        refreshAccountInfo();
        if (session.getSettings().isDpAllowed()) {
            session.getPushManager().syncRowsFromSettings();
        }
    }

    /**
     * As a Refreshable, a refresh only rebuilds the background gradient.
     */
    public final void refresh() {
        updateBackground();
    }

    /**
     * Updates the profile avatar only when the request differs from its current contact.
     */
    public final void setAvatarStatus(ImageRequest request) {
        AvatarItem avatar = getProfileScreen();
        if (!request.equals(avatar.getContact())) {
            avatar.setContact(request);
        }
    }

    public final AvatarItem getProfileScreen() {
        return (AvatarItem) getScreenState(ScreenId.AVATAR).getContent();
    }

    /**
     * Minimizing is allowed on devices that support running in the background, or when push is
     * enabled, supported and connected.
     */
    private boolean canMinimize() {
        boolean allowed = AppController.getDeviceInfo().supportsBackground() || session.getSettings().isPushEnabled() && session.isPushSupported() && session.getPushRegistrar().isConnected();
        return allowed;
    }

    /**
     * A new conversation is created with addTab false, then isNew is passed as addTab to the
     * delivery, so the tab is inserted exactly once, as the first line is added. Live lines go
     * through sendMessage and stored ones through insertReceivedMessage.
     */
    public final void receiveMessage(Buddy account, boolean live, long receivedTime, String peerId, Contact contact, String roomId, Object sender, String text, long time) {
        boolean isNew = false;
        TabItem tab = findConversationFor(account, roomId, peerId);
        if (tab == null) {
            isNew = true;
            tab = addConversation((roomId != null ? roomId : peerId), account, (contact == null ? peerId : contact.getDisplayName()), !isNew);
        }
        deliverMessage(live, tab, sender, isNew, receivedTime, text, time);
        showConversation(contact, tab);
        if (contact != null) {
            contact.touch();
        }
    }

    /**
     * Without a room id, the loop keeps the last one-to-one room matching the peer, since it does
     * not break. If nothing matches, findConversation with the peer id is the fallback.
     */
    private TabItem findConversationFor(Buddy account, String roomId, String peerId) {
        TabItem tab = null;
        if (roomId != null) {
            tab = findConversation(account, roomId);
        } else {
            // without a room the line is the sender's own: a group chat named after them is not its chat
            for (Enumeration enumeration = conversations.elements(); enumeration.hasMoreElements();) {
                ChatRoom room = (ChatRoom) enumeration.nextElement();
                if (account.equals(room.getAccount()) && room.getStatusText() == null && room.getPeerId().toLowerCase().equals(peerId.toLowerCase())) {
                    tab = room.getTab();
                }
            }
        }
        if (tab == null) {
            tab = findConversation(account, peerId);
        }
        return tab;
    }

    private void deliverMessage(boolean live, TabItem tab, Object sender, boolean addTab, long receivedTime, Object text, long time) {
        if (live) {
            sendMessage(tab, text, sender, addTab);
        } else {
            insertReceivedMessage(tab, text, sender, time, addTab, receivedTime);
        }
    }

    /**
     * Alerts with sound 0 and vibration when the tab is not selected or the canvas is hidden, and
     * marks the contact unread.
     */
    private void showConversation(Contact contact, TabItem tab) {
        if (tab != getRootTree().getSelectedTab() || !((Displayable) getStatusBar()).isShown()) {
            SoundManager.getInstance().play(0);
            SoundManager.getInstance().vibrate();
            tab.setAlert(true);
            if (contact != null) {
                tab.getAlertContacts().addElement(contact);
                contact.setUnread(true);
            }
        }
    }

    public final TabItem getCurrentTab() {
        return getRootTree().getSelectedTab();
    }

    public final void openChat(Contact contact) {
        openConversation(contact, false);
    }

    /**
     * A room matches on account and peer id when it has no status text, or when its only
     * participant is this login; the second test does not check the account. The last match wins.
     * Without a match, the compose box opens unless a tab is forced, direct input is on, or a
     * lifestream post exists.
     */
    public final void openConversation(Contact contact, boolean forceTab) {
        TabItem tab = null;
        for (Enumeration enumeration = getConversations().elements(); enumeration.hasMoreElements();) {
            ChatRoom room = (ChatRoom) enumeration.nextElement();
            if (room.getAccount().equals(contact.getAccount())
                    && room.getStatusText() == null && room.getPeerId().equals(contact.getLoginName())
                    || room.getParticipants().size() == 1
                    && ((String) room.getParticipants().firstElement()).equals(contact.getLoginName())) {
                tab = room.getTab();
            }
        }

        if (tab != null) {
            getRootTree().selectTab(tab);
            getBanner().dismissCurrent(true);
        } else {
            GraphObject post = session.getSettings().isDpAllowed() ? session.getNotifier().findByKey(contact) : null;
            if (!forceTab && !session.getSettings().isDirectTextInput() && post == null) {
                MessageComposeBox composer = getMessagePanel();
                composer.bind(contact.getAccount(), contact, null);
                composer.setLastMessage("");
                showScreen(ScreenId.COMPOSE, true);
                session.getCommunicator().sendTyping(contact, true);
            } else {
                TabItem newTab = addConversation(contact.getLoginName(), contact.getAccount(), contact.getDisplayName(), true);
                setPendingText((String) null, newTab);
                getRootTree().selectTab(newTab);
                setFocusedItem(newTab);
            }
            ((EmoticonPicker) findMainItem("emoselect")).setNetwork(contact.getAccount().getNetwork(), null);
        }
    }

    public final VideoCapture getRosterPanel() {
        return (VideoCapture) getScreenState(ScreenId.IMAGE_CAPTURE).getContent();
    }

    /**
     * Tells the account list and push manager about the session, and refreshes the lifestream tab
     * when the session has one.
     */
    public final void addAccount(Buddy account) {
        contactList.onContactOnline(account);
        session.getPushManager().onSessionUpdated(account);
        if (account.hasLifestream()) {
            updateLifestream(true);
        }
    }

    public final boolean hasLoaded() {
        return rootTree != null;
    }

    /**
     * Static helpers that let other classes in this package run fillSoftKeys and read private
     * state.
     */
    static void runMenuUpdate(MainScreen screen, SoftKeyManager menu) {
        screen.fillSoftKeys(menu);
    }

    static AccountListController getContactsListOf(MainScreen screen) {
        return screen.contactList;
    }

    static SoftKeyBar getSoftKeysOf(MainScreen screen) {
        return screen.softKeys;
    }

    static UiComponent getFocusedOf(MainScreen screen) {
        return screen.focused;
    }

    static AppController getSessionOf(MainScreen screen) {
        return screen.session;
    }

    static boolean canMinimizeOf(MainScreen screen) {
        return screen.canMinimize();
    }
}
