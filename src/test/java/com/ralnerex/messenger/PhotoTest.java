/*
 * Prepares a JSR-75 folder with a small JPEG, a text file and a JPEG whose header claims 30000 by
 * 30000 pixels, starts the app signed in to MSN, and has bob's message open a chat. The tests run
 * in name order and share that chat. A file picked in the explorer and a camera snapshot must
 * reach bob byte for byte through the upload address. A file bob sends is downloaded and shown. A
 * file the server lacks gives a failure notice and can be fetched again. The oversized JPEG is
 * sent without a preview. PhotoShareTest reuses jpeg, write and fetch.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AvatarItem;
import unnamed.ChatForm;
import unnamed.FileMessageLine;
import unnamed.MessageDialog;
import unnamed.PhotoPanel;
import unnamed.ScreenId;
import unnamed.TabItem;
import unnamed.TextItem2;
import unnamed.UiComponent;

/**
 * Photos and files in a one-to-one chat: a picture from the phone's files (JSR-75, MicroEmulator's
 * file system rooted in a folder of the test) or from the camera (the stand-in of stubs/camera:
 * MicroEmulator has no capture) goes to the contact through the gateway stand-in, and a picture
 * the contact sends is downloaded into the chat line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {

    private static final String ME = "alice@photo.example";

    private static AppDriver app;
    private static PeerClient bob;
    private static byte[] picture;
    private static byte[] huge;

    @BeforeClass
    public static void signIn() throws Exception {
        // MicroEmulator's JSR-75 file system lives in ~/.microemulator/filesystem, roots c/ and e/
        File home = File.createTempFile("photohome", "");
        // Deleting the temporary file frees its unique name for mkdirs to create as a directory.
        home.delete();
        File photos = new File(home, ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        picture = jpeg(64, 48);
        write(new File(photos, "pic.jpg"), picture);
        // The text file lets t1 check that the explorer leaves out files that are not pictures.
        write(new File(photos, "notes.txt"), "not a picture".getBytes("UTF-8"));
        // a JPEG whose frame header claims 30000 x 30000 pixels, more than the free heap / 9 allows
        huge = jpeg(64, 48);
        // In a baseline JPEG the FF C0 marker is followed by a two-byte length and one precision
        // byte, then height and width as big-endian 16-bit values at i+5..i+8. Writing 30000 >> 8
        // (117) and the low byte of 30000 (48) gives 117 * 256 + 48 = 30000 for both. The bound i
        // + 8 < length keeps every write inside the array, and only the first marker is changed.
        for (int i = 0; i + 8 < huge.length; i++) {
            if ((huge[i] & 0xFF) == 0xFF && (huge[i + 1] & 0xFF) == 0xC0) {
                huge[i + 5] = huge[i + 7] = (byte) (30000 >> 8);
                huge[i + 6] = huge[i + 8] = (byte) 30000;
                break;
            }
        }
        write(new File(photos, "huge.jpg"), huge);
        System.setProperty("user.home", home.getAbsolutePath());
        AppDriver.addEmulatorArgs("--impl", "org.microemu.cldc.file.FileSystem");

        app = AppDriver.start();
        bob = PeerClient.connect(app);
        bob.login("MSN", "bob@photo.example", "pw");
        app.finishFirstRun();
        app.signInWithNetwork("MSN", ME, "pw");
        // bob's line opens the chat, where the Options offer Send image
        bob.request("e_action=send_message;e_user=" + ME + ";e_message=hello");
        // The chat tab exists only after the app has received bob's message, so signing in alone
        // is not enough.
        waitFor("the chat with bob", new Check() {
            public boolean ok() {
                return chat() != null;
            }
        });
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void t1_pictureFromThePhoneMemoryGoesToTheContact() throws Exception {
        openChat();
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_SEND_IMAGE%");
        app.waitForDialog("selectpicsrc", 5000L);
        // The right soft key picks from the phone's files; t4 uses the left one to open the
        // camera.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        // the explorer lists the roots, then each folder with its parent first: c/, photos/, pic.jpg
        String[] path = {"pic.jpg", "photos/", "c/"};
        for (int step = 0; step < 5 && !"fileimageok".equals(app.currentDialog()); step++) {
            Thread.sleep(500L);
            for (int i = 0; i < path.length; i++) {
                if (explorerRow(path[i])) {
                    app.focus(path[i]);
                    app.pressKey(AppDriver.FIRE);
                    break;
                }
            }
        }
        app.waitForDialog("fileimageok", 10000L);
        MessageDialog offer = (MessageDialog) app.dialog();
        assertEquals("Send this image (" + picture.length / 1024 + "kB)", offer.getBodyLabel().getText());
        // a JPEG within the pixel limit is decoded for the preview (a picture item without one is 10 px high)
        assertEquals(48 + 10, offer.findChildByName("snapshot").getHeight());
        assertFalse("only folders and pictures are listed", explorerRow("notes.txt"));
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        // the stand-in keeps the upload and hands bob its address as a file line
        PeerClient.Event line = bob.waitForEvent(3, "from", ME, 10000L);
        String msg = line.get("msg");
        assertTrue(msg, msg.startsWith("#file http://"));
        final String url = msg.substring("#file ".length());
        assertArrayEquals(picture, fetch(url));

        // the chat shows the sent picture, and keeps the address it got under
        assertEquals(ScreenId.TAB, app.currentScreen());
        // A reference comparison: the selected tab must be the very ChatForm that chat() finds.
        assertTrue(app.getScreens().getRootTree().getSelectedTab() == chat());
        final UiComponent sent = app.focused();
        assertTrue(String.valueOf(sent), sent instanceof FileMessageLine);
        // A sent file counts as downloaded at once; only its display name changes later, to the
        // upload address, so that is polled.
        assertTrue(((FileMessageLine) sent).isDownloaded());
        waitFor("the address of the upload", new Check() {
            public boolean ok() {
                return url.equals(((FileMessageLine) sent).getDisplayName());
            }
        });
        // An empty name means no dialog is open.
        assertEquals("", app.currentDialog());
    }

    @Test
    public void t2_pictureTheContactSendsIsDownloadedIntoTheChat() throws Exception {
        byte[] photo = jpeg(40, 30);
        Hashtable send = new Hashtable();
        String data = Base64.getEncoder().encodeToString(photo);
        send.put("e_action", "send_file");
        send.put("e_file", "photo.jpg");
        send.put("e_user", ME);
        // e_length is the length of the Base64 text in e_data, not of the image bytes.
        send.put("e_length", String.valueOf(data.length()));
        send.put("e_data", data);
        assertEquals("OK", bob.request(send).get("e_result"));

        final FileMessageLine line = waitForFileLine();
        // A received file line starts undownloaded with Download on the middle key. FIRE sets
        // isDownloaded at once, while the picture itself loads later, hence the wait below.
        assertFalse(line.isDownloaded());
        assertEquals(download(), middleSoftKey());
        app.pressKey(AppDriver.FIRE);
        assertTrue(line.isDownloaded());
        waitFor("the picture in the chat line", new Check() {
            public boolean ok() {
                PhotoPanel panel = photo(line);
                return panel != null && !panel.isLoading() && shown(panel) != null;
            }
        });
    }

    @Test
    public void t3_fileTheServerLacksFailsAndCanBeFetchedAgain() throws Exception {
        // Points a file line at a path the resource server does not serve, so the download's
        // notice ends in NOT_FOUND.
        bob.request("e_action=send_message;e_user=" + ME + ";e_message=#file http://127.0.0.1:"
                + app.getGateway().getResourcePort() + "/files/gone");
        final FileMessageLine line = waitForFileLine();
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("updatemessage", 10000L);
        assertEquals(UiToolkit.getInstance().lookup("%TXT_REC_FAILED%") + ": NOT_FOUND",
                ((MessageDialog) app.dialog()).getBodyLabel().getText());
        assertFalse("the line offers the download again", line.isDownloaded());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals("", app.currentDialog());
        // Pressing FIRE again must raise the same notice, showing the failed line can be fetched
        // again.
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("updatemessage", 10000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }

    @Test
    public void t4_snapshotOfTheCameraGoesToTheContact() throws Exception {
        openChat();
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_SEND_IMAGE%");
        app.waitForDialog("selectpicsrc", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.TAKE_PICTURE, 5000L);
        // the camera is the stand-in of stubs/camera: it snaps a plain picture as a JPEG
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 10000L);
        assertEquals(ScreenId.TAB, app.currentScreen());
        // The roster panel keeps the snapshot's bytes; they must decode as an image and match what
        // bob receives.
        byte[] shot = app.getScreens().getRosterPanel().getSnapshotBytes();
        assertTrue("a JPEG", ImageIO.read(new java.io.ByteArrayInputStream(shot)) != null);
        assertEquals("Send this image (" + shot.length / 1024 + "kB)",
                ((MessageDialog) app.dialog()).getBodyLabel().getText());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        String msg = bob.waitForEvent(3, "from", ME, 10000L).get("msg");
        assertTrue(msg, msg.startsWith("#file http://"));
        assertArrayEquals(shot, fetch(msg.substring("#file ".length())));
    }

    @Test
    public void t5_pictureOverThePixelLimitIsSentWithoutPreview() throws Exception {
        openChat();
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_SEND_IMAGE%");
        app.waitForDialog("selectpicsrc", 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        // the explorer opens in the folder used last
        waitFor("the photos folder", new Check() {
            public boolean ok() {
                return explorerRow("huge.jpg");
            }
        });
        app.focus("huge.jpg");
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 10000L);
        // Only the empty item's 10 px: the claimed pixel count is over the limit, so no preview is
        // decoded, yet the full file is still uploaded below.
        assertEquals(10, ((MessageDialog) app.dialog()).findChildByName("snapshot").getHeight());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        String msg = bob.waitForEvent(3, "from", ME, 10000L).get("msg");
        assertArrayEquals(huge, fetch(msg.substring("#file ".length())));
    }

    // ---- helpers ----

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 15 s, each check under the controller's lock so it reads UI
     * state while the app is not changing it. On timeout the message records the screen, focus and
     * dialog to show where the app stopped.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        while (true) {
            synchronized (AppController.getLock()) {
                if (check.ok()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; the app shows " + app.currentScreen()
                        + ", focus on " + app.focused() + ", dialog '" + app.currentDialog() + "'");
            }
            Thread.sleep(50L);
        }
    }

    /** Whether the file explorer lists a row of this name (a folder's parent row comes first, as ".."). */
    private static boolean explorerRow(String name) {
        synchronized (AppController.getLock()) {
            Vector rows = app.getScreens().findMainItem("fileexplorer").getChildren();
            for (int i = 0; i < rows.size(); i++) {
                TextItem2 row = (TextItem2) rows.elementAt(i);
                // A row named after the folder is skipped when its text is "..", so a parent row
                // does not count as the folder itself.
                if (name.equals(row.getName()) && !"..".equals(row.getText())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The chat tab with bob, or null. */
    static ChatForm chat() {
        // Takes the first conversation whose model is a ChatForm; the contact is not checked.
        for (int i = 0; i < app.getScreens().getConversations().size(); i++) {
            ChatRoom room = (ChatRoom) app.getScreens().getConversations().elementAt(i);
            if (room.getModel() instanceof ChatForm) {
                return (ChatForm) room.getModel();
            }
        }
        return null;
    }

    /** Moves to the chat tab with RIGHT, as from the contact list. */
    private static void openChat() throws Exception {
        // Up to five RIGHT presses; the assertion below fails if the chat tab is still not
        // selected.
        for (int i = 0; i < 5 && app.getScreens().getRootTree().getSelectedTab() != chat(); i++) {
            app.pressKey(AppDriver.RIGHT);
        }
        assertTrue("the chat tab", app.getScreens().getRootTree().getSelectedTab() == (TabItem) chat());
    }

    /** Waits for a new file line in the chat and moves the focus onto it. */
    private static FileMessageLine waitForFileLine() throws Exception {
        // A one-element array lets the anonymous Check hand the found line back.
        final FileMessageLine[] found = new FileMessageLine[1];
        waitFor("a file line", new Check() {
            public boolean ok() {
                // Searches from the newest child backwards for a file line not yet downloaded, so
                // lines already fetched by earlier tests are skipped.
                for (int i = chat().getChildren().size() - 1; i >= 0; i--) {
                    Object item = chat().getChildren().elementAt(i);
                    if (item instanceof FileMessageLine && !((FileMessageLine) item).isDownloaded()) {
                        found[0] = (FileMessageLine) item;
                        return true;
                    }
                }
                return false;
            }
        });
        openChat();
        // Up to twenty DOWN presses to bring the focus onto the found line.
        for (int i = 0; i < 20 && app.focused() != found[0]; i++) {
            app.pressKey(AppDriver.DOWN);
        }
        assertTrue("focus on the file line", app.focused() == found[0]);
        return found[0];
    }

    private static String middleSoftKey() throws Exception {
        Object bar = app.getScreens().getSoftKeys();
        Field labels = bar.getClass().getDeclaredField("keyLabels");
        labels.setAccessible(true);
        return ((String[]) labels.get(bar))[1];
    }

    private static PhotoPanel photo(FileMessageLine line) {
        return (PhotoPanel) field(FileMessageLine.class, "imageLine", line);
    }

    private static javax.microedition.lcdui.Image shown(AvatarItem item) {
        return (javax.microedition.lcdui.Image) field(AvatarItem.class, "avatarImage", item);
    }

    /**
     * Any failure, such as a missing field, becomes an AssertionError, so callers need no checked
     * exceptions.
     */
    private static Object field(Class type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String download() {
        return UiToolkit.getInstance().lookup("%TXT_DOWNLOAD%");
    }

    static byte[] jpeg(int w, int h) throws Exception {
        // Pixel values are derived from x and y so the image is not a single flat colour; ImageIO
        // then encodes it as JPEG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws Exception {
        // The stream is closed in finally even when writing fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4 KB chunks until read reports the end of the stream; the stream is closed
            // in finally either way.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
