/*
 * Fetches language data over HTTP and keeps the results on this instance. loadLanguageList reads a
 * list of name=file lines into the parallel names and files vectors. downloadLanguage fetches one
 * file, checks that it looks like key=value text, stores it, reloads the strings and reports the
 * outcome to the listener as an Event with code 21 or 22. cancel may be called from another thread
 * during a download; it sets a flag that the read loop checks under this object's lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LanguageDownloader {

    /**
     * Set only by cancel and never cleared here, so after one cancel no later download on this
     * instance saves anything or sends an event.
     */
    private boolean cancelled;

    /**
     * Index k of names labels the file at index k of files; each loadLanguageList call appends to
     * both and never clears them.
     */
    public final Vector names = new Vector();
    public final Vector files = new Vector();

    /**
     * Synchronized so that the flag write is seen by the synchronized check inside the download
     * loop.
     */
    public final synchronized void cancel() {
        cancelled = true;
    }

    // download a language file
    public final void downloadLanguage(final EventListener listener, final String filename) {
        HttpConnection conn = null;
        InputStream input = null;
        // Holds the whole response body in memory until the end of the stream.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            conn = (HttpConnection) Connector.open("http://get.chatapp.example/languages/" + filename);
            conn.setRequestMethod("GET");
            input = conn.openInputStream();
            int i, abortCounter = 0;
            while ((i = input.read()) != -1) {
                content.write((char) i);
                // check the cancel flag every 50 bytes
                if (abortCounter++ % 50 == 0) {
                    synchronized (this) {
                        if (cancelled) {
                            return;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // cannot access
            listener.onEvent(new Event(null, 22, null));
            return;
        } catch (SecurityException e) {
            // cannot access
            listener.onEvent(new Event(null, 22, null));
            // Both failures send code 22 and return before the content check.
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        if (!cancelled) {
            final ResourceManager rm = ResourceManager.getInstance();
            final byte[] raw = content.toByteArray();
            // The default-charset text is used only for the '=' test; the raw bytes are what get
            // stored.
            final String cStr = content.toString();
            // a language file holds key=value lines
            if (cStr.indexOf('=') > 0) {
                // Reached only when '=' appears after the first character, so an empty body or one
                // starting with '=' gets code 22. Settings are saved before the record is written.
                AppCore.getInstance2().settings.save();
                // Only a successful save reloads the strings, marks the session manager as changed
                // and calls testConnection, all before event 21 is sent.
                if (rm.saveRecords("language.txt", raw)) {
                    rm.loadStrings("language.txt", true);
                    final SessionManager sessionManager = AppCore.getInstance2().sessionManager;
                    sessionManager.changed = true;
                    sessionManager.testConnection();
                    listener.onEvent(new Event(null, 21, null));
                } else {
                    listener.onEvent(new Event(null, 22, null));
                }
            } else {
                listener.onEvent(new Event(null, 22, null));
            }
            try {
                content.close();
            } catch (IOException e) {
            }
        }
    }

    // get available languages list
    public final void loadLanguageList() throws IOException {
        HttpConnection conn = null;
        InputStream input = null;
        InputStreamReader reader = null;
        try {
            // Exceptions from opening or reading reach the caller, and entries parsed before a
            // failure stay in names and files.
            conn = (HttpConnection) Connector.open("http://get.chatapp.example/languages/matrix.txt");
            conn.setRequestMethod("GET");
            input = conn.openInputStream();
            // The InputStreamReader constructor throws UnsupportedEncodingException for an unknown
            // name, so the first accepted spelling wins; if none is accepted, the platform default
            // is used.
            String[] u8 = new String[]{"UTF-8", "utf-8", "UTF8", "utf8"};
            // use the first supported encoding name
            for (int i = 0; i < u8.length; ++i) {
                try {
                    reader = new InputStreamReader(input, u8[i]);
                    break;
                } catch (UnsupportedEncodingException e) {
                    reader = null;
                }
            }
            if (reader == null) {
                reader = new InputStreamReader(input);
            }
            StringBuffer buffer = new StringBuffer();
            int i;
            final char CR = '\r';
            final char LF = '\n';
            final int EOF = -1;
            while (true) {
                // CR, LF and end of stream each end a line, so CRLF yields an empty line between
                // them, and text after the last break is still parsed at EOF.
                if (((i = reader.read()) == LF) || (i == CR) || (i == EOF)) {
                    String line = buffer.toString();
                    // parse line
                    int eq = line.indexOf('=');
                    // Lines without '=', such as blank ones, are skipped; only the first '='
                    // splits, so "Deutsch = de" gives name "Deutsch" and file "de.txt".
                    if (eq >= 0) {
                        String cn = line.substring(0, eq).trim();
                        String f = line.substring(eq + 1).trim();
                        names.addElement(cn);
                        files.addElement(f + ".txt");
                    }
                    buffer.delete(0, buffer.length());
                } else {
                    buffer.append((char) i);
                }
                // The break comes after the line handling so that the final unterminated line is
                // not lost.
                if (i == EOF) {
                    break;
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
