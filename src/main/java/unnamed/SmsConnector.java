/*
 * Opens a Generic Connection Framework connection for the given URL and casts it to a
 * wireless-messaging MessageConnection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

final class SmsConnector {

    static MessageConnection open(String url) throws IOException {
        return (MessageConnection) Connector.open(url);
    }
}
