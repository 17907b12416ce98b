package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AdLocation;
import unnamed.AdManager;
import unnamed.AppView;
import unnamed.ArrowSlider;
import unnamed.CardSwitcher;
import unnamed.AvatarItem;
import unnamed.Buddy;
import unnamed.ChatForm;
import unnamed.CodeSequenceDetector;
import unnamed.CheckBoxItem;
import unnamed.Contact;
import unnamed.DeviceProfile;
import unnamed.DropDownItem;
import unnamed.EmoticonPicker;
import unnamed.FeedItem;
import unnamed.FieldValidator;
import unnamed.FileBrowser;
import unnamed.FileBrowserListener;
import unnamed.FileMessageLine;
import unnamed.FileNode;
import unnamed.GraphObject;
import unnamed.InputItem;
import unnamed.LifestreamManager;
import unnamed.MainScreen;
import unnamed.MessageComposeBox;
import unnamed.MessageDialog;
import unnamed.MessageItem;
import unnamed.NameEditor;
import unnamed.PopupManager;
import unnamed.ProgressItem;
import unnamed.RadioGroupItem;
import unnamed.ScreenId;
import unnamed.ServerConnection;
import unnamed.SmsSender;
import unnamed.StarRatingItem;
import unnamed.StyledPanel;
import unnamed.TabBar;
import unnamed.TabItem;
import unnamed.TextInput;
import unnamed.TextItem2;
import unnamed.TimerBar;
import unnamed.UiEvent;
import unnamed.UiComponent;
import unnamed.UiEventListener;
import unnamed.ValidatedField;
import unnamed.ValueHolder;
import unnamed.VideoCapture;

/**
 * Receives the events of every screen, menu and dialog and turns them into calls on the
 * controller, the screens and the connection.
 */
public final class MainController implements UiEventListener, FileBrowserListener, Marker {

    private final AppController core;
    final Localizer strings;
    private final ChatScreen renderer;
    private final DeviceProfile device;
    private final FileBrowser browser;
    private final AppMIDlet midlet;
    private MainScreen screens;
    private AppSettings settings;
    private IncomingMessageHandler handler;
    private Network selectedNetwork;
    private Buddy pendingSession;
    private ScreenId signInScreen;
    private ScreenId returnScreen;
    private Contact imageTarget;
    private boolean postImage;
    private ValueHolder postedImage;

    public MainController(AppController core, Localizer strings, ChatScreen renderer, DeviceProfile device, FileBrowser browser, AppMIDlet midlet) {
        this.core = core;
        this.strings = strings;
        this.renderer = renderer;
        this.device = device;
        this.browser = browser;
        this.midlet = midlet;
    }

    public final void attachScreen(MainScreen screens, AppSettings settings, IncomingMessageHandler handler) {
        this.screens = screens;
        if (settings != null) {
            this.settings = settings;
        }
        if (handler != null) {
            this.handler = handler;
        }
    }

    public final PopupManager getDialogs() {
        return screens.getBanner();
    }

    // ---------------------------------------------------------------------
    // Accessors for the helper tasks
    // ---------------------------------------------------------------------

    static AppController getLoginHandler(MainController controller) {
        return controller.core;
    }

    static MainScreen getScreens(MainController controller) {
        return controller.screens;
    }

    static PopupManager getSettings(MainController controller) {
        return controller.getDialogs();
    }

    static FileBrowser getCore(MainController controller) {
        return controller.browser;
    }

    static ChatScreen getScreenId(MainController controller) {
        return controller.renderer;
    }

    static void abortSignIn(MainController controller) {
        controller.abortSignIn();
    }

    // ---------------------------------------------------------------------
    // Calls from the controller and the message handler
    // ---------------------------------------------------------------------

    /**
     * Shows the first screen that is still due: the soft-key test, the connection test, then the
     * contact list of a resumed session, the sign-in screen for a stored account or the network
     * list for a new user. The flags force the
     * key test or the connection test again.
     */
    public final void handleFirstScreenDecision(boolean keyTest, boolean connectionTest) {
        synchronized (AppController.getLock()) {
            if (keyTest || !screens.getSoftKeys().isInitialized()) {
                screens.showScreen(ScreenId.KEYTEST_WARNING, true);
            } else if (connectionTest || !settings.isConnectionTested()) {
                screens.showScreen(ScreenId.CT_IN_PROGRESS, true);
                core.startLoginTask();
            } else {
                MasterAccount account = core.getAccount();
                if (account != null && account.getHash() != null && account.getClientHash() != null
                        && screens.getCurrentScreen() == ScreenId.MAIN) {
                    // a saved session resumes on the cached contact list (AppController.tryStartSession)
                } else if (account != null && account.getUsername() != null) {
                    UiComponent form = screens.getScreenState(ScreenId.EA_SIGNIN).getContent();
                    ((InputItem) form.findChildByName("username")).setText(account.getUsername());
                    ((InputItem) form.findChildByName("password")).setText(account.getPassword() == null ? "" : account.getPassword());
                    screens.showScreen(ScreenId.EA_SIGNIN, true);
                } else {
                    showNetworkList(true);
                }
            }
        }
    }

    /**
     * The result of the connection test: the language list on success, else the retry screen.
     */
    public final void onVersionChecked(boolean success) {
        if (success) {
            handler.applyLanguageSetting(true);
        } else {
            synchronized (AppController.getLock()) {
                screens.showScreen(ScreenId.CT_FAILED, true);
            }
        }
    }

    public final void refreshAvatar() {
        ImageRequest request = core.getHistory().getMyDpRequest();
        if (request != null) {
            screens.setAvatarStatus(request);
        }
    }

    public final void showError(String message) {
        showError(null, message);
    }

    public final void showError(Buddy session, String message) {
        endAddAccount();
        showDialog("error", strings.lookup("%TXT_ALERT%"), message, 0, session);
    }

    public final void onSessionConnected(Buddy session) {
        endAddAccount();
        if (session == pendingSession) {
            pendingSession = null;
            core.cancelTimer();
        }
    }

    public final void onSessionDisconnected(Buddy session) {
        // A session that drops while its sign-in is still waiting ends that sign-in.
        if (session == pendingSession && core.getTimer() != null) {
            abortSignIn();
        }
    }

    public final void onNewLogin(Buddy session) {
        if (screens.getContactList() != null) {
            screens.getContactList().updateSessionItem(session);
        }
    }

    public final void updatePresence(Contact contact, PresenceStatus oldPresence, Buddy session) {
        if (screens.getContactsList() != null) {
            screens.getContactsList().setDirty(false);
        }
    }

    public final void showImage(ImageRequest image) {
        screens.setAvatarStatus(image);
        // the own picture on the account panel
        ((AvatarItem) screens.findItem("settings_ea_main").findChildByName("picture")).setContact(image);
    }

    public final void showSignupFailed(boolean created) {
        abortSignIn();
        showDialog("signupfailed", strings.lookup("%TXT_ALERT%"), strings.lookup("%TXT_NOTALLDETAILS%"), 0, null);
    }

    // ---------------------------------------------------------------------
    // Events of the screens, menus and dialogs
    // ---------------------------------------------------------------------

    public final void handleEvent(UiEvent evt) {
        int type = evt.getType();
        synchronized (AppController.getLock()) {
            if (evt.getSource() == null) {
                handleTaskEvent(type, evt.getData());
                return;
            }
            if (evt.getSource() != screens) {
                handleItemEvent(type, evt);
                return;
            }
            if (type == UiEvent.MENU_SELECT) {
                // Select on an open menu fires its selected option
                getDialogs().handleKey(-1, 8);
                return;
            }
            // a soft key or menu option: the open menu, else the dialog it belongs to, closes
            String dialog = getDialogs().firstItemText();
            Object payload = getDialogs().firstItemData();
            getDialogs().dismissCurrent(false);
            if (dialog.length() > 0 && handleDialogEvent(type, dialog, payload)) {
                return;
            }
            if (handleAboutEvent(type)) {
                return;
            }
            if (!handleStartEvent(type, evt) && !handleMainEvent(type, evt) && !handleChatEvent(type, evt) && !handleFileEvent(type)
                    && type == 1 && evt.getExtra() instanceof String) {
                core.platformRequest((String) evt.getExtra());
            }
        }
    }

    /**
     * Results of the loader threads and the commands of the compose box, which have no source.
     */
    private void handleTaskEvent(int type, Object data) {
        if ((type == 4 || type == 5) && screens.getMessagePanel().getRecipient() != null) {
            // leaving the compose box ends the typing notice
            sendTyping(screens.getMessagePanel().getContextKey(), screens.getMessagePanel().getRecipient(), false);
        }
        if (type == 21) {
            // a new language: the screens are built again in it before the first screen shows
            screens.init();
            // the stored settings, quick texts among them, fill the screens built again, as at the start
            core.applyUiSettings();
            UiToolkit.getInstance().clearLayout();
            handleFirstScreenDecision(false, false);
        } else if (type == 22 || type == 23) {
            // back on the language list, which keeps its hidden key code (IncomingMessageHandler.applyLanguageSetting)
            screens.switchScreen(ScreenId.LANG, true, new CodeSequenceDetector());
            showDialog("languagefailed", strings.lookup("%TXT_ALERT%"), strings.lookup(type == 22 ? "%TXT_LANGUAGE_FAILED%" : "%TXT_NOSPACE%"), 0, null);
        } else if (type == 4) {
            // compose box: send
            MessageComposeBox composer = screens.getMessagePanel();
            ChatRoom chat = sendText(composer.getContextKey(), composer.getRecipient(), (String) data);
            composer.clear();
            screens.showScreen(ScreenId.MAIN, true);
            if (chat != null) {
                // the chat written to shows
                screens.getRootTree().selectTab(chat.getModel());
                screens.setFocusedItem(chat.getModel());
            }
        } else if (type == 6 || type == 7) {
            // compose box in caption mode: a lifestream post, 7 the caption of the photo kept in postedImage
            Vector sessions = lifestreamSessions();
            for (int i = 0; i < sessions.size(); i++) {
                if (type == 7 && postedImage != null) {
                    core.getCommunicator().sendPostImage((Buddy) sessions.elementAt(i), new ValueHolder(new Object[] {postedImage, data}), null);
                } else if (((String) data).trim().length() > 0) {
                    core.getCommunicator().sendPostMessage((Buddy) sessions.elementAt(i), (String) data);
                }
            }
            postedImage = null;
            screens.getMessagePanel().clear();
            screens.getMessagePanel().switchMode(0);
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == 5 || type == 8) {
            postedImage = null;
            screens.getMessagePanel().clear();
            screens.getMessagePanel().switchMode(0);
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == 2) {
            MessageComposeBox composer = screens.getMessagePanel();
            showEmoticons(composer.getTarget() == null ? Network.UNKNOWN : composer.getTarget().getNetwork(), null);
        } else if (type == 3) {
            screens.updatePanel("contactstree", "quicktexts", true);
        } else if (type >= 31 && type <= 35) {
            onEmoticonDownload(type, data);
        }
    }

    /**
     * A soft key of the dialog in front; false when the dialog takes no part in the event.
     */
    private boolean handleDialogEvent(int type, String dialog, Object payload) {
        boolean yes = type == UiEvent.DIALOG_YES;
        boolean answer = yes || type == UiEvent.DIALOG_NO;
        if ("new".equals(dialog) && answer) {
            Contact contact = (Contact) payload;
            core.getCommunicator().sendAcceptContact(contact.getAccount(), contact.getLoginName(), yes);
        } else if ("invitation".equals(dialog) && answer) {
            Hashtable data = (Hashtable) payload;
            Buddy session = (Buddy) data.get("session");
            String room = (String) data.get("room");
            if (yes) {
                core.getCommunicator().sendAcceptInvitation(session, room);
            } else {
                core.getCommunicator().sendDeclineInvitation(session, room);
            }
        } else if ("delete".equals(dialog) && answer) {
            if (yes) {
                Contact contact = (Contact) payload;
                core.getCommunicator().sendDeleteContact(contact);
                core.addMessageToHistory(contact);
            }
        } else if ("confirmlanguage".equals(dialog) && (type == UiEvent.DIALOG_OK || type == UiEvent.DIALOG_CANCEL)) {
            if (type == UiEvent.DIALOG_OK) {
                installLanguage();
            }
        } else if ("selectpicsrc".equals(dialog) && (type == UiEvent.PICTURE_FROM_CAMERA || type == UiEvent.PICTURE_FROM_PHONE_MEMORY)) {
            if (type == UiEvent.PICTURE_FROM_CAMERA) {
                VideoCapture camera = screens.getRosterPanel();
                camera.reset();
                screens.showScreen(ScreenId.TAKE_PICTURE, true);
                camera.startCapture();
            } else {
                screens.updatePanel("contactstree", "fileexplorer", true);
                new StateSaveThread(this).start();
            }
        } else if ("fileimageok".equals(dialog) && answer) {
            if (yes) {
                sendImage((ValueHolder) ((Object[]) payload)[0], (Image) ((Object[]) payload)[1]);
            }
        } else if ("uploading".equals(dialog) && type == UiEvent.DIALOG_CANCEL) {
            core.getCommunicator().tryCancelUpload();
        } else if ("fbConnectRequired".equals(dialog) && answer) {
            if (yes) {
                // Facebook signs in through Facebook Connect, an outside service: its add panel
                StyledPanel form = screens.findItem("addaccount_ea");
                ((DropDownItem) form.findChildByName("provider")).selectByText(Network.FACEBOOK_CONNECT.getLabel());
                ((InputItem) form.findChildByName("username")).setText(((Buddy) payload).getUsername());
                screens.openPanel("settings_accounts", "addaccount_ea");
            }
        } else if ("connectionlost".equals(dialog) && (type == UiEvent.DIALOG_OK || type == UiEvent.RETRY)) {
            // OK leaves the disconnected state with Connect/Quit, Retry signs in again
            core.shutdownConnection();
            screens.setDisconnected(type == UiEvent.DIALOG_OK);
            return type == UiEvent.DIALOG_OK;
        } else if ("linkClick".equals(dialog) && answer) {
            if (yes) {
                core.platformRequest((String) payload);
            }
        } else if ("updatemessage".equals(dialog) && type == UiEvent.DIALOG_OK) {
            if (core.getCommunicator() != null && core.getCommunicator().getUpdateUrl() != null) {
                core.platformRequest(core.getCommunicator().getUpdateUrl());
            }
        } else {
            return type == UiEvent.DIALOG_OK || type == UiEvent.DIALOG_CANCEL || answer;
        }
        return true;
    }

    /**
     * First run, sign-in, log out and quit.
     */
    private boolean handleStartEvent(int type, UiEvent evt) {
        ScreenId current = screens.getCurrentScreen();
        if (type == UiEvent.NOTICE_OK && current == ScreenId.KEYTEST_WARNING) {
            screens.showScreen(ScreenId.KEYTEST_LEFT, true);
        } else if (type == UiEvent.LEFT_KEY) {
            screens.showScreen(ScreenId.KEYTEST_RIGHT, true);
        } else if (type == UiEvent.RIGHT_KEY) {
            handleFirstScreenDecision(false, true);
        } else if (type == UiEvent.REQUEST_CANCEL) {
            core.stopLoginTask();
            screens.showScreen(ScreenId.CT_FAILED, true);
        } else if (type == UiEvent.RETRY_CONNECTION) {
            handleFirstScreenDecision(false, true);
        } else if (type == UiEvent.CONFIRM_OK && current == ScreenId.LANG) {
            DropDownItem list = (DropDownItem) screens.getScreenState(ScreenId.LANG).getContent().findChildByName("language");
            String language = ((TextItem2) list.getDropList().findChildByName(String.valueOf(list.getDropList().getSelectedIndex()))).getText();
            showDialog("confirmlanguage", strings.lookup("%TXT_ALERT%"), language + ".\n" + strings.lookup("%TXT_SURE%"), 2, null);
        } else if (type == UiEvent.PROGRESS_CANCEL) {
            core.getClientInfo().abort();
            screens.switchScreen(ScreenId.LANG, true, new CodeSequenceDetector());
        } else if (type == UiEvent.SIGN_IN && current == ScreenId.EA_SIGNIN) {
            signInMaster();
        } else if (type == UiEvent.SELECT_NETWORK) {
            selectNetwork((Network) evt.getExtra());
        } else if (type == UiEvent.OPEN_LOGIN_NETWORK) {
            signInNetwork();
        } else if (type == UiEvent.NETWORK_CANCEL) {
            showNetworkList(core.getAccount() == null);
        } else if (type == UiEvent.WAITING_CANCEL) {
            abortSignIn();
        } else if (type == UiEvent.RETRY || type == UiEvent.CONNECT) {
            reconnect();
        } else if (type == UiEvent.SWITCH_USER) {
            switchUser();
        } else if (type == UiEvent.ABOUT || type == UiEvent.HELP) {
            returnScreen = current;
            screens.showScreen(type == UiEvent.ABOUT ? ScreenId.ABOUT_PANEL : ScreenId.HELP_PANEL, true);
        } else if (type == UiEvent.INFO_BACK || type == UiEvent.BROWSER_BACK) {
            screens.showScreen(returnScreen != null ? returnScreen : ScreenId.EA_SIGNIN, true);
        } else if (type == UiEvent.MINIMIZE) {
            screens.exitApp(false, true);
        } else if (type == UiEvent.LOGOUT || type == UiEvent.EXIT || type == UiEvent.QUIT_ERROR) {
            screens.exitApp(core.getAccount() != null, false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The contact list, chats and their panels, and the settings.
     */
    private boolean handleMainEvent(int type, UiEvent evt) {
        Object data = evt.getData();
        if (type == UiEvent.SETTINGS) {
            core.applyUiSettings();
            if (settings.isDpAllowed()) {
                // the lifestream rows show the stored accounts, amount and low-data mode
                core.getPushManager().syncRowsFromSettings();
            }
            screens.showScreen(ScreenId.SETTINGS, true);
        } else if (type == UiEvent.CLOSE_SETTINGS) {
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == UiEvent.CONFIRM_SETTINGS) {
            if (screens.isSettingsPanel("settings_ea_main")) {
                saveStatus();
            } else {
                saveSettings();
                if (settings.isDpAllowed()) {
                    // the lifestream rows: enable_lifestream for a changed account, and the stored accounts
                    core.getPushManager().applyRowChanges();
                }
            }
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == UiEvent.TOGGLE_GROUP) {
            screens.getContactsList().toggleExpand();
        } else if (type == UiEvent.ADD_BUDDY) {
            ((InputItem) screens.findMainItem("add_buddy").findChildByName("username")).setText("");
            screens.updatePanel("contactstree", "add_buddy", true);
        } else if (type == UiEvent.ADD_BUDDY_CONFIRM) {
            String username = ((InputItem) screens.findMainItem("add_buddy").findChildByName("username")).getText().trim();
            Buddy session = selectedSession();
            if (session != null && username.length() > 0) {
                core.getCommunicator().sendAddContact(session, username, "");
            }
            screens.updatePanel("contactstree", "contactstree_main", true);
        } else if (type == UiEvent.ADD_BUDDY_BACK || type == UiEvent.PROFILE_BACK || type == UiEvent.SMS_BACK) {
            screens.updatePanel("contactstree", "contactstree_main", true);
        } else if (type == UiEvent.VIEW_PROFILE) {
            Contact contact = evt.getExtra() instanceof Contact ? (Contact) evt.getExtra() : selectedContact();
            if (contact != null) {
                AvatarItem picture = (AvatarItem) screens.findMainItem("profile").findChildByName("picture");
                picture.setAttribute("contact", contact);
                // the contact's display picture as last received (event 2 "dp" or event 14)
                picture.setContact(contact.getAlias() == null ? null : new ImageRequest("_dp", contact.getAlias()));
                // display name, user name and status, each under its heading, as in version A
                String heading = "`cfa5800`", value = "\n`c282828`";
                ((TextItem2) screens.findMainItem("profile").findChildByName("info")).setText(heading + strings.lookup("%TXT_PROFILEDISPLAYNAME%")
                        + value + contact.getNickname() + "\n" + heading + strings.lookup("%TXT_PROFILEPASSPORT%") + value + contact.getLoginName()
                        + "\n" + heading + strings.lookup("%TXT_PROFILESTATUS%") + value + contact.getStatusLine());
                core.getCommunicator().sendRequestPicture(contact);
                screens.updatePanel("contactstree", "profile", true);
            }
        } else if (type == UiEvent.TOGGLE_BLOCK) {
            Contact contact = evt.getExtra() instanceof Contact ? (Contact) evt.getExtra() : selectedContact();
            if (contact != null) {
                // the request is named by the new state: block_contact once the contact is blocked
                contact.setBlocked(!contact.isBlocked());
                core.getCommunicator().sendBlockContact(contact);
                // the Options menu offers the other one (Block, Unblock) at once
                screens.updateSoftKeys();
            }
        } else if (type == UiEvent.DELETE_CONTACT) {
            Contact contact = evt.getExtra() instanceof Contact ? (Contact) evt.getExtra() : selectedContact();
            if (contact != null) {
                showDialog("delete", strings.lookup("%TXT_DELETE%"), contact.getDisplayName() + "\n" + strings.lookup("%TXT_SURE%"), 1, contact);
            }
        } else if (type == UiEvent.EVENT_ACCOUNT_SELECTED && data instanceof Buddy) {
            editAccount((Buddy) data);
        } else if (type == UiEvent.SAVE_NETWORK) {
            saveAccount();
        } else if (type == UiEvent.SAVE_PRESENCE) {
            saveAccountPresence();
        } else if (type == UiEvent.EVENT_ADD_ACCOUNT) {
            showNetworkList(false);
        } else if (type == UiEvent.SIGN_IN && screens.getCurrentScreen() == ScreenId.SETTINGS) {
            addAccount();
        } else if (type == UiEvent.CLOSE_ABOUT) {
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == UiEvent.CLOSE_UNSUPPORTED || type == UiEvent.CLOSE_ADD_ACCOUNT || type == UiEvent.CANCEL_EDIT) {
            screens.openPanel("settings_accounts", "settings_accounts_main");
        } else if (type == UiEvent.SEND_IMAGE) {
            imageTarget = evt.getExtra() instanceof Contact ? (Contact) evt.getExtra() : null;
            postImage = false;
            getDialogs().showPicSourceDialog(imageTarget);
        } else if (type == UiEvent.CAPTURE_SNAP) {
            screens.getRosterPanel().captureAsync("snapshot");
        } else if (type == UiEvent.CAPTURE_CANCEL) {
            screens.getRosterPanel().tryRelease();
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == UiEvent.FILE_OPEN) {
            openFile(screens.getFocused() == null ? null : screens.getFocused().getPayload());
        } else if (type == UiEvent.FILE_REFRESH) {
            browser.loadDirectoryAsync(browser.getCurrentDirectory());
        } else if (type == UiEvent.FILE_CANCEL) {
            screens.updatePanel("contactstree", "contactstree_main", true);
        } else if (type == UiEvent.CONFIRM_YES && screens.getCurrentScreen() == ScreenId.EMODL_SURE) {
            EmoticonPicker picker = (EmoticonPicker) screens.findMainItem("emoselect");
            picker.setDownloading(true);
            core.getStateStore().fetch(this, EmoticonManager.sanitizeName(picker.getContact()));
            screens.updatePanel("contactstree", "emoselect", true);
        } else if (type == UiEvent.CONFIRM_CANCEL) {
            screens.updatePanel("contactstree", "emoselect", true);
        } else if (type == UiEvent.VIEW_DETAILS && evt.getExtra() instanceof GraphObject) {
            core.getNotifier().getStatusNotifier().loadDetails((GraphObject) evt.getExtra(), selectedTab());
        } else if (type == UiEvent.DETAILS_BACK) {
            LifestreamManager details = core.getNotifier().getStatusNotifier();
            TabItem back = details.getListener();
            details.clearDetails();
            if (back == null || back.getPayload() instanceof ChatRoom) {
                if (back != null) {
                    screens.getRootTree().selectTab(back);
                }
                screens.showScreen(ScreenId.MAIN, true);
            } else {
                screens.updatePanel("lifestream", "lifestream_main", true);
            }
        } else if (type == UiEvent.LIKE || type == UiEvent.UNLIKE) {
            like(core.getNotifier().getStatusNotifier().getItem().getPost(), type == UiEvent.LIKE);
        } else if (type == UiEvent.OPEN_ATTACHMENT && screens.getFocused() instanceof FeedItem) {
            FeedItem item = (FeedItem) screens.getFocused();
            core.platformRequest(item.isLink() ? item.getPost().getField("link.url") : item.getPost().getPictureUrl());
        } else if (type == UiEvent.LIFESTREAM_REFRESH) {
            // the stream asked for: its posts show as they come
            core.getNotifier().markReady();
            Vector sessions = lifestreamSessions();
            for (int i = 0; i < sessions.size(); i++) {
                core.getCommunicator().sendUpdateStream((Buddy) sessions.elementAt(i));
            }
        } else if (type == UiEvent.PROMO_CLOSE) {
            screens.removePromo();
        } else if (type == UiEvent.SUBMIT_AGE_GENDER) {
            submitAgeGender();
        } else if (type == UiEvent.SKIP_AGE_GENDER) {
            screens.showScreen(ScreenId.MAIN, true);
        } else if (type == UiEvent.VISIT_AD) {
            ChatRoom room = currentRoom();
            AdManager.openLink(core.getLayout().getAdModel(room == null ? AdLocation.PRIMARY : new AdLocation(2, room.getRoomHash())));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Events of single components: links, list rows and provider entries.
     */
    private void handleItemEvent(int type, UiEvent evt) {
        UiComponent source = evt.getSource();
        if (type == 1 && source instanceof EmoticonPicker) {
            // Select on an emoticon acts as the picker's Insert or Send key
            handleChatEvent(UiEvent.EMOTICON_SELECT, evt);
            return;
        }
        if (type == 1 && source instanceof TimerBar) {
            // the reconnect dialog's time is up: the connection is lost
            handler.onConnecting();
            return;
        }
        if (type == 1 && source instanceof CheckBoxItem) {
            // a box of the invite list: Invite shows once enough are checked
            screens.updateSoftKeys();
        }
        if (type == 1 && source instanceof NameEditor && screens.isMainPanel("quicktexts")
                && !ScreenId.SETTINGS.equals(screens.getPreviousScreen())) {
            // Select on a quick text for a message inserts it, as its key says; Edit is on the left
            handleChatEvent(UiEvent.QUICKTEXT_INSERT, evt);
            return;
        }
        if (type == 1 && "edit_quicktexts".equals(source.getName())) {
            // Settings: the quick texts, each edited with Edit; Back returns to the settings
            screens.updatePanel("contactstree", "quicktexts", true);
            return;
        }
        if (handleLifestreamItem(type, evt)) {
            return;
        }
        if (type == 1 && source.getPayload() instanceof FileNode) {
            // Select on a row of the file explorer
            openFile(source.getPayload());
        } else if (type == 1 && source instanceof TabBar && screens.getCurrentScreen() == ScreenId.SETTINGS && evt.getData() instanceof TabItem) {
            // another settings tab: its first item takes the focus, and its soft keys show
            screens.setFocusedItem(((TabItem) evt.getData()).getFocusedChild());
        } else if (type == 1 && source instanceof TabBar && evt.getData() instanceof TabItem
                && ("contactstree".equals(((TabItem) evt.getData()).getName()) || "xmspromo".equals(((TabItem) evt.getData()).getName()))) {
            // back to the contacts, or the promo tab: the focus and soft keys (More, Close) follow
            screens.setFocusedItem(((TabItem) evt.getData()).getFocusedChild());
        } else if (type == 1 && source instanceof TabBar && evt.getData() instanceof ChatForm && screens.getCurrentScreen() == ScreenId.MAIN) {
            // a chat tab: the tab takes the focus, as a new one does, and its soft keys show
            screens.setFocusedItem((ChatForm) evt.getData());
        } else if (type == 1 && source instanceof FileMessageLine && !((FileMessageLine) source).isDownloaded()) {
            // Select on a file line of the chat, as its Download key
            download((FileMessageLine) source);
        } else if (type == 1 && source instanceof MessageItem) {
            // Fire on a line of the chat is the centre key ("Chat")
            screens.getSoftKeys().goBack();
        } else if (source instanceof ProgressItem && "upload".equals(source.getName())) {
            // the upload ended (1) or was cancelled (2)
            getDialogs().removeByText("uploading");
        } else if (type == UiEvent.SNAPSHOT_TAKEN && source instanceof VideoCapture) {
            byte[] picture = ((VideoCapture) source).getSnapshotBytes();
            screens.showScreen(ScreenId.MAIN, true);
            offerImage(picture, (Image) evt.getExtra());
        } else if (type == UiEvent.SEND_MESSAGE && source instanceof ChatForm) {
            sendDirectInput();
        } else if (type == UiEvent.SMS_SENT || type == UiEvent.SMS_FAILED) {
            screens.updatePanel("contactstree", "contactstree_main", true);
            showDialog(type == UiEvent.SMS_SENT ? "smsok" : "smsfailed", strings.lookup("%TXT_SMSAFRIEND%"),
                    strings.lookup(type == UiEvent.SMS_SENT ? "%TXT_SMSSUCCESS%" : "%TXT_SMSFAILED%"), 0, null);
        } else if (type == 41 && source instanceof NameEditor) {
            // a quick text was edited: "qt1" is setting 0
            settings.setQuickText(Integer.parseInt(source.getName().substring(2)) - 1, ((NameEditor) source).getText());
            core.saveSettings();
        } else if (type == 1 && "post_lifestream_button".equals(source.getName())) {
            // Status | Photo
            if (((Integer) evt.getData()).intValue() == 0) {
                screens.getMessagePanel().clear();
                screens.getMessagePanel().switchMode(1);
                screens.showScreen(ScreenId.COMPOSE, true);
            } else {
                imageTarget = null;
                postImage = true;
                getDialogs().showPicSourceDialog(null);
            }
        } else if (type == 1 && source instanceof NameEditor) {
            ((NameEditor) source).show();
        } else if (type == 1 && source instanceof AvatarItem) {
            // the own picture in change mode
            imageTarget = null;
            postImage = false;
            getDialogs().showPicSourceDialog(null);
        } else if (type == 1 && "likes".equals(source.getName()) && source.getPayload() instanceof GraphObject) {
            GraphObject post = (GraphObject) source.getPayload();
            like(post, !post.isLiked());
        } else if (type == 1 && "lgn_ntwk_btn".equals(source.getName())) {
            signInNetwork();
        } else if (type == 1 && "remove_account".equals(source.getName())) {
            // the answer (event 24) drops the account, the result closes edit_presence
            Buddy account = screens.getContactList().getSelectedAccount();
            if (account != null) {
                core.getCommunicator().sendEaRemoveLogin(account);
            }
        } else if (type == 1 && "feedbackbutton".equals(source.getName())) {
            core.openFeedbackPage();
        } else if (type == 1 && source.getPayload() instanceof Network) {
            selectNetwork((Network) source.getPayload());
        } else if (type == 32 && evt.getData() instanceof Contact) {
            // Fire on a contact row is the centre key: an offline contact's key opens its chat choices
            if (screens.getSoftKeys().goBack()) {
                openContact((Contact) evt.getData());
            }
        } else if (type == 32 && evt.getData() instanceof unnamed.TreeNode3) {
            // Fire on a group row: the "Expand"/"Collapse" key
            screens.getContactsList().toggleExpand();
        } else if (type == 32 && evt.getData() instanceof unnamed.AdView) {
            // Fire on the ad row: the "Visit ad" key
            ((unnamed.AdView) evt.getData()).activate();
        } else if (type == 33 || type == 11 && source instanceof DropDownItem) {
            screens.updateSoftKeys();
        }
    }

    /**
     * The chat tabs and the panels they open: compose, emoticons, quick texts, invitations, SMS.
     */
    private boolean handleChatEvent(int type, UiEvent evt) {
        ChatRoom room = currentRoom();
        if (type == UiEvent.CHAT) {
            // on a chat tab the key writes to that chat, whatever the contact list has selected
            Contact contact = evt.getData() instanceof Contact ? (Contact) evt.getData() : room != null ? null : selectedContact();
            if (room != null && (contact == null || contact.equals(room.getContact()))) {
                compose(room.getAccount(), room.getContact(), roomIdOf(room));
            } else if (contact != null) {
                openContact(contact);
            }
        } else if (type == UiEvent.SEND_OFFLINE_MESSAGE && evt.getExtra() instanceof Contact) {
            screens.openConversation((Contact) evt.getExtra(), false);
        } else if (type == UiEvent.SEND_MESSAGE) {
            sendDirectInput();
        } else if (type == UiEvent.DELETE_MESSAGE) {
            if (room != null && room.getModel() instanceof ChatForm) {
                // clearText is the field's backspace: it takes the last character
                ((ChatForm) room.getModel()).getDirectInputField().clearText();
            }
        } else if (type == UiEvent.SEND_NUDGE) {
            if (room != null) {
                core.getCommunicator().sendBuzz(room);
            }
        } else if (type == UiEvent.VIEW_PARTICIPANTS || type == UiEvent.PARTICIPANTS_BACK) {
            if (room != null) {
                showParticipants(room, type == UiEvent.VIEW_PARTICIPANTS);
            }
        } else if (type == UiEvent.CLOSE_CHAT) {
            if (room != null) {
                if (room.getRoomId() != null) {
                    core.getCommunicator().sendLeaveRoom(room);
                }
                screens.getConversations().removeElement(room);
                screens.getRootTree().removeTab(room.getModel());
            }
        } else if (type == UiEvent.INSERT_EMOTICON) {
            if (room != null) {
                showEmoticons(room.getAccount().getNetwork(), room.getModel());
            }
        } else if (type == UiEvent.EMOTICON_SELECT) {
            EmoticonPicker picker = (EmoticonPicker) screens.findMainItem("emoselect");
            String emoticon = picker.getSelectedLabel();
            TabItem target = picker.getTarget();
            // the contacts tab leaves its panel first: on a panel it can't be left for the chat
            screens.updatePanel("contactstree", "contactstree_main", false);
            if (target != null && target.getPayload() instanceof ChatRoom) {
                ChatRoom chat = (ChatRoom) target.getPayload();
                screens.getRootTree().selectTab(target);
                screens.setFocusedItem(target);
                sendText(roomIdOf(chat), chat.getContact(), emoticon);
            } else {
                screens.getMessagePanel().appendText(emoticon);
                screens.showScreen(ScreenId.COMPOSE, true);
            }
        } else if (type == UiEvent.INSERT_QUICKTEXT) {
            if (room != null) {
                screens.getMessagePanel().bind(room.getAccount(), room.getContact(), roomIdOf(room));
            }
            screens.updatePanel("contactstree", "quicktexts", true);
        } else if (type == UiEvent.QUICKTEXT_EDIT) {
            if (screens.getFocused() instanceof NameEditor) {
                ((NameEditor) screens.getFocused()).show();
            }
        } else if (type == UiEvent.QUICKTEXT_INSERT) {
            if (screens.getFocused() instanceof TextItem2) {
                screens.getMessagePanel().appendText(((TextItem2) screens.getFocused()).getText());
            }
            screens.updatePanel("contactstree", "contactstree_main", false);
            screens.showScreen(ScreenId.COMPOSE, true);
        } else if (type == UiEvent.QUICKTEXT_BACK && ScreenId.SETTINGS.equals(screens.getPreviousScreen())) {
            screens.updatePanel("contactstree", "contactstree_main", false);
            screens.showScreen(ScreenId.SETTINGS, true);
        } else if (type == UiEvent.EMOTICON_BACK && ((EmoticonPicker) screens.findMainItem("emoselect")).getTarget() != null) {
            // back to the chat the picker was opened from
            TabItem target = ((EmoticonPicker) screens.findMainItem("emoselect")).getTarget();
            screens.updatePanel("contactstree", "contactstree_main", false);
            screens.getRootTree().selectTab(target);
            screens.setFocusedItem(target);
        } else if (type == UiEvent.EMOTICON_BACK || type == UiEvent.QUICKTEXT_BACK) {
            if (room == null && screens.getMessagePanel().getRecipient() != null) {
                screens.showScreen(ScreenId.COMPOSE, true);
            } else {
                screens.updatePanel("contactstree", "contactstree_main", true);
            }
        } else if (type == UiEvent.INVITE) {
            showInviteList(room);
        } else if (type == UiEvent.INVITE_CONFIRM) {
            invite();
        } else if (type == UiEvent.INVITE_BACK) {
            screens.updatePanel("contactstree", "contactstree_main", true);
        } else if (type == UiEvent.SMS_A_FRIEND || type == UiEvent.SEND_TEXT_MESSAGE) {
            screens.updatePanel("contactstree", "send_sms", true);
        } else if (type == UiEvent.SMS_SEND) {
            StyledPanel form = screens.findMainItem("send_sms");
            String number = ((InputItem) form.findChildByName("number")).getText();
            if (number.trim().length() == 0) {
                showDialog("details", strings.lookup("%TXT_ALERT%"), strings.lookup("%TXT_SMSNONUMBER%"), 0, null);
            } else {
                SmsSender.send(number, strings.lookup("%TXT_SMSTEXT%"), form, this, null);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the chat with a contact; when started to share a photo, sends the photo there instead.
     */
    private void openContact(Contact contact) {
        if (midlet.isShareMode() && midlet.getSharedFilePath() != null) {
            imageTarget = contact;
            postImage = false;
            browser.addListener(this);
            browser.loadImageFromPathAsync(midlet.getSharedFilePath());
        } else {
            screens.openChat(contact);
        }
    }

    /**
     * Opens the compose box for a contact or a room.
     */
    private void compose(Buddy session, Contact contact, String roomId) {
        MessageComposeBox composer = screens.getMessagePanel();
        composer.bind(session, contact, roomId);
        screens.showScreen(ScreenId.COMPOSE, true);
        // the other side is told, as when writing from the contact list (MainScreen.openConversation)
        sendTyping(roomId, contact, true);
    }

    /**
     * The typing notice goes where the line will go: to the room in a group chat, else to the contact.
     */
    private void sendTyping(String roomId, Contact contact, boolean typing) {
        ChatRoom room = findChat(roomId, contact);
        if (room != null && room.getStatusText() != null) {
            core.getCommunicator().sendTypingRoom(room, typing);
        } else {
            core.getCommunicator().sendTyping(contact, typing);
        }
    }

    /**
     * Switches the chat tab between its messages and the list of its participants.
     */
    private void showParticipants(ChatRoom room, boolean show) {
        TabItem tab = room.getModel();
        UiComponent list = (UiComponent) room.getParticipantItems().firstElement();
        if (show) {
            StringBuffer text = new StringBuffer(strings.lookup("%TXT_PARTICIPANTS%")).append("\n\n");
            for (Enumeration e = room.getParticipants().elements(); e.hasMoreElements();) {
                String user = (String) e.nextElement();
                Contact contact = core.getItemList().find(user, room.getAccount());
                text.append(contact == null ? user : contact.getDisplayName()).append('\n');
            }
            ((TextItem2) list).setText(text.toString());
            tab.setChildren(room.getParticipantItems());
        } else {
            tab.setChildren(room.getMessages());
        }
        tab.layoutChildren();
        screens.setFocusedItem(show ? list : tab.getFocusedChild());
        screens.updateSoftKeys();
    }

    private void showEmoticons(Network network, TabItem target) {
        ((EmoticonPicker) screens.findMainItem("emoselect")).setNetwork(network, target);
        screens.updatePanel("contactstree", "emoselect", true);
    }

    /**
     * Lists, as check boxes, the contacts of the chat's account that can still join; without a
     * chat those of the selected contact's account, with that contact checked.
     */
    private void showInviteList(ChatRoom room) {
        // from a chat its contact comes checked, whatever the contact list has selected
        Contact selected = room != null ? room.getContact() : selectedContact();
        Buddy session = room != null ? room.getAccount() : selected != null ? selected.getAccount() : null;
        if (session == null) {
            return;
        }
        StyledPanel panel = screens.findMainItem("invite_buddy");
        panel.removeAllChildren();
        panel.setAttribute("room", room);
        Vector contacts = core.getItemList().getLeaves();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!session.equals(contact.getAccount()) || contact.getPresence() == PresenceStatus.OFFLINE
                    || room != null && room.getParticipants().contains(contact.getLoginName())) {
                continue;
            }
            CheckBoxItem item = new CheckBoxItem(contact.getLoginName(), contact.getDisplayName(), this);
            item.setDefaultAttribute(contact);
            item.setBoxChecked(contact.equals(selected));
            panel.addChild(item);
        }
        screens.updatePanel("contactstree", "invite_buddy", true);
    }

    /**
     * Invites the checked contacts into the chat's room, or into a new room named by the network.
     */
    private void invite() {
        StyledPanel panel = screens.findMainItem("invite_buddy");
        ChatRoom room = (ChatRoom) panel.getAttribute("room");
        Vector invited = new Vector();
        for (Enumeration e = panel.getChildren().elements(); e.hasMoreElements();) {
            Object child = e.nextElement();
            if (child instanceof CheckBoxItem && ((CheckBoxItem) child).isBoxChecked()) {
                invited.addElement(((CheckBoxItem) child).getPayload());
            }
        }
        if (invited.isEmpty()) {
            return;
        }
        Contact first = (Contact) invited.firstElement();
        Buddy session = first.getAccount();
        // a group chat's name is its status text (as ServerConnection sends it); a new one is named by the network,
        // after the chat's contact when started from a chat
        String roomId = room != null && room.getStatusText() != null ? room.getStatusText()
                : session.getNetwork().buildChatName(room != null ? room.getContact() : first);
        for (int i = 0; i < invited.size(); i++) {
            core.getCommunicator().sendInviteContact(session, roomId, ((Contact) invited.elementAt(i)).getLoginName(), strings.lookup("%TXT_JOIN_CONFERENCE%"));
        }
        screens.updatePanel("contactstree", "contactstree_main", true);
    }

    // ---------------------------------------------------------------------
    // Contacts, chats and settings
    // ---------------------------------------------------------------------

    private Contact selectedContact() {
        Object item = screens.getContactsList() == null ? null : screens.getContactsList().getSelectedItem();
        return item instanceof Contact ? (Contact) item : null;
    }

    /**
     * The account of the selected contact or chat, else the first connected one.
     */
    private Buddy selectedSession() {
        Contact contact = selectedContact();
        if (contact != null) {
            return contact.getAccount();
        }
        ChatRoom room = currentRoom();
        if (room != null) {
            return room.getAccount();
        }
        Vector sessions = core.getSessions(true);
        return sessions.isEmpty() ? null : (Buddy) sessions.firstElement();
    }

    /**
     * The lifestream tab coming to the front, its Refresh button, a post picked in the list and the
     * Comment button under a post's details.
     */
    private boolean handleLifestreamItem(int type, UiEvent evt) {
        UiComponent source = evt.getSource();
        if (type == 1 && source instanceof TabBar && evt.getData() instanceof TabItem
                && "lifestream".equals(((TabItem) evt.getData()).getName())) {
            // the panel the stream's state calls for: the list, its Refresh button, or the promo
            UiComponent first = core.getNotifier().getStatusNotifier().getCommentItem();
            CardSwitcher tab = (CardSwitcher) evt.getData();
            if (first == null && (screens.getFocused() == null || !tab.containsComponent(screens.getFocused()))) {
                // coming from another tab: the first item of the panel shown
                first = tab.getActiveChild();
            }
            screens.setFocusedItem(first);
            return false;
        } else if (type == 1 && "REFRESH".equals(source.getName())) {
            handleMainEvent(UiEvent.LIFESTREAM_REFRESH, evt);
        } else if (type == 1 && "promo_btn".equals(source.getName())) {
            // no Facebook account, or none signed in: the accounts and lifestreams are in the settings
            handleMainEvent(UiEvent.SETTINGS, evt);
        } else if ((type == UiEvent.POST_SELECTED || type == UiEvent.TEXT_POST_SELECTED) && source instanceof FeedItem) {
            if (!core.getNotifier().getStatusNotifier().hasDetails()) {
                core.getNotifier().getStatusNotifier().loadDetails(((FeedItem) source).getPost(), selectedTab());
            } else if (((FeedItem) source).isDownloadable() || ((FeedItem) source).isLink()) {
                // Select on the post in its details: Download, or Go to
                handleMainEvent(UiEvent.OPEN_ATTACHMENT, evt);
            }
        } else if (type == 1 && "add_comment_button".equals(source.getName())) {
            GraphObject post = (GraphObject) source.getAttribute("lifestream");
            InputItem input = (InputItem) source.getAttribute("comment");
            String text = input.getText().trim();
            if (text.length() > 0) {
                core.getCommunicator().sendComment(post.getSession(), post.getId(), text);
                post.addComment(text);
                input.setText("");
                core.getNotifier().getStatusNotifier().onChanged(post);
            }
        } else {
            return false;
        }
        return true;
    }

    private Vector lifestreamSessions() {
        Vector sessions = core.getSessions(true);
        Vector result = new Vector();
        for (int i = 0; i < sessions.size(); i++) {
            if (((Buddy) sessions.elementAt(i)).hasLifestream()) {
                result.addElement(sessions.elementAt(i));
            }
        }
        return result;
    }

    private void like(GraphObject post, boolean liked) {
        core.getCommunicator().sendLike(post.getSession(), post.getId(), liked);
        post.setLiked(liked);
        core.getNotifier().getStatusNotifier().onChanged(post);
    }

    private TabItem selectedTab() {
        TabBar tabs = screens.getRootTree();
        int index = tabs == null ? -1 : tabs.getSelectedIndex();
        return index >= 0 && index < tabs.getTabs().size() ? (TabItem) tabs.getTabs().elementAt(index) : null;
    }

    private ChatRoom currentRoom() {
        if (screens.getCurrentScreen() != ScreenId.MAIN || screens.getRootTree() == null) {
            return null;
        }
        TabItem tab = selectedTab();
        return tab != null && tab.getPayload() instanceof ChatRoom ? (ChatRoom) tab.getPayload() : null;
    }

    /**
     * Sends a line to a room, or to the contact when there is no room, and shows it in the chat;
     * returns that chat.
     */
    private ChatRoom sendText(String roomId, Contact contact, String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        ChatRoom room = findChat(roomId, contact);
        if (room != null) {
            core.getCommunicator().sendChatMessage(room, text);
        } else if (contact != null) {
            core.getCommunicator().sendMessage(contact, text);
            screens.openConversation(contact, true);
            // the compose box still shows: the tab just opened is the selected one
            room = (ChatRoom) screens.getCurrentTab().getPayload();
        }
        if (room != null) {
            // the tab is in the bar already: true would insert it a second time
            screens.sendMessage(room.getModel(), text, room.getAccount(), false);
        }
        return room;
    }

    /**
     * The group chat of a room id, or without one the contact's own chat: a group chat named after
     * the contact is not it (as MainScreen.openConversation chooses), though the two share the room
     * id. A one-to-one tab hands on no room id.
     */
    private ChatRoom findChat(String roomId, Contact contact) {
        ChatRoom room = null;
        for (Enumeration e = screens.getConversations().elements(); e.hasMoreElements();) {
            ChatRoom candidate = (ChatRoom) e.nextElement();
            if (roomId != null ? roomId.equals(candidate.getRoomId()) && candidate.getStatusText() != null
                    : contact != null && contact.equals(candidate.getContact()) && candidate.getStatusText() == null) {
                room = candidate;
            }
        }
        return room;
    }

    /** The room id a chat's tab hands on: a group chat's; none for a one-to-one chat, which goes by its contact. */
    private static String roomIdOf(ChatRoom room) {
        return room.getStatusText() != null ? room.getRoomId() : null;
    }

    private void sendDirectInput() {
        ChatRoom room = currentRoom();
        if (room == null || !(room.getModel() instanceof ChatForm)) {
            return;
        }
        ChatForm form = (ChatForm) room.getModel();
        String text = form.getDirectInputField().getText();
        if (text.trim().length() > 0) {
            core.getCommunicator().sendChatMessage(room, text);
            screens.sendMessage(form, text, room.getAccount(), false);
        }
        form.getDirectInputField().setText("");
        form.setTyping(false);
    }

    /**
     * Size check (33 no room, 34 fits, 35 failed) and download (31 done, 32 failed) of an
     * emoticon pack.
     */
    private void onEmoticonDownload(int type, Object data) {
        EmoticonPicker picker = (EmoticonPicker) screens.findMainItem("emoselect");
        if (type == 34) {
            screens.showScreen(ScreenId.EMODL_SURE, true);
            return;
        }
        picker.setDownloading(false);
        if (type == 31) {
            picker.handleEvent(new UiEvent(null, 2, null));
        } else {
            showDialog("emodlfailed", strings.lookup("%TXT_ALERT%"), strings.lookup(type == 33 ? "%TXT_NOSPACE%" : "%TXT_SEND_FAILED%"), 0, null);
        }
        // the rebuilt picker is laid out and focused again where it shows
        if (screens.getCurrentScreen() != ScreenId.MAIN || screens.isMainPanel("emoselect")) {
            screens.updatePanel("contactstree", "emoselect", true);
        }
    }

    /**
     * The own status and personal message from settings_ea_main, sent for all accounts.
     */
    private void saveStatus() {
        MasterAccount account = core.getAccount();
        if (account == null) {
            return;
        }
        StyledPanel panel = screens.findItem("settings_ea_main");
        int index = ((DropDownItem) panel.findChildByName("status")).getDropList().getSelectedIndex();
        PresenceStatus status = PresenceStatus.ONLINE;
        for (Enumeration e = PresenceStatus.statusEnumeration(null); e.hasMoreElements();) {
            PresenceStatus candidate = (PresenceStatus) e.nextElement();
            if (candidate != PresenceStatus.OFFLINE && index-- == 0) {
                status = candidate;
            }
        }
        account.setOverallStatus(status);
        account.setCustomMessage(((InputItem) panel.findChildByName("custom")).getText(), true);
        core.getCommunicator().sendStatus(account);
        InputItem nick = (InputItem) panel.findChildByName("nick");
        if (nick.isVisible() && nick.isChanged()) {
            // the nickname goes to the accounts whose network shows one (as refreshAccountInfo)
            account.setDisplayName(nick.getText());
            for (Enumeration e = core.getSessionList().elements(); e.hasMoreElements();) {
                Buddy session = (Buddy) e.nextElement();
                if (session.getNetwork().isVideoSupported() && session.getStatus() == 2) {
                    core.getCommunicator().sendScreen(session, nick.getText());
                }
            }
            nick.setModified(false);
        }
        core.saveSettings();
    }

    /**
     * Reads the general settings panel into the settings, stores them and applies them.
     */
    private void saveSettings() {
        TabBar view = (TabBar) screens.getScreenState(ScreenId.SETTINGS).getContent();
        settings.setSoundVolume(((ArrowSlider) view.findChildByText("sound")).getValue());
        if (SoundManager.getInstance().canVibrate()) {
            settings.setVibraEnabled(((CheckBoxItem) view.findChildByText("vibra")).isBoxChecked());
        }
        settings.setBlockSpimMessages(((CheckBoxItem) view.findChildByText("blockSpimMsgs")).isBoxChecked());
        settings.setShowDp(((CheckBoxItem) view.findChildByText("showdp")).isBoxChecked());
        settings.setShowDykTips(((CheckBoxItem) view.findChildByText("showdyk")).isBoxChecked());
        settings.setShowRecentChats(((CheckBoxItem) view.findChildByText("showrecentchats")).isBoxChecked());
        settings.setDirectTextInput(((CheckBoxItem) view.findChildByText("directTextInput")).isBoxChecked());
        settings.setContactViewOptions(((DropDownItem) view.findChildByText("sortby")).getDropList().getSelectedIndex(),
                ((DropDownItem) view.findChildByText("showby")).getDropList().getSelectedIndex(),
                ((CheckBoxItem) view.findChildByText("hideoffline")).isBoxChecked());
        settings.setCustomColor(((DropDownItem) view.findChildByText("customColor")).getDropList().getSelectedIndex());
        UiToolkit.getInstance().setVariant(settings.getCustomColor());
        if (core.isPushSupported()) {
            settings.setPushEnabled(((CheckBoxItem) view.findChildByText("pushenabled")).isBoxChecked());
            settings.setPushTimeout(((DropDownItem) view.findChildByText("pushtimeout")).getDropList().getSelectedIndex());
        }
        core.saveSettings();
        core.applyUiSettings();
        // the list takes the recent chats group in or out when it is rebuilt
        screens.rebuildContactList();
    }

    /**
     * Check for updates on the about panel: the answer of the server's last check tells.
     */
    private boolean handleAboutEvent(int type) {
        if (type != UiEvent.CHECK_UPDATE) {
            return false;
        }
        ServerConnection communicator = core.getCommunicator();
        if (core.isNetworkActive() && communicator != null && communicator.getUpdateUrl() != null) {
            showDialog("updatemessage", strings.lookup("%TXT_CHCKUPD%"), strings.lookup("%TXT_UPDATE_AVAILABLE%"), 2, null);
        } else {
            showDialog("noupdate", strings.lookup("%TXT_CHCKUPD%"), strings.lookup("%TXT_NO_UPDATE%"), 0, null);
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // Sign-in
    // ---------------------------------------------------------------------

    private void showNetworkList(boolean setup) {
        AppView view = screens.getScreenState(ScreenId.SELECT_NETWORK);
        new ProviderListRefresher(this, view, (StyledPanel) view.getContent(), setup).run();
    }

    /**
     * While signed in the network is for a new account on the settings panel, else for signing in.
     */
    private void selectNetwork(Network network) {
        selectedNetwork = network;
        UiComponent form = core.isLoggedIn() ? screens.findItem("addaccount_ea") : screens.getScreenState(ScreenId.LOGIN_NETWORK).getContent();
        // either form opens empty
        ((InputItem) form.findChildByName("username")).setText("");
        ((InputItem) form.findChildByName("password")).setText("");
        if (core.isLoggedIn()) {
            ((DropDownItem) form.findChildByName("provider")).selectByText(network.getLabel());
            screens.openPanel("settings_accounts", "addaccount_ea");
        } else {
            screens.showScreen(ScreenId.LOGIN_NETWORK, true);
        }
    }

    private void installLanguage() {
        DropDownItem list = (DropDownItem) screens.getScreenState(ScreenId.LANG).getContent().findChildByName("language");
        String fileName = (String) core.getClientInfo().getFileNames().elementAt(list.getDropList().getSelectedIndex());
        screens.showScreen(ScreenId.LANG_INSTALL, true);
        new ChatLoadThread(this, core.getClientInfo(), fileName).start();
    }

    /**
     * Reads the two fields of a sign-in form; null, after a notice, when one is empty.
     */
    private String[] readCredentials(ScreenId screen) {
        UiComponent form = screens.getScreenState(screen).getContent();
        String username = ((InputItem) form.findChildByName("username")).getText().trim();
        String password = ((InputItem) form.findChildByName("password")).getText();
        if (username.length() == 0 || password.length() == 0) {
            showDialog("details", strings.lookup("%TXT_ALERT%"), strings.lookup("%TXT_NOTALLDETAILS%"), 0, null);
            return null;
        }
        return new String[] {username, password};
    }

    private void signInMaster() {
        String[] credentials = readCredentials(ScreenId.EA_SIGNIN);
        if (credentials == null) {
            return;
        }
        MasterAccount account = core.getAccount();
        if (account == null || !credentials[0].equals(account.getUsername())) {
            // another master account: the stored one's IM accounts and preferences are not its own
            core.clearSessions();
            account = new MasterAccount(credentials[0], credentials[1]);
        } else {
            account.updatePassword(credentials[1]);
        }
        startSignIn(ScreenId.EA_SIGNIN, null);
        core.getPendingRequests().removeAllElements();
        new Thread(new LoginTask(this, account, core.getPendingRequests())).start();
    }

    private void signInNetwork() {
        String[] credentials = readCredentials(ScreenId.LOGIN_NETWORK);
        if (credentials == null || selectedNetwork == null) {
            return;
        }
        Buddy session = new Buddy(selectedNetwork, credentials[0]);
        session.updatePassword(credentials[1]);
        core.addSession(session);
        startSignIn(ScreenId.LOGIN_NETWORK, session);
        core.performMainLoginWithNetwork(session);
    }

    /**
     * Adds an IM account to the signed-in master account; the result panel waits for the answer.
     */
    private void addAccount() {
        StyledPanel form = screens.findItem("addaccount_ea");
        Network network = (Network) ((DropDownItem) form.findChildByName("provider")).getDropList().getSelectedValue();
        Buddy session = new Buddy(network, ((InputItem) form.findChildByName("username")).getText().trim());
        session.updatePassword(((InputItem) form.findChildByName("password")).getText());
        int check = AppController.validateSession(session);
        if (check != 0) {
            showDialog("details", strings.lookup("%TXT_ALERT%"), strings.lookup(check == 2 ? "%TXT_NOTALLDETAILS%" : "%TXT_INVALIDENTRY%"), 0, null);
            return;
        }
        core.getCommunicator().sendEaAddLogin(session, core.getAccount());
        screens.findItem("addaccount_ea_result").setAttribute("in_progress", "true");
        screens.openPanel("settings_accounts", "addaccount_ea_result");
    }

    /**
     * A signed-in account opens its presence panel, any other its login details.
     */
    private void editAccount(Buddy account) {
        screens.getContactList().setSelectedAccount(account);
        if (account.isValid()) {
            // the account's presences, offline (sign out) among them; the current one selected
            DropDownItem list = (DropDownItem) screens.findItem("edit_presence").findChildByName("status");
            list.getDropList().clear();
            int i = 0;
            for (Enumeration e = PresenceStatus.statusEnumeration(account.getNetwork()); e.hasMoreElements(); i++) {
                PresenceStatus status = (PresenceStatus) e.nextElement();
                list.getDropList().addOption(status.getName());
                // the first entry until the current one: OK sends the entry shown
                if (i == 0 || status == (account.getStatus() == 2 ? account.getPresenceValue() : PresenceStatus.OFFLINE)) {
                    list.selectIndex(i);
                }
            }
            screens.openPanel("settings_accounts", "edit_presence");
            return;
        }
        StyledPanel form = screens.findItem("edit_network");
        ((DropDownItem) form.findChildByName("provider")).selectByText(account.getNetwork().getLabel());
        ((InputItem) form.findChildByName("username")).setText(account.getUsername());
        ((InputItem) form.findChildByName("password")).setText(account.getPassword() == null ? "" : account.getPassword());
        screens.openPanel("settings_accounts", "edit_network");
    }

    /**
     * Sends changed login details of the selected account and signs it in with them.
     */
    private void saveAccount() {
        Buddy account = screens.getContactList().getSelectedAccount();
        StyledPanel form = screens.findItem("edit_network");
        String username = ((InputItem) form.findChildByName("username")).getText().trim();
        String password = ((InputItem) form.findChildByName("password")).getText();
        if (account != null && (!username.equals(account.getUsername()) || !password.equals(account.getPassword()))) {
            account.updatePassword(password);
            core.getCommunicator().loginSession(account, core.getAccount(), username.equals(account.getUsername()) ? null : username);
            account.setUsername(username);
            core.saveSettings();
        }
        screens.openPanel("settings_accounts", "settings_accounts_main");
    }

    /**
     * The presence chosen for the selected account: offline signs it out, else it is sent.
     */
    private void saveAccountPresence() {
        Buddy account = screens.getContactList().getSelectedAccount();
        StyledPanel form = screens.findItem("edit_presence");
        int index = ((DropDownItem) form.findChildByName("status")).getDropList().getSelectedIndex();
        if (account != null) {
            PresenceStatus status = PresenceStatus.statusAt(index, account.getNetwork());
            if (status == PresenceStatus.OFFLINE) {
                core.getCommunicator().logoutSession(account);
                // signed out: its chats and contacts go, the account greys
                handler.onLogin(account, false);
            } else if (account.getStatus() != 2) {
                core.getCommunicator().attachSession(account, status);
            } else {
                core.getCommunicator().sendStatusMessage(account, status, account.getStatusText());
            }
        }
        screens.openPanel("settings_accounts", "settings_accounts_main");
    }

    /**
     * Ends the wait of the add-account result panel.
     */
    private void endAddAccount() {
        StyledPanel result = screens.findItem("addaccount_ea_result");
        if (result != null && "true".equals(result.getAttribute("in_progress"))) {
            result.setAttribute("in_progress", "false");
            screens.updateSoftKeys();
        }
    }

    /**
     * Shows the spinner and arms the sign-in timeout; abortSignIn goes back to screen.
     */
    private void startSignIn(ScreenId screen, Buddy session) {
        signInScreen = screen;
        pendingSession = session;
        core.ensureCommunicator();
        Timer timer = new Timer();
        core.setTimer(timer);
        timer.schedule(new SignInTimeoutTask(this), core.getSigninTimeout());
        screens.showScreen(ScreenId.LOGIN_NETWORK_SPINNER, true);
    }

    private void abortSignIn() {
        core.cancelTimer();
        core.shutdownConnection();
        core.getPendingRequests().removeAllElements();
        if (pendingSession != null) {
            core.removeSession(pendingSession);
            pendingSession = null;
        }
        screens.showScreen(signInScreen != null ? signInScreen : ScreenId.EA_SIGNIN, true);
    }

    /**
     * Signs the stored master account in again over its saved session.
     */
    private void reconnect() {
        MasterAccount account = core.getAccount();
        getDialogs().dismissCurrent(true);
        if (account == null) {
            handleFirstScreenDecision(false, false);
            return;
        }
        screens.setDisconnected(false);
        core.ensureCommunicator();
        core.getPendingRequests().removeAllElements();
        new Thread(new MasterLoginTask(this, account, core.getPendingRequests())).start();
    }

    private void switchUser() {
        core.shutdownConnection();
        core.clearCredentials();
        core.clearSessions();
        core.setAccount(null);
        handleFirstScreenDecision(false, false);
    }

    /**
     * Shows the age and gender screen when AppController.updateAgeGenderRecord finds it due: with
     * 1 the user may skip it, with 2 (from the tenth prompt on) not.
     */
    public final void offerAgeGender() {
        int due = AppController.updateAgeGenderRecord(settings);
        if (due == 0) {
            return;
        }
        core.saveSettings();
        screens.getScreenState(ScreenId.AGE_GENDER).getContent().setAttribute("age_gender", new Integer(due));
        screens.showScreen(ScreenId.AGE_GENDER, true);
    }

    /**
     * OK on the age and gender screen: every field is checked, and only when all are valid the
     * values are kept and sent for ad targeting; the server's answer ends the prompts (onSync).
     */
    private void submitAgeGender() {
        UiComponent form = screens.getScreenState(ScreenId.AGE_GENDER).getContent();
        boolean valid = true;
        for (Enumeration e = form.getChildren().elements(); e.hasMoreElements();) {
            Object child = e.nextElement();
            if (child instanceof ValidatedField) {
                FieldValidator.reset((ValidatedField) child);
                FieldValidator.validate((ValidatedField) child);
                valid = valid && ((ValidatedField) child).getState() != 1;
            }
        }
        if (!valid) {
            return;
        }
        int age = Integer.parseInt(((InputItem) form.findChildByName("age")).getText());
        String gender = ((RadioGroupItem) form.findChildByName("gender")).getValue();
        int rating = ((StarRatingItem) form.findChildByName("ratings")).getRating();
        settings.setAge(age);
        settings.setGender(gender);
        settings.setRating(rating);
        core.saveSettings();
        core.getCommunicator().sendTargeting(age, gender, rating);
        screens.showScreen(ScreenId.MAIN, true);
    }

    private void showDialog(String name, String title, String message, int type, Object payload) {
        getDialogs().addItem(new MessageDialog(name, title, message, type == 0 ? "warning" : "question", type, this, payload));
    }

    // ---------------------------------------------------------------------
    // FileBrowserListener
    // ---------------------------------------------------------------------

    /**
     * Lists the folder in the file explorer panel, its parent first.
     */
    public final void onDirectoryChanged(FileNode file) {
        synchronized (AppController.getLock()) {
            StyledPanel panel = screens.findMainItem("fileexplorer");
            panel.removeAllChildren();
            if (file.getParent() != null) {
                addFileItem(panel, file.getParent(), "..");
            }
            for (Enumeration e = file.elements(); e.hasMoreElements();) {
                FileNode child = (FileNode) e.nextElement();
                addFileItem(panel, child, child.getName());
            }
            screens.updatePanel("contactstree", "fileexplorer", true);
        }
    }

    private void addFileItem(StyledPanel panel, FileNode node, String label) {
        TextItem2 item = new TextItem2(node.getName(), label, this, renderer);
        item.setFocusable(true);
        item.setDefaultAttribute(node);
        panel.addChild(item);
    }

    public final void onImageLoaded(byte[] data, Image image) {
        synchronized (AppController.getLock()) {
            if (data == null && midlet.isShareMode()) {
                getDialogs().showShareFailed();
            } else if (data == null) {
                getDialogs().showFileImageFailed();
            } else {
                offerImage(data, image);
            }
        }
    }

    /**
     * Asks before the picture goes out: as the own display picture, shared, or sent to the chat.
     */
    private void offerImage(byte[] data, Image image) {
        ValueHolder holder = new ValueHolder(data);
        if (postImage) {
            getDialogs().showSendImage(data, holder, image);
        } else if (imageTarget == null) {
            getDialogs().showHappyImage(holder, image);
        } else if (midlet.isShareMode()) {
            getDialogs().showShareImage(data, holder, image);
        } else {
            getDialogs().showSendImage(data, holder, image);
        }
    }

    private void sendImage(ValueHolder holder, Image image) {
        // the file explorer, where the picture may come from, is left first, and the list takes the keys
        screens.updatePanel("contactstree", "contactstree_main", true);
        if (postImage) {
            // the photo goes out with its caption (event 7 of the compose box), from the lifestream
            postedImage = holder;
            screens.updatePanel("contactstree", "contactstree_main", false);
            screens.updatePanel("lifestream", "lifestream_main", true);
            screens.getMessagePanel().clear();
            screens.getMessagePanel().switchMode(2);
            screens.showScreen(ScreenId.COMPOSE, true);
            return;
        }
        if (imageTarget == null) {
            new NotifyThread(this, holder).start();
            return;
        }
        screens.openConversation(imageTarget, true);
        ChatRoom room = currentRoom();
        if (room != null) {
            screens.sendMessage(room.getModel(), image, room.getAccount(), false);
        }
        new ConnectThread(this, imageTarget, holder, showUpload()).start();
    }

    /**
     * The upload dialog: its bar follows the upload, its Cancel stops it.
     */
    private ProgressItem showUpload() {
        MessageDialog dialog = new MessageDialog("uploading", strings.lookup("%TXT_SEND_IMAGE%"), strings.lookup("%TXT_PLEASE_WAIT%"), "camera", 4, this, null);
        ProgressItem bar = new ProgressItem("upload", this);
        bar.setHeight(renderer.getLineHeight(0));
        bar.setWidth(dialog.getViewWidth());
        dialog.addChild(bar);
        dialog.setWidth(dialog.getWidth());
        getDialogs().addItem(dialog);
        return bar;
    }

    /**
     * A folder of the file explorer is listed, a file loaded as the picture to send.
     */
    private void openFile(Object node) {
        if (node instanceof FileNode) {
            if (((FileNode) node).isFile()) {
                browser.loadImageAsync((FileNode) node);
            } else {
                browser.loadDirectoryAsync((FileNode) node);
            }
        }
    }

    /**
     * Download on a file line of the chat: the picture is fetched and shown in the line.
     */
    private boolean handleFileEvent(int type) {
        if (type == UiEvent.DOWNLOAD_FILE && screens.getFocused() instanceof FileMessageLine) {
            download((FileMessageLine) screens.getFocused());
            return true;
        }
        return false;
    }

    private void download(FileMessageLine line) {
        line.loadImage();
        screens.updateSoftKeys();
    }
}
