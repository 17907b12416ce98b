package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.imageio.ImageIO;

import unnamed.AccountListController;
import unnamed.AvatarItem;
import unnamed.Buddy;
import unnamed.Contact;
import unnamed.DropDownItem;
import unnamed.InputItem;
import unnamed.ScreenId;
import unnamed.TabBar;
import unnamed.TextItem2;

/**
 * The IM accounts of a signed-in user (add, sign out and in, remove), the Facebook notices, the
 * own presence, personal message and nickname, and the own display picture. The user signs in
 * with MSN "alice@home.example"; "dave@home.example" (a second client) is on her contact list and
 * sees what she changes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {

    private static AppDriver app;
    private static PeerClient dave;

    /** The picture in the phone memory (MicroEmulator's JSR-75 file system, root c/). */
    private static byte[] picture;

    @BeforeClass
    public static void startApp() throws Exception {
        File home = Files.createTempDirectory("accounts").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        File folder = new File(home, ".microemulator/filesystem/c");
        folder.mkdirs();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        picture = jpeg.toByteArray();
        Files.write(new File(folder, "me.jpg").toPath(), picture);
        AppDriver.addEmulatorArgs("--impl", "org.microemu.cldc.file.FileSystem");
        // the stand-in's accounts file: a master account whose one stored account is an old Facebook one
        File accounts = new File(home, "accounts.tsv");
        Files.write(accounts.toPath(), "M\tfbmaster\tpw\tfbhash\tfbclient\t\t\t\t\tFacebook%252Cfbold%252Cx%252Cfalse\n".getBytes());
        System.setProperty("gatewaystub.accounts", accounts.getPath());
        app = AppDriver.start();
        dave = PeerClient.connect(app);
        dave.login("MSN", "dave@home.example", "secret");
        app.finishFirstRun();
        app.signInWithNetwork("MSN", "alice@home.example", "pw");
    }

    @AfterClass
    public static void stopApp() {
        if (dave != null) {
            dave.close();
        }
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void t1_addAnImAccountSignsItIn() throws Exception {
        openAccounts();
        app.focus("add_acc");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.SELECT_NETWORK, 5000L);
        app.focus("provider_Yahoo");
        app.pressKey(AppDriver.FIRE);
        waitFor("the add panel", () -> app.getScreens().isSettingsPanel("addaccount_ea"));
        assertEquals("Yahoo", ((DropDownItem) app.getScreens().findItem("addaccount_ea").findChildByName("provider")).getDropList()
                .getSelectedValue().toString());
        app.focus("username");
        app.enterText("bob");
        app.focus("password");
        app.enterText("pw2");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        Buddy bob = waitForSession("Yahoo", "bob", 2);
        Map<String, String> sent = last("ea_add_login");
        assertEquals("YAHOO", sent.get("e_service"));
        assertEquals("pw2", sent.get("e_password"));
        assertEquals(app.getController().getAccount().getHash(), sent.get("e_hash"));
        // the result panel is done (OK), and the account list shows bob online
        assertTrue(app.getScreens().isSettingsPanel("addaccount_ea_result"));
        assertEquals("false", app.getScreens().findItem("addaccount_ea_result").getAttribute("in_progress"));
        assertEquals("`iyahoo` bob", itemOf(bob).getText());
        app.pressKey(AppDriver.FIRE);
        waitFor("the account list", () -> app.getScreens().isSettingsPanel("settings_accounts_main"));
    }

    @Test
    public void t2_addAccountRejectsWhatCannotBeAdded() throws Exception {
        PeerClient carol = PeerClient.connect(app);
        carol.login("YAHOO", "carol", "right");
        carol.close();
        int sent = app.getGateway().received("ea_add_login").size();

        // an MSN name must be an e-mail address, an account is added once, both fields are needed
        addAccount("MSN", "bob", "pw2", "details");
        addAccount("Yahoo", "bob", "pw2", "details");
        addAccount("Yahoo", "eve", "", "details");
        assertEquals(sent, app.getGateway().received("ea_add_login").size());

        // the server refuses a wrong password: an error, and the result panel stops waiting
        addAccount("Yahoo", "carol", "wrong", "error");
        assertEquals(sent + 1, app.getGateway().received("ea_add_login").size());
        assertEquals("false", app.getScreens().findItem("addaccount_ea_result").getAttribute("in_progress"));
        assertNull(app.getController().findSession("carol", Network.YAHOO));
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.pressKey(AppDriver.FIRE);

        // an address of a longer top-level domain is an e-mail address too, and goes to the server
        PeerClient dave = PeerClient.connect(app);
        dave.login("MSN", "dave@example.info", "right");
        dave.close();
        addAccount("MSN", "dave@example.info", "wrong", "error");
        assertEquals(sent + 2, app.getGateway().received("ea_add_login").size());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.pressKey(AppDriver.FIRE);
    }

    @Test
    public void t3_signOutSignInAndRemoveAnAccount() throws Exception {
        Buddy bob = waitForSession("Yahoo", "bob", 2);
        String hash = bob.getHash();

        editAccount(bob);
        choose("status", PresenceStatus.OFFLINE, bob.getNetwork());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals(hash, last("logout").get("e_hash"));
        assertEquals(3, bob.getStatus());
        assertEquals("`iyahoo_grey` bob", itemOf(bob).getText());

        editAccount(bob);
        choose("status", PresenceStatus.ONLINE, bob.getNetwork());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals("bob", last("ea_login_network").get("e_user"));
        waitForSession("Yahoo", "bob", 2);
        assertEquals("`iyahoo` bob", itemOf(bob).getText());

        waitFor("bob's contacts", () -> contactsOf(bob) > 0);
        editAccount(bob);
        app.focus("remove_account");
        app.pressKey(AppDriver.FIRE);
        waitFor("the account list", () -> app.getScreens().isSettingsPanel("settings_accounts_main"));
        assertEquals("YAHOO", last("ea_remove_login").get("e_service"));
        assertNull(app.getController().findSession("bob", Network.YAHOO));
        assertNull(itemOf(bob));
        assertEquals("the account's contacts leave the list", 0, contactsOf(bob));
    }

    @Test
    public void t3a_anAccountTheServerRejectsIsEditedAndSignedInAgain() throws Exception {
        fillAddPanel("Yahoo", "ivy", "one");
        Buddy ivy = waitForSession("Yahoo", "ivy", 2);
        // the server finds the stored login no longer valid
        serverEvent("23:" + app.getController().getAccount().getUsername() + ":MASTER:service=YAHOO;user=ivy;signin=true;valid=false;");
        waitFor("ivy invalid", () -> !ivy.isValid());

        // such an account opens its login details; a new name is sent, and it signs in with it
        editAccount(ivy, "edit_network");
        app.focus("username");
        app.enterText("ivy2");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        Map<String, String> sent = last("ea_update_login");
        assertEquals("ivy", sent.get("e_user"));
        assertEquals("ivy2", sent.get("e_newuser"));
        assertEquals("YAHOO", sent.get("e_service"));
        assertTrue(ivy == waitForSession("Yahoo", "ivy2", 2));
        assertTrue(ivy.isValid());
        assertEquals("`iyahoo` ivy2", itemOf(ivy).getText());
    }

    @Test
    public void t4_presenceMessageAndNicknameReachTheContacts() throws Exception {
        openOwnAccount();
        choose("status", PresenceStatus.BUSY, null);
        app.focus("custom");
        app.enterText("At lunch");
        app.focus("nick");
        app.enterText("Ali");
        dave.clearEvents();
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        Map<String, String> status = last("status");
        assertEquals("MASTER", status.get("e_network"));
        assertEquals("BSY", status.get("e_status"));
        assertEquals("At lunch", status.get("e_message"));
        PeerClient.Event seen = dave.waitForEvent(2, "status", "BSY", 5000L);
        assertEquals("alice@home.example", seen.get("user"));
        assertEquals("At lunch", seen.get("cs"));
        assertEquals("Ali", last("screen").get("e_screen"));
        dave.waitForEvent(2, "screen", "Ali", 5000L);
        assertEquals(PresenceStatus.BUSY, app.getController().getAccount().getOverallStatus());
        assertEquals("Ali", app.getController().getAccount().getDisplayName());

        // one account on its own: its presence panel sends the status for that session only
        Buddy alice = waitForSession("MSN", "alice@home.example", 2);
        editAccount(alice);
        choose("status", PresenceStatus.AWAY, alice.getNetwork());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        status = last("status");
        assertEquals("MSN", status.get("e_network"));
        assertEquals(alice.getHash(), status.get("e_hash"));
        assertEquals("AWY", dave.waitForEvent(2, "user", "alice@home.example", 5000L).get("status"));
        // the panel opens again at the status chosen
        waitFor("alice's own status", () -> alice.getPresenceValue() == PresenceStatus.AWAY);
        editAccount(alice);
        assertEquals(indexOf(PresenceStatus.AWAY, alice.getNetwork()),
                ((DropDownItem) app.getScreens().findItem("edit_presence").findChildByName("status")).getDropList().getSelectedIndex());
        // the master-wide Away, which Yahoo does not list: ivy's panel shows the entry OK sends, not the last panel's
        openOwnAccount();
        choose("status", PresenceStatus.AWAY, null);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        Buddy ivy = waitForSession("Yahoo", "ivy2", 2);
        waitFor("ivy's own status", () -> ivy.getPresenceValue() == PresenceStatus.AWAY);
        editAccount(ivy);
        DropDownItem list = (DropDownItem) app.getScreens().findItem("edit_presence").findChildByName("status");
        assertEquals(0, list.getDropList().getSelectedIndex());
        assertEquals(PresenceStatus.ONLINE.getName(), list.getValueItem().getText());

        // a new personal message replaces the one set before
        openOwnAccount();
        app.focus("custom");
        app.enterText("Back soon");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals("Back soon", last("status").get("e_message"));
        assertEquals("Back soon", app.getController().getAccount().getCustomMessage(false));
    }

    @Test
    public void t5_aPictureFromThePhoneMemoryBecomesTheOwnPicture() throws Exception {
        openOwnAccount();
        app.focus("picture");
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("selectpicsrc", 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        waitFor("the file list", () -> app.focused() != null && "c/".equals(app.focused().getName()));
        app.pressKey(AppDriver.FIRE);
        waitFor("the folder", () -> {
            app.pressKey(AppDriver.DOWN);
            return app.focused() != null && "me.jpg".equals(app.focused().getName());
        });
        dave.clearEvents();
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // the keys go to the contact list again, not to the hidden file explorer
        assertTrue(String.valueOf(app.focused()), app.focused() == app.getScreens().getContactsList());

        assertArrayEquals(picture, Base64.getMimeDecoder().decode(last("set_picture").get("e_data")));
        // the others get the new picture, and the echo shows it on the own account panel
        String url = dave.waitForEvent(14, "user", "alice@home.example", 5000L).get("file");
        AvatarItem own = (AvatarItem) app.getScreens().findItem("settings_ea_main").findChildByName("picture");
        waitFor("the new own picture", () -> own.getContact() != null && url.equals(own.getContact().getUri()));
    }

    /**
     * The Facebook sign-in is an outside service the stand-in does not rebuild, so its later server
     * events are handed to the program's own event parser, as its connection does.
     */
    @Test
    public void t6_facebookNotices() throws Exception {
        closeSettings();
        // an old Facebook account among the stored ones: each master sign-in offers to convert it
        String master = "fbmaster";
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);
        app.submitMasterSignIn(master, "pw");
        app.waitForDialog("fbConnectRequired", 30000L);
        assertEquals("fbold", ((Buddy) app.getScreens().getBanner().firstItemData()).getUsername());
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals("", app.currentDialog());
        // no account signs in: the accounts tab
        assertEquals(ScreenId.SETTINGS, app.currentScreen());

        serverEvent("0:" + master + ":MASTER:screen=" + master + ";");
        app.waitForDialog("fbConnectRequired", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        waitFor("the add panel", () -> app.getScreens().isSettingsPanel("addaccount_ea"));
        assertEquals("fbold", ((InputItem) app.getScreens().findItem("addaccount_ea").findChildByName("username")).getText());

        // a failed outside sign-in
        serverEvent("39:" + master + ":MASTER:user=fbold;service=FBCONNECT;status=401;");
        app.waitForDialog("oauth_error", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals("", app.currentDialog());
    }

    // ---------------------------------------------------------------------

    private static void openAccounts() throws Exception {
        if (app.currentScreen() != ScreenId.SETTINGS) {
            app.waitForScreen(ScreenId.TAB, 5000L);
            app.pressKey(AppDriver.RIGHT_SOFT_KEY);
            app.waitForScreen(ScreenId.SETTINGS, 5000L);
        }
        TabBar tabs = (TabBar) app.getScreens().getScreenState(ScreenId.SETTINGS).getContent();
        for (int i = 0; i < 5 && !"settings_accounts".equals(tabs.getSelectedTab().getName()); i++) {
            app.pressKey(AppDriver.RIGHT);
        }
        app.getScreens().openPanel("settings_accounts", "settings_accounts_main");
    }

    private static void closeSettings() throws Exception {
        if (app.currentScreen() == ScreenId.SETTINGS) {
            app.getScreens().openPanel("settings_accounts", "settings_accounts_main");
            app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        }
        app.waitForScreen(ScreenId.TAB, 5000L);
    }

    /** Up from the top of the contact list to the header row, which opens the own account. */
    private static void openOwnAccount() throws Exception {
        closeSettings();
        for (int i = 0; i < 30 && !app.getScreens().getSearchField().isActive(); i++) {
            app.pressKey(AppDriver.UP);
        }
        app.pressKey(AppDriver.FIRE);
        waitFor("the own account panel", () -> app.getScreens().isSettingsPanel("settings_ea_main"));
    }

    /** An event line "code:pid:network:params" as the gateway would push it, given the time now. */
    private static void serverEvent(String line) {
        int colon = line.indexOf(':');
        String full = line.substring(0, colon) + ":" + System.currentTimeMillis() + line.substring(colon);
        app.getController().getCommunicator().parseTextResponse(new StringBuffer(full), false);
    }

    /** Fills the add panel and presses Sign in; waits for the dialog of the given name. */
    private static void addAccount(String network, String user, String password, String dialog) throws Exception {
        fillAddPanel(network, user, password);
        app.waitForDialog(dialog, 10000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }

    /** Accounts, Add account, the network, then the name and password, and Sign in. */
    private static void fillAddPanel(String network, String user, String password) throws Exception {
        openAccounts();
        app.focus("add_acc");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.SELECT_NETWORK, 5000L);
        app.focus("provider_" + network);
        app.pressKey(AppDriver.FIRE);
        waitFor("the add panel", () -> app.getScreens().isSettingsPanel("addaccount_ea"));
        // the panel opens empty, whatever was added before
        assertEquals("", ((InputItem) app.getScreens().findItem("addaccount_ea").findChildByName("username")).getText());
        assertEquals("", ((InputItem) app.getScreens().findItem("addaccount_ea").findChildByName("password")).getText());
        app.focus("username");
        app.enterText(user);
        app.focus("password");
        app.enterText(password);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }

    /** Selects an account in the account list and opens it. */
    private static void editAccount(Buddy account) throws Exception {
        editAccount(account, "edit_presence");
    }

    private static void editAccount(Buddy account, String panel) throws Exception {
        openAccounts();
        for (int i = 0; i < 10 && accounts().getCurrentAccount() != account; i++) {
            app.pressKey(AppDriver.DOWN);
        }
        assertTrue(accounts().getCurrentAccount() == account);
        app.pressKey(AppDriver.FIRE);
        waitFor("the panel " + panel, () -> app.getScreens().isSettingsPanel(panel));
    }

    /** Opens a status list and picks the status in it, as the network lists them. */
    private static void choose(String list, PresenceStatus status, Network network) throws Exception {
        int index = indexOf(status, network);
        app.focus(list);
        DropDownItem item = (DropDownItem) app.focused();
        app.pressKey(AppDriver.FIRE);
        for (int i = 0; i < 20 && item.getDropList().getSelectedIndex() != index; i++) {
            app.pressKey(AppDriver.DOWN);
        }
        app.pressKey(AppDriver.FIRE);
        assertEquals(index, item.getDropList().getSelectedIndex());
    }

    /** Where a status stands in a status list, as the network lists them. */
    private static int indexOf(PresenceStatus status, Network network) {
        int index = 0;
        for (java.util.Enumeration e = PresenceStatus.statusEnumeration(network); e.nextElement() != status;) {
            index++;
        }
        return index;
    }

    private static Map<String, String> last(String action) {
        List<Map<String, String>> sent = app.getGateway().received(action);
        assertFalse("no " + action + " sent", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static AccountListController accounts() {
        return app.getScreens().getContactList();
    }

    /** The account list row of an account, or null. */
    private static TextItem2 itemOf(Buddy account) {
        for (Object child : app.getScreens().findItem("settings_accounts_main").getChildren()) {
            if (child instanceof TextItem2 && accounts().getAccountForItem((TextItem2) child) == account) {
                return (TextItem2) child;
            }
        }
        return null;
    }

    /** How many contacts of the account the contact list holds. */
    private static int contactsOf(Buddy account) {
        int n = 0;
        for (Object leaf : app.getController().getItemList().getLeaves()) {
            n += ((Contact) leaf).getAccount().equals(account) ? 1 : 0;
        }
        return n;
    }

    private static Buddy waitForSession(String network, String user, int status) throws Exception {
        Buddy[] found = new Buddy[1];
        waitFor(network + " " + user + " in status " + status, () -> {
            found[0] = app.getController().findSession(user, Network.findNetwork(network, true));
            return found[0] != null && found[0].getStatus() == status;
        });
        return found[0];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; the app shows " + app.currentScreen() + ", focus "
                        + app.focused() + ", dialog '" + app.currentDialog() + "'");
            }
            Thread.sleep(50L);
        }
    }
}
