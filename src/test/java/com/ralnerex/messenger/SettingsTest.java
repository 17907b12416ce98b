/*
 * Checks the general settings, the message and nudge alerts, Help, About with its connection
 * details, update check and feedback, and the log console, all in one emulated app started once on
 * a device class that counts vibrations. A peer client on the same gateway sends the messages and
 * nudges that should make the phone vibrate. Tests run in name order and share the static app,
 * peer and whatever t2 changes, so t1 must come before vibration is switched off and t5 starts on
 * the settings screen t4 left open. The helpers poll with deadlines, count red screen pixels, or
 * take matching URLs from the recorded open requests.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.CheckBoxItem;
import unnamed.RecordStoreUtil;
import unnamed.ScreenId;
import unnamed.TextItem2;

/**
 * The general settings, the sound and vibration alerts, Help, About with its hidden connection
 * details, update check and feedback, and the log console, on a phone that can vibrate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * Negative key codes for pressKey: t2 presses LEFT on the sound item, which the asserts show
     * ends at volume 9, and openAbout presses RIGHT to step through the settings panels.
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    /**
     * The character code of '#' doubles as its key code for pressKey.
     */
    private static final int POUND = '#';
    /**
     * The gateway offers this URL in startApp, and t4 waits for the app to ask to open it.
     */
    private static final String UPDATE_URL = "http://127.0.0.1/newer-client.jad";

    private static AppDriver app;
    private static PeerClient peer;
    private static String peerHash;
    /**
     * Set up when the class loads, before startApp, so every URL the app asks to open during the
     * class is kept; waitForUrl removes each entry it matches, so one request cannot satisfy two
     * waits.
     */
    private static final List<String> requestedUrls = AppDriver.recordOpenedUrls();

    @BeforeClass
    public static void startApp() throws Exception {
        // The device class is a start argument, so it has to be added before AppDriver.start.
        AppDriver.addEmulatorArgs("--device", VibratingDevice.class.getName());
        app = AppDriver.start();
        // the server has a newer client to offer at this start
        app.getGateway().setUpdate(UPDATE_URL);
        peer = PeerClient.connect(app);
        // The returned hash goes into the e_hash field of every request the peer sends later.
        peerHash = peer.login("MSN", "friend@example.com", "secret");
        app.finishFirstRun();
        app.signInWithNetwork("MSN", "me@example.com", "secret");
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void t1_messageAndNudgeSoundAndVibrate() throws Exception {
        // the shipped sounds are valid MIDI files
        Sequence message = MidiSystem.getSequence(getClass().getResourceAsStream("/message.mid"));
        Sequence buzz = MidiSystem.getSequence(getClass().getResourceAsStream("/buzz.mid"));
        // A tick length above zero means each file parsed into a sequence that has some length.
        assertTrue(message.getTickLength() > 0 && buzz.getTickLength() > 0);

        // the stored (here the default) alert settings are in force before Settings was ever opened
        int before = VibratingDevice.getVibrations();
        peer.request("e_action=send_message;e_hash=" + peerHash + ";e_user=me@example.com;e_message=hello");
        waitForVibrations(before + 1);
        peer.request("e_action=buzz;e_hash=" + peerHash + ";e_user=me@example.com");
        waitForVibrations(before + 2);
    }

    @Test
    public void t2_settingsChangeShowsAtOnceAndIsStored() throws Exception {
        // Fetched once and read again after the panel closes, so the asserts show the change
        // reached this live object rather than a copy made later.
        AppSettings settings = app.getController().getSettings();
        assertFalse(settings.isHideOfflineContacts());
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.SETTINGS, 5000L);
        app.focus("sound");
        // LEFT lowers the focused sound value; the stored value checked below is 9.
        app.pressKey(LEFT);
        app.focus("hideoffline");
        app.pressKey(AppDriver.FIRE);
        app.focus("customColor");
        // FIRE opens the colour choice, DOWN moves one entry and FIRE confirms, which gives the
        // value 1 asserted below.
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.DOWN);
        app.pressKey(AppDriver.FIRE);
        app.focus("vibra");
        // The box must start checked, so the FIRE that follows unchecks it and vibration ends up
        // false.
        assertTrue(((CheckBoxItem) app.focused()).isBoxChecked());
        app.pressKey(AppDriver.FIRE);
        // Leaving with the left soft key is what should apply the changes; everything below is
        // checked back on the main screen.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);

        assertFalse(settings.isVibraEnabled());
        assertTrue(settings.isHideOfflineContacts());
        assertEquals(1, settings.getCustomColor());
        assertEquals(9, settings.getSoundVolume());
        // shown at once: the list hides offline contacts, the colours are the second theme's,
        // and a message no longer vibrates
        assertTrue(app.getScreens().getContactsList().isHidingOffline());
        assertEquals(1, UiToolkit.getInstance().getVariant());
        int before = VibratingDevice.getVibrations();
        peer.request("e_action=send_message;e_hash=" + peerHash + ";e_user=me@example.com;e_message=again");
        // An absent vibration gives nothing to poll for, so a fixed 1.5 s wait is used before the
        // count is compared unchanged.
        Thread.sleep(1500L);
        assertEquals(before, VibratingDevice.getVibrations());
        // and kept for the next start
        String stored = new String(RecordStoreUtil.loadBytes("settings16"), "UTF-8");
        assertTrue(stored, stored.indexOf("<vibra value=\"false\"") >= 0);
        assertTrue(stored, stored.indexOf("<hideoffl value=\"true\"") >= 0);
        assertTrue(stored, stored.indexOf("<customColor value=\"1\"") >= 0);
        assertTrue(stored, stored.indexOf("<sound value=\"9\"") >= 0);
    }

    @Test
    public void t3_helpFromTheContactList() throws Exception {
        // Starts from the main screen that t2 returned to.
        app.waitForScreen(ScreenId.MAIN, 5000L);
        // Options: ..., Help, Logout, and no Minimize (no background running, no push here)
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // The UP presses are counted against the option list in the comment above; any change to
        // that list's length or order changes which entry FIRE opens.
        app.pressKey(AppDriver.UP);
        app.pressKey(AppDriver.UP);
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.HELP_PANEL, 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.MAIN, 5000L);
    }

    @Test
    public void t4_aboutShowsConnectionDetailsOfferUpdateAndFeedback() throws Exception {
        openAbout();
        // The same text item is read again after the key presses, so the asserts see its live
        // text.
        TextItem2 text = (TextItem2) app.getScreens().findItem("aboutpanel").findChildByName("text");
        String about = text.getText();
        // Three '#' presses add the connection line with the gateway's socket port; three more
        // must bring back exactly the original text.
        pressPound(3);
        assertTrue(text.getText(), text.getText().indexOf("Connection: SOCKET\nServer: 127.0.0.1:"
                + app.getGateway().getSocketPort()) >= 0);
        pressPound(3);
        assertEquals(about, text.getText());

        // Options > Check for updates: the server's check answer offered a newer client
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        // '1' picks the first entry of the Options menu, which the comment above names as the
        // update check.
        app.pressKey('1');
        app.waitForDialog("updatemessage", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        waitForUrl(UPDATE_URL);

        app.focus("feedbackbutton");
        app.pressKey(AppDriver.FIRE);
        // Matched by prefix, then the whole URL is checked for the settings language in
        // IM_client_lang and for IM_ebuddyid with the username at its very end.
        String feedback = waitForUrl("http://www.feedback.example/feedback/im.php?IM_platform=J2ME");
        assertTrue(feedback, feedback.indexOf("&IM_client_lang=" + app.getController().getSettings().getLanguage()) > 0);
        assertTrue(feedback, feedback.endsWith("&IM_ebuddyid=" + app.getController().getAccount().getUsername()));
    }

    @Test
    public void t5_secretCodeOnTheAboutTextTogglesTheLogConsole() throws Exception {
        openAbout();
        app.focus("text");
        // The baseline is taken with the console hidden; showing it must add red pixels and hiding
        // it must return exactly to the baseline, so nothing else on the screen may change in
        // between.
        int before = redPixels();
        typeCode();
        assertTrue(redPixels() > before);
        typeCode();
        assertEquals(before, redPixels());
    }

    private static void openAbout() throws Exception {
        // Settings is opened only when not already showing, so the call also works when t4 left
        // the screen open.
        if (app.currentScreen() != ScreenId.SETTINGS) {
            app.pressKey(AppDriver.RIGHT_SOFT_KEY);
            app.waitForScreen(ScreenId.SETTINGS, 5000L);
        }
        // At most six RIGHT presses, stopping as soon as the about panel shows; the assert fails
        // if six are not enough.
        for (int i = 0; i < 6 && !app.getScreens().isSettingsPanel("aboutpanel"); i++) {
            app.pressKey(RIGHT);
        }
        assertTrue(app.getScreens().isSettingsPanel("aboutpanel"));
    }

    private static void typeCode() throws Exception {
        app.pressKey(POUND);
        app.pressKey('5');
        app.pressKey('6');
        app.pressKey('4');
        app.pressKey(POUND);
        // Gives the console time to show or hide before the screen is captured.
        Thread.sleep(300L);
    }

    private static void pressPound(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            app.pressKey(POUND);
        }
    }

    /** The red pixels of the screen as the device shows it now (the log console writes in red). */
    private static int redPixels() {
        // The display paints into a 240 by 320 off-screen image, which is then read back as packed
        // RGB ints.
        Image shot = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(shot.getGraphics());
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
            // A pixel counts as red when its red channel is above 0xc0 and green and blue are
            // below 0x60: 0xff2020 counts, while 0xc0c0c0 does not, since a red of exactly 0xc0 is
            // not above the limit.
            if (r > 0xc0 && g < 0x60 && b < 0x60) {
                red++;
            }
        }
        return red;
    }

    private static void waitForVibrations(int count) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; the error reports the count actually reached.
        long end = System.currentTimeMillis() + 10000L;
        while (VibratingDevice.getVibrations() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the phone vibrated " + VibratingDevice.getVibrations() + " times, not " + count);
            }
            Thread.sleep(50L);
        }
    }

    private static String waitForUrl(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000L;
        while (true) {
            // Scanning and removing happen under the list's own lock, so a URL recorded meanwhile
            // cannot change the list during the loop.
            synchronized (requestedUrls) {
                for (int i = 0; i < requestedUrls.size(); i++) {
                    if (requestedUrls.get(i).startsWith(prefix)) {
                        // The first matching URL in recorded order is removed and returned, so a
                        // later wait for the same prefix needs a new request.
                        return requestedUrls.remove(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                // On timeout the message lists every URL still recorded, which helps tell a wrong
                // prefix from a missing request.
                throw new AssertionError("no request to open " + prefix + ", only " + requestedUrls);
            }
            Thread.sleep(50L);
        }
    }
}
