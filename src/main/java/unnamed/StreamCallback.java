/*
 * Callback interface reporting a stream's progress value, completion or failure.
 */
package unnamed;

public interface StreamCallback {

    void onProgress(int res);

    void onDone();

    void onFailed();
}
