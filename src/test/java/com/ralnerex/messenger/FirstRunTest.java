package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DeviceProfile;
import unnamed.DropDownItem;
import unnamed.MessageDialog;
import unnamed.RecordStoreUtil;
import unnamed.ScreenId;
import unnamed.StyledPanel;
import unnamed.UiComponent;

/**
 * First start: the connection test and its retry, the language list (and its hidden key code for
 * the HTTP host), the download of the language pack and its failure, and the network list that
 * follows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {

    private static AppDriver app;

    @BeforeClass
    public static void startApp() throws Exception {
        app = AppDriver.start();
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    private static DropDownItem languageList() {
        return (DropDownItem) app.getScreens().getScreenState(ScreenId.LANG).getContent().findChildByName("language");
    }

    @Test
    public void t1_connectionTestFailsWithoutTheResourceHostAndRetries() throws Exception {
        app.getGateway().setUnavailable("/languages/");
        app.waitForScreen(ScreenId.KEYTEST_WARNING, 30000L);
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.KEYTEST_LEFT, 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.KEYTEST_RIGHT, 5000L);
        app.pressKey(AppDriver.RIGHT_SOFT_KEY);
        app.waitForScreen(ScreenId.CT_FAILED, 30000L);
        assertFalse(app.getController().getSettings().isConnectionTested());

        app.getGateway().setUnavailable(null);
        // Retry is the middle soft key
        app.pressKey(AppDriver.FIRE);
        app.waitForScreen(ScreenId.LANG, 30000L);
        // the list offers each language of the matrix once, also after the failed try
        assertEquals(2, languageList().getDropList().getChildren().size());
    }

    @Test
    public void t2_failedLanguageDownloadReturnsToTheListAndKeepsNothing() throws Exception {
        app.getGateway().setUnavailable("/languages/");
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("confirmlanguage", 5000L);
        // the dialog names the chosen language
        MessageDialog confirm = (MessageDialog) app.dialog();
        assertTrue(confirm.getBodyLabel().getText(), confirm.getBodyLabel().getText().startsWith("English."));
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("languagefailed", 30000L);
        assertEquals(ScreenId.LANG, app.currentScreen());
        assertNull(RecordStoreUtil.loadBytes("language.txt"));
        assertFalse(app.getController().getSettings().isConnectionTested());
        app.getGateway().setUnavailable(null);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
    }

    @Test
    public void t3_installedLanguagePackIsStoredAndLeadsToTheNetworkList() throws Exception {
        app.waitForScreen(ScreenId.LANG, 5000L);
        // the hidden code on the language list: the connection goes over HTTP from now on
        int[] code = { '#', '4', '8', '8', '7', '#' };
        for (int i = 0; i < code.length; i++) {
            app.pressKey(code[i]);
        }
        assertEquals(ScreenId.LANG, app.currentScreen());
        // the second language of the list
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.DOWN);
        app.pressKey(AppDriver.FIRE);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForDialog("confirmlanguage", 5000L);
        app.pressKey(AppDriver.LEFT_SOFT_KEY);
        app.waitForScreen(ScreenId.SELECT_NETWORK, 30000L);
        // the screens read in the new language at once
        assertEquals("Netzwerk", app.getScreens().getScreenState(ScreenId.SELECT_NETWORK).getTitle());

        byte[] pack = RecordStoreUtil.loadBytes("language.txt");
        assertNotNull(pack);
        String text = new String(pack, "UTF-8");
        assertTrue(text.indexOf("%TXT_SIGNIN%") >= 0);
        AppSettings settings = app.getController().getSettings();
        assertTrue(settings.isConnectionTested());
        assertEquals(DeviceProfile.getBuildNumber(), settings.getBuildNumber());
        assertEquals("de_DE", settings.getLanguage());

        // a new user picks the network of the account to sign in with: the served ones, Facebook
        // Connect first, XMS never
        StyledPanel list = (StyledPanel) app.getScreens().getScreenState(ScreenId.SELECT_NETWORK).getContent();
        Vector offered = new Vector();
        for (int i = 0; i < list.getChildren().size(); i++) {
            UiComponent child = (UiComponent) list.getChildren().elementAt(i);
            if (child.getName().startsWith("provider_")) {
                offered.addElement(child.getName().substring(9));
            }
        }
        assertEquals("[FBCONNECT, MSN, Yahoo, AIM, GTalk, ICQ, Hyves]", offered.toString());
        assertEquals("provider_FBCONNECT", app.focused().getName());

        app.getController().ensureCommunicator();
        assertEquals(1, app.getController().getCommunicator().getTransport());
        app.getController().shutdownConnection();
    }
}
