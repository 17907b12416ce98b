/*
 * Keeps a list panel of account session items in step with account events. The panel holds an
 * add-account item first, then one session item per account, each inserted just before a logout
 * item that stays last. Controller callbacks add, remove or restyle session items and skip
 * accounts whose key prefix matches the FACEBOOK network. sessionMap, with items as keys and
 * accounts as values, resolves clicks and focus to accounts; finding the item for an account needs
 * a scan. Clicks become logout, add-account or account-selected events for the controller's UI
 * manager.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.ContactCallback;
import com.ralnerex.messenger.ContactStatusListener;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

/**
 * Class that handles the communication with the account list screen
 */
public final class AccountListController
        implements UiEventListener, ContactCallback, ContactStatusListener {
    /**
     * Controlled element
     */
    private final StyledPanel screen;
    /**
     * Supplies the view manager, UI manager and session list, and receives this object as a
     * listener in the constructor.
     */
    private final AppController controller;
    /**
     * Chat screen needed to calculate dialog height, lookup
     */
    private final ChatScreen chatScreen;
    /**
     * Maps session items to their accounts
     */
    private final Hashtable sessionMap;
    /**
     * Last child of the panel; its index is where new session items are inserted, so they stay
     * above it.
     */
    private TextItem2 logoutItem;
    /**
     * Currently selected account
     */
    private Buddy selectedAccount;

    /**
     * Uses the shared UiToolkit instance as the chat screen for text lookup and dialog height.
     */
    public AccountListController(AppController controller, StyledPanel screen) {
        this(controller, screen, UiToolkit.getInstance());
    }

    /**
     * Children are added in order, the add-account item and then the logout item, so later session
     * inserts land between the two.
     */
    private AccountListController(AppController controller, StyledPanel screen, ChatScreen chatScreen) {
        this.screen = screen;
        this.controller = controller;
        this.chatScreen = chatScreen;
        controller.addListener(this);
        sessionMap = new Hashtable();
        createAddAccountItem();
        logoutItem = createLogoutItem();
        screen.addChild(logoutItem);
    }

    /**
     * Adds an "Add Account" item to the list
     */
    private void createAddAccountItem() {
        String text = "`iadd` " + chatScreen.lookup("%TXT_ADD_ACCOUNT%");
        TextItem2 item = new TextItem2("add_acc", text, this, chatScreen);
        item.setTextColor(0x999999);
        item.setStyle(8);
        item.setBackColor(0xffffff);
        item.setFocusable(true);
        item.setFixedLayout(true);
        item.setFixedHeight(chatScreen.getDialogHeight());
        screen.addChild(item);
        screen.layoutChildren();
    }

    /**
     * Returns currently selected account
     *
     * @return currently selected account
     */
    public Buddy getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(Buddy account) {
        selectedAccount = account;
    }

    /**
     * Accounts whose key prefix equals the FACEBOOK network name, compared case-insensitively, get
     * neither an item nor a status listener; all others get both.
     */
    public void onContactOnline(Buddy account) {
        String prov = Network.FACEBOOK.toString().toLowerCase();
        if (!prov.equals(account.getKeyPrefix().toLowerCase())) {

            addSessionItem(account);
            account.addStatusListener(this);
        }
    }

    /**
     * Uses the same prefix filter as onContactOnline, so a skipped account is never looked up for
     * removal.
     */
    public void onContactOffline(Buddy account) {
        String prov = Network.FACEBOOK.toString().toLowerCase();
        if (!prov.equals(account.getKeyPrefix().toLowerCase())) {

            removeSessionItem(account);
            account.removeStatusListener(this);
        }
    }

    private void addSessionItem(Buddy account) {
        // Hashtable.contains tests values, so an account that already has an item, by equals, is
        // not added a second time.
        if (!sessionMap.contains(account)) {
            String preStatus = Network.formatStatus(account);
            TextItem2 item = new TextItem2(
                    "session",
                    preStatus,
                    this,
                    account.getProvider(),
                    chatScreen);
            item.setStyle(8);
            item.setBackColor(0xffffff);
            item.setIcon(new FrameImage("edit_acc", 1, chatScreen));
            item.setFocusable(true);
            item.setFixedLayout(true);
            item.setFixedHeight(chatScreen.getDialogHeight());
            synchronized (AppController.getLock()) {
                // Inserting at the logout item's index pushes it down: children [add, A, logout]
                // get the new item at index 2, giving [add, A, B, logout].
                screen.insertChild(item, screen.getChildren().indexOf(logoutItem));
                sessionMap.put(item, account);
                if (controller.isLoggedOutHandled()) {
                    screen.layoutChildren();
                }
            }
        }
    }

    private void removeSessionItem(Buddy account) {
        TextItem2 item = findItem(account);
        if (item != null) {
            synchronized (AppController.getLock()) {
                screen.removeChild(item);
                screen.layoutChildren();
                // The size still counts the item being removed, so focus moves only when another
                // session item remains: removing one of two moves focus, removing the last does
                // not.
                if (sessionMap.size() > 1) {
                    MainScreen fm = controller.getViewManager();
                    fm.focusNext();
                }
                sessionMap.remove(item);
            }
        }
    }

    public void updateSessionItem(Buddy account) {
        // An account without a session item is skipped.
        TextItem2 item = findItem(account);
        if (item != null) {
            item.setText(Network.formatStatus(account));
        }
    }

    /**
     * Linear scan that compares by identity rather than equals; returns the first matching item,
     * or null when the account has none.
     */
    private TextItem2 findItem(Buddy account) {
        Enumeration sessionItems = sessionMap.keys();
        while (sessionItems.hasMoreElements()) {
            TextItem2 item = (TextItem2) sessionItems.nextElement();
            Buddy bd = (Buddy) sessionMap.get(item);
            if (bd == account) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds the item only when none is cached; during construction logoutItem is still null, so
     * it is created there with the screen's width at that moment.
     */
    private TextItem2 createLogoutItem() {
        if (logoutItem == null) {
            String text = chatScreen.lookup("%TXT_LOGOUT%");
            TextItem2 item = new TextItem2("logout", text, this, chatScreen);
            item.setStyle(7);
            item.setTextColor(0xffffff);
            item.setFontIndex(1);
            item.setCentered(true);
            item.setFocusable(true);
            item.setFixedLayout(true);
            item.setWidth(screen.getWidth());
            logoutItem = item;
        }
        return logoutItem;
    }

    /**
     * Items whose toString is "session" are looked up in sessionMap; any other TextItem2 yields
     * its payload if that is a Buddy. A non-TextItem2 focus or no focus gives null.
     */
    public Buddy getCurrentAccount() {
        UiComponent comp = controller.getViewManager().getFocused();
        if (comp instanceof TextItem2) {
            if (comp.toString().equals("session")) {
                return (Buddy) sessionMap.get(comp);
            } else {
                Object payload = comp.getPayload();
                if (payload instanceof Buddy) {
                    return (Buddy) payload;
                }
            }
        }
        return null;
    }

    /**
     * Returns 1 for the add-account item, 2 for logout, 0 for any other TextItem2 such as a
     * session item, and -1 when nothing or a non-TextItem2 is focused.
     */
    public int getCurrentItemType() {
        UiComponent comp = controller.getViewManager().getFocused();
        if (comp instanceof TextItem2) {
            if (comp.getName().equals("add_acc")) {
                return 1;
            } else if (comp.getName().equals("logout")) {
                return 2;
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Only events of type 1 are acted on. Logout is detected from the focused item, not the event
     * source. Otherwise a source with no account, such as the add-account item, raises
     * add-account, and a mapped account raises account-selected unless its status is 4.
     */
    public void handleEvent(UiEvent event) {
        if (event.getType() == 1) {
            TextItem2 clicked = (TextItem2) event.getSource();
            Buddy account = (Buddy) sessionMap.get(clicked);
            if (getCurrentItemType() == 2) {
                controller.getUiManager().handleEvent(new UiEvent(controller.getViewManager(), UiEvent.EVENT_LOGOUT, null));
            } else {
                if (account == null) {
                    controller.getUiManager().handleEvent(new UiEvent(controller.getViewManager(), UiEvent.EVENT_ADD_ACCOUNT, null));
                } else if (account.getStatus() != 4) {
                    controller.getUiManager().handleEvent(new UiEvent(controller.getViewManager(), UiEvent.EVENT_ACCOUNT_SELECTED, account));
                }
            }
        }
    }

    public Buddy getAccountForItem(TextItem2 item) {
        return (Buddy) sessionMap.get(item);
    }

    /**
     * Restyles an existing session item from the account status and ignores accounts without one.
     * Statuses 0 and 3 get the edit icon and grey text, 1 the spinner_s image with black text, 4
     * the notconnected image in grey, and any other status the edit icon in black.
     */
    public void onContactAdded(Buddy account) {
        TextItem2 tmpSess = findItem(account);
        if (tmpSess != null) {
            Network prov = account.getProvider();
            String displayName = account.getDisplayName();
            synchronized (AppController.getLock()) {
                switch (account.getStatus()) {
                    case 0:
                    case 3:
                        tmpSess.setIcon(new FrameImage("edit_acc", 1, chatScreen));
                        tmpSess.setTextColor(0x808080);
                        tmpSess.setText("`i" + prov.getKey() + "_grey` " + displayName);
                        break;
                    case 1:
                        tmpSess.setIcon(new FrameImage("spinner_s", 7, chatScreen));
                        tmpSess.setTextColor(0);
                        tmpSess.setText("`i" + prov.getKey() + "` " + displayName);
                        break;
                    case 4:
                        tmpSess.setIcon(new FrameImage("notconnected", 2, chatScreen));
                        tmpSess.setTextColor(0x808080);
                        tmpSess.setText("`i" + prov.getKey() + "_grey` " + displayName);
                        break;
                    default:
                        tmpSess.setIcon(new FrameImage("edit_acc", 1, chatScreen));
                        tmpSess.setTextColor(0);
                        tmpSess.setText("`i" + prov.getKey() + "` " + displayName);
                        break;
                }
            }
        }
    }

    /**
     * Returns the map's values; Hashtable keeps no order, so this need not match panel order.
     */
    public Enumeration getAccountsEnumeration() {
        return sessionMap.elements();
    }

    public int getAccountCount() {
        return sessionMap.size();
    }

    /**
     * The whole rebuild runs under the app lock; accounts that fail isValid get no item.
     */
    public void reloadSessions() {
        synchronized (AppController.getLock()) {
            clearSessions();
            Vector sessions = controller.getSessionList();
            for (int i = 0; i < sessions.size(); i++) {
                Buddy account = (Buddy) sessions.elementAt(i);
                if (account.isValid()) {
                    addSessionItem(account);
                }
            }
        }
    }

    /**
     * Removes only session items, leaving the add-account and logout items; no layout is done
     * here.
     */
    private void clearSessions() {
        Enumeration enumeration = sessionMap.keys();
        while (enumeration.hasMoreElements()) {
            TextItem2 item = (TextItem2) enumeration.nextElement();
            screen.removeChild(item);
        }
        sessionMap.clear();
    }

    /**
     * Sets every account with status 1 or 4 to status 3.
     */
    public void setAllOffline() {
        // Only the Buddy objects change; no session item is restyled here.
        Vector sessions = controller.getSessionList();
        for (int i = 0; i < sessions.size(); i++) {
            Buddy account = (Buddy) sessions.elementAt(i);
            int stat = account.getStatus();
            if (stat == 1 || stat == 4) {
                account.setStatus(3);
            }
        }
    }

    /**
     * contains tests map values, so an account that is already shown is restyled, while an unknown
     * one takes the online path and its FACEBOOK prefix filter.
     */
    public void onAccountChanged(Buddy account) {
        if (sessionMap.contains(account)) {
            onContactAdded(account);
        } else {
            onContactOnline(account);
        }
    }

}
