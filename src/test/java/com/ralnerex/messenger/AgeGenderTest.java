/*
 * Tests when the age, gender and rating prompt is offered, how Skip is withdrawn, how OK checks
 * and sends the form, and how the server's answer stops further prompts. The tests share one app
 * and run in name order: the first one signs in, and later ones continue on the prompt or tab
 * screen it leaves. They steer the due date by setting the settings' time and counter. The last
 * test calls AppController.updateAgeGenderRecord directly on a fresh AppSettings to walk through
 * its return values.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InputItem;
import unnamed.RadioGroupItem;
import unnamed.ScreenId;
import unnamed.StarRatingItem;
import unnamed.UiComponent;

/**
 * The age, gender and rating prompt for ad targeting: due two days after the first master sign-in,
 * then daily; skippable until the tenth time; OK sends the checked values and the server's answer
 * ends the prompts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgeGenderTest {

    /**
     * One hour in milliseconds, for shifting the recorded time.
     */
    private static final long HOUR = 3600000L;

    private static AppDriver app;

    /**
     * Only the first run is finished here; t1 does the sign-in so that it can set the time first.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        app = AppDriver.start();
        app.finishFirstRun();
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    private static AppSettings settings() {
        return app.getController().getSettings();
    }

    /**
     * The form inside the prompt screen's state, where the age, gender and ratings items are found
     * by name.
     */
    private static UiComponent form() {
        return app.getScreens().getScreenState(ScreenId.AGE_GENDER).getContent();
    }

    /**
     * Reads the labels straight from MainScreen's private soft-key bar via reflection; slot 0 is
     * the left soft key's label and slot 2 the right's.
     */
    private static String softKey(int slot) throws Exception {
        java.lang.reflect.Field bar = unnamed.MainScreen.class.getDeclaredField("softKeys");
        bar.setAccessible(true);
        Object keys = bar.get(app.getScreens());
        java.lang.reflect.Field labels = keys.getClass().getDeclaredField("keyLabels");
        labels.setAccessible(true);
        return ((String[]) labels.get(keys))[slot];
    }

    @Test
    public void t1_signInTwoDaysAfterTheFirstOffersThePromptWithSkip() throws Exception {
        // the first master sign-in was two days ago
        settings().setTime(AppController.currentTimeMillis() - 49 * HOUR);
        // Counter 0 with a time 49 hours back, just past the 48 hours that t5 shows the prompt
        // needs.
        settings().setCounter((byte) 0);
        app.submitNetworkSignIn("MSN", "agnes", "pass2");
        app.waitForScreen(ScreenId.AGE_GENDER, 30000L);
        assertEquals(1, settings().getCounter());
        assertEquals("Skip", softKey(2));

        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.TAB, 5000L);
        // Skipping sends nothing to the gateway.
        assertEquals(0, app.getGateway().received("targeting").size());
    }

    @Test
    public void t2_theTenthPromptCannotBeSkipped() throws Exception {
        // 25 hours back, more than a day, with the counter at 10.
        settings().setTime(AppController.currentTimeMillis() - 25 * HOUR);
        settings().setCounter((byte) 10);
        // Taken under the app's lock, as the program's own threads hold it when they change
        // screens.
        synchronized (AppController.getLock()) {
            // as at the next sign-in a day later
            ((MainController) app.getController().getUiManager()).offerAgeGender();
        }
        app.waitForScreen(ScreenId.AGE_GENDER, 5000L);
        assertEquals(10, settings().getCounter());
        assertEquals("OK", softKey(0));
        // At counter 10 there is no right label, and pressing that key leaves the prompt open.
        assertTrue(softKey(2) == null || softKey(2).length() == 0);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        assertEquals(ScreenId.AGE_GENDER, app.currentScreen());
    }

    @Test
    public void t3_okChecksEveryFieldBeforeSending() throws Exception {
        ((InputItem) form().findChildByName("age")).setText("120");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        assertEquals(ScreenId.AGE_GENDER, app.currentScreen());
        // All three fields end in state 1, so OK checks every field rather than stopping at the
        // first.
        assertEquals(1, ((InputItem) form().findChildByName("age")).getState());
        assertEquals(1, ((RadioGroupItem) form().findChildByName("gender")).getState());
        assertEquals(1, ((StarRatingItem) form().findChildByName("ratings")).getState());
        assertEquals(0, app.getGateway().received("targeting").size());
    }

    @Test
    public void t4_okSendsAgeGenderAndRatingAndTheAnswerEndsThePrompts() throws Exception {
        app.focus("age");
        app.enterText("34");
        app.focus("gender");
        // FIRE on the gender group picks the value that goes out as "M".
        app.pressKey(AppDriver.FIRE);
        app.focus("ratings");
        // Four RIGHT presses give a rating of 4.
        for (int i = 0; i < 4; i++) {
            app.pressKey(AppDriver.RIGHT);
        }
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.TAB, 5000L);
        List<Map<String, String>> sent = app.getGateway().received("targeting");
        assertEquals(1, sent.size());
        assertEquals("34", sent.get(0).get("e_age"));
        assertEquals("M", sent.get(0).get("e_gender"));
        assertEquals("4", sent.get(0).get("e_ratings"));
        long end = System.currentTimeMillis() + 5000L;
        // The counter turns -1 only once the server's answer arrives, after the screen change, so
        // it is polled.
        while (settings().getCounter() != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertEquals(-1, settings().getCounter());
        assertEquals(34, settings().getAge());
        // Once answered, the record is never due again.
        assertEquals(0, AppController.updateAgeGenderRecord(settings()));
    }

    @Test
    public void t5_thePromptIsDueAfterTwoDaysThenDailyUpToTen() {
        long now = AppController.currentTimeMillis();
        AppSettings s = new AppSettings();
        s.setCounter((byte) 0);
        s.setTime(now - 47 * HOUR);
        // At 47 hours it is not yet due, at 49 hours it is: the call returns 1 and raises the
        // counter to 1.
        assertEquals(0, AppController.updateAgeGenderRecord(s));
        s.setTime(now - 49 * HOUR);
        assertEquals(1, AppController.updateAgeGenderRecord(s));
        assertEquals(1, s.getCounter());
        // An immediate second call returns 0 again, and 25 hours later it returns 1 with the
        // counter at 2.
        assertEquals(0, AppController.updateAgeGenderRecord(s));
        s.setTime(s.getTime() - 25 * HOUR);
        assertEquals(1, AppController.updateAgeGenderRecord(s));
        assertEquals(2, s.getCounter());

        s.setCounter((byte) 10);
        s.setTime(now - 25 * HOUR);
        // With the counter at 10 it returns 2 each time, the case t2 shows without Skip, and the
        // counter no longer rises.
        assertEquals(2, AppController.updateAgeGenderRecord(s));
        assertEquals(2, AppController.updateAgeGenderRecord(s));
        assertEquals(10, s.getCounter());

        // A known age ends the prompts: the call returns 0 even when due.
        s.setAge(30);
        assertEquals(0, AppController.updateAgeGenderRecord(s));
    }
}
