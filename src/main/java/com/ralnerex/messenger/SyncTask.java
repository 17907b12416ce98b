/*
 * Processes the handler's pending requests while holding the lock on that handler's pending map.
 */
package com.ralnerex.messenger;

final class SyncTask implements Runnable {
	private final IncomingMessageHandler owner;

	SyncTask(IncomingMessageHandler target) {
		this.owner = target;
	}

	public final void run() {
		synchronized (IncomingMessageHandler.getPendingMap(owner)) {
			IncomingMessageHandler.processPendingRequests(owner);
		}
	}
}
