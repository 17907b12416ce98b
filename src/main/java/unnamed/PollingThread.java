/*
 * Background loop that hands the same parameter table to the connection's queue about every 5
 * seconds until abort is called. abort sets the flag and wakes the wait, so the loop exits without
 * sleeping out the interval. The queue call comes before the flag check, so each run enqueues at
 * least once; interrupts are swallowed and do not stop the loop.
 */
package unnamed;

import java.util.Hashtable;

final class PollingThread extends Thread {

    private final ServerConnection owner;

    private boolean aborted;

    private final Hashtable params;

    private PollingThread(final ServerConnection owner, final Hashtable params) {
        this.owner = owner;
        this.aborted = false;
        this.params = params;
    }

    public final synchronized void abort() {
        aborted = true;
        notifyAll();
    }

    public final void run() {
        do {
            owner.enqueue(params);

            synchronized (this) {
                try {
                    wait(5000L);
                } catch (final InterruptedException ex) {
                }

                if (aborted) {
                    break;
                }
            }
        } while (true);
    }

    PollingThread(final ServerConnection owner, final Hashtable params, final byte unused) {
        this(owner, params);
    }

}
