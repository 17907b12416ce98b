/*
 * Holds one process-wide gate with a paused flag and a finished flag; every getter and setter
 * synchronizes on the single instance. waitWhilePaused sleeps the caller for 100 seconds whenever
 * the gate is paused.
 */
package com.ralnerex.messenger;

public final class PauseGate {

    private static final PauseGate INSTANCE = new PauseGate();
    private boolean finished;
    private boolean paused;

    public static PauseGate getInstance() {
        return INSTANCE;
    }

    private PauseGate() {
    }

    /**
     * The flag is checked once; clearing the flag does not end the sleep, and only an interrupt
     * cuts it short.
     */
    public final void waitWhilePaused() {
        if (isPaused()) {
            try {
                Thread.sleep(100000L);
            } catch (InterruptedException e) {
            }
        }
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    public final synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Reads the same flag as isFinished, which only close sets.
     */
    public final synchronized boolean isClosed() {
        return finished;
    }

    public final synchronized void close() {
        finished = true;
    }
}
