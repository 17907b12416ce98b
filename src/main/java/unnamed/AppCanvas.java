/*
 * Runs a full-screen canvas through startup and then into normal running. Each renderFrame call
 * paints through paintState, which steps a phase counter during startup: it records the screen
 * size, creates and times a splash screen, then queues a CanvasInitTask whose run calls initialize
 * away from the paint call to build the controller and view manager. Once initialize has set the
 * init state and at least 500 ms have passed since the splash appeared, frames are painted by the
 * view manager. From then on each frame also runs cleanup every 15 s, a connection timeout check
 * and an auto-save every 60 s. Pointer and key callbacks reach the view manager only in the
 * running state, and a lock with a paused flag lets a caller block in waitIfPaused until
 * resumeGame.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.Clock;
import com.ralnerex.messenger.PauseGate;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen where the main application is rendered
 */
public final class AppCanvas extends GameCanvas {

    /**
     * Both timestamps are in elapsedTime milliseconds and mark when the 15 s cleanup and the 60 s
     * auto-save last ran.
     */
    private int lastCleanupTime = 0;
    private int lastAutoSaveTime;
    /**
     * Static so the static getters can report the size; both stay -1 until the second startup
     * paint or sizeChanged sets them.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static boolean hasPointerEvents;    
    /**
     * Milliseconds since class load, refreshed once per rendered frame and read through static
     * getters, hence volatile.
     */
    private static volatile int elapsedTime;
    private static final long startTime = System.currentTimeMillis();
    private long transitionStartTime;
    private final int STATE_IDLE = 0;
    private final int STATE_INIT = 1;
    private final int STATE_RUNNING = 2;
    /**
     * Holds 0, 1 or 2; the input handlers compare against the literal 2, which is the same value
     * as STATE_RUNNING.
     */
    private volatile int state;
    /**
     * Counts startup paints: 0 draws nothing, 1 records the size, 2 creates and times the splash,
     * 3 queues initialization, and any higher value only paints the splash.
     */
    private int paintPhase;
    /**
     * Milliseconds the first splash paint took; getFrameInterval reads it.
     */
    private volatile int lastFrameTime;

    private volatile boolean paused = false;
    private volatile boolean userActive = true;
    private volatile boolean inputLocked = false;
    private MainScreen gameEngine;
    private AppController controller;
    private SplashScreen splash;
    private final boolean showDebugInfo;

    private final Clock clock;
    private final TaskQueue taskQueue;
    private final AppMIDlet midlet;
    private final ChatScreen strings;
    private final PauseGate runtimeState;
    private final ItemPainter fpsDrawer;
    private long lastPointerPressTime;
    private final Object lock;

    private boolean showFps;
    /**
     * Frames still allowed to paint after pauseForFrames before waitIfPaused blocks; paintState
     * counts it down.
     */
    private int pauseFrames;
    /**
     * Progress from 0 to 4 through the secret key sequence in checkSecretKeySequence.
     */
    private int eggStep = 0;
    
    private LogConsole logAppender;
    
    private AppCanvas(DeviceProfile deviceProfile, Clock clock, TaskQueue taskQueue, ChatScreen strings, AppMIDlet midlet, PauseGate runtimeState) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        
        lock = new Object();
        this.taskQueue = taskQueue;
        this.strings = strings;
        this.runtimeState = runtimeState;
        setFullScreenMode(true);
        this.clock = clock;
        this.midlet = midlet;
        // Cached in a static so hasPointerEvents2 can answer without an instance.
        hasPointerEvents = hasPointerEvents();
        showDebugInfo = deviceProfile.isShowMemoryInfo();
        fpsDrawer = strings.createText("AppCanvas drawer for FPS");
        showFps = false;
    }

    public AppCanvas(DeviceProfile deviceProfile) {
        this(deviceProfile, new Clock(), new TaskQueue(), UiToolkit.getInstance(), AppMIDlet.getInstance(), PauseGate.getInstance());
    }

    /**
     * The frame rate to use. It is lowered when painting the splash screen
     * took more than 60ms.
     */

    public final int getFrameInterval() {
    	// Example: a 75 ms splash paint gives 5, while 60 ms or less gives 11; before the splash
    	// is timed the field is 0, so the result is 11.
    	return  lastFrameTime > 60 ? 5 : 11;     	
    }

    protected final void pointerPressed(int x, int y) {
        // Records the press time so pointerReleased can tell a long press on the settings text
        // field.
        if (isTextFieldFocused()) {
            lastPointerPressTime = System.currentTimeMillis();
        }
        markInputActive();

        if (inputLocked) {
            return;
        }
        if (state == 2) {
            if (gameEngine != null) {
                gameEngine.pointerEvent(x, y, 1);
                return;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        markInputActive();
        if (inputLocked) {
            return;
        }
        if (state == 2) {
            if (gameEngine != null) {
                gameEngine.pointerEvent(x, y, 2);
                return;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (isTextFieldFocused()) {
            // A press held over 3333 ms splits the width into thirds. At width 240, x below 80
            // shows the debug log, x below 160 toggles the on-screen log console, and anything
            // else opens the about panel.
            if (lastPointerPressTime > 0 && System.currentTimeMillis() - lastPointerPressTime > 3333) {
                if (x < (getWidth() / 3)) {
                    showDebugLog();
                }
                else if (x < (getWidth() / 3 * 2)) {
                    setLogAppender((logAppender == null) ? new LogConsole() : null);
                }
                else {
                    gameEngine.showAboutPanel();
                }
            }
            // Clearing the time means the next release counts as long only after a new press.
            lastPointerPressTime = 0;
        }
        markInputActive();
        if (inputLocked) {
            return;
        }
        if (state == 2) {
            if (gameEngine != null) {
                gameEngine.pointerEvent(x, y, 3);
                return;
            }
        }
    }

    private boolean isTextFieldFocused() {
        // True only on the settings screen while the focused component is named "text".
        return gameEngine != null && gameEngine.getCurrentScreen() == ScreenId.SETTINGS
                && (gameEngine.getFocused() !=null && gameEngine.getFocused().getName().equals("text"));
    }

    public final void handleKey(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        if (isTextFieldFocused()) {
            checkSecretKeySequence(keyCode);
        }
        markInputActive();

        if (inputLocked) {
            return;
        }
        if (state == 2) {
            if (gameEngine != null && !runtimeState.isFinished()) {
                // Integer.MAX_VALUE marks "no game action". Only negative key codes are mapped,
                // and a code that getGameAction rejects with IllegalArgumentException keeps the
                // marker.
                int gameAction = Integer.MAX_VALUE;
                if (keyCode < 0) {
                    try {
                        gameAction = getGameAction(keyCode);
                    } catch (IllegalArgumentException ex) {}
                }
                gameEngine.handleKey(keyCode, gameAction);
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (state == 2 && gameEngine != null && !runtimeState.isFinished()) {
            if (keyCode < 0) {
                try {
                    getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {}
            }
            return;
        }
    }

    protected final synchronized void hideNotify() {
        if (gameEngine != null) {
            gameEngine.hideNotify();
        }
    }

    protected final synchronized void showNotify() {
        markInputActive();
        if (gameEngine != null) {
            gameEngine.showNotify();
        }
    }

    public final void pauseGame() {
        synchronized (lock) {
            paused = true;
        }
    }

    public final void resumeGame() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public final void waitIfPaused() {
        try {
            synchronized (lock) {
                // Blocks only while paused with no grace frames left. It waits once without
                // rechecking, so any notifyAll, such as the one in resumeGame, lets it return.
                if (paused && pauseFrames == 0) {
                    lock.wait();
                }
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }
    }

    private void markInputActive() {
        userActive = true;
    }

    public final void renderFrame(int frameLine) {
        // Nothing is painted or updated while the PauseGate is paused or finished. The exit check
        // comes after painting, so a frame that finishes the gate still exits.
        if (!runtimeState.isFinished() && !runtimeState.isPaused()) {
            Graphics graphics = getGraphics();
            paintState(graphics);
            if (showFps) {
                // The caller's frame value is drawn as text 45 px in from the right edge.
                String[] message = new String[]{Integer.toString(frameLine), " fps"};
                strings.setColor(0);
                fpsDrawer.paintItems(graphics, message, screenWidth - 45, 35, true, 2, null);
            }
            // Updated after painting, so paintState's 500 ms check sees the time of the previous
            // frame.
            elapsedTime = (int) (clock.now() - startTime);
            updateGame();
        }
        if (runtimeState.isFinished()) {
            midlet.exitApp();
        }
    }

    private void updateGame() {
        // Periodic work needs the controller, which exists only once initialization has finished.
        if (state == STATE_RUNNING) {
            runPeriodicCleanup();
            tickTasks();
            autoSaveIfDue();
        }
    }

    private void runPeriodicCleanup() {
        // Example: with lastCleanupTime 0, the first frame at elapsedTime 15001 refreshes the
        // layout and moves the mark to 15001.
        if (elapsedTime - lastCleanupTime > 15000) {
            lastCleanupTime = elapsedTime;
            controller.getLayout().refresh();
        }
    }

    private static void tickTasks() {
        ConnectionMonitor.getInstance().checkTimeout();
    }

    private void autoSaveIfDue() {
        if (elapsedTime - lastAutoSaveTime > 60000) {
            lastAutoSaveTime = elapsedTime;
            controller.getSessionDispatcher().autoSave(false);
        }
    }

    private void paintState(Graphics graphics) {
        // pauseForFrames sets this to 3, so three more frames paint before waitIfPaused blocks.
        if (pauseFrames > 0) {
            pauseFrames--;
        }
        if (state == STATE_IDLE || state == STATE_INIT) {
            switch (paintPhase) {
                case 0:
                    break;
                case 1:
                    logScreenSize();
                    break;
                case 2:
                    paintSplashPhase(graphics);
                    break;
                case 3:
                    // The heavy initialization is queued for the task queue rather than run inside
                    // paint; the case then falls through so this frame still shows the splash.
                    state = STATE_IDLE;
                    taskQueue.enqueue(new CanvasInitTask(this));
                    // falls through to paint the splash screen
                default:
                    splash.paint(graphics);
                    // The handover needs initialize to have finished and 500 ms since the splash
                    // was created. Example: a splash created at 1200 ms hands over at the first
                    // frame with elapsedTime 1700 or later. Dropping the splash frees it for
                    // collection.
                    if (state == STATE_INIT && gameEngine != null && elapsedTime - transitionStartTime >= 500) {
                        state = STATE_RUNNING;                
                        splash = null;                
                    }
                    break;
            }
            // Each startup frame advances one phase, so phases 0 to 3 take one frame each before
            // the default branch repeats.
            paintPhase++;
            if (isLogAppenderActive()) {
                logAppender.paintLines(graphics);
            }            
        } else {
            // In the running state a locked input paints a black screen instead of the view.
            if (inputLocked) {
                clearScreen(graphics);
            } else {
                paintGame(graphics);
            }
            drawDebugInfo(graphics);
        }
    }

    private void logScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        "paint() screenWidth: ".concat(String.valueOf(screenWidth)).concat(", screenHeight:").concat(String.valueOf(screenHeight));
    }

    private void paintSplashPhase(Graphics graphics) {
        // transitionStartTime starts the 500 ms minimum splash time, and the timed first paint
        // sets lastFrameTime and so the frame interval.
        splash = createSplashScreen();
        showStartingText();
        transitionStartTime = elapsedTime;
        long start = clock.now();
        splash.paint(graphics);
        lastFrameTime = (int)(clock.now() - start);
        "paint() waveTime: ".concat(String.valueOf(lastFrameTime));
    }

    private void showStartingText() {
        String res = strings.translate("%TXT_STARTING_RALNEREX%", "");
        splash.setMessage(res);
    }

    private void drawDebugInfo(Graphics graphics) {
        if (showDebugInfo) {
            int lineHeight = 15;
            // The previous color is restored so the debug text leaves no color change for the next
            // painter.
            int previousColor = graphics.getColor();
            graphics.setColor(255);
            // Shows free over total heap bytes, with the toolkit's own lines painted one line
            // below.
            String memoryInfo = new StringBuffer().append(Runtime.getRuntime().freeMemory()).append("/")
                    .append(Runtime.getRuntime().totalMemory()).toString();
            int top = 40;
            int left = 10;
            graphics.drawString(memoryInfo, left, top , Graphics.TOP | Graphics.LEFT);
            strings.paintAll(graphics, left, top + lineHeight);
            graphics.setColor(previousColor);
        }
    }

    private void paintGame(Graphics graphics) { 
        gameEngine.paint(graphics);
        if (isLogAppenderActive()) {
            logAppender.paintLines(graphics);
        } 
    }

    private static void clearScreen(Graphics graphics) {
        // Uses the cached static size rather than getWidth and getHeight.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected final SplashScreen createSplashScreen() {
        return new SplashScreen(midlet, strings);
    }

    private void initialize() {
        try {
            // A waitWhilePaused between steps holds startup at that point while the PauseGate is
            // paused.
            initPlatformServices();
            runtimeState.waitWhilePaused();

            loadResources();
            runtimeState.waitWhilePaused();

            showStartingText();
            runtimeState.waitWhilePaused();

            logFrameRate();
            runtimeState.waitWhilePaused();

            initController();
            runtimeState.waitWhilePaused();

            assignGameEngine();
        } catch (OutOfMemoryError oom) {
            showOutOfMemoryAlert();
            return;
        }
        // Reached only on success, and it lets paintState end the splash.
        state = STATE_INIT;
    }

    private void assignGameEngine() {
        gameEngine = controller.getViewManager(); 
    }

    private void initController() {
        controller = createController();
        // The controller must exist before assignGameEngine asks it for the view manager.
        controller.resumeSession();
    }

    private AppController createController() {
        return AppController.create(this, midlet);
    }

    private void initPlatformServices() {
        ServerConfig.getInstance().setMidlet(midlet);
    }

    private void logFrameRate() {
        int fps = getFrameInterval();
        "FPS: ".concat(String.valueOf(fps));
    }

    private void loadResources() {
        strings.reload();        
    }

    public final void showOutOfMemoryAlert() {
        // The controller and view are released and collected before the message is built, so the
        // alert has memory to allocate.
        controller = null;
        AppController.destroy();
        gameEngine = null;
        System.gc();
        String message = new StringBuffer()
                .append("Your phone does not have enough memory to continue. Please report this to ExampleChat at this address: feedback@examplechat.example, so we can fix this issue. Please make sure to include the following information: \nPhone type: ")
                .append(AppController.getDeviceInfo().getDeviceProfileName()).append(", build: ")
                .append(AppController.getDeviceInfo().getBuildNumber()).append("\n")
                .append("For now, you can download the previous version.")
                .toString();
        showErrorAlert("Out of Memory", message);
    }

    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        // -2 is Alert.FOREVER. Command type 7 is EXIT and 4 is OK, and the listener tells the two
        // apart by identity.
        alert.setTimeout(-2);

        Command exit, goto_url;
        alert.addCommand(exit = new Command("Exit", 7, 1));
        alert.addCommand(goto_url = new Command("Download", 4, 1));
        alert.setCommandListener(new OutOfMemoryCommandListener(this, exit, goto_url));
        Display.getDisplay(midlet).setCurrent(alert);
        // On the out-of-memory path the controller is already null, so no refresh happens.
        if (controller != null) {
            controller.refreshViews();
        }
        state = STATE_INIT;
    }

    public static long getCurrentTime() {
        // Advances only once per rendered frame, because elapsedTime is refreshed in renderFrame.
        return startTime + elapsedTime;
    }

    public static int getElapsedTime() {
        return elapsedTime;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static boolean hasPointerEvents2() {
        return hasPointerEvents;
    }

    protected final void sizeChanged(int width, int height) {
        // Relayout only when the size actually changed
        if (screenWidth != width || AppCanvas.screenHeight != height){ 
            screenWidth = width;
            AppCanvas.screenHeight = height;
            if (gameEngine != null) {
                gameEngine.relayout();
            }
        }
    }
    
    
    private boolean isLogAppenderActive() {
        return (logAppender != null);
    }

    /**
     * Null detaches the current console and a non-null console is registered and logs one line;
     * callers toggle by passing a new console when none exists and null otherwise.
     */
    private void setLogAppender(LogConsole onscreenAppender) {
        if (onscreenAppender == null) {
            if (logAppender != null) {
                ScreenManager.removeListener(logAppender);
            }
        } 
        else {
            ScreenManager.addListener(onscreenAppender);
            onscreenAppender.logRecord(null, null, 0L, null, "Onscreen appender enabled", null);
        }
        logAppender = onscreenAppender;
    }

    private static void showDebugLog() {
        ScreenManager.showCurrent();
    }

    public final void showInfo(String title, String info) {
        showMessage(title, info, AlertType.INFO);
    }

    private void showMessage(String title, String message, AlertType type) {
        Alert alert;
        alert = new Alert(title, message, null, type);
        // never disappear automatically
        alert.setTimeout(Alert.FOREVER);
        // The back label comes from the resource strings, so it follows the loaded language.
        String resourceName = "%TXT_BACK%";
        String textForResource = strings.lookup(resourceName);
        alert.addCommand(new Command(textForResource, Command.BACK, 1));
        alert.setCommandListener(new BackCommandListener(this));
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Handle a secret key sequence on TextField.
     */
    private void checkSecretKeySequence(int keyCode) {
        // The keys must arrive as #, 5, 6, 4 and then # or *. Any wrong key resets to step 0
        // without counting as a new start, so "#" at step 1 resets rather than restarting.
        // Example: # 5 6 4 * reaches step 5 with reverse set and shows the debug log, while ending
        // on # toggles the console.
        boolean reverse = false;
        switch (eggStep) {
            case 0:
                if (keyCode == Canvas.KEY_POUND) {
                    eggStep++;
                }
                else {
                    eggStep = 0;
                }
                break;
            case 1:
                if (keyCode == Canvas.KEY_NUM5) {
                    eggStep++;
                }
                else {
                    eggStep = 0;
                }
                break;
            case 2:
                if (keyCode == Canvas.KEY_NUM6) {
                    eggStep++;
                }
                else {
                    eggStep = 0;
                }
                break;
            case 3:
                if (keyCode == Canvas.KEY_NUM4) {
                    eggStep++;
                }
                else {
                    eggStep = 0;
                }
                break;
            case 4:
                if (keyCode == Canvas.KEY_POUND) {
                    eggStep++;
                }
                else if (keyCode == Canvas.KEY_STAR) {
                    eggStep++;
                    reverse = true;
                }
                else {
                    eggStep = 0;
                }
                break;
            default:
                eggStep = 0;
        }
        if (eggStep == 5) {
            if (reverse) {
                showDebugLog();
            }
            else {
                setLogAppender((logAppender == null) ? new LogConsole() : null);
            }
            eggStep = 0;
        }

    }

    public final void pauseForFrames() {
        synchronized (lock) {
            paused = true;
            // Pauses, but allows three more painted frames before waitIfPaused will block.
            pauseFrames = 3;
        }
    }
    
    // Used for canvas initializing task
    static void initializeFromTask(AppCanvas canvas) {
    	// Package-level entry so CanvasInitTask can run the private initialize.
    	canvas.initialize();
    }
 
    static AppMIDlet getMidlet(AppCanvas canvas){
    	// Gives the alert listeners the MIDlet, which they need for the display and for exiting.
    	return canvas.midlet;
    }
}
