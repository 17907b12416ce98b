/*
 * Worker thread that runs its queue's tasks one after another until the queue reports that none
 * are left.
 */
package unnamed;

final class QueueWorker extends Thread {
	private final TaskQueue owner;

	QueueWorker(TaskQueue taskQueue) {
		this.owner = taskQueue;
	}

	public final void run() {
		Runnable task = null;
		while ((task = TaskQueue.takeNextTaskOf(owner)) != null) {
			task.run();
		}
	}
}
