/*
 * Drives the messenger inside MicroEmulator through a Facebook account's lifestream, with a second
 * client, bob, posting and receiving events through the same gateway. JUnit runs the tests in name
 * order, and each one starts from the screen, account and stored settings the one before it left,
 * so they cannot run alone. The static app and bob are shared by all tests, and bob exists only
 * once t1 has run. The helpers poll the UI tree, the gateway's received requests or the notifier's
 * items every 50 or 100 ms until a deadline, then fail with what they last saw.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.Buddy;
import unnamed.CardSwitcher;
import unnamed.CheckBoxItem;
import unnamed.ConfigTable;
import unnamed.DropDownItem;
import unnamed.FeedItem;
import unnamed.GraphObject;
import unnamed.RedBlackTreeSet;
import unnamed.ScreenId;
import unnamed.StyledPanel;
import unnamed.TabBar;
import unnamed.UiComponent;
import unnamed.Utils;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 * The lifestream of a Facebook account: another user's post read in the feed and in its details,
 * a comment and a like on it, a status of one's own, and the lifestream settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifestreamTest {

    /**
     * Raw key code sent through pressKey in t1 to select the lifestream tab after sign-in;
     * everywhere else the AppDriver key constants are used.
     */
    private static final int LEFT = -3;

    private static AppDriver app;
    /**
     * Connected and logged in by t1, so stopApp must cope with it still being null.
     */
    private static PeerClient bob;

    @BeforeClass
    public static void startApp() throws Exception {
        // the phone's memory card, as MicroEmulator's file system finds it: one photo on root1
        File home = Files.createTempDirectory("lifestream").toFile();
        // MicroEmulator's file system looks for roots under user.home, so the photo's folder is
        // built inside the temporary home that is set below.
        File card = new File(home, ".microemulator/filesystem/root1");
        card.mkdirs();
        // A 64 by 48 picture with one red pixel, saved as walk.png; t4 picks it in the file
        // explorer and posts it.
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        photo.setRGB(10, 10, 0xFF0000);
        ImageIO.write(photo, "png", new File(card, "walk.png"));
        // The home property and the file system argument are set before AppDriver.start, so the
        // emulator it starts sees both.
        System.setProperty("user.home", home.getAbsolutePath());
        AppDriver.addEmulatorArgs("--impl", "org.microemu.cldc.file.FileSystem");
        app = AppDriver.start();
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

    private static StyledPanel panel(String name) {
        return app.getScreens().findMainItem(name);
    }

    private static String activePanel() {
        // The selected root tab is a CardSwitcher, and its active panel name tells the feed
        // ("lifestream_main") from a post's details ("lifestream_details").
        return ((CardSwitcher) app.getScreens().getRootTree().getSelectedTab()).getActivePanelName();
    }

    /** The feed item of the post with this body, once the lifestream shows it. */
    private static FeedItem waitForPost(String body) throws InterruptedException {
        // Rescans every child of the feed panel each round and matches a FeedItem on its post's
        // body field; after 10 s it fails and lists the children it found.
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            for (Enumeration e = panel("lifestream_main").getChildren().elements(); e.hasMoreElements();) {
                Object item = e.nextElement();
                if (item instanceof FeedItem && body.equals(((FeedItem) item).getPost().getField("body"))) {
                    return (FeedItem) item;
                }
            }
            Thread.sleep(100L);
        }
        throw new AssertionError("the lifestream shows no post '" + body + "': " + panel("lifestream_main").getChildren());
    }

    private static void waitForChild(StyledPanel panel, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (panel.findChildByName(name) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + name + " in " + panel.getChildren());
            }
            Thread.sleep(100L);
        }
    }

    /** Waits for a request of this action with key=value, and returns it. */
    private static Map<String, String> waitForRequest(String action, String key, String value)
            throws InterruptedException {
        // Each round scans every request the gateway has received for the action, so an earlier
        // match is found as well; the deadline is checked after the scan, so at least one scan
        // always happens.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            for (Map<String, String> r : app.getGateway().received(action)) {
                if (value.equals(r.get(key))) {
                    return r;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the gateway got no " + action + " with " + key + "=" + value);
            }
            Thread.sleep(100L);
        }
    }

    /** Waits until the lifestream's copy of the post has this many likes, liked by the user when 1. */
    private static void waitForLikes(String id, int likes) throws InterruptedException {
        // A do-while, so the notifier's items are checked at least once; post keeps the last item
        // with the id. A missing count reads as -1 and never matches. For waitForLikes(id, 0),
        // likes_count must be 0 and isLiked false.
        long end = System.currentTimeMillis() + 5000L;
        GraphObject post = null;
        do {
            for (Enumeration e = app.getController().getNotifier().getItems().elements(); e.hasMoreElements();) {
                GraphObject p = (GraphObject) e.nextElement();
                if (p.getId().equals(id)) {
                    post = p;
                }
            }
            if (post != null && post.getInt("likes_count", -1) == likes && post.isLiked() == (likes == 1)) {
                return;
            }
            Thread.sleep(100L);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("likes of " + id + ": " + (post == null ? null : post.getField("likes_count")));
    }

    /** Presses DOWN until a feed item has the focus. */
    private static FeedItem focusFeedItem() throws InterruptedException {
        // Stops after 10 presses, and the assertion below then fails with whatever has the focus.
        for (int i = 0; i < 10 && !(app.focused() instanceof FeedItem); i++) {
            app.pressKey(AppDriver.DOWN);
        }
        assertTrue("focus on " + app.focused(), app.focused() instanceof FeedItem);
        return (FeedItem) app.focused();
    }

    /** Types into the open compose box and picks its command of the given type. */
    private static void compose(String text, int commandType) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + 5000L;
        // The compose screen is a native TextBox, which becomes the display's current displayable
        // once it is open.
        while (!(display.getCurrent() instanceof TextBox)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no compose box on " + app.currentScreen());
            }
            Thread.sleep(50L);
        }
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // getCommands is not public on Displayable, so reflection reaches it; the first command of
        // the wanted type is fired through commandAction, as if the user had picked it. If none
        // matches, nothing is fired and the wait for MAIN below times out.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Enumeration e = ((Vector) commands.invoke(box)).elements(); e.hasMoreElements();) {
            Command command = (Command) e.nextElement();
            if (command.getCommandType() == commandType) {
                display.commandAction(command, box);
                break;
            }
        }
        app.waitForScreen(ScreenId.MAIN, 5000L);
    }

    private static GraphObject entry(String xml) throws Exception {
        // The XML is parsed and turned into a Hashtable, so field paths such as
        // comments.comment[0].body are read from nested tables.
        XmlElement root = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
        Buddy session = new Buddy(Network.FACEBOOK_CONNECT, "alice");
        session.setCustomName("Alice");
        return new GraphObject("p1", 1L, null, session, Utils.toHashtable(root));
    }

    /** A post's comments read alike whether it has one or several, and missing counts read as 0. */
    @Test
    public void t0_commentsAndCountsOfAnEntry() throws Exception {
        GraphObject one = entry("<entry><id>p1</id><body>Hi</body><comments><comment><body>first</body>"
                + "<from><name>Bob</name></from></comment></comments></entry>");
        assertEquals("first", one.getField("comments.comment[0].body"));
        assertEquals("Bob", one.getField("comments.comment[0].from.name"));
        // With one comment, index 1 is past the end and reads as null.
        assertNull(one.getField("comments.comment[1].body"));
        assertEquals(0, one.getInt("likes_count", 0));
        // getField returns only text; a path that ends on a nested table gives null.
        assertNull("a table is no text", one.getField("comments"));

        // The new comment is appended after the parsed one, and the expected count becomes 1
        // because the entry had no comments_count.
        one.addComment("second");
        assertEquals("first", one.getField("comments.comment[0].body"));
        assertEquals("second", one.getField("comments.comment[1].body"));
        assertEquals(1, one.getInt("comments_count", 0));

        GraphObject two = entry("<entry><likes_count>x</likes_count><comments><comment><body>a</body></comment>"
                + "<comment><body>b</body></comment></comments></entry>");
        assertEquals("b", two.getField("comments.comment[1].body"));
        // Once there are two comments, the path must carry an index: the unindexed form reads
        // null.
        assertNull("several comments need an index", two.getField("comments.comment.body"));
        // A likes_count that is not a number falls back to the given default, 7.
        assertEquals(7, two.getInt("likes_count", 7));
    }

    @Test
    public void t1_aFriendsPostShowsInTheFeedAndItsDetails() throws Exception {
        bob = PeerClient.connect(app);
        bob.login("FBCONNECT", "bob", "pw");
        // Bob posts before alice signs in, so the post is already waiting when she asks for the
        // stream.
        assertEquals("OK", bob.request("e_action=post_message;e_message=Hello from bob").get("e_result"));

        app.finishFirstRun();
        app.signInWithNetwork("FBCONNECT", "alice", "secret");
        app.pressKey(LEFT);
        assertEquals("lifestream", app.getScreens().getRootTree().getSelectedTab().getName());
        // nothing asked for yet: the empty stream offers Refresh
        assertNotNull(panel("lifestream_main").findChildByName("REFRESH"));

        app.focus("REFRESH");
        app.pressKey(AppDriver.FIRE);
        // Refresh sends an update_stream request for the Facebook network; the post shows once the
        // answer arrives.
        waitForRequest("update_stream", "e_network", "FBCONNECT");
        FeedItem item = waitForPost("Hello from bob");
        // Once posts show, the Refresh entry is gone from the feed.
        assertNull(panel("lifestream_main").findChildByName("REFRESH"));

        focusFeedItem();
        app.pressKey(AppDriver.FIRE);
        assertEquals("lifestream_details", activePanel());
        StyledPanel details = panel("lifestream_details");
        // The first child of the details panel is a FeedItem for the same post that was opened
        // from the feed.
        assertEquals(item.getPost(), ((FeedItem) details.getChildren().firstElement()).getPost());
        assertNotNull(details.findChildByName("likes"));
        assertNotNull(details.findChildByName("comments").findChildByName("add_comment_button"));
    }

    @Test
    public void t2_aCommentAndALikeReachThePostsOwner() throws Exception {
        // The status notifier's item holds the post opened in t1's details, which this test
        // comments on and likes.
        GraphObject post = app.getController().getNotifier().getStatusNotifier().getItem().getPost();
        // Clearing bob's events lets the waits below see only the events this test causes.
        bob.clearEvents();

        app.focus("ex_panel_title_name");
        app.pressKey(AppDriver.FIRE);
        app.focus("comment");
        app.enterText("Nice one");
        // Typing must not move the focus off the comment field.
        assertEquals("the field keeps the focus after typing", "comment", app.focused().getName());
        app.focus("add_comment_button");
        app.pressKey(AppDriver.FIRE);
        assertEquals(post.getId(), waitForRequest("comment", "e_comment", "Nice one").get("e_entry"));
        // Bob, as the post's owner, receives the post again with the new comment in its content.
        assertTrue(bob.waitForEvent(27, 5000L).get("content").indexOf("<body>Nice one</body>") > 0);
        assertEquals("Nice one", post.getField("comments.comment[0].body"));

        app.focus("likes");
        app.pressKey(AppDriver.FIRE);
        assertEquals(post.getId(), waitForRequest("like", "e_enabled", "1").get("e_entry"));
        assertTrue(bob.waitForEvent(27, 5000L).get("content").indexOf("<likes_count>1</likes_count>") > 0);
        // the post comes back to its follower too, with the count and the own like
        waitForLikes(post.getId(), 1);

        // The focus is still on likes, so a second press withdraws the like: the request carries
        // e_enabled=0 and bob sees a count of 0.
        app.pressKey(AppDriver.FIRE);
        assertEquals(post.getId(), waitForRequest("like", "e_enabled", "0").get("e_entry"));
        assertTrue(bob.waitForEvent(27, 5000L).get("content").indexOf("<likes_count>0</likes_count>") > 0);
        waitForLikes(post.getId(), 0);
    }

    @Test
    public void t3_aStatusOfOnesOwnIsPostedAndShows() throws Exception {
        // The right soft key leaves the details and returns to the feed.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals("lifestream_main", activePanel());
        app.focus("post_lifestream_button");
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        // A blank status is tried first; the loop below checks that no post_message with only
        // blanks ever reached the gateway.
        compose(" ", Command.OK);
        app.focus("post_lifestream_button");
        app.pressKey(AppDriver.FIRE);
        // Counting the dialogs shown beforehand lets the wait below accept only a notice that
        // appears after this post.
        int shown = app.dialogsShown();
        compose("Out for a walk", Command.OK);
        waitForRequest("post_message", "e_message", "Out for a walk");
        for (Map<String, String> r : app.getGateway().received("post_message")) {
            assertFalse("a blank status is not sent", r.get("e_message").trim().isEmpty());
        }
        // the notice closes by itself after a few seconds
        app.waitForDialogShown("modal_comment_posted", shown, 5000L);
        assertTrue(waitForPost("Out for a walk").getPost().isFromMe());
    }

    @Test
    public void t4_aPhotoGoesOutWithItsCaption() throws Exception {
        app.focus("post_lifestream_button");
        // One step right from the status button reaches the photo button.
        app.pressKey(AppDriver.RIGHT);
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("selectpicsrc", 5000L);
        // In the picture source dialog, the right soft key's choice leads to the file explorer on
        // the main screen.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);
        // root1 is the memory card folder made in startApp.
        waitForChild(panel("fileexplorer"), "root1/");
        app.focus("root1/");
        app.pressKey(AppDriver.FIRE);
        waitForChild(panel("fileexplorer"), "walk.png");
        app.focus("walk.png");
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 10000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.COMPOSE, 5000L);
        compose("The view", Command.OK);
        waitForRequest("post_image", "e_description", "The view");
        FeedItem photo = waitForPost("The view");
        assertTrue(photo.isDownloadable());

        // its details: Select on the photo downloads it through the phone's browser
        final List<String> opened = new ArrayList<String>();
        // MicroEmulator reports the request to open a link in the browser as a message; the
        // listener records each message's text so the photo's link can be found in it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                opened.add(text);
            }
        });
        app.focus("post_lifestream_button");
        focusFeedItem();
        assertEquals("The view", ((FeedItem) app.focused()).getPost().getField("body"));
        app.pressKey(AppDriver.FIRE);
        assertEquals("lifestream_details", activePanel());
        app.pressKey(AppDriver.FIRE);
        // Gives the emulator time to report the browser request before the recorded texts are
        // checked.
        Thread.sleep(500L);
        assertTrue(opened.toString(), opened.toString().indexOf(photo.getPost().getField("link.url")) > 0);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals("lifestream_main", activePanel());
    }

    /** From the lifestream: Settings, then the Lifestreams tab. */
    private static StyledPanel openLifestreamSettings() throws InterruptedException {
        app.waitForScreen(ScreenId.MAIN, 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        TabBar tabs = (TabBar) app.getScreens().getScreenState(ScreenId.SETTINGS).getContent();
        // At most 6 presses to the right; if the Lifestreams tab is never reached, findItem below
        // is still called.
        for (int i = 0; i < 6 && !"settings_lifestreams".equals(tabs.getSelectedTab().getName()); i++) {
            app.pressKey(AppDriver.RIGHT);
        }
        return app.getScreens().findItem("settings_lifestreams_main");
    }

    @Test
    public void t5_aLargerAmountOfPostsIsAskedForAndTheNewest25Kept() throws Exception {
        // Bob adds 26 posts, bob 1 to bob 26, each shortly after the one before.
        for (int i = 1; i <= 26; i++) {
            bob.request("e_action=post_message;e_message=bob " + i);
            Thread.sleep(2L);
        }
        StyledPanel page = openLifestreamSettings();
        int rows = 0;
        for (Enumeration e = page.getChildren().elements(); e.hasMoreElements();) {
            rows += "session".equals(((UiComponent) e.nextElement()).getName()) ? 1 : 0;
        }
        assertEquals("one row for the one Facebook account", 1, rows);

        // FIRE opens the list, two DOWN presses move to its third entry, and FIRE picks it; the
        // gateway then gets e_limit=30, and 30 is stored as acc.lfs_lmt.
        app.focus("limit_combo");
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.DOWN);
        app.pressKey(AppDriver.DOWN);
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);

        assertEquals("1", waitForRequest("enable_lifestream", "e_limit", "30").get("e_enabled"));
        assertEquals(30, SettingsFiles.readSettings("acc_info").getInt("acc.lfs_lmt", -1));
        // the gateway sends all 29 posts; the lifestream keeps the 25 newest
        waitForPost("bob 26");
        RedBlackTreeSet posts = app.getController().getNotifier().getItems();
        assertEquals(25, posts.size());
        assertEquals("bob 2", ((GraphObject) posts.lastElement()).getField("body"));
    }

    @Test
    public void t6_turnedOffTheAccountsLifestreamLeavesTheMainScreen() throws Exception {
        openLifestreamSettings();
        // Unchecks the account's lifestream and checks low-data mode, then the left soft key saves
        // both.
        app.focus("session");
        app.pressKey(AppDriver.FIRE);
        app.focus("low_data");
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);

        assertEquals("FBCONNECT", waitForRequest("enable_lifestream", "e_enabled", "0").get("e_network"));
        // With its only account turned off, the lifestream tab is removed from the main screen and
        // its items are cleared.
        assertNull(app.getScreens().getRootTree().findTab("lifestream"));
        assertEquals("the tab next to it shows", "contactstree", app.getScreens().getRootTree().getSelectedTab().getName());
        assertTrue(app.getController().getNotifier().getItems().isEmpty());
        ConfigTable stored = SettingsFiles.readSettings("acc_info");
        assertTrue(stored.getBoolean("acc.low_data", false));
        // The stored accounts are a list of tables; the flag is kept as the text "false", not as a
        // boolean.
        Hashtable account = (Hashtable) stored.getList("acc.im").firstElement();
        assertEquals("alice", account.get("usrnm"));
        assertEquals("false", account.get("lfs_enbld"));
    }

    @Test
    public void t7_theStoredLifestreamSettingsComeBackAtTheNextStart() throws Exception {
        // the master account made at the Facebook sign-in
        Map<String, String> master = app.getGateway().received("ea_create").get(0);
        // Logs out through the options menu on the left soft key, so the settings saved before the
        // restart are read back at the next start.
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.signInMaster(master.get("e_user"), master.get("e_password"));
        assertNull(app.getScreens().getRootTree().findTab("lifestream"));

        StyledPanel page = openLifestreamSettings();
        assertFalse(((CheckBoxItem) page.findChildByName("session")).isBoxChecked());
        assertTrue(((CheckBoxItem) page.findChildByName("low_data")).isBoxChecked());
        // low-data mode keeps the amount low
        assertEquals(0, ((DropDownItem) page.findChildByName("limit_combo")).getDropList().getSelectedIndex());
    }
}
