/*
 * Loads AnimatedImage objects on one background worker thread, shared through the lazily created
 * singleton. enqueue adds an image to pending and starts a worker when none is running. The worker
 * loads images in arrival order and moves each one to finished. When pending is empty it frees
 * memory, sleeps, and exits if the queue is still empty.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AnimatedImage;

final class ActionQueue implements Runnable {
    private final Vector pending = new Vector();
    private Thread thread;
    private final Vector finished = new Vector();
    private static ActionQueue instance = null;

    private ActionQueue() {
    }

    public static synchronized ActionQueue getInstance() {
        if (instance == null) {
            instance = new ActionQueue();
        }
        return instance;
    }

    public final void run() {
        while (true) {
            if (pending.isEmpty()) {
                collectMemory();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // ignore
                }
                // The empty check and the clearing of thread share the lock with enqueue, so an
                // image added now is either seen here or starts a new worker.
                synchronized (this) {
                    if (pending.isEmpty()) {
                        thread = null;
                        return;
                    }
                }
            } else {
                AnimatedImage first = (AnimatedImage) pending.firstElement();
                first.load();
                pending.removeElement(first);
                finished.addElement(first);
            }
        }
    }

    protected final synchronized void enqueue(AnimatedImage image) {
        pending.addElement(image);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void collectMemory() {
        System.gc();
        // Releases finished images only while free memory stays under 5120 bytes. After a removal
        // i is stepped back so the element shifted into that slot is checked next.
        for (int i = 0; i < finished.size() && Runtime.getRuntime().freeMemory() < 5120L; ++i) {
            AnimatedImage image = (AnimatedImage) finished.elementAt(i);
            if (image.release()) {
                finished.removeElement(image);
                --i;
                System.gc();
            }
        }
    }
}
