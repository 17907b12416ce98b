/*
 * Tests the extras a new user meets after signing in with an IM network account: the tip and
 * survey sent at sign-in, the ad row and the link it opens, the promo tab, and the SMS invitation.
 * Every test drives one shared app that is started once, so the name-ascending method order
 * matters and each test starts on the screen the one before left. The gateway is primed before
 * sign-in, and afterwards the tests read back what it received and what the device was asked to
 * open.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AdLocation;
import unnamed.AdManager;
import unnamed.AdView;
import unnamed.CardSwitcher;
import unnamed.InputItem;
import unnamed.ScreenId;
import unnamed.TabBar;

/**
 * The extras around the contact list of a new user who signed in with an IM account: the tip and
 * the survey asked for at sign-in, the ad row and its link, the promo tab, and the SMS invitation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsAndExtrasTest {

    private static final String SURVEY = "http://127.0.0.1/survey";
    private static final String TIP = "Did you know? Fire on a contact opens the chat.";

    /**
     * Shared by every test in the class, because the app can run only once per JVM.
     */
    private static AppDriver app;
    /** The URLs the program asked the device to open. */
    private static final List<String> opened = AppDriver.recordOpenedUrls();

    /**
     * Tip and survey must be set on the gateway before sign-in, since the program asks for them
     * when it signs in.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        app = AppDriver.start();
        app.getGateway().setTip(TIP);
        app.getGateway().setSurvey(SURVEY);
        app.finishFirstRun();
        app.signInWithNetwork("MSN", "extras1", "pass1");
    }

    @AfterClass
    public static void stopApp() {
        // Null when start() threw, so the teardown must not fail as well.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Polls every 50 ms until the check passes or the time is up; the error names the screen and
     * dialog shown, to say where the app got stuck.
     */
    private static void waitFor(String what, long timeoutMillis, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + timeoutMillis + " ms for " + what + "; the app shows "
                        + app.currentScreen() + " with dialog '" + app.currentDialog() + "'");
            }
            Thread.sleep(50L);
        }
    }

    /**
     * Unlike Runnable, it may throw checked exceptions from the app's accessors.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    @Test
    public void t1_signInShowsTheTipAndKeepsTheSurvey() throws Exception {
        // the tip is a notice that closes by itself
        app.waitForDialogShown("dyk", 0, 10000L);
        // After sign-in the controller reports the survey URL as its display name and a fixed
        // title as its secondary name.
        assertEquals(SURVEY, app.getController().getDisplayName());
        assertEquals("Stand-in survey", app.getController().getSecondaryName());
    }

    @Test
    public void t2_theAdRowOpensItsLink() throws Exception {
        final AdManager ads = app.getController().getLayout();
        waitFor("an ad in the contact list", 40000L, new Check() {
            public boolean done() {
                return ads.getAdModel(AdLocation.PRIMARY) != null;
            }
        });
        // The first banner request asked for PNG and sent no area parameter.
        Map<String, String> request = app.getGateway().received("get_banner").get(0);
        assertEquals("png", request.get("e_format"));
        assertNull(request.get("e_area"));
        // At most five UP presses to reach the ad row; the assert below fails if it was never
        // selected.
        for (int i = 0; i < 5 && !(app.getScreens().getContactsList().getSelectedItem() instanceof AdView); i++) {
            app.pressKey(AppDriver.UP);
        }
        assertTrue(app.getScreens().getContactsList().getSelectedItem() instanceof AdView);
        app.pressKey(AppDriver.FIRE);
        waitFor("the ad's link to open", 5000L, new Check() {
            public boolean done() {
                // The list is filled on another thread, so it is read under its own lock.
                synchronized (opened) {
                    return !opened.isEmpty();
                }
            }
        });
        // FIRE on the ad opens the gateway's resource page while the contact list stays in front.
        assertEquals("http://127.0.0.1:" + app.getGateway().getResourcePort() + "/standin.html", opened.get(0));
        assertEquals(ScreenId.TAB, app.currentScreen());
    }

    @Test
    public void t3_thePromoTabIsNewOnTheFirstStartAndCloses() throws Exception {
        TabBar tabs = app.getScreens().getRootTree();
        CardSwitcher promo = (CardSwitcher) tabs.findTab("xmspromo");
        assertNotNull("the promo tab on the first start", promo);
        // The promo tab sits directly after the contacts tab.
        assertEquals(tabs.indexOfTab("contactstree") + 1, tabs.indexOfTab("xmspromo"));
        assertTrue("flagged as new", promo.isAlert());
        // No bound on the presses; this relies on the promo tab being reachable to the right.
        while (tabs.getSelectedTab() != promo) {
            app.pressKey(AppDriver.RIGHT);
        }
        assertTrue(app.getScreens().isMainPanel("xms_promo"));
        // The right soft key on the promo panel removes the tab for good, while the contacts tab
        // stays.
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertNull(tabs.findTab("xmspromo"));
        assertNotNull(tabs.findTab("contactstree"));
    }

    /** Options, then "SMS a friend" (the second entry with an empty list), opens the SMS panel. */
    private static void openSmsPanel() throws Exception {
        // Moves left back to the contacts tab, whichever tab an earlier test left selected.
        TabBar tabs = app.getScreens().getRootTree();
        while (tabs.getSelectedTab() != tabs.findTab("contactstree")) {
            app.pressKey(AppDriver.LEFT);
        }
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.pressKey(AppDriver.DOWN);
        app.pressKey(AppDriver.FIRE);
        assertTrue(app.getScreens().isMainPanel("send_sms"));
    }

    @Test
    public void t5_smsAFriendSendsTheInvitation() throws Exception {
        // Cleared so the assertion below sees only this test's message.
        org.microemu.cldc.sms.Connection.SENT.clear();
        openSmsPanel();
        app.focus("number");
        app.enterText("+31 6 1234 5678 ");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("smsok", 5000L);
        assertEquals("[sms://+31 6 1234 5678|Chat with me on ralneRex on your phone.]",
                org.microemu.cldc.sms.Connection.SENT.toString());
        assertTrue(app.getScreens().isMainPanel("contactstree_main"));
        // Closes the confirmation; no dialog is left afterwards.
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals("", app.currentDialog());
    }

    @Test
    public void t6_smsWithoutNumberOrRefusedSaysSo() throws Exception {
        org.microemu.cldc.sms.Connection.SENT.clear();
        openSmsPanel();
        // The text is set on the item directly, so no editor round trip is needed for each case.
        InputItem number = (InputItem) app.getScreens().findMainItem("send_sms").findChildByName("number");
        // A blank number is refused before any sending and brings up the details dialog.
        number.setText(" ");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("details", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertTrue(app.getScreens().isMainPanel("send_sms"));

        // Makes the device's SMS sending fail; the finally block resets it so later tests can send
        // again.
        org.microemu.cldc.sms.Connection.failing = true;
        try {
            number.setText("0612345678");
            app.pressKey(AppDriver.LEFT_SOFT_KEY);
            app.waitForDialog("smsfailed", 5000L);
        } finally {
            org.microemu.cldc.sms.Connection.failing = false;
        }
        assertTrue(org.microemu.cldc.sms.Connection.SENT.isEmpty());
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }
}
