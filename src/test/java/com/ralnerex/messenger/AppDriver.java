package com.ralnerex.messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import gatewaystub.Gateway;
import unnamed.AppCanvas;
import unnamed.MainScreen;
import unnamed.OptionMenu;
import unnamed.TextItem2;
import unnamed.PopupManager;
import unnamed.ScreenId;
import unnamed.UiComponent;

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
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    private static AppDriver running;

    private static final java.util.List<String> emulatorArgs = new java.util.ArrayList<String>();

    /**
     * The URLs the program asks the device to open from now on, oldest first; read it under its
     * own lock.
     */
    public static List<String> recordOpenedUrls() {
        final List<String> urls = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "the following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    synchronized (urls) {
                        urls.add(text.substring(text.indexOf(prefix) + prefix.length()));
                    }
                }
            }
        });
        return urls;
    }

    /** Arguments for MicroEmulator, given before start(): e.g. "--impl" and an extension class. */
    public static void addEmulatorArgs(String... args) {
        emulatorArgs.addAll(java.util.Arrays.asList(args));
    }

    private final Gateway gateway;

    private AppDriver(Gateway gateway) {
        this.gateway = gateway;
    }

    /** Starts the gateway stand-in and the MIDlet, and waits until the program has built its screens. */
    public static synchronized AppDriver start() throws Exception {
        return start("");
    }

    /** As start(), with more application properties for the JAD ("Name: value" lines). */
    public static synchronized AppDriver start(String jadLines) throws Exception {
        if (running != null) {
            throw new IllegalStateException("the app runs once per JVM");
        }
        Gateway gateway = new Gateway(0, 0, System.getProperty("gatewaystub.accounts"));
        gateway.start();
        File jad = writeJad(gateway.getSocketPort(), gateway.getResourcePort(), jadLines);
        java.util.List<String> args = new java.util.ArrayList<String>(emulatorArgs);
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(),
                AppMIDlet.class.getName()));
        Headless.main(args.toArray(new String[0]));
        running = new AppDriver(gateway);
        long end = System.currentTimeMillis() + 30000L;
        while (!AppController.isCreated() || AppController.getInstance2().getViewManager() == null
                || running.currentScreen() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get past its splash screen");
            }
            Thread.sleep(50L);
        }
        running.watchDialogs();
        running.waitPastSplash();
        return running;
    }

    /** The splash stays at least 500 ms after the program is ready; keys before its end are lost. */
    private void waitPastSplash() throws Exception {
        java.lang.reflect.Field state = AppCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        long end = System.currentTimeMillis() + 30000L;
        while (state.getInt(getController().getCanvas()) != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get past its splash screen");
            }
            Thread.sleep(50L);
        }
        Thread.sleep(100L);
    }

    private static File writeJad(int socketPort, int resourcePort, String jadLines) throws IOException {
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
            out.write(jadLines);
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

    /** The name of the dialog in front ("" when none shows). */
    public String currentDialog() {
        return getScreens().getBanner().firstItemText();
    }

    /** The dialog in front (a MessageDialog, NoticePanel or menu), or null when none shows. */
    public Object dialog() throws Exception {
        Object[] queues = { "highQueue", "lowQueue" };
        for (int i = 0; i < queues.length; i++) {
            java.lang.reflect.Field field = PopupManager.class.getDeclaredField((String) queues[i]);
            field.setAccessible(true);
            Vector queue = (Vector) field.get(getScreens().getBanner());
            if (!queue.isEmpty()) {
                return queue.firstElement();
            }
        }
        return null;
    }

    /**
     * Opens the menu of a soft key and picks the option with the label of the string key (e.g.
     * "%TXT_LOGOUT%"): DOWN until it is selected, then FIRE (the menu's Select).
     */
    public void chooseOption(int softKey, String textKey) throws Exception {
        String label = UiToolkit.getInstance().lookup(textKey);
        pressKey(softKey);
        for (int i = 0; i < 20; i++) {
            Object menu = dialog();
            if (menu instanceof OptionMenu) {
                OptionMenu options = (OptionMenu) menu;
                TextItem2 selected = (TextItem2) options.findChildByName(String.valueOf(options.getSelectedIndex()));
                if (selected != null && selected.getText().endsWith(label)) {
                    pressKey(FIRE);
                    return;
                }
            }
            pressKey(DOWN);
        }
        throw new AssertionError("no option " + label + " on " + currentScreen() + ", in front: " + dialog());
    }

    /** Waits until the dialog of the given name is in front. */
    public void waitForDialog(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!name.equals(currentDialog())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + timeoutMillis + " ms for dialog " + name + ", the app shows "
                        + currentScreen() + " with dialog '" + currentDialog() + "'");
            }
            Thread.sleep(50L);
        }
    }

    /** The names of the dialogs the program has put up since start, oldest first. */
    private final java.util.List<String> shownDialogs = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    /**
     * Has the banner's two queues note each dialog the program adds to them, so that a notice that
     * closes by itself after a few seconds is still seen when the test looks too late.
     */
    private void watchDialogs() throws Exception {
        PopupManager banner = getScreens().getBanner();
        String[] queues = { "highQueue", "lowQueue" };
        for (int i = 0; i < queues.length; i++) {
            java.lang.reflect.Field field = PopupManager.class.getDeclaredField(queues[i]);
            field.setAccessible(true);
            final Vector queue = (Vector) field.get(banner);
            synchronized (queue) {
                Vector watched = new Vector() {
                    public synchronized void addElement(Object item) {
                        shownDialogs.add(String.valueOf(item));
                        super.addElement(item);
                    }
                };
                for (int j = 0; j < queue.size(); j++) {
                    watched.addElement(queue.elementAt(j));
                }
                field.set(banner, watched);
            }
        }
    }

    /** How many dialogs the program has put up so far; a mark for waitForDialogShown. */
    public int dialogsShown() {
        return shownDialogs.size();
    }

    /**
     * Waits until the program has put up the dialog of the given name after the mark taken with
     * dialogsShown(), whether or not it still shows (a notice closes by itself).
     */
    public void waitForDialogShown(String name, int since, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!dialogsShownSince(since).contains(name)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + timeoutMillis + " ms for dialog " + name + " to show, the app put up "
                        + dialogsShownSince(since) + " and shows " + currentScreen());
            }
            Thread.sleep(50L);
        }
    }

    private java.util.List<String> dialogsShownSince(int since) {
        synchronized (shownDialogs) {
            return new java.util.ArrayList<String>(shownDialogs.subList(since, shownDialogs.size()));
        }
    }

    /**
     * Drives a first start as a user would: the soft-key test (OK, left, right), the connection
     * test, then the language list (OK, and OK on the confirm dialog) and its download. Returns the
     * screen that follows the language install.
     */
    public ScreenId finishFirstRun() throws InterruptedException {
        waitForScreen(ScreenId.KEYTEST_WARNING, 30000L);
        pressKey(FIRE);
        waitForScreen(ScreenId.KEYTEST_LEFT, 5000L);
        pressKey(LEFT_SOFT_KEY);
        waitForScreen(ScreenId.KEYTEST_RIGHT, 5000L);
        pressKey(RIGHT_SOFT_KEY);
        waitForScreen(ScreenId.LANG, 30000L);
        pressKey(LEFT_SOFT_KEY);
        waitForDialog("confirmlanguage", 5000L);
        pressKey(LEFT_SOFT_KEY);
        return waitForScreen(new ScreenId[] { ScreenId.SELECT_NETWORK, ScreenId.EA_SIGNIN }, 30000L);
    }

    /**
     * Types into the field in focus as on the phone: a digit key opens the device's text editor (FIRE
     * may be a soft key's), the text is entered there and its OK command returns to the app.
     */
    public void enterText(String text) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        pressKey('1');
        long end = System.currentTimeMillis() + 5000L;
        while (!(display.getCurrent() instanceof TextBox)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no text editor opened on " + currentScreen() + " at " + focused());
            }
            Thread.sleep(50L);
        }
        TextBox editor = (TextBox) display.getCurrent();
        editor.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Enumeration e = ((Vector) commands.invoke(editor)).elements(); e.hasMoreElements();) {
            Command command = (Command) e.nextElement();
            if (command.getCommandType() == Command.OK) {
                display.commandAction(command, editor);
            }
        }
        while (display.getCurrent() == editor) {
            Thread.sleep(50L);
        }
        Thread.sleep(100L);
    }

    /** Waits until the device shows an LCDUI screen of the given class (a TextBox editor) and returns it. */
    public Displayable waitForDisplayable(Class type, long timeoutMillis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!type.isInstance(display.getCurrent())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + type.getName() + " shows on " + currentScreen() + " at " + focused());
            }
            Thread.sleep(50L);
        }
        return display.getCurrent();
    }

    /**
     * Presses the command of the given label on the LCDUI screen the device shows (a TextBox such
     * as the compose box), as its soft key or menu would.
     */
    public void pressCommand(String label) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        long end = System.currentTimeMillis() + 5000L;
        Displayable current;
        do {
            current = display.getCurrent();
            for (Enumeration e = ((Vector) commands.invoke(current)).elements(); e.hasMoreElements();) {
                Command command = (Command) e.nextElement();
                if (label.equals(command.getLabel())) {
                    display.commandAction(command, current);
                    Thread.sleep(100L);
                    return;
                }
            }
            Thread.sleep(50L);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + label + " on " + current);
    }

    /** The component in focus on the current screen. */
    public UiComponent focused() {
        return getScreens().getFocused();
    }

    /** Presses DOWN until the component of the given name has the focus. */
    public void focus(String name) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UiComponent item = focused();
            if (item != null && name.equals(item.getName())) {
                return;
            }
            pressKey(DOWN);
        }
        throw new AssertionError("no " + name + " on " + currentScreen() + ", focus on " + focused());
    }

    /**
     * From the network list of a new user: picks the network (its name in the list: "MSN", "Yahoo",
     * "AIM", "GTalk", "ICQ", "Hyves"), types the account's name and password and signs in with the
     * form's button; returns when the contact list shows.
     */
    public void signInWithNetwork(String network, String user, String password) throws Exception {
        submitNetworkSignIn(network, user, password);
        waitForScreen(ScreenId.TAB, 30000L);
    }

    /** As signInWithNetwork, up to pressing Sign in: returns without waiting for the answer. */
    public void submitNetworkSignIn(String network, String user, String password) throws Exception {
        waitForScreen(ScreenId.SELECT_NETWORK, 10000L);
        focus("provider_" + network);
        pressKey(FIRE);
        waitForScreen(ScreenId.LOGIN_NETWORK, 5000L);
        focus("username");
        enterText(user);
        focus("password");
        enterText(password);
        focus("lgn_ntwk_btn");
        pressKey(FIRE);
    }

    /**
     * From the sign-in screen: types the master account's name and password and presses the Sign in
     * soft key (FIRE); returns when the contact list shows.
     */
    public void signInMaster(String user, String password) throws Exception {
        submitMasterSignIn(user, password);
        waitForScreen(ScreenId.TAB, 30000L);
    }

    /** As signInMaster, up to pressing Sign in: returns without waiting for the answer. */
    public void submitMasterSignIn(String user, String password) throws Exception {
        waitForScreen(ScreenId.EA_SIGNIN, 10000L);
        focus("username");
        enterText(user);
        focus("password");
        enterText(password);
        pressKey(FIRE);
    }

    /**
     * Starts the program again on the same device after it ended (Quit, Logout, endByDevice), as the
     * phone's next start would: the record stores stay. The device keeps its MIDlet runner, so the
     * ended run's singletons that a new JVM would not have are dropped first (the controller and the
     * run state of the pause gate).
     */
    public void restart() throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        // the program's own exit closes its pause gate, the device's destroyApp (endByDevice) pauses it
        while (!PauseGate.getInstance().isFinished() && !PauseGate.getInstance().isPaused()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not end");
            }
            Thread.sleep(50L);
        }
        Thread.sleep(500L);
        AppController.destroy();
        String[] flags = { "finished", "paused" };
        for (int i = 0; i < flags.length; i++) {
            java.lang.reflect.Field flag = PauseGate.class.getDeclaredField(flags[i]);
            flag.setAccessible(true);
            flag.setBoolean(PauseGate.getInstance(), false);
        }
        java.lang.reflect.Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        Object device = common.get(null);
        device.getClass().getMethod("initMIDlet", new Class[] { boolean.class }).invoke(device, new Object[] { Boolean.TRUE });
        end = System.currentTimeMillis() + 30000L;
        while (!AppController.isCreated() || AppController.getInstance2().getViewManager() == null || currentScreen() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not start again");
            }
            Thread.sleep(50L);
        }
        watchDialogs();
        waitPastSplash();
    }

    /**
     * Ends the program as the phone does when the user closes it (the red key): the device calls
     * destroyApp and then stops running it.
     */
    public void endByDevice() throws Exception {
        AppMIDlet midlet = AppMIDlet.getInstance();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        java.lang.reflect.Field loop = AppMIDlet.class.getDeclaredField("scheduler");
        loop.setAccessible(true);
        ((FrameLoop) loop.get(midlet)).stop();
    }

    public void stop() {
        gateway.stop();
    }
}
