/*
 * Callbacks a session delivers to its listener: login and the connection life cycle, incoming
 * messages with properties and a sort key, presence and roster changes, raw data and feed tables,
 * status text, notifications, errors, and contact rename, move, add and remove events identified
 * by jid. setBusy lets the session pass a busy flag to the listener.
 */
package unnamed;

import java.util.Hashtable;

public interface SessionListener {

    public void onLogin(final Buddy session, final boolean stableConnection);

    public void onMessage(final int operation, final String messageJID, final String text,
            final Hashtable properties, final boolean notify, final long sortKey);

    public void onConnecting();

    public void onConnected();

    public void onDisconnected();

    public void onAuthenticated();

    public void onPresenceChanged(final String jid, final boolean unavailable);

    public void onRosterUpdated();

    public void onIdle();

    public void setBusy(final boolean busy);

    public void onReconnect();

    public void onError(final String message);

    public void onData(final byte[] requestId, final Hashtable objectMap);

    public void onFeed(final Hashtable evt);

    public void onStatusText(final String status);

    public void onNotify(final String type, final String message);

    public void onRename(final String jid, final String newName);

    public void onMove(final String jid, final String groupName);

    public void onRemove(final String jid);

    public void onAdd(final String jid);

    public void onSync();

    public void onFinished();

}
