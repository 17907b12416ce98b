/*
 * Reads a server stream byte by byte into newline-terminated lines. Lines starting with '#' are
 * parsed into a key/value Hashtable for owner.handleResponse; other non-empty lines go to
 * owner.handleEvent. start2 runs the loop on a new thread or on the caller's. stop sets a flag
 * that ends the loop and blocks further dispatch. finish closes the stream and calls
 * owner.disconnect only when the loop ended without stop, through end of stream or a read error.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// server event stream listener
public final class ResponseReader implements Runnable {
  private final InputStream stream;

  /**
   * Time the last non-empty line was handled; empty lines do not refresh it.
   */
  public long lastActivity = -1;

  /**
   * Volatile so that a stop from another thread is seen by the reading loop.
   */
  private volatile boolean stopped = false;

  private final DispatchConnection owner;

  public ResponseReader(InputStream stream, DispatchConnection owner) {
    this.stream = stream;
    this.owner = owner;
    lastActivity = System.currentTimeMillis();
  }

  /**
   * Because stopped is set before closing, a read that fails from this close does not lead finish
   * to disconnect the owner.
   */
  public final synchronized void stop(boolean close) {
    stopped = true;
    if (close) try { stream.close(); } catch (IOException ex) {}
  }

  private synchronized void finish() {
    if (!stopped) {
      try { stream.close(); } catch (IOException ex) {}
      owner.disconnect();
    }
  }

  public final void start2(boolean threadInNewThread) {
    if (threadInNewThread) {
      new Thread(this).start();
      return;
    }
    run(); // not using thread
  }

  public final void run() {
    StringBuffer sb = new StringBuffer();

    // read newline-terminated lines
    int i = 0;
    lastActivity = System.currentTimeMillis();
    while (i != -1 && !stopped) {
      try {
        i = stream.read();
      } catch (IOException ex) {
        finish();
        return;
      }
      // End of stream leaves the loop through its condition, then finish runs.
      if (i == -1) continue;
      if (i == '\n') {
        if (sb.length() > 0) {
          if (sb.charAt(0) == '#') { // response message
            String response = sb.toString();
            Hashtable headers = new Hashtable();
            // Format is '#k=v;k=v;'. x skips the leading '#' or ';': for "#a=1;b=2;" the pairs are
            // a→1 and b→2, after which x reaches len and the loop stops.
            int from = 0, x = 0, y = 0, len = response.length();
            while (from < len) {
              x = from + 1;
              while (from < len && response.charAt(from) != '=') ++from;
              y = from;
              ++from;
              while (from < len && response.charAt(from) != ';') ++from;
              // A pair without a closing ';' is dropped. Values are URL-decoded, and backticks
              // become apostrophes.
              if (x >= len || y >= len || (y + 1) >= len || from >= len) break;
              headers.put(response.substring(x, y), DispatchConnection.decodeUrl(response.substring(y + 1, from)).replace('`', '\''));
            }
            if (!stopped) owner.handleResponse(headers);
          } else { // event line
            if (!stopped) owner.handleEvent(sb.toString());
            // yield briefly
            try { Thread.sleep(20); } catch (InterruptedException ex) {}
          }
          sb.delete(0, sb.length());
          synchronized (this) {
            lastActivity = System.currentTimeMillis();
          }
        }
        continue;
      }
      // Each byte is cast straight to a char, with no charset decoding.
      sb.append((char) i);
    }
    finish();
  }
}
