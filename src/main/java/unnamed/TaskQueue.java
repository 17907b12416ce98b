/*
 * Queues Runnables in a RingDeque and runs them on a single QueueWorker thread started on demand.
 * enqueue adds the task and starts a worker if none is recorded, and the worker drains tasks until
 * the queue is empty.
 */
package unnamed;

public final class TaskQueue {
	final static int NORMAL = 1;
	final static int LIFO = 2;
	private final int type;
	private final RingDeque queue;
	private Thread worker;

	public TaskQueue() {
		this(NORMAL);
	}

	private TaskQueue(int type) {
		this.type = type;
		queue = new RingDeque();
	}

	private synchronized void clearWorker() {
		worker = null;
	}

	private Runnable takeNextTask() {
		// The worker is cleared while the queue lock is still held. An enqueue racing with an
		// empty check therefore either adds its task before the check, so this worker takes it, or
		// finds the worker cleared and starts a new one.
		synchronized (queue) {
			if (!queue.isEmpty()) {
				return (Runnable) queue.removeFirst();
			} else {
				clearWorker();
				return null;
			}
		}
	}

	public final void enqueue(Runnable task) {
		synchronized (queue) {
			if (type == LIFO) {
				queue.addFirst(task);
			} else {
				queue.addLast(task);
			}
		}
		synchronized (this) {
			if (worker == null) {
				worker = new QueueWorker(this);
				worker.start();
			}
		}
	}

	static Runnable takeNextTaskOf(TaskQueue taskQueue)
	{
		return taskQueue.takeNextTask();
	}
}
