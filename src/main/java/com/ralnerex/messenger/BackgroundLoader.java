/*
 * Singleton that loads AnimatedImage objects on one worker thread. enqueue adds an image to the
 * pending queue and starts a worker if none is running. The worker loads images in queue order and
 * moves each one into the loaded list. When the queue is empty it reclaims memory and sleeps, then
 * exits if nothing new arrived, clearing worker so the next enqueue starts a fresh thread.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AnimatedImage;

final class BackgroundLoader implements Runnable {
    private final Vector pending;
    private final Vector loaded;
    private static BackgroundLoader instance;
    private Thread worker;

    private BackgroundLoader() {
        this.pending = new Vector();
        this.loaded = new Vector();
    }

    public static synchronized BackgroundLoader getInstance() {
        if (instance == null) {
            instance = new BackgroundLoader();
        }

        return instance;
    }

    public final void run() {
        while(true) {
            if (this.pending.isEmpty()) {
                System.gc();

                // free expired images while memory is low
                for(int i = 0; i < this.loaded.size() && Runtime.getRuntime().freeMemory() < 5120L; ++i) {
                    AnimatedImage expired;
                    // After a removal, i is decremented so the index stays on the element that
                    // shifted into the freed slot.
                    if ((expired = (AnimatedImage) this.loaded.elementAt(i)).release()) {
                        this.loaded.removeElement(expired);
                        --i;
                        System.gc();
                    }
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }

                // The queue is checked again under the same lock that enqueue holds. A new image
                // is then either seen here, or it finds worker null and starts another thread, so
                // it is never left without a worker.
                synchronized(this) {
                    if (this.pending.isEmpty()) {
                        this.worker = null;
                        break;
                    }
                    continue;
                }
            }

            AnimatedImage image;
            (image = (AnimatedImage) this.pending.firstElement()).load();
            this.pending.removeElement(image);
            this.loaded.addElement(image);
        }
    }

    protected final synchronized void enqueue(AnimatedImage image) {
        this.pending.addElement(image);
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }

    }
}
