package com.ralnerex.messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import gatewaystub.Gateway;
import unnamed.MainScreen;
import unnamed.ScreenId;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside the test JVM, with its record stores
 * in memory and its AppServer and ResourceURL pointing at a gateway stand-in on loopback, and
 * drives it as a user would: with key presses, while watching the screen the program shows.
 * The device, the MIDlet and the program's singletons live once per JVM, so a test class starts
 * one app and a new JVM is needed for a fresh one.
 */
public final class AppDriver {

    /** Key codes of MicroEmulator's default device. */
    public static final int LEFT_SOFT_KEY = -6;
    public static final int RIGHT_SOFT_KEY = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;

    private static AppDriver running;

    private final Gateway gateway;

    private AppDriver(Gateway gateway) {
        this.gateway = gateway;
    }

    /** Starts the gateway stand-in and the MIDlet, and waits until the program has built its screens. */
    public static synchronized AppDriver start() throws Exception {
        if (running != null) {
            throw new IllegalStateException("the app runs once per JVM");
        }
        Gateway gateway = new Gateway(0, 0, null);
        gateway.start();
        File jad = writeJad(gateway.getSocketPort(), gateway.getResourcePort());
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(),
                AppMIDlet.class.getName() });
        running = new AppDriver(gateway);
        long end = System.currentTimeMillis() + 30000L;
        while (!AppController.isCreated() || AppController.getInstance2().getViewManager() == null
                || running.currentScreen() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get past its splash screen");
            }
            Thread.sleep(50L);
        }
        // The splash stays at least 500 ms after the program is ready; keys before its end are lost.
        Thread.sleep(1000L);
        return running;
    }

    private static File writeJad(int socketPort, int resourcePort) throws IOException {
        File jad = File.createTempFile("messenger", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        try {
            out.write("MIDlet-1: ralneRex,," + AppMIDlet.class.getName() + "\n");
            out.write("MIDlet-Name: ralneRex\n");
            out.write("MIDlet-Vendor: ralneRex\n");
            out.write("MIDlet-Version: 3.3\n");
            out.write("MicroEdition-Configuration: CLDC-1.1\n");
            out.write("MicroEdition-Profile: MIDP-2.0\n");
            out.write("AppServer: 127.0.0.1:" + socketPort + "\n");
            out.write("ResourceURL: http://127.0.0.1:" + resourcePort + "\n");
        } finally {
            out.close();
        }
        return jad;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public AppController getController() {
        return AppController.getInstance2();
    }

    public MainScreen getScreens() {
        return getController().getViewManager();
    }

    /** The screen the program shows now, or null while it shows none. */
    public ScreenId currentScreen() {
        return getScreens().getCurrentScreen();
    }

    /** Waits until the program shows one of the given screens and returns it. */
    public ScreenId waitForScreen(ScreenId[] wanted, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        ScreenId current;
        do {
            current = currentScreen();
            for (int i = 0; i < wanted.length; i++) {
                if (wanted[i] == current) {
                    return current;
                }
            }
            Thread.sleep(50L);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("waited " + timeoutMillis + " ms for " + java.util.Arrays.asList(wanted)
                + ", the app shows " + current);
    }

    public ScreenId waitForScreen(ScreenId wanted, long timeoutMillis) throws InterruptedException {
        return waitForScreen(new ScreenId[] { wanted }, timeoutMillis);
    }

    /** Presses and releases a key on the device, as its keypad would. */
    public void pressKey(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(50L);
        display.keyReleased(keyCode);
        Thread.sleep(100L);
    }

    public void stop() {
        gateway.stop();
    }
}
