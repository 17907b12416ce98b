package unnamed;

public interface ConnectionListener
{
    /**
     * Called when the connection is established.
     */
    public void onConnected();

    /**
     * Called when the connection closes.
     */
    public void onClosed();

    /**
     * Called to indicate the progress of establishing the connection.
     * 
     * @param progress The progress.
     */
    public void onProgress(int progress);
}
