package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CheckBoxItem;
import unnamed.Contact;
import unnamed.ContactListView;
import unnamed.DropDownItem;
import unnamed.ScreenId;
import unnamed.TabBar;
import unnamed.TreeNode;
import unnamed.TreeNode3;
import unnamed.UiEvent;

/**
 * The contact list of a user signed in with an MSN account, whose network has other users (the
 * stand-in makes every other user of the network a contact): how the list is grouped, sorted and
 * searched, the recent chats, and the contact management of the Options menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    /**
     * The signed-in user's login; peers address their requests and events to it.
     */
    private static final String ME = "me@x.com";

    private static AppDriver app;
    /**
     * ivy is assigned in t6 and written to again in t9.
     */
    private static PeerClient bob, anna, ivy;

    @BeforeClass
    public static void signIn() throws Exception {
        app = AppDriver.start();
        bob = peer("bob@x.com");
        anna = peer("anna@x.com");
        peer("carol@x.com").request("e_action=logout");
        app.finishFirstRun();
        app.signInWithNetwork("MSN", ME, "pw");
        // Setup waits until carol's contact exists, so the first test sees the full list.
        waitFor("the contacts", new Check() {
            public boolean ok() {
                return contact("carol@x.com") != null;
            }
        });
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Each call opens a new session and signs it in on the MSN network with the same password.
     */
    private static PeerClient peer(String user) throws Exception {
        PeerClient p = PeerClient.connect(app);
        p.login("MSN", user, "pw");
        return p;
    }

    // ---- what the list shows ----

    private static ContactListView list() {
        return app.getScreens().getContactsList();
    }

    /** The group and contact rows the list paints now, each as its label (groups) or "name [icon]" (contacts). */
    private static Vector rows() throws Exception {
        // rows and visibleCount are private fields of ContactListView; only the first visibleCount
        // entries of the array are rows being painted.
        Field rowsField = ContactListView.class.getDeclaredField("rows");
        Field countField = ContactListView.class.getDeclaredField("visibleCount");
        rowsField.setAccessible(true);
        countField.setAccessible(true);
        Vector out = new Vector();
        // The array is read under the app lock, so the app's thread can't rebuild it during the
        // loop.
        synchronized (AppController.getLock()) {
            TreeNode[] rows = (TreeNode[]) rowsField.get(list());
            for (int i = 0; i < countField.getInt(list()); i++) {
                // the ad row (unpaid) is left out
                if (rows[i] instanceof TreeNode3 || rows[i] instanceof Contact) {
                    out.addElement(label(rows[i]));
                }
            }
        }
        return out;
    }

    private static String label(TreeNode node) {
        if (node instanceof TreeNode3) {
            String label = ((TreeNode3) node).getCountedLabel();
            // Drops everything up to and including the first backquote-space pair. For example,
            // "x` Friends (2/3)" becomes "Friends (2/3)".
            return label.substring(label.indexOf("` ") + 2);
        }
        if (!(node instanceof Contact)) {
            return "";
        }
        Contact contact = (Contact) node;
        String icon = contact.getTreeLabel();
        // The display name comes from the contact's parent, so it follows the show-as setting. The
        // icon is the tree label's text from index 2 up to the next backquote: "ab" +
        // "status_normal_msn`..." gives status_normal_msn.
        return contact.getParent().getDisplayName(contact) + " [" + icon.substring(2, icon.indexOf('`', 2)) + "]";
    }

    private static Contact contact(String user) {
        Vector leaves = app.getController().getItemList().getLeaves();
        for (int i = 0; i < leaves.size(); i++) {
            // Every leaf of the item list is cast to Contact; a leaf of another type would throw
            // here.
            if (((Contact) leaves.elementAt(i)).getLoginName().equals(user)) {
                return (Contact) leaves.elementAt(i);
            }
        }
        return null;
    }

    /** Moves the selection with DOWN to the row whose label starts with the text. */
    private static void select(String row) throws Exception {
        // Tries at most 20 DOWN presses and matches by label prefix, so "MSN: " finds the account
        // group whatever its counts.
        for (int i = 0; i < 20; i++) {
            TreeNode selected = list().getSelectedItem();
            if (selected != null && label(selected).startsWith(row)) {
                return;
            }
            app.pressKey(AppDriver.DOWN);
        }
        throw new AssertionError("no row " + row + " in " + rows());
    }

    /** Opens the group (FIRE on a closed group row expands it). */
    private static void open(String group) throws Exception {
        select(group);
        // FIRE toggles a group, so it is pressed only when the group is closed.
        if (!((TreeNode3) list().getSelectedItem()).isOpen()) {
            app.pressKey(AppDriver.FIRE);
        }
    }

    /** Sends the event an Options entry sends. */
    private static void menu(int type, Object extra) {
        // extra becomes the event's fourth argument, the contact for delete and profile, or null.
        AppController.getChatManagerOf(app.getController()).handleEvent(new UiEvent(app.getScreens(), type, null, extra));
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(String what, Check check) throws Exception {
        // The deadline is ten seconds from the first check; on timeout the error shows the rows
        // being painted.
        long end = System.currentTimeMillis() + 10000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; the list shows " + rows());
            }
            Thread.sleep(50L);
        }
    }

    private static void waitForRows(final String what, final String[] expected) throws Exception {
        waitFor(what, new Check() {
            public boolean ok() throws Exception {
                // Order and count must match exactly, not just contain the expected rows.
                return rows().equals(new Vector(java.util.Arrays.asList(expected)));
            }
        });
    }

    // ---- the jobs ----

    @Test
    public void t1_theListShowsTheAccountGroupAndItsContactsSortedWithTheirPresence() throws Exception {
        assertEquals(ScreenId.MAIN, app.currentScreen());
        assertTrue(app.getScreens().isMainPanel("contactstree_main"));
        // (2/3) counts online contacts out of all contacts: bob and anna out of bob, anna and
        // carol.
        assertTrue(rows().contains("MSN: " + ME + " (2/3)"));
        open("MSN: ");
        waitForRows("the open account group", new String[] {"Most recent chats", "MSN: " + ME + " (2/3)",
                "anna@x.com [status_normal_msn]", "bob@x.com [status_normal_msn]", "carol@x.com [status_offline_msn]"});
        // FIRE on the open group closes it again
        app.pressKey(AppDriver.FIRE);
        waitForRows("the closed group", new String[] {"Most recent chats", "MSN: " + ME + " (2/3)"});
        // A second FIRE opens the group again for the tests that follow.
        app.pressKey(AppDriver.FIRE);
    }

    /** Settings (right soft key): sort by (account, group, online/offline), show as (name, user name), hide offline; OK. */
    private static void viewOptions(int sortBy, int showBy, boolean hideOffline, boolean recentChats) throws Exception {
        // The dropdown arguments are positions in their lists: sortBy 0 account, 1 group, 2
        // online/offline; showBy 0 name, 1 user name.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        // The widgets are changed under the app lock; the left soft key then applies the settings.
        synchronized (AppController.getLock()) {
            TabBar view = (TabBar) app.getScreens().getScreenState(ScreenId.SETTINGS).getContent();
            ((DropDownItem) view.findChildByText("sortby")).selectIndex(sortBy);
            ((DropDownItem) view.findChildByText("showby")).selectIndex(showBy);
            ((CheckBoxItem) view.findChildByText("hideoffline")).setBoxChecked(hideOffline);
            ((CheckBoxItem) view.findChildByText("showrecentchats")).setBoxChecked(recentChats);
        }
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);
    }

    @Test
    public void t2_settingsGroupTheListByGroupOrPresenceSortByNameOrUserNameAndHideOffline() throws Exception {
        // bob's new display name makes him sort differently by name than by user name.
        bob.request("e_action=screen;e_screen=Zorro");
        waitFor("bob's new name", new Check() {
            public boolean ok() {
                Contact bob = contact("bob@x.com");
                return bob != null && "Zorro".equals(bob.getNickname());
            }
        });
        // by name: bob, now Zorro, goes last
        viewOptions(0, 0, false, true);
        open("MSN: ");
        waitForRows("the names", new String[] {"Most recent chats", "MSN: " + ME + " (2/3)",
                "anna@x.com [status_normal_msn]", "carol@x.com [status_offline_msn]", "Zorro [status_normal_msn]"});
        // by user name
        viewOptions(0, 1, false, true);
        open("MSN: ");
        waitForRows("the user names", new String[] {"Most recent chats", "MSN: " + ME + " (2/3)",
                "anna@x.com [status_normal_msn]", "bob@x.com [status_normal_msn]", "carol@x.com [status_offline_msn]"});
        // by the contacts' groups on the server
        viewOptions(1, 1, false, true);
        open("Friends");
        waitForRows("the server group", new String[] {"Most recent chats", "Friends (2/3)",
                "anna@x.com [status_normal_msn]", "bob@x.com [status_normal_msn]", "carol@x.com [status_offline_msn]"});
        // online and offline, offline hidden: the offline group is left out
        viewOptions(2, 1, true, true);
        open("Online");
        waitForRows("the presence groups", new String[] {"Most recent chats", "Online (2)",
                "anna@x.com [status_normal_msn]", "bob@x.com [status_normal_msn]"});
        // back to the account groups, offline hidden
        viewOptions(0, 1, true, true);
        open("MSN: ");
        waitForRows("online contacts only", new String[] {"Most recent chats", "MSN: " + ME + " (2/3)",
                "anna@x.com [status_normal_msn]", "bob@x.com [status_normal_msn]"});
        // Restores group by account, show by user name and offline shown, which t3 and later tests
        // expect.
        viewOptions(0, 1, false, true);
    }

    @Test
    public void t3_digitKeysJumpToTheFirstContactFromTheTappedLetter() throws Exception {
        open("MSN: ");
        select("anna");
        // 2 2 2 taps a, b, c: after the pause carol is selected
        app.pressKey('2');
        app.pressKey('2');
        app.pressKey('2');
        waitFor("the jump to c", new Check() {
            public boolean ok() {
                return list().getSelectedItem() == contact("carol@x.com");
            }
        });
        // 2 once is a: anna
        app.pressKey('2');
        waitFor("the jump to a", new Check() {
            public boolean ok() {
                return list().getSelectedItem() == contact("anna@x.com");
            }
        });
        // a letter no name starts with or after (z) ends on the last contact
        app.pressKey('9');
        app.pressKey('9');
        app.pressKey('9');
        app.pressKey('9');
        waitFor("the jump to z", new Check() {
            public boolean ok() {
                return list().getSelectedItem() == contact("carol@x.com");
            }
        });
    }

    @Test
    public void t4_theRecentChatsShowTheFiveLatestChatsNewestFirst() throws Exception {
        // Six senders write, but only five recent chats are kept; bob, the first to write, is
        // expected to drop out.
        PeerClient[] senders = {bob, anna, peer("dan@x.com"), peer("eve@x.com"), peer("fay@x.com"), peer("gus@x.com")};
        waitFor("the new contacts", new Check() {
            public boolean ok() {
                return contact("gus@x.com") != null;
            }
        });
        for (int i = 0; i < senders.length; i++) {
            senders[i].request("e_action=send_message;e_user=" + ME + ";e_message=hello " + i);
            // the app's clock moves a frame at a time
            Thread.sleep(300L);
        }
        app.waitForScreen(ScreenId.MAIN, 5000L);
        // The recent-chats group node, whose leaves are checked in order.
        final TreeNode3 recent = app.getController().getSessionDispatcher().getChatState().getScreenModel();
        waitFor("the recent chats", new Check() {
            public boolean ok() {
                return recent.getLeaves().size() == 5 && ((Contact) recent.getLeaves().firstElement()).getLoginName().equals("gus@x.com");
            }
        });
        Vector names = new Vector();
        for (int i = 0; i < 5; i++) {
            names.addElement(((Contact) recent.getLeaves().elementAt(i)).getLoginName());
        }
        assertEquals(java.util.Arrays.asList("gus@x.com", "fay@x.com", "eve@x.com", "dan@x.com", "anna@x.com"), names);
        // the chat and its messages go to chats_info at the app's next save (each minute, and at exit)
        app.getController().getSessionDispatcher().autoSave(true);
        String stored = new String(unnamed.RecordStoreUtil.loadBytes("chats_info"), "UTF-8");
        // The stored text is form-encoded: @ is written %40 and a space is written +. "hello 5" is
        // gus's message, sender index 5.
        assertTrue(stored, stored.indexOf("gus%40x.com") >= 0 && stored.indexOf("hello+5") >= 0);
        // the setting "show recent chats" takes the group out of the list, and back in
        viewOptions(0, 1, false, false);
        // With show recent chats off, the group disappears from the painted rows; turning it back
        // on puts it first.
        assertFalse(rows().contains("Most recent chats"));
        viewOptions(0, 1, false, true);
        assertTrue(((String) rows().firstElement()).startsWith("Most recent chats"));
    }

    /** The text of the dialog in front. */
    private static String dialogText() throws Exception {
        // lowQueue is a private field of PopupManager holding the queued dialogs; the first one is
        // the dialog in front.
        Field queue = unnamed.PopupManager.class.getDeclaredField("lowQueue");
        queue.setAccessible(true);
        Vector dialogs = (Vector) queue.get(app.getScreens().getBanner());
        return ((unnamed.MessageDialog) dialogs.firstElement()).getBodyLabel().getText();
    }

    private static void backToTheList() throws Exception {
        app.waitForScreen(ScreenId.MAIN, 5000L);
        waitFor("the contact list", new Check() {
            public boolean ok() {
                // Waits until the contacts tree is the main panel and no dialog is reported.
                return app.getScreens().isMainPanel("contactstree_main") && "".equals(app.currentDialog());
            }
        });
    }

    /** The next event 2 "update" about the user that a peer receives. */
    private static PeerClient.Event update(PeerClient peer) throws InterruptedException {
        PeerClient.Event e = peer.waitForEvent(2, "action", "update", 5000L);
        assertEquals(ME, e.get("user"));
        return e;
    }

    @Test
    public void t5_addBuddySendsTheUserNameAndShowsTheServersRefusal() throws Exception {
        menu(UiEvent.ADD_BUDDY, null);
        assertTrue(app.getScreens().isMainPanel("add_buddy"));
        app.focus("username");
        app.enterText("hal@x.com");
        // Add (left soft key)
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        backToTheList();
        waitFor("the new contact", new Check() {
            public boolean ok() {
                return contact("hal@x.com") != null;
            }
        });
        // A contact added by user name is listed as offline.
        assertEquals(PresenceStatus.OFFLINE, contact("hal@x.com").getPresence());

        // the server refuses to add the user himself: its reason is shown
        menu(UiEvent.ADD_BUDDY, null);
        app.focus("username");
        app.enterText(ME);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("invalidbuddy", 5000L);
        // The dialog shows the server's refusal reason as its text.
        assertEquals("You cannot add yourself", dialogText());
        // The left soft key dismisses the dialog before returning to the list.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        backToTheList();
    }

    @Test
    public void t6_anAuthorisationRequestIsAcceptedOrDenied() throws Exception {
        ivy = peer("ivy@x.com");
        ivy.request("e_action=add_contact;e_user=" + ME + ";e_group=Friends");
        app.waitForDialog("new", 5000L);
        // The authorisation dialog's text begins with the requester's login followed by a space.
        assertTrue(dialogText(), dialogText().startsWith("ivy@x.com "));
        // Yes: ivy is told that she may see the user
        ivy.clearEvents();
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // Accepting sends ivy a presence update with status NLN.
        assertEquals("NLN", update(ivy).get("status"));

        PeerClient jon = peer("jon@x.com");
        jon.request("e_action=add_contact;e_user=" + ME + ";e_group=Friends");
        app.waitForDialog("new", 5000L);
        // No: jon is blocked, and sees the user offline
        jon.clearEvents();
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        // Refusing sends jon a presence update with status FLN and marks him blocked in the list.
        assertEquals("FLN", update(jon).get("status"));
        waitFor("jon blocked", new Check() {
            public boolean ok() {
                return contact("jon@x.com") != null && contact("jon@x.com").isBlocked();
            }
        });
    }

    @Test
    public void t7_blockUnblockAndDeleteAContact() throws Exception {
        open("MSN: ");
        select("bob@x.com");
        bob.clearEvents();
        // Block is picked from the left soft key's menu while bob is selected.
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_BLOCK%");
        // the blocked bob sees the user go offline; the list marks bob blocked
        assertEquals("FLN", update(bob).get("status"));
        waitFor("bob's blocked icon", new Check() {
            public boolean ok() throws Exception {
                return rows().contains("bob@x.com [status_blocked_msn]");
            }
        });
        // the menu offers Unblock at once, with the selection still on bob
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_UNBLOCK%");
        assertEquals("NLN", update(bob).get("status"));
        waitFor("bob unblocked", new Check() {
            public boolean ok() throws Exception {
                return rows().contains("bob@x.com [status_normal_msn]");
            }
        });

        // anna, one of the recent chats, is deleted after the question
        menu(UiEvent.DELETE_CONTACT, contact("anna@x.com"));
        app.waitForDialog("delete", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        waitFor("anna gone", new Check() {
            public boolean ok() throws Exception {
                return contact("anna@x.com") == null && rows().toString().indexOf("anna") < 0;
            }
        });
        TreeNode3 recent = app.getController().getSessionDispatcher().getChatState().getScreenModel();
        // The deleted contact must also be gone from the recent chats, where t4 put anna.
        assertTrue(recent.getLeaves().toString().indexOf("anna") < 0);
    }

    @Test
    public void t8_theProfileShowsTheContactsNamesStatusAndDisplayPicture() throws Exception {
        // An 8×8 image, PNG-encoded and sent as Base64 in bob's set_picture request.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        bob.request("e_action=set_picture;e_network=MASTER;e_data=" + java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        waitFor("bob's picture", new Check() {
            public boolean ok() {
                // The contact's alias is filled in once the picture arrives.
                return contact("bob@x.com").getAlias() != null;
            }
        });
        menu(UiEvent.VIEW_PROFILE, contact("bob@x.com"));
        assertTrue(app.getScreens().isMainPanel("profile"));
        unnamed.AvatarItem picture = (unnamed.AvatarItem) app.getScreens().findMainItem("profile").findChildByName("picture");
        // The profile's picture item must refer to the same URI as bob's alias.
        assertEquals(contact("bob@x.com").getAlias(), picture.getContact().getUri());
        // whose profile: display name, user name and status under their headings
        String[] info = ((unnamed.TextItem2) app.getScreens().findMainItem("profile").findChildByName("info")).getText()
                .replaceAll("`c[0-9a-f]+`", "").split("\n");
        assertEquals(java.util.Arrays.asList("Display name", "Zorro", "Username", "bob@x.com", "Status"), java.util.Arrays.asList(info).subList(0, 5));
        // The sixth line is the status, which must end with " Online".
        assertTrue(info[5], info[5].endsWith(" Online"));
        // Back
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        backToTheList();
    }

    @Test
    public void t9_messagesFromStrangersAreDroppedWhileBlockingIsOn() throws Exception {
        // kim, once deleted, is a stranger. Blocking strangers is on from the start.
        PeerClient kim = peer("kim@x.com");
        waitFor("kim", new Check() {
            public boolean ok() {
                return contact("kim@x.com") != null;
            }
        });
        menu(UiEvent.DELETE_CONTACT, contact("kim@x.com"));
        app.waitForDialog("delete", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        waitFor("kim gone", new Check() {
            public boolean ok() {
                return contact("kim@x.com") == null;
            }
        });
        // The chat count before the two messages; only ivy's may add a chat.
        final int chats = app.getScreens().getConversations().size();
        kim.request("e_action=send_message;e_user=" + ME + ";e_message=spam");
        // ivy, still a contact, writes as well, so the wait shows that messages are getting
        // through.
        ivy.request("e_action=send_message;e_user=" + ME + ";e_message=hi");
        waitFor("ivy's chat", new Check() {
            public boolean ok() {
                return app.getScreens().getConversations().size() == chats + 1;
            }
        });
        // The extra half second gives a late chat from kim time to appear before the count is
        // checked again.
        Thread.sleep(500L);
        assertEquals(chats + 1, app.getScreens().getConversations().size());

        // The main screen is shown first, so the right soft key opens Settings.
        app.getScreens().showScreen(ScreenId.MAIN, true);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        TabBar view = (TabBar) app.getScreens().getScreenState(ScreenId.SETTINGS).getContent();
        ((CheckBoxItem) view.findChildByText("blockSpimMsgs")).setBoxChecked(false);
        // grouped by the contacts' groups, the stranger joins "Other contacts"
        ((DropDownItem) view.findChildByText("sortby")).selectIndex(1);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);
        kim.request("e_action=send_message;e_user=" + ME + ";e_message=hello again");
        waitFor("kim's chat", new Check() {
            // Two chats more than before: ivy's and now kim's.
            public boolean ok() {
                return app.getScreens().getConversations().size() == chats + 2;
            }
        });
        assertTrue(rows().toString(), rows().toString().indexOf("Other contacts") >= 0);

        // the chat put kim in the list (offline, as nothing told her presence); added again, the
        // server's list entry tells that she is online
        assertEquals(PresenceStatus.OFFLINE, contact("kim@x.com").getPresence());
        menu(UiEvent.ADD_BUDDY, null);
        app.focus("username");
        app.enterText("kim@x.com");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // Re-adding kim brings the server's list entry, which marks her online.
        waitFor("kim online", new Check() {
            public boolean ok() {
                return contact("kim@x.com").getPresence() == PresenceStatus.ONLINE;
            }
        });
    }

    @Test
    public void z_signingOutStoresTheListForTheNextStart() throws Exception {
        // Signing out stores the contact list; the test polls until contact_list appears in the
        // record store.
        menu(UiEvent.LOGOUT, null);
        waitFor("the stored list", new Check() {
            public boolean ok() {
                return unnamed.RecordStoreUtil.loadBytes("contact_list") != null;
            }
        });
        // The stored list is parsed back through ContactXmlCodec.
        Vector stored = ContactXmlCodec.parseContacts(new String(unnamed.RecordStoreUtil.loadBytes("contact_list"), "UTF-8"),
                app.getController());
        Vector logins = new Vector();
        for (int i = 0; i < stored.size(); i++) {
            logins.addElement(((Contact) stored.elementAt(i)).getLoginName());
        }
        // bob, carol and hal (added in t5) are kept, anna (deleted in t7) is not, and bob's
        // nickname Zorro is stored with him.
        assertTrue(logins.toString(), logins.contains("bob@x.com") && logins.contains("carol@x.com") && logins.contains("hal@x.com"));
        assertFalse(logins.toString(), logins.contains("anna@x.com"));
        assertEquals("Zorro", ((Contact) stored.elementAt(logins.indexOf("bob@x.com"))).getNickname());

        // signed in at the next start, the recent chats are listed again
        app.restart();
        app.waitForScreen(ScreenId.EA_SIGNIN, 30000L);
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.TAB, 30000L);
        final TreeNode3 recent = app.getController().getSessionDispatcher().getChatState().getScreenModel();
        // gus's chat, saved to chats_info in t4, must be listed again among the recent chats.
        waitFor("the recent chats", new Check() {
            public boolean ok() {
                return recent.getLeaves().toString().indexOf("gus@x.com") >= 0;
            }
        });
    }
}
