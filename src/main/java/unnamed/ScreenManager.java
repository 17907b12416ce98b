/*
 * Holds one shared logger to which appenders can be attached with a common formatter, and puts a
 * stored form back on the device display when one is set.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Display;

public final class ScreenManager {
    private static final Logger bus = LogManager.getLogger("Sample Messenger");
    private static final Formatter defaultListener = new LogFormatter();
    private static CommandForm currentDisplay;

    public static void addListener(Appender listener) {
        // Each appender is given the shared formatter before it joins the logger.
        listener.setFormatter(defaultListener);
        bus.addAppender(listener);
    }

    public static void removeListener(Appender listener) {
        bus.removeAppender(listener);
    }

    public static void showCurrent() {
        // Does nothing while currentDisplay is null.
        if (currentDisplay != null) {
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(currentDisplay);
        }

    }
}
