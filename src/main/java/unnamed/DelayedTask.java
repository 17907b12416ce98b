/*
 * Runs a task once on its own thread after a target time, read through
 * AppController.currentTimeMillis(), unless it is cancelled first. setTime can move the target
 * while the thread waits, and its notifyAll wakes the loop so it rereads the new target. With the
 * initial time of 0, a thread started without setTime runs the task right away.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

public final class DelayedTask extends Thread {

    private final Runnable task;
    private boolean cancelled = false;
    private long time = 0L;

    public DelayedTask(Runnable task) {
        this.task = task;
    }

    public synchronized void cancel() {
        this.cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private synchronized long getTime() {
        return time;
    }

    public synchronized void setTime(long time) {
        this.time = time;
        this.notifyAll();
    }

    public void run() {
        synchronized (this) {
            while (!isCancelled()) {
                long now = AppController.currentTimeMillis();
                long targetTime = getTime();
                if (now < targetTime) {
                    try {
                        // Waits 10 ms past the target. For example, now 1000 and target 1500 waits
                        // 510 ms. A timeout, an interrupt or setTime all return to the loop, which
                        // rereads both times.
                        wait(targetTime - now + 10);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }
        }

        // Checked again after the lock is released, so a cancel made while the thread was waiting
        // keeps the task from running.
        if (!isCancelled()) {
            task.run();
        }
    }
}
