/*
 * Starts the app as if the phone's gallery had launched it with a share deep link for one JPEG,
 * with bob signed in as a peer. Three steps follow that must run in name order. Sharing with bob
 * uploads the exact bytes and opens the chat on the file line. A deleted photo gives the
 * unable-to-share notice. After logout, a restart and a master sign-in, the link still offers
 * sharing. A temporary home becomes user.home, so MicroEmulator's JSR-75 file system finds the
 * picture under root c.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Contact;
import unnamed.ContactListView;
import unnamed.FileMessageLine;
import unnamed.MessageDialog;
import unnamed.TreeNode;
import unnamed.TreeNode3;

/**
 * Sharing a gallery photo: the platform starts the program with the system property NokiaDeepLink
 * "action=share&file=…" (as MicroEmulator passes a -D of the JVM to the MIDlet), so it runs in share
 * mode. It needs its own start, hence its own class beside PhotoTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoShareTest {

    private static final String ME = "carol@share.example";

    private static AppDriver app;
    private static PeerClient bob;
    private static File shared;
    private static byte[] picture;

    @BeforeClass
    public static void startShared() throws Exception {
        // createTempFile then delete reserves a unique name, which mkdirs then turns into a
        // directory.
        File home = File.createTempFile("sharehome", "");
        home.delete();
        File images = new File(home, ".microemulator/filesystem/c/images");
        images.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        picture = PhotoTest.jpeg(80, 60);
        shared = new File(images, "holiday.jpg");
        PhotoTest.write(shared, picture);
        System.setProperty("user.home", home.getAbsolutePath());
        // the gallery hands over the path as the phone writes it
        System.setProperty("NokiaDeepLink", "action=share&file=c\\images\\holiday.jpg");
        // Must come before AppDriver.start so the emulator loads the JSR-75 file system.
        AppDriver.addEmulatorArgs("--impl", "org.microemu.cldc.file.FileSystem");

        app = AppDriver.start();
        bob = PeerClient.connect(app);
        bob.login("MSN", "bob@share.example", "pw");
        app.finishFirstRun();
        app.signInWithNetwork("MSN", ME, "pw");
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void t1_theChatKeySharesThePhotoWithTheContact() throws Exception {
        selectBob();
        // Slot 1 of the soft-key bar is the middle key; with bob selected in share mode it must
        // read Share.
        assertEquals(UiToolkit.getInstance().lookup("%TXT_SHARE%"), softKey(1));
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 10000L);
        // Integer division rounds the size down: a picture of 1500 bytes shows as 1kB.
        assertEquals("Share this image (" + picture.length / 1024 + "kB)",
                ((MessageDialog) app.dialog()).getBodyLabel().getText());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);

        // The event bob gets carries "#file " plus the upload's address, and fetching that address
        // must give back the very bytes of the shared file.
        PeerClient.Event line = bob.waitForEvent(3, "from", ME, 10000L);
        String msg = line.get("msg");
        assertTrue(msg, msg.startsWith("#file http://"));
        assertArrayEquals(picture, PhotoTest.fetch(msg.substring("#file ".length())));
        // the chat with bob opens on the shared picture
        assertTrue(String.valueOf(app.focused()), app.focused() instanceof FileMessageLine);
    }

    @Test
    public void t2_aPhotoThatIsGoneCannotBeShared() throws Exception {
        assertTrue(shared.delete());
        selectBob();
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("sendfailed", 10000L);
        assertEquals(UiToolkit.getInstance().lookup("%TXT_UNABLE_TO_SHARE%"),
                ((MessageDialog) app.dialog()).getBodyLabel().getText());
    }

    @Test
    public void t3_theLinkStillSharesAfterASignInWithoutSavedSession() throws Exception {
        // after t2's notice, with the photo back: Logout, and the next start asks for the sign-in
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        PhotoTest.write(shared, picture);
        Map<String, String> master = app.getGateway().received("ea_create").get(0);
        app.chooseOption(AppDriver.LEFT_SOFT_KEY, "%TXT_LOGOUT%");
        app.restart();
        app.signInMaster(master.get("e_user"), master.get("e_password"));
        selectBob();
        assertEquals(UiToolkit.getInstance().lookup("%TXT_SHARE%"), softKey(1));
        app.pressKey(AppDriver.FIRE);
        app.waitForDialog("fileimageok", 10000L);
    }

    /** Goes to the contacts tab (LEFT moves through the tabs), then moves the list's selection onto bob. */
    private static void selectBob() throws Exception {
        // Up to six LEFT presses to reach the tab named contactstree, then up to twenty steps,
        // where FIRE opens a closed group node and DOWN moves on otherwise. The selection is read
        // under the controller's lock while the app may be changing it.
        for (int i = 0; i < 6 && !"contactstree".equals(app.getScreens().getRootTree().getSelectedTab().getName()); i++) {
            app.pressKey(AppDriver.LEFT);
        }
        for (int i = 0; i < 20; i++) {
            TreeNode selected;
            synchronized (AppController.getLock()) {
                ContactListView list = app.getScreens().getContactsList();
                selected = list == null ? null : list.getSelectedItem();
            }
            if (selected instanceof Contact && "bob@share.example".equals(((Contact) selected).getLoginName())) {
                return;
            }
            if (selected instanceof TreeNode3 && !((TreeNode3) selected).isOpen()) {
                app.pressKey(AppDriver.FIRE);
            } else {
                app.pressKey(AppDriver.DOWN);
            }
        }
        throw new AssertionError("bob is not in the contact list");
    }

    /**
     * keyLabels is a private array of the soft-key bar, read by reflection; slot is an index into
     * it.
     */
    private static String softKey(int slot) throws Exception {
        Object bar = app.getScreens().getSoftKeys();
        Field labels = bar.getClass().getDeclaredField("keyLabels");
        labels.setAccessible(true);
        return ((String[]) labels.get(bar))[slot];
    }
}
