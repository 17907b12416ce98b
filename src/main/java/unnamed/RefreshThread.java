package unnamed;

import java.util.Hashtable;

/**
 * Background polling thread.
 */
final class RefreshThread extends Thread {
	
	private final Hashtable data;
	private final ServerConnection poller;
	private boolean aborted;
	
	/**
	 * Constructor.
	 * 
	 * @param poller
	 * @param data
	 */
	RefreshThread(ServerConnection poller, Hashtable data) {
		super();
		this.poller = poller;
		this.aborted = false;
		this.data = data;
	}
	
	/**
	 * Stops the polling.
	 */
	public synchronized void abort() {
		this.aborted = true;
		notifyAll();
	}
	
	/**
	 * Overriden. Polls every 5 seconds until aborted.
	 */
	public final void run() {
		for (;;) {
			this.poller.enqueue(this.data);
			synchronized (this) {
				try {
					wait(5000L);
				}
				catch (InterruptedException e) {}
				if (aborted) {
					return;
				}
			}
		}
	}
	
}
