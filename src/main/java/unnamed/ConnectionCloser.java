/*
 * Background thread that closes the HTTP connection held by a detached monitor, ignoring any
 * IOException, then asks the app's server connection, if there is one, to reconnect.
 */
package unnamed;

import java.io.IOException;

import com.ralnerex.messenger.AppController;

final class ConnectionCloser
        extends Thread {
    private final ConnectionMonitor monitor;

    ConnectionCloser(ConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    public final void run() {
        if (ConnectionMonitor.getConnection(monitor) != null) {
            try {
                ConnectionMonitor.getConnection(monitor).close();
            } catch (IOException ioe) {
            }
        }
        ServerConnection serverconnection = AppController.getInstance2().getCommunicator();
        if (serverconnection != null) {
            serverconnection.reconnect();
        }
    }

}
