/*
 * Process-wide watchdog for one HTTP connection at a time. register records an owner, the
 * connection and the current elapsed time, and each later register refreshes that tick. When the
 * tick is older than TIMEOUT times the multiplier, checkTimeout moves the connection into a
 * detached monitor, resets this one and starts a ConnectionCloser on it. release and verifyOwner
 * compare owners by identity and throw ConnectionException on a mismatch; this is how a reader
 * learns it has been superseded.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class ConnectionMonitor {

    static final int TIMEOUT = 20 * 1000;
    private static ConnectionMonitor INSTANCE = new ConnectionMonitor();
    private int lastTick = -1;
    private Object owner;
    private HttpConnection connection;
    private int timeoutMultiplier = 1;

    private ConnectionMonitor() {
    }

    public static ConnectionMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void checkTimeout() {
        if (lastTick != -1) {
            // With a multiplier of 3 the limit is 60000. A tick of -1 means nothing is registered,
            // so no check runs.
            if (AppCanvas.getElapsedTime() - lastTick > (TIMEOUT * timeoutMultiplier)) {
                ConnectionMonitor stalled = new ConnectionMonitor();
                stalled.connection = connection;
                clear();

                new ConnectionCloser(stalled).start();

            }
        }
    }

    private void clear() {
        timeoutMultiplier = 1;
        lastTick = -1;
        owner = null;
        connection = null;
    }

    public synchronized void register(Object owner, HttpConnection connection) {
        lastTick = AppCanvas.getElapsedTime();
        this.owner = owner;
        this.connection = connection;
    }

    public synchronized void release(Object owner) throws ConnectionException {
        if (this.owner == owner) {
            clear();
        } else {
            throw new ConnectionException();
        }
    }

    public synchronized void verifyOwner(Object owner) throws ConnectionException {
        if (this.owner != owner) {
            throw new ConnectionException();
        }
    }

    public synchronized void setTimeoutMultiplier(int timeoutMultiplier) {
        this.timeoutMultiplier = timeoutMultiplier;
    }

    static HttpConnection getConnection(ConnectionMonitor monitor) {
        return monitor.connection;
    }

}
