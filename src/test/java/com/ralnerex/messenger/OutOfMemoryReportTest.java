/*
 * Starts the app under the emulator, waits for its key-test warning, then calls the canvas's
 * out-of-memory report directly. It checks the whole path from there: the controller is released,
 * an alert with the expected title naming the phone profile becomes current, its Download opens a
 * page whose address ends with that profile name, and the MIDlet stops being the current one.
 * Opened addresses are captured in the list AppDriver.recordOpenedUrls returns.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.ScreenId;

/**
 * The report a phone without enough memory shows: when the start runs out of memory, the
 * program lets go of what it built and shows an alert whose Download opens the page of the
 * previous version, naming the phone, and closes the program.
 */
public class OutOfMemoryReportTest {

    private static AppDriver app;
    /**
     * Set up during class initialization, before startApp runs, so every address the app asks to
     * open is already captured; the test reads only the first one.
     */
    private static final List<String> requestedUrls = AppDriver.recordOpenedUrls();

    @BeforeClass
    public static void startApp() throws Exception {
        app = AppDriver.start();
        app.waitForScreen(ScreenId.KEYTEST_WARNING, 30000L);
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void downloadOpensThePreviousVersionForThisPhoneAndCloses() throws Exception {
        // Kept so the end of the test can see that this MIDlet is no longer the current one.
        AppMIDlet midlet = AppMIDlet.getInstance();
        // what AppCanvas.initialize does when it catches an OutOfMemoryError
        app.getController().getCanvas().showOutOfMemoryAlert();
        assertTrue(!AppController.isCreated());

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The alert may become current after the call returns, so this polls every 50 ms for up to
        // 5 s; the assertion below then names whatever screen was shown instead.
        long shown = System.currentTimeMillis() + 5000L;
        while (!(display.getCurrent() instanceof Alert) && System.currentTimeMillis() < shown) {
            Thread.sleep(50L);
        }
        Displayable current = display.getCurrent();
        assertTrue(String.valueOf(current), current instanceof Alert);
        assertEquals("Out of Memory", current.getTitle());
        // The check is indexOf > 0 rather than >= 0, so the phone-type text must come after other
        // text in the alert, not at its very start.
        assertTrue(((Alert) current).getString(), ((Alert) current).getString().indexOf("Phone type: "
                + AppController.getDeviceInfo().getDeviceProfileName()) > 0);
        Command download = command(current, "Download");
        assertNotNull(command(current, "Exit"));

        display.commandAction(download, current);
        String url = waitForUrl();
        assertEquals("http://get.examplechat.example/index.php?&v=0.94&reason=oom&dev="
                + AppController.getDeviceInfo().getDeviceProfileName(), url);
        // and the program closes
        long end = System.currentTimeMillis() + 5000L;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Displayable keeps its commands behind a non-public getCommands returning a Vector, so the
     * method is reached by reflection. The first command whose label matches is returned, or null
     * if none matches.
     */
    private static Command command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Enumeration e = ((Vector) commands.invoke(screen)).elements(); e.hasMoreElements();) {
            Command command = (Command) e.nextElement();
            if (label.equals(command.getLabel())) {
                return command;
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms and returns the first recorded address; after about 5 s with the list
     * still empty it fails. The list is read under its own lock because the app may be adding to
     * it at the same time.
     */
    private static String waitForUrl() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000L;
        while (true) {
            synchronized (requestedUrls) {
                if (!requestedUrls.isEmpty()) {
                    return requestedUrls.get(0);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the alert asked to open no page");
            }
            Thread.sleep(50L);
        }
    }
}
