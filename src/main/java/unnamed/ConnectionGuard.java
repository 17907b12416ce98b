/*
 * Process-wide watchdog for one HTTP connection at a time. watch records an owner, the connection
 * and a start time from AppCanvas.getElapsed. A periodic checkTimeout call detaches an overdue
 * connection and starts a ConnectionCloser for it. Detaching clears the owner, so that owner's
 * later checkOwner or unwatch throws ConnectionTimeoutException, and a new watch displaces the
 * previous owner the same way.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class ConnectionGuard
{
	
	// Timeout in ms
    final static int CONN_TIMEOUT = 20000;

    private static ConnectionGuard instance = new ConnectionGuard();

    private int startTime = -1;

    private Object owner;

    private HttpConnection connection;

    private int timeoutFactor = 1;

    private ConnectionGuard()
    {
    }

    public static ConnectionGuard getInstance()
    {
        return instance;
    }

    public synchronized void checkTimeout()
    {
        if (startTime != -1)
        {
            final int gameTime = AppCanvas.getElapsed();
            // The limit is CONN_TIMEOUT times the factor: 20000 ms normally, or 200000 ms after
            // extendTimeout.
            if (gameTime - startTime > CONN_TIMEOUT * timeoutFactor)
            {
                // The connection is moved into a separate guard, so the closer works on it while
                // this instance is cleared and free to watch another.
                final ConnectionGuard stalled = new ConnectionGuard();
                stalled.connection = connection;
                clear();
                new ConnectionCloser(stalled).start();
            }
        }
    }

    private void clear()
    {
        timeoutFactor = 1;
        startTime = -1;
        owner = null;
        connection = null;
    }

    public synchronized void watch(final Object owner, final HttpConnection conn)
    {
        startTime = AppCanvas.getElapsed();
        this.owner = owner;
        connection = conn;
    }

    public synchronized void unwatch(final Object owner) throws ConnectionTimeoutException
    {
        if (this.owner == owner)
        {
            clear();
        }
        else
        {
            throw new ConnectionTimeoutException();
        }
    }

    public synchronized void checkOwner(final Object owner) throws ConnectionTimeoutException
    {
        if (this.owner != owner)
        {
            throw new ConnectionTimeoutException();
        }
    }
    
    /**
     * Extends the timeout period tenfold.
     */
    public synchronized void extendTimeout(final int factor)
    {
        timeoutFactor = 10;
    }

    static HttpConnection getConnection(final ConnectionGuard guard)
    {
        return guard.connection;
    }
}
