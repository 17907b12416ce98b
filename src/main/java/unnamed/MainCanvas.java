/*
 * Full-screen canvas that drives the application: a background thread repaints at a fixed frame
 * rate while paint steps through a startup sequence, then hands drawing and input to the
 * ScreenHost. Startup runs over the first few paints, measuring the screen, showing a splash and
 * starting a Loader; initialize loads strings and resources and builds the AppController, after
 * which the splash stays at least 1.5 s. Input is forwarded only in the main state, and 30 s
 * without input blanks the display.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiResources;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Static so other classes can read the size measured on the second paint.
     */
    private static int canvasWidth = -1;
    private static int canvasHeight = -1;
    private long startTime = System.currentTimeMillis();
    /**
     * Milliseconds since the canvas was created, updated once per loop pass.
     */
    private static int elapsed = 0;
    /**
     * Counts paints during startup; each paint in state 0 or 1 runs one step of the sequence.
     */
    private int stage;
    /**
     * 0 while starting, 1 once initialize has run, 2 when the ScreenHost takes over.
     */
    private int state;
    private long splashStart;
    private int frameDelay = 200; //ms
    private volatile boolean running = false;
    private volatile boolean active = true;
    private volatile boolean idle = false;
    private ScreenHost screen;
    private AppController app;
    private Thread thread = null;
    private ProgressIndicator splash;

    /**
     * Pointer events are passed on as 1 for press, 2 for drag and 3 for release.
     */
    protected final void pointerPressed(int x, int y) {
        active = true;
        if (state == 2 && screen != null) {
            screen.handlePointer(x, y, 1);
        }
    }

    protected final void pointerDragged(int x, int y) {
        active = true;
        if (state == 2 && screen != null) {
            screen.handlePointer(x, y, 2);
        }
    }

    protected final void pointerReleased(int x, int y) {
        active = true;
        if (state == 2 && screen != null) {
            screen.handlePointer(x, y, 3);
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        active = true;
        if (state == 2 && screen != null && !app.isExiting()) {
            // Stays Integer.MAX_VALUE for non-negative key codes or when getGameAction rejects the
            // code.
            int gameCode = Integer.MAX_VALUE;
            try {
                if (keyCode < 0) gameCode = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
            screen.handleKey(keyCode, gameCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (state == 2 && screen != null && !app.isExiting()) {
            try {
                if (keyCode < 0) this.getGameAction(keyCode);
            }
            catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Clearing the field makes the running loop see it is no longer the current thread and stop.
     */
    protected final synchronized void hideNotify() {
        this.thread = null;
    }

    protected final synchronized void showNotify() {
        this.active = true;
        // A new thread starts only if none is registered, so repeated show events do not stack
        // loops.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        if (screen != null) screen.onShow();
    }

    private synchronized Thread getThread() {
        return this.thread;
    }

    public final void run() {
        long lastWork = System.currentTimeMillis();
        boolean painted = false;
        long lastActivity = lastWork;
        // app is still null in state 0, so the state test must come first to keep isExiting from
        // being called on it.
        while ((state == 0 || !app.isExiting()) && Thread.currentThread() == getThread()) {
            if (idle) {
                if (!painted) {
                    painted = true;
                    repaint();
                }
            }
            else {
                painted = false;
                repaint();
            }
            long now = System.currentTimeMillis();
            elapsed = (int) (now - startTime);
            // Keeps a fixed cadence: with a 200 ms delay, lastWork 1000 and now 1150, it sleeps 50
            // ms and moves lastWork to 1200; if now were 1250 it would sleep 10 ms and restart
            // counting from 1250.
            long timeLeft = (lastWork + frameDelay) - now;
            if (timeLeft > 0) {
                // At least 10 ms of sleep each pass, so the thread always yields.
                if (timeLeft < 10) timeLeft = 10;
                try {Thread.sleep(timeLeft);} catch (InterruptedException e) {}
                lastWork += frameDelay;
            } else {
                try {Thread.sleep(10);} catch (InterruptedException e) {}
                lastWork = now;
            }
            if (active) {
                lastActivity = now;
                idle = false;
                active = false;
            }
            else if (now - lastActivity > 30000) {
                // no input for 30 s: paint() blanks the screen
                idle = true;
            }
        }
        // Only a loop ended because the app is closing asks the MIDlet to exit; one ended by
        // hideNotify does not.
        if (app != null && app.isExiting()) AppMIDlet.getInstance().requestExit();
    }

    protected final void paint(Graphics g) {
        if (state == 0 || state == 1) {
            switch (stage) {
                case 0:
                    break;
                case 1:
                    canvasWidth = getWidth();
                    canvasHeight = getHeight();
                    break;
                case 2:
                    splash = new ProgressIndicator();
                    splash.setText("Starting Chatterbox...");
                    splashStart = elapsed;
                    splash.paint(g);
                    break;
                case 3:
                    // Falls through to draw the splash on this step too.
                    state = 0;
                    new Loader(this).start();
                default:
                    splash.paint(g);
                    // The main screen takes over only after initialize has set state 1 and 1500 ms
                    // have passed since the splash appeared.
                    if (state == 1 && elapsed - splashStart >= 1500) {
                        state = 2;
                        splash = null;
                    }
            }
            stage++;
        } else {
            screen.paint(g);
            if (idle) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
        }
    }

    public static int getElapsed() {
        return elapsed;
    }

    public static int getCanvasWidth() {
        return canvasWidth;
    }

    public static int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * Loads strings for the two-letter language of the device locale, falling back to en.txt, then
     * sets the frame delay from the fps setting; e.g. fps 5 gives 200 ms. The locale needs at
     * least two characters and fps must parse as a positive integer.
     */
    static void initialize(MainCanvas canvas) {
        AppMIDlet.getInstance();
        UiResources ui = UiResources.getInstance();
        String locale = UiResources.getLocale();
        String language = locale.substring(0, 2).toLowerCase();
        if (!ui.loadStrings(language + ".txt", false)) ui.loadStrings("en.txt", false);
        ui.loadStrings("language.txt", true);
        ui.loadResources();
        canvas.frameDelay = 1000 / Integer.parseInt(ui.getSetting("fps"));
        canvas.app = AppController.create(canvas);
        canvas.screen = canvas.app.getScreenHost();
        // Set last, so the splash can end only once everything above is ready.
        canvas.state = 1;
    }
}
