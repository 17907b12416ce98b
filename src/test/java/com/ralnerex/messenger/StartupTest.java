/*
 * Drives the program through its first-start screens with one AppDriver that every test shares; it
 * is started once before the tests and stopped after them. The tests run in name order. t1 only
 * waits for the soft-key warning. t2 then walks the key test to the language list and checks the
 * saved soft keys and the preselected language.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DropDownItem;
import unnamed.OptionMenu;
import unnamed.ScreenId;
import unnamed.TextItem2;

/**
 * First start on a new device: after the splash the program has the user find the soft keys,
 * tests the connection to the gateway and offers the languages the gateway has.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    private static AppDriver app;

    @BeforeClass
    public static void startApp() throws Exception {
        app = AppDriver.start();
    }

    @AfterClass
    public static void stopApp() {
        // If AppDriver.start() threw in startApp, app is still null, so the stop is skipped.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void t1_firstStartAsksForTheSoftKeys() throws Exception {
        app.waitForScreen(ScreenId.KEYTEST_WARNING, 30000L);
    }

    @Test
    public void t2_keyTestAndConnectionTestLeadToTheLanguageList() throws Exception {
        // Waits for the warning again so this test does not depend on t1 having run first.
        app.waitForScreen(ScreenId.KEYTEST_WARNING, 30000L);
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.KEYTEST_LEFT, 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.KEYTEST_RIGHT, 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.LANG, 30000L);

        AppSettings settings = app.getController().getSettings();
        // The keys pressed on the key-test screens must be the ones saved as the soft keys.
        assertEquals(AppDriver.LEFT_SOFT_KEY, settings.getLeftSoftKey());
        assertEquals(AppDriver.RIGHT_SOFT_KEY, settings.getRightSoftKey());
        DropDownItem languages = (DropDownItem) app.getScreens().getScreenState(ScreenId.LANG).getContent()
                .findChildByName("language");
        OptionMenu offered = languages.getDropList();
        // The drop list's items are found by their index used as a name, so the selected index
        // names the item whose text must be English.
        assertEquals("English", ((TextItem2) offered.findChildByName(String.valueOf(offered.getSelectedIndex()))).getText());
    }
}
