/*
 * Checks sign-in with an IM account and the hidden master account it creates, logout, the master
 * sign-in at a later start, resumed sessions, reconnects and switching users, all against one
 * emulated app and its test gateway. Tests run in name order and each continues from the screen
 * and stored state the previous one left; the static master and masterPassword carry the current
 * master account's credentials from test to test and are replaced in t6 and t7. The gateway
 * records every request by action, so counts and indexes taken from received() include everything
 * since the class started. accInfo reads the stored account table again on each call, and field
 * reads an input of the master sign-in form.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Buddy;
import unnamed.CardSwitcher;
import unnamed.ConfigTable;
import unnamed.Contact;
import unnamed.InputItem;
import unnamed.RecordStoreUtil;
import unnamed.ScreenId;
import unnamed.TextItem2;
import unnamed.UiComponent;

/**
 * Sign-in with an IM account (and the hidden master account it creates), log out, the master
 * sign-in at the next start with its wrong-password path, and the start that resumes the saved
 * session. A "next start" runs the MIDlet again on the same device, whose record stores stay.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    private static AppDriver app;
    private static PeerClient bob;
    private static String master;
    private static String masterPassword;

    @BeforeClass
    public static void startApp() throws Exception {
        // The start argument sets a 4000 ms sign-in timeout; t0 relies on it to end its unanswered
        // sign-in well inside its 30 s wait.
        app = AppDriver.start("ralneRex-Signin-Timeout: 4000\n");
        // a second MSN user, so that alice has a contact to keep in her stored list
        bob = PeerClient.connect(app);
        // The contact signs in before the first sign-in in t0, so it exists on the gateway for the
        // refused password there and for the contact list later.
        bob.login("MSN", "bob@example.com", "bobpw");
    }

    @AfterClass
    public static void stopApp() {
        if (bob != null) {
            bob.close();
        }
        if (app != null) {
            app.stop();
        }
    }

    /**
     * A fresh read on each call, so the polling loops below see values written after the previous
     * read.
     */
    private static ConfigTable accInfo() {
        return SettingsFiles.readSettings("acc_info");
    }

    private static String field(String name) {
        // The form is taken from the sign-in screen's state and the named child is cast to an
        // input, so the name must belong to a text input on that form.
        UiComponent form = app.getScreens().getScreenState(ScreenId.EA_SIGNIN).getContent();
        return ((InputItem) form.findChildByName(name)).getText();
    }

    @Test
    public void t0_incompleteOrUnansweredNetworkSignInReturnsToTheForm() throws Exception {
        // The first run is finished here rather than in startApp, so this test starts at the
        // network choice.
        app.finishFirstRun();
        app.focus("provider_MSN");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.LOGIN_NETWORK, 5000L);
        app.focus("lgn_ntwk_btn");
        // Submitting the empty form brings up the details dialog and keeps the user on the network
        // sign-in screen.
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("details", 5000L);
        assertEquals(ScreenId.LOGIN_NETWORK, app.currentScreen());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        // the gateway does not answer: the spinner ends after the sign-in timeout (doubled while
        // there is no master account)
        app.focus("username");
        app.enterText("alice@example.com");
        app.focus("password");
        app.enterText("alicepw");
        // With the gateway silent only the timeout can end the spinner; it is switched back on
        // below, or every later sign-in would hang.
        app.getGateway().setSilent(true);
        app.focus("lgn_ntwk_btn");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.LOGIN_NETWORK_SPINNER, 5000L);
        // With no master account the 4000 ms timeout is doubled, so the dialog comes after about
        // 8000 ms, inside the 30 s wait.
        app.waitForDialog("sigin_timeout", 30000L);
        assertEquals(ScreenId.LOGIN_NETWORK, app.currentScreen());
        // Nothing of the failed attempt remains: no session and no communicator.
        assertTrue(app.getController().getSessionList().isEmpty());
        assertNull(app.getController().getCommunicator());
        app.getGateway().setSilent(false);
        // The left soft key closes the dialog and the right soft key goes back to the network
        // list.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.SELECT_NETWORK, 5000L);

        // a refused password leads back to the network list and leaves no account behind
        app.submitNetworkSignIn("MSN", "bob@example.com", "wrong");
        app.waitForScreen(ScreenId.SELECT_NETWORK, 10000L);
        assertTrue(app.getController().getSessionList().isEmpty());
        assertEquals(0, app.getScreens().getContactList().getAccountCount());
    }

    @Test
    public void t1_networkSignInCreatesAndStoresTheHiddenMasterAccount() throws Exception {
        app.signInWithNetwork("MSN", "alice@example.com", "alicepw");

        List<Map<String, String>> logins = app.getGateway().received("login");
        // received() returns every login request since the gateway started, in order, so this
        // index depends on the contact's own login and on t0's attempts.
        assertEquals("alice@example.com", logins.get(2).get("e_user"));
        assertEquals("MSN", logins.get(2).get("e_network"));
        List<Map<String, String>> created = app.getGateway().received("ea_create");
        // Exactly one creation: neither the timed-out nor the refused attempt created a master
        // account.
        assertEquals(1, created.size());
        master = created.get(0).get("e_user");
        masterPassword = created.get(0).get("e_password");
        assertTrue(master, master.startsWith("J2ME"));
        // a random 64-bit number in base 32
        assertTrue(masterPassword, masterPassword.length() > 0 && masterPassword.length() <= 13
                && masterPassword.toLowerCase().equals(masterPassword));
        for (int i = 0; i < masterPassword.length(); i++) {
            // In radix 32 Character.digit accepts 0-9 and a-v and returns -1 for anything else.
            assertTrue(masterPassword, Character.digit(masterPassword.charAt(i), 32) >= 0);
        }

        // the master account with its session hashes, and its IM account, are kept for the next start
        long end = System.currentTimeMillis() + 10000L;
        // The account is stored some time after the sign-in, so the test polls for the master hash
        // for up to 10 s and then checks the rest once.
        while (accInfo().getString("acc.master_hash", null) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        ConfigTable stored = accInfo();
        assertEquals(master, stored.getString("acc.usrnm", null));
        assertEquals(masterPassword, stored.getString("acc.pwd", null));
        assertNotNull(stored.getString("acc.master_hash", null));
        assertNotNull(stored.getString("acc.client_hash", null));
        // acc.im holds one map for each IM account; the first must be the one just signed in.
        Map im = (Map) stored.getList("acc.im").elementAt(0);
        assertEquals("MSN", im.get("ntwk"));
        assertEquals("alice@example.com", im.get("usrnm"));
    }

    @Test
    public void t2_logoutSignsOutAndTheNextStartAsksForTheMasterSignIn() throws Exception {
        app.waitForScreen(ScreenId.TAB, 5000L);
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);

        // Exactly one logout request reached the gateway before the restart.
        assertEquals(1, app.getGateway().received("logout").size());
        // the session is gone, the account stays and fills the form
        assertNull(accInfo().getString("acc.master_hash", null));
        assertEquals(master, field("username"));
        assertEquals(masterPassword, field("password"));
    }

    @Test
    public void t3_masterSignInOpensTheContactListWithItsIMAccount() throws Exception {
        app.signInMaster(master, masterPassword);
        // The first master login the gateway received carries the stored random password.
        assertEquals(masterPassword, app.getGateway().received("ea_login").get(0).get("e_password"));
        assertNotNull(app.getController().getAccount().getHash());
        // One signed-in session: the single IM account stored with the master account.
        assertEquals(1, app.getController().getSessions(true).size());
    }

    @Test
    public void t3a_thePromoTabShowsAtTheSecondStartButIsNewOnlyAtTheFirst() throws Exception {
        // The promo tab must exist at this second start without the alert that marks it as new.
        CardSwitcher promo = (CardSwitcher) app.getScreens().getRootTree().findTab("xmspromo");
        assertNotNull(promo);
        assertFalse(promo.isAlert());
    }

    @Test
    public void t4_nextStartResumesTheSavedSessionWithTheCachedContacts() throws Exception {
        // the phone ends the app (red key): it stores its state but does not log out
        long end = System.currentTimeMillis() + 10000L;
        // Waits until the contacts have loaded, so the stored state that the device end saves
        // includes them.
        while (app.getController().getItemList().getLeaves().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        // Ending by device sends no logout, so the restart goes straight to the tab screen without
        // the sign-in form.
        app.endByDevice();
        app.restart();
        app.waitForScreen(ScreenId.TAB, 10000L);
        List<Map<String, String>> recovered = app.getGateway().received("recover");
        end = System.currentTimeMillis() + 10000L;
        // The recover request can arrive after the tab screen shows, so the list is read again on
        // each poll.
        while (recovered.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
            recovered = app.getGateway().received("recover");
        }
        assertEquals(master, recovered.get(0).get("e_user"));
        // the cached contact shows at once, and comes online with the recovered session
        Contact cached = (Contact) app.getController().getItemList().getLeaves().firstElement();
        assertEquals("bob@example.com", cached.getLoginName());
        end = System.currentTimeMillis() + 10000L;
        // Polls until the recovered session brings the contact's presence out of OFFLINE.
        while (cached.getPresence() == PresenceStatus.OFFLINE && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertFalse(cached.getPresence() == PresenceStatus.OFFLINE);
    }
    /** The texts of the open chats' lines, one a line. */
    private static String chatLines() {
        // Only TextItem2 lines add text, each followed by a newline; any other line object adds
        // nothing.
        StringBuffer texts = new StringBuffer();
        for (Enumeration e = app.getScreens().getConversations().elements(); e.hasMoreElements();) {
            for (Enumeration m = ((ChatRoom) e.nextElement()).getMessages().elements(); m.hasMoreElements();) {
                Object line = m.nextElement();
                texts.append(line instanceof TextItem2 ? ((TextItem2) line).getText() + "\n" : "");
            }
        }
        return texts.toString();
    }

    @Test
    public void t5_lostConnectionRecoversBehindTheTimedReconnectDialog() throws Exception {
        bob.request("e_action=send_message;e_message=before the drop;e_user=alice@example.com");
        long end = System.currentTimeMillis() + 10000L;
        // Waits until the message shows in the chat, so it is already part of the history when the
        // connection drops.
        while (chatLines().indexOf("before the drop") < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        // Baselines taken before the drop, so only a new recover request and a dialog shown after
        // this point count.
        int recovered = app.getGateway().received("recover").size();
        int shown = app.dialogsShown();
        app.getGateway().dropConnections();
        // the program closes the dialog itself once it is back
        app.waitForDialogShown("reconnecting", shown, 30000L);
        app.waitForDialog("", 30000L);
        // the dialog closes at the first answer after the reconnect, which may come before the recovery's
        end = System.currentTimeMillis() + 10000L;
        // Polls until a new recover request arrives and exactly one session is signed in again,
        // because the dialog may close before the recovery.
        while ((app.getGateway().received("recover").size() == recovered || app.getController().getSessions(true).size() != 1)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertEquals(recovered + 1, app.getGateway().received("recover").size());
        assertEquals(ScreenId.TAB, app.currentScreen());
        assertEquals(1, app.getController().getSessions(true).size());
        // the open chat shows its history once
        Thread.sleep(1000L);
        String lines = chatLines();
        assertTrue(lines, lines.indexOf("before the drop") >= 0 && lines.indexOf("before the drop") == lines.lastIndexOf("before the drop"));
    }

    @Test
    public void t6_switchUserForgetsTheAccountAndANewUserGetsANewOne() throws Exception {
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);
        // Switching user from the master sign-in form clears the account and all sessions and goes
        // to the network list.
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_SWITCH_USER%");
        app.waitForScreen(ScreenId.SELECT_NETWORK, 5000L);
        assertNull(app.getController().getAccount());
        assertTrue(app.getController().getSessionList().isEmpty());

        app.signInWithNetwork("Yahoo", "carol", "carolpw");
        List<Map<String, String>> created = app.getGateway().received("ea_create");
        // Two creations in all: the one from t1 and the new user's, which must have another
        // username.
        assertEquals(2, created.size());
        String newMaster = created.get(1).get("e_user");
        assertFalse(newMaster.equals(master));
        long end = System.currentTimeMillis() + 10000L;
        // The stored account changes some time after the sign-in, so the test polls until the new
        // username is stored.
        while (!newMaster.equals(accInfo().getString("acc.usrnm", null)) && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        // the new account replaced the old one with its IM accounts and contacts
        assertEquals(newMaster, accInfo().getString("acc.usrnm", null));
        assertEquals(1, accInfo().getList("acc.im").size());
        byte[] contacts = RecordStoreUtil.loadBytes("contact_list");
        // The contact record may be missing entirely, or must at least hold nothing of the
        // previous user's contacts.
        assertTrue(contacts == null || new String(contacts, "UTF-8").indexOf("alice") < 0);
        // Later tests sign in with the new account.
        master = newMaster;
        masterPassword = created.get(1).get("e_password");
    }

    @Test
    public void t7_anotherMasterAccountWithoutIMAccountsIsSentToItsAccountSettings() throws Exception {
        PeerClient creator = PeerClient.connect(app);
        // A separate client makes the account on the gateway and must get the result OK before the
        // app uses it.
        assertEquals("OK", creator.master("dora", "dorapw", true).get("e_result"));
        creator.close();
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);
        app.submitMasterSignIn("dora", "dorapw");
        // nothing else signs in, so the sign-in ends on the accounts tab, which offers to add one
        app.waitForDialog("all_accounts_disabled", 30000L);
        assertEquals(ScreenId.SETTINGS, app.currentScreen());
        assertEquals("add_acc", app.focused().getName());
        assertEquals("dora", app.getController().getAccount().getUsername());
        // the stored account's IM accounts and contacts are not dora's
        assertTrue(app.getController().getSessionList().isEmpty());
        assertTrue(app.getController().getItemList().getLeaves().isEmpty());
        // The left soft key closes the dialog and the right soft key reaches the tab screen for
        // the next test's logout.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.TAB, 5000L);
        master = "dora";
        masterPassword = "dorapw";
    }

    @Test
    public void t7a_twoAccountsOfOneNetworkSeeEachOtherOnlineAfterTheMasterSignIn() throws Exception {
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        // dora gets two MSN accounts from another client, which signs them out again
        PeerClient other = PeerClient.connect(app);
        other.master("dora", "dorapw", false);
        // Both logins are added to the master account and the master is logged out again, so the
        // app's own master sign-in has to bring both up.
        other.request("e_action=ea_add_login;e_network=MASTER;e_service=MSN;e_user=dan@example.com;e_password=pw");
        other.request("e_action=ea_add_login;e_network=MASTER;e_service=MSN;e_user=dee@example.com;e_password=pw");
        other.request("e_action=logout;e_network=MASTER");
        other.close();
        app.signInMaster("dora", "dorapw");
        long end = System.currentTimeMillis() + 10000L;
        // Each account must see the other online, so both directions are polled for together.
        while (!(online("dan@example.com", "dee@example.com") && online("dee@example.com", "dan@example.com"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertTrue(online("dan@example.com", "dee@example.com"));
        assertTrue(online("dee@example.com", "dan@example.com"));
    }

    /** Whether the account's contact list shows the user online. */
    private static boolean online(String account, String user) {
        // No session for the account means no contact can be found and the user counts as not
        // online.
        Buddy session = app.getController().findSession(account, Network.MSN);
        Contact contact = session == null ? null : app.getController().getItemList().find(user, session);
        return contact != null && contact.getPresence() != PresenceStatus.OFFLINE;
    }

    @Test
    public void t8_rejectedMasterPasswordDropsTheAccountWithTheInvalidCredentialsDialog() throws Exception {
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);
        // The form is prefilled with the stored account, so only the password is replaced before
        // FIRE submits it.
        app.focus("password");
        app.enterText("wrong");
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("ea_login_invalidated", 30000L);
        // a rejected master account is dropped with its IM accounts: the user starts as a new one
        assertEquals(ScreenId.SELECT_NETWORK, app.currentScreen());
        assertNull(app.getController().getCommunicator());
        assertTrue(app.getController().getSessionList().isEmpty());
        // Closes the dialog, leaving the network list on which t9 starts.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }

    @Test
    public void t9_reconnectThatNeverSucceedsLeavesTheDisconnectedStateWhoseConnectSignsInAgain() throws Exception {
        app.signInWithNetwork("Yahoo", "erin", "erinpw");
        // While refusing, every reconnect fails, so the reconnect dialog runs out of time;
        // refusing is switched off again below.
        app.getGateway().setRefusing(true);
        app.getGateway().dropConnections();
        app.waitForDialog("reconnecting", 40000L);
        // the reconnect dialog's time runs out: the connection is lost; OK leaves Connect/Quit
        app.waitForDialog("connectionlost", 40000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertTrue(app.getScreens().isDisconnected());
        Object bar = app.getScreens().getSoftKeys();
        // The labels are read by reflection from the private keyLabels field; entries 0 and 2 are
        // compared with the looked-up Connect and Quit texts.
        java.lang.reflect.Field labels = bar.getClass().getDeclaredField("keyLabels");
        labels.setAccessible(true);
        String[] keys = (String[]) labels.get(bar);
        assertEquals(UiToolkit.getInstance().lookup("%TXT_CONNECT%"), keys[0]);
        assertEquals(UiToolkit.getInstance().lookup("%TXT_QUIT%"), keys[2]);
        assertEquals(ScreenId.TAB, app.currentScreen());
        app.getGateway().setRefusing(false);
        int recovered = app.getGateway().received("recover").size();
        // The left soft key is Connect, which must send one more recover request and end with
        // exactly one signed-in session.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        long end = System.currentTimeMillis() + 30000L;
        while (app.getController().getSessions(true).size() < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertFalse(app.getScreens().isDisconnected());
        assertEquals(recovered + 1, app.getGateway().received("recover").size());
        assertEquals(1, app.getController().getSessions(true).size());
    }

    @Test
    public void t9a_aSavedMasterSignInRefusedOnReconnectLeadsToTheSignInForm() throws Exception {
        // the master sign-in a reconnect sends when its recovery failed, refused: the password changed
        MasterAccount account = app.getController().getAccount();
        // The password is changed only on this object and sent straight away in a master login,
        // which the gateway refuses.
        account.updatePassword("changed");
        app.getController().getCommunicator().sendEaLogin(account);
        app.waitForDialog("ea_login_invalidated", 30000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // After the dialog the same IM account from t9 signs in again and ends with one signed-in
        // session.
        app.signInWithNetwork("Yahoo", "erin", "erinpw");
        assertEquals(1, app.getController().getSessions(true).size());
    }

}
