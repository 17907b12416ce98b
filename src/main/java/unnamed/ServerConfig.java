/*
 * Process-wide singleton that reads the server and resource endpoints from MIDlet application
 * properties. setMidlet must be called first; until then both getters throw IllegalStateException.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();
    private MIDlet midlet;

    private ServerConfig() {
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    /**
     * AppServer is split at its first colon. With updateProtocol true the result is "host:port",
     * and port 110 is used when there is no colon; with updateProtocol false it is "host/dispatch"
     * and the port is dropped. For example, "srv:5222" gives "srv:5222" or "srv/dispatch". A port
     * that is not numeric throws NumberFormatException.
     */
    public final String getServerAddress(boolean updateProtocol) {
        if (midlet == null) {
            throw new IllegalStateException();
        }
        String server = midlet.getAppProperty("AppServer");
        int port = 110;
        if (server != null) {
            int index = server.indexOf(':');
            if (index != -1) {
                port = Integer.parseInt(server.substring(index + 1));
                server = server.substring(0, index);
            }
            return (updateProtocol ? new StringBuffer()
                    .append(server).append(":").append(port).toString()
                    : new StringBuffer()
                    .append(server).append("/dispatch").toString());
        } else {
            // Without AppServer, built-in defaults follow the same two shapes.
            return updateProtocol ? "j-push-connector.chatapp.example:110"
                    : "j-push-connector.chatapp.example/dispatch";
        }
    }

    public final String getResourceUrl() {
        if (midlet == null) {
            throw new IllegalStateException();
        }
        String resourceUrl = midlet.getAppProperty("ResourceURL");
        if (resourceUrl == null) {
            resourceUrl = "http://get.chatapp.example";
        }
        return resourceUrl;
    }
}
