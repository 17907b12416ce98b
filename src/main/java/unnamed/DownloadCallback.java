/*
 * Callback that receives a result either as raw bytes with a type string or as text.
 */
package unnamed;

public interface DownloadCallback {
	
	void onData(byte[] data, String type);
	void onText(String text);
	
}
