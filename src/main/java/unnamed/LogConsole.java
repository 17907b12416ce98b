/*
 * Collects log records, formatted as message and time, into a short list of text lines and paints
 * them in red monospace text. At construction it opens a read-only redirect connection chosen by
 * the microedition.platform property. When a stream is obtained, a StreamPumpThread reads it
 * through getInput until close stops it. addLine and paintLines lock the lines list while they
 * change or read it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LogConsole extends AppenderBase  {

    /** Product name */
    private String platform;

    /**
     * Whether using newer platform (S60 3rd Ed. FP2 or newer), otherwise older.
     * The newer platform is read through redirect://test, the older one through redirect://.
     */
    private boolean newerPlatform;

    /** redirect input stream */
    private final InputStream input;

    private StreamPumpThread reader;

    private final Vector lines;

    private final Formatter formatter;

    public LogConsole() {
        lines = new Vector(10);
        // Stays true when the platform property is missing, so the newer redirect address is
        // tried.
        newerPlatform = true;
        platform = System.getProperty("microedition.platform");
        input = detectInput();
        if(input != null) {
            reader = new StreamPumpThread(this);
            reader.start();
        }

        formatter = new LogFormatter();
        formatter.setProperty("pattern", "%m %T");
    }

    public final void logRecord(String name, String message, long time, Level level, Object params, Throwable error) {
        addLine(formatter.format(name, message, time, level, params, error));
    }

    public final void clear() {
        lines.removeAllElements();
    }

    public final void paintLines(Graphics g) {
        int color = g.getColor();
        Font font = g.getFont();

        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE,
                                                 Font.STYLE_PLAIN,
                                                 Font.SIZE_SMALL));

        int y = 0;
        // Each line advances by the font height plus 2 pixels of spacing.
        int fontHeight = g.getFont().getHeight() + 2;

        synchronized(lines) {
            if(lines.isEmpty()) {
                g.drawString("[NO DATA YET]", 0, y, Graphics.LEFT | Graphics.TOP);
            }
            else {
                for(int i = 0; i < lines.size(); i++) {
                    g.drawString((String)lines.elementAt(i), 0, y, Graphics.LEFT | Graphics.TOP);
                    y += fontHeight;
                }
            }

            // The caller's color and font are restored so later drawing is unaffected.
            g.setColor(color);
            g.setFont(font);
        }
    }

    private void addLine(String text) {
        synchronized(lines) {
            // too much lines
            if(lines.size() > 10) {
                lines.removeElementAt(0);
            }

            lines.addElement(text);
        }
    }

    private InputStream detectInput() {
        // indexOf greater than 0 needs the marker after the first character; a match at index 0
        // counts as the older platform.
        if(platform != null && platform.indexOf("java_build_version") > 0) {
            newerPlatform = true;
        }
        else if(platform != null) {
            newerPlatform = false;
        }

        return openRedirect();
    }

    private InputStream openRedirect() {
        InputStream is = null;
        InputConnection c = null;

        try {
            if(newerPlatform) {
                c = (InputConnection)Connector.open("redirect://test", Connector.READ);
                is = c.openInputStream();
                addLine("Platform S60 3rd Ed. FP2 or newer.\n");
            }
            else {
                c = (InputConnection)Connector.open("redirect://", Connector.READ);
                is = c.openInputStream();
                addLine("Platform S60 3rd Ed. FP1 or older.\n");
            }
        }
        catch(Exception e) {
            // A failure is shown as a line and null is returned, so no pump thread is started.
            addLine("Exception: " + e.getMessage() + "\n");
        }
        finally {
            // The opened stream stays usable after its connection is closed.
            if(c != null) {
                try {
                    c.close();
                }
                catch(Exception e) {
                }
            }
        }

        return is;
    }

    public final void close() {
        if(input != null) {
            // The pump flag is cleared before the stream is closed. join then waits for the thread
            // to finish, and any exception here is ignored.
            reader.stopPumping();

            try {
                input.close();
                reader.join();
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Package-level access for StreamPumpThread, which reads the same stream.
     */
    static InputStream getInput(LogConsole console) {
        return console.input;
    }
}
