/*
 * Drives the messenger app through AppDriver while connected PeerClient sessions act as other
 * users, and checks what Alice sees and what the peers receive. startApp logs Dave in and then
 * out, so he exists on the network but is offline. Bob and Carol stay connected, and Alice then
 * signs in through the app's own screens. The tests run in name order and build on each other:
 * Bob's chat comes from t1 and Carol's from t2, t8 turns Carol's chat into a group chat, and t9
 * writes in it. The helpers poll because peer events reach the app asynchronously.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.TextBox;

import unnamed.ChatForm;
import unnamed.CheckBoxItem;
import unnamed.Contact;
import unnamed.ContactDecorator;
import unnamed.EmoticonPicker;
import unnamed.FileMessageLine;
import unnamed.MessageItem;
import unnamed.RecordStoreUtil;
import unnamed.ScreenId;
import unnamed.TabBar;
import unnamed.TextItem2;
import unnamed.TreeNode3;
import unnamed.UiComponent;
import unnamed.UiEvent;

/**
 * Chatting with contacts of the same network: messages and typing, an offline message, nudges,
 * emoticons and their download, quick texts, and group chat. Bob, Carol and Dave are other users
 * in test code; Alice signs in on the device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Login names double as chat ids: room() matches them against a chat's peer id, and the peer
     * events carry them in their from and user fields.
     */
    private static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com",
            DAVE = "dave@example.com";

    /**
     * One app instance serves every test, so the screens, chats and settings a test leaves behind
     * are what the next test starts from.
     */
    private static AppDriver app;
    /**
     * These two sessions stay open for the whole class; Dave's session is closed in startApp.
     */
    private static PeerClient bob, carol;

    @BeforeClass
    public static void startApp() throws Exception {
        // Added before AppDriver.start, so the started app runs on VibratingDevice, whose
        // vibration count t2 and t4 compare before and after an event.
        AppDriver.addEmulatorArgs("--device", VibratingDevice.class.getName());
        app = AppDriver.start();
        // Dave signs in and straight out again, so he is known but offline when Alice signs in; t3
        // depends on this.
        PeerClient dave = PeerClient.connect(app);
        dave.login("MSN", DAVE, "pw");
        dave.request("e_action=logout");
        dave.close();
        bob = PeerClient.connect(app);
        bob.login("MSN", BOB, "pw");
        carol = PeerClient.connect(app);
        carol.login("MSN", CAROL, "pw");
        // The first-run screens must be finished before signing in through the network screen.
        app.finishFirstRun();
        app.signInWithNetwork("MSN", ALICE, "pw");
    }

    @AfterClass
    public static void stopApp() {
        // app stays null if startApp failed before AppDriver.start returned.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Moves the contact list's selection onto the contact in its account's folder (not its row among
     * the recent chats), opening the folder on the way.
     */
    private static Contact selectContact(String user) throws InterruptedException {
        // Gives up after 16 key presses. A closed folder row gets RIGHT to open it, and any other
        // row gets DOWN. ContactDecorator rows are skipped, so a contact's row among the recent
        // chats doesn't end the search.
        for (int i = 0; i < 16; i++) {
            Object selected = app.getScreens().getContactsList().getSelectedItem();
            if (selected instanceof Contact && !(selected instanceof ContactDecorator) && user.equals(((Contact) selected).getLoginName())) {
                return (Contact) selected;
            }
            boolean closed = selected instanceof TreeNode3 && !((TreeNode3) selected).isOpen();
            app.pressKey(closed ? AppDriver.RIGHT : AppDriver.DOWN);
        }
        throw new AssertionError("no " + user + " in the contact list");
    }

    /** A menu option's event, as the screen's Options menu sends it. */
    private static void option(int type) {
        // Goes straight to the chat manager with no extra data, skipping the on-screen menu; the
        // handler then acts on whatever tab or item is current.
        AppController.getChatManagerOf(app.getController()).handleEvent(new UiEvent(app.getScreens(), type, null));
    }

    /** The chat with a contact or of a room, or null. */
    private static ChatRoom room(String id) {
        for (Enumeration e = app.getScreens().getConversations().elements(); e.hasMoreElements();) {
            ChatRoom room = (ChatRoom) e.nextElement();
            // A chat with a room id is matched only by that id. A group chat is therefore found by
            // its room id and not by the peer id of the chat it grew from.
            if (id.equals(room.getRoomId() != null ? room.getRoomId() : room.getPeerId())) {
                return room;
            }
        }
        return null;
    }

    /** Shows the chat's tab, as the user does with left and right on the tab bar. */
    private static ChatRoom showChat(String id) throws InterruptedException {
        ChatRoom room = room(id);
        assertNotNull("no chat with " + id, room);
        // Panel, tab selection and focus change together under the app's lock, so the app's own
        // thread never acts on a half-switched screen.
        synchronized (AppController.getLock()) {
            // The contacts-tree panel has to be the main panel before one of its tabs can be
            // selected.
            app.getScreens().updatePanel("contactstree", "contactstree_main", true);
            app.getScreens().getRootTree().selectTab(room.getTab());
            app.getScreens().setFocusedItem(room.getTab());
        }
        return room;
    }

    /** The lines the chat shows. */
    private static Vector lines(ChatRoom room) {
        // Only TextItem2 entries are collected; items of other types in the chat are skipped.
        Vector texts = new Vector();
        for (Enumeration e = room.getMessages().elements(); e.hasMoreElements();) {
            Object item = e.nextElement();
            if (item instanceof TextItem2) {
                texts.addElement(((TextItem2) item).getText());
            }
        }
        return texts;
    }

    private static int count(Vector items, Object item) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, not equals(); t1 uses this to check that the chat's tab object
            // appears exactly once among the tabs.
            n += items.elementAt(i) == item ? 1 : 0;
        }
        return n;
    }

    /** Waits until the chat's tab blinks, as a chat in the background does on news. */
    private static void waitForAlert(ChatRoom room) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, then fails the assertion if the
        // tab still isn't alerting.
        for (int i = 0; i < 100 && !room.getTab().isAlert(); i++) {
            Thread.sleep(50L);
        }
        assertTrue("the chat's tab blinks", room.getTab().isAlert());
    }

    private static void waitForLine(ChatRoom room, String text) throws InterruptedException {
        // Same five-second poll; the failure message lists every line the chat shows.
        for (int i = 0; i < 100 && !lines(room).contains(text); i++) {
            Thread.sleep(50L);
        }
        assertTrue(lines(room) + " lacks " + text, lines(room).contains(text));
    }

    /** Types into the compose box and presses its Send command. */
    private static void composeAndSend(String text) throws Exception {
        // Send only exists on the compose screen, and sending returns to MAIN, so both screen
        // waits keep callers in step with the app.
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        app.getScreens().getMessagePanel().setString(text);
        app.pressCommand("Send");
        app.waitForScreen(ScreenId.MAIN, 5000L);
    }

    @Test
    public void t1_chatSendsReceivesAndShowsTyping() throws Exception {
        selectContact(BOB);
        // FIRE on a contact opens the compose box for a chat with that contact.
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        // Bob gets an event 4 from Alice as soon as the compose box opens, before any text is
        // sent.
        bob.waitForEvent(4, "from", ALICE, 5000L);
        composeAndSend("hello bob");
        // The text Bob receives is read from the msg field of the event-3 record.
        assertEquals("hello bob", bob.waitForEvent(3, "from", ALICE, 5000L).get("msg"));
        ChatRoom room = room(BOB);
        waitForLine(room, "hello bob");
        // Sending from a chat must reuse its tab rather than add a second one.
        assertEquals("the chat has one tab", 1, count(app.getScreens().getRootTree().getTabs(), room.getTab()));

        bob.request("e_action=typing;e_mode=on;e_user=" + ALICE);
        // A getLastSeen value of 0 means nothing has been recorded yet, so the loop waits for the
        // typing notice to change it.
        for (int i = 0; i < 100 && room.getContact().getLastSeen() == 0L; i++) {
            Thread.sleep(50L);
        }
        assertTrue("bob's typing is not shown", room.getContact().getLastSeen() != 0L);
        bob.request("e_action=send_message;e_message=hi alice;e_user=" + ALICE);
        waitForLine(room, "hi alice");
        // The chat is the current tab, so a new line in it must not make its tab blink.
        assertFalse("a line in the chat shown raises no alert", room.getTab().isAlert());

        // a stored line (event 18) that starts as a file's but holds no link shows as a file line
        app.getController().getCommunicator().parseTextResponse(new StringBuffer("18:" + System.currentTimeMillis()
                + ":" + ALICE + ":MSN:from=" + BOB + ";msg=#file holiday;"), false);
        // The line is checked as the chat's last element, so it must be the newest one added.
        assertTrue(room.getMessages().lastElement() instanceof FileMessageLine);

        // bob closes his chat: alice's tabs stay as they are
        int tabs = app.getScreens().getRootTree().getTabs().size();
        bob.request("e_action=leave;e_user=" + ALICE);
        // A message sent after the leave must still land in the same chat.
        bob.request("e_action=send_message;e_message=bye;e_user=" + ALICE);
        waitForLine(room, "bye");
        assertEquals(tabs, app.getScreens().getRootTree().getTabs().size());

        // Fire on the line that came in is the centre key, Chat
        assertTrue(app.getScreens().getFocused() instanceof MessageItem);
        app.pressKey(AppDriver.FIRE);
        composeAndSend("bye bob");
        bob.waitForEvent(3, "msg", "bye bob", 5000L);
    }

    @Test
    public void t2_messageForAnotherChatAlerts() throws Exception {
        // Bob's chat is put in front, so Carol's chat has to open in the background.
        showChat(BOB);
        // The vibration count is read before Carol writes, so only vibrations caused by her
        // message raise it.
        int vibrations = VibratingDevice.getVibrations();
        carol.request("e_action=send_message;e_message=psst;e_user=" + ALICE);
        // No chat with Carol exists until her message arrives, so the test polls for it before
        // waitForLine can be used.
        for (int i = 0; i < 100 && room(CAROL) == null; i++) {
            Thread.sleep(50L);
        }
        ChatRoom other = room(CAROL);
        waitForLine(other, "psst");
        waitForAlert(other);
        assertTrue(other.getTab().getAlertContacts().contains(other.getContact()));
        // The incoming chat must not take the screen away from Bob's chat.
        assertEquals(room(BOB).getTab(), app.getScreens().getCurrentTab());
        assertTrue("the phone vibrates", VibratingDevice.getVibrations() > vibrations);
    }

    @Test
    public void t3_offlineMessageWaitsForTheContact() throws Exception {
        // Switches back to the contacts tree, because the previous test left a chat showing.
        app.getScreens().updatePanel("contactstree", "contactstree_main", true);
        Contact dave = selectContact(DAVE);
        // Dave is offline because of what startApp did, which is why the offline-message choice is
        // offered.
        assertEquals(PresenceStatus.OFFLINE, dave.getPresence());
        // FIRE offers the centre key's choices
        app.chooseOption(AppDriver.FIRE, "%TXT_SEND_OFFLINE_MESSAGE%");
        composeAndSend("see you later");
        // A fresh session signs in as Dave; the stored message reaches it as an event 18 at
        // sign-in.
        PeerClient later = PeerClient.connect(app);
        try {
            later.login("MSN", DAVE, "pw");
            PeerClient.Event stored = later.waitForEvent(18, "from", ALICE, 5000L);
            assertEquals("see you later", stored.get("msg"));
        } finally {
            // The extra session is closed even if the assertion fails, so it doesn't stay signed
            // in as Dave.
            later.close();
        }
    }

    @Test
    public void t4_nudgeOutAndIn() throws Exception {
        showChat(BOB);
        // The nudge goes to the chat in front, Bob's, and arrives at Bob as an event 12.
        option(UiEvent.SEND_NUDGE);
        bob.waitForEvent(12, "from", ALICE, 5000L);
        int vibrations = VibratingDevice.getVibrations();
        carol.request("e_action=buzz;e_user=" + ALICE);
        // The notice names the sender by login name.
        waitForLine(room(CAROL), "carol@example.com sent you a nudge!");
        waitForAlert(room(CAROL));
        assertTrue("a nudge vibrates", VibratingDevice.getVibrations() > vibrations);
    }

    @Test
    public void t5_emoticonSentFromTheChatAndInsertedInTheComposeBox() throws Exception {
        ChatRoom room = showChat(BOB);
        option(UiEvent.INSERT_EMOTICON);
        EmoticonPicker picker = (EmoticonPicker) app.getScreens().findMainItem("emoselect");
        // The picker opens with :-) selected.
        assertEquals(":-)", picker.getSelectedLabel());
        // FIRE in the picker opened from the chat sends the emoticon as a message of its own.
        app.pressKey(AppDriver.FIRE);
        assertEquals(":-)", bob.waitForEvent(3, "from", ALICE, 5000L).get("msg"));
        waitForLine(room, ":-)");

        // Old events are cleared so the waits below can't be satisfied by the event from the first
        // send.
        bob.clearEvents();
        option(UiEvent.CHAT);
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        bob.waitForEvent(4, "from", ALICE, 5000L);
        app.getScreens().getMessagePanel().setString("look ");
        // Insert emoticon leaves the compose box, keeping "look ", and opens the picker on MAIN.
        app.pressCommand("Insert emoticon");
        app.waitForScreen(ScreenId.MAIN, 5000L);
        // Picking :-) returns to the compose box and appends it to the text already there.
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        assertEquals("look :-)", app.getScreens().getMessagePanel().getString());
        // Sends whatever the box holds, so the send goes through the same path as typed text.
        composeAndSend(app.getScreens().getMessagePanel().getString());
        assertEquals("look :-)", bob.waitForEvent(3, "from", ALICE, 5000L).get("msg"));
    }

    @Test
    public void t6_emoticonPackDownload() throws Exception {
        showChat(BOB);
        option(UiEvent.INSERT_EMOTICON);
        EmoticonPicker picker = (EmoticonPicker) app.getScreens().findMainItem("emoselect");
        // The child count before the download shows when the new pack has been added.
        int before = picker.getChildren().size();
        // RIGHT moves onto a pack that isn't on the device yet.
        app.pressKey(AppDriver.RIGHT);
        assertTrue(picker.needsDownload());
        // Choosing a pack that isn't on the device asks first (screen EMODL_SURE); the second FIRE
        // confirms.
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.EMODL_SURE, 10000L);
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.MAIN, 5000L);
        for (int i = 0; i < 100 && picker.getChildren().size() == before; i++) {
            Thread.sleep(50L);
        }
        assertTrue("the picker shows the new pack", picker.getChildren().size() > before);
        // The children at index 1 and 2 are the ones compared for position and selection.
        UiComponent first = (UiComponent) picker.getChildren().elementAt(1);
        UiComponent second = (UiComponent) picker.getChildren().elementAt(2);
        // The layout passes if the two differ in either x or y.
        assertTrue("the new emoticons are laid out in a grid", first.getX() != second.getX() || first.getY() != second.getY());
        assertTrue("the first is selected", first.isSelected());
        // The pack is recorded in the settings and its bytes are saved in the record store under
        // the same name.
        assertTrue(app.getController().getSettings().hasEmoticonPack("msnxtrapack.eep"));
        assertNotNull(RecordStoreUtil.loadBytes("msnxtrapack.eep"));

        // Back returns to the chat the picker was opened from
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals(ScreenId.MAIN, app.currentScreen());
        assertEquals(room(BOB).getTab(), app.getScreens().getCurrentTab());
    }

    @Test
    public void t7_quickTextEditedInSettingsAndInserted() throws Exception {
        // the quick texts are there from the first start on, before Settings ever opened
        showChat(BOB);
        option(UiEvent.INSERT_QUICKTEXT);
        // The picker's entries must match the settings' quick-text count even though Settings has
        // never been opened.
        assertEquals(AppSettings.getQuickTextCount(), app.getScreens().findMainItem("quicktexts").getChildren().size());
        // Settings is opened from the contacts tree, so that panel is shown first.
        app.getScreens().updatePanel("contactstree", "contactstree_main", true);
        option(UiEvent.SETTINGS);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        app.focus("edit_quicktexts");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.MAIN, 5000L);
        app.focus("qt2");
        // The pause lets the new focus take effect before FIRE acts on it.
        Thread.sleep(300L);
        app.pressKey(AppDriver.FIRE);
        // Editing a quick text uses a native TextBox, found by waiting for a displayable of that
        // class.
        TextBox editor = (TextBox) app.waitForDisplayable(TextBox.class, 5000L);
        editor.setString("on my way");
        app.pressCommand("Save");
        // Quick texts are numbered from 0, so qt2 is stored at index 1.
        assertEquals("on my way", app.getController().getSettings().getQuickText(1));
        // QUICKTEXT_BACK leaves the quick-text list for the Settings screen.
        option(UiEvent.QUICKTEXT_BACK);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);

        showChat(BOB);
        option(UiEvent.INSERT_QUICKTEXT);
        app.focus("qt2");
        Thread.sleep(300L);
        // FIRE on a quick text puts it into the compose box; the text is then sent unchanged.
        app.pressKey(AppDriver.FIRE);
        composeAndSend(app.getScreens().getMessagePanel().getString());
        assertEquals("on my way", bob.waitForEvent(3, "from", ALICE, 5000L).get("msg"));
        assertEquals("the chat shows after Send", room(BOB).getTab(), app.getScreens().getCurrentTab());
    }

    @Test
    public void t8_groupChat() throws Exception {
        showChat(CAROL);
        // The invitation is started from Carol's chat. FIRE ticks Bob, and the left soft key sends
        // the invitations.
        option(UiEvent.INVITE);
        app.focus(BOB);
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // The invitation event's room field names the room that both accept and that room() looks
        // up.
        PeerClient.Event invitation = carol.waitForEvent(17, "user", ALICE, 5000L);
        carol.request("e_action=accept_invitation;e_room=" + invitation.get("room"));
        ChatRoom group = room(invitation.get("room"));
        waitForLine(group, "carol@example.com joined the chat");
        assertTrue(group.getParticipants().contains(CAROL));
        // Compared by identity: the chat with Carol became the room chat, and no second chat was
        // created.
        assertEquals("the chat it was started from becomes the group chat", room(CAROL), group);
        bob.request("e_action=accept_invitation;e_room=" + bob.waitForEvent(17, "user", ALICE, 5000L).get("room"));
        waitForLine(group, "bob@example.com joined the chat");

        // writing in the group chat: the typing notice goes to the room
        showChat(CAROL);
        option(UiEvent.CHAT);
        // While Alice writes in the group chat, the typing event goes out with the room id in its
        // room field.
        carol.waitForEvent(4, "room", invitation.get("room"), 5000L);
        composeAndSend("hi both");
        bob.waitForEvent(3, "msg", "hi both", 5000L);
        // a line to carol from the contact list goes to her alone, not to the room named after her
        app.getScreens().updatePanel("contactstree", "contactstree_main", true);
        selectContact(CAROL);
        app.pressKey(AppDriver.FIRE);
        composeAndSend("just you");
        // A message started from the contact list goes only to Carol, so its event carries no room
        // field.
        assertEquals(null, carol.waitForEvent(3, "msg", "just you", 5000L).get("room"));
        // The tab the send returned to holds Carol's private chat as its payload.
        ChatRoom own = (ChatRoom) app.getScreens().getCurrentTab().getPayload();
        assertTrue(own != group);
        // the group chat's tab still writes to the room, and carol's private answer shows in her own chat
        showChat(CAROL);
        option(UiEvent.CHAT);
        composeAndSend("all three");
        bob.waitForEvent(3, "msg", "all three", 5000L);
        // so does a quick text inserted there, though its panel lies on the contacts tab
        showChat(CAROL);
        option(UiEvent.INSERT_QUICKTEXT);
        app.focus("qt1");
        Thread.sleep(300L);
        app.pressKey(AppDriver.FIRE);
        String quick = app.getScreens().getMessagePanel().getString();
        composeAndSend(quick);
        bob.waitForEvent(3, "msg", quick, 5000L);
        assertEquals(group.getTab(), app.getScreens().getCurrentTab());
        carol.request("e_action=send_message;e_message=only you;e_user=" + ALICE);
        // Carol's private reply must land in her own chat and not in the group chat.
        waitForLine(own, "only you");
        // Both queues are cleared, so the invitation waits below see only new events.
        bob.clearEvents();
        carol.clearEvents();

        bob.request("e_action=invite_contact;e_room=talk;e_user=" + ALICE + ";e_message=join us");
        app.waitForDialog("invitation", 5000L);
        // The left soft key accepts the invitation dialog; Bob is then told with an event 10
        // naming Alice.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        bob.waitForEvent(10, "user", ALICE, 5000L);
        ChatRoom talk = room("talk");
        waitForLine(talk, "bob@example.com joined the chat");
        bob.request("e_action=send_message_room;e_room=talk;e_message=welcome");
        waitForLine(talk, "welcome");

        showChat("talk");
        option(UiEvent.VIEW_PARTICIPANTS);
        // The participants view's first item lists the members; Bob's login must appear after
        // position 0.
        TextItem2 list = (TextItem2) talk.getParticipantItems().firstElement();
        assertTrue(list.getText(), list.getText().indexOf(BOB) > 0);
        // Viewing participants swaps the tab's items for the participant items, and
        // PARTICIPANTS_BACK swaps the messages back.
        assertEquals(talk.getParticipantItems(), talk.getTab().getItems());
        option(UiEvent.PARTICIPANTS_BACK);
        assertEquals(talk.getMessages(), talk.getTab().getItems());
        // Closing the chat tells the room that Alice left and removes the chat from the app's
        // chats.
        option(UiEvent.CLOSE_CHAT);
        bob.waitForEvent(10, "action", "left", 5000L);
        assertEquals(null, room("talk"));

        // an invitation declined: the room hears so, and no chat opens
        bob.request("e_action=invite_contact;e_room=later;e_user=" + ALICE);
        app.waitForDialog("invitation", 5000L);
        // The right soft key declines; the room then gets a "Declined." message and no chat is
        // created.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals("Declined.", bob.waitForEvent(3, "room", "later", 5000L).get("msg"));
        assertEquals(null, room("later"));
    }

    @Test
    public void t9_directInputSendsFromTheChatTab() throws Exception {
        // Settings is opened from the contact list, where t8 left the app.
        option(UiEvent.SETTINGS);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        // a tap on the box (the keys' way down the list is the settings' own job)
        CheckBoxItem box = (CheckBoxItem) ((TabBar) app.getScreens().getScreenState(ScreenId.SETTINGS).getContent())
                .findChildByText("directTextInput");
        synchronized (AppController.getLock()) {
            // A pointer event at (1, 1) inside the check box, sent under the app lock like any
            // other direct UI call.
            box.pointerEvent(1, 1, 3);
        }
        // The pause lets the toggle take effect before the left soft key saves the settings.
        Thread.sleep(300L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);
        assertTrue(app.getController().getSettings().isDirectTextInput());

        ChatRoom room = showChat(CAROL);
        // With direct input on, the chat's tab is a ChatForm holding its own input field.
        ChatForm chat = (ChatForm) room.getTab();
        app.pressKey(AppDriver.FIRE);
        chat.getDirectInputField().appendText("typed here!");
        // The soft keys are refreshed for the field's new text, so the right soft key acts on it.
        app.getScreens().updateSoftKeys();
        Thread.sleep(300L);
        // Delete takes the last character back
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals("typed here", chat.getDirectInputField().getText());
        // FIRE sends the field's text from the chat tab without opening the compose box.
        app.pressKey(AppDriver.FIRE);
        assertEquals("typed here", carol.waitForEvent(3, "from", ALICE, 5000L).get("msg"));
        waitForLine(room, "typed here");
        assertTrue("the field is cleared", chat.isInputEmpty());
    }
}
