/*
 * Callback for messenger state changes and incoming data: start, connect and disconnect, idle,
 * pause, resume, stop and finish events, server responses carrying an error code and a table,
 * session and status changes, messages by session id, byte payloads with parameter tables,
 * notices, names, labels, and refreshes.
 */
package unnamed;

import java.util.Hashtable;

public interface MessengerCallback {
	
	// Call back methods for messenger state changes 
	void onStart();
	void onConnected();
	void onDisconnected();
	void onIdle();
	void onResponse(int errorCode, String title, String message, Hashtable response, boolean debugMode);
	void onSessionChanged(Buddy session, boolean valid);
	void onStatusChanged(String str, boolean ready);
  
	void onMessage(String sessionId);
	void onPayload(byte[] payload, Hashtable params);
	void onNotice(String notice);
	void onName(String name);
	void onOwner(String owner);
	void onLabel(String label);
	void onParams(Hashtable params);
	void onLoad();
	void onClear();
	void onPause();
	void onResume();
	void onStop();
	void onReady();
	void onFinish();
	
	void onRefresh();
	
}
