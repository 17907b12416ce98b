/*
 * Runs a fetch on its own thread, passing it the progress stream of the panel on the owner app's
 * screen 8, then sets progress to 100 once the fetch returns.
 */
package com.ralnerex.messenger;

import unnamed.PresencePanel;
import unnamed.ProgressStream;

final class FetchThread extends Thread {

    private final TaskQueue owner;
    private final FetchTarget target;
    private final String key;

    FetchThread(final TaskQueue owner, final FetchTarget target, final String key) {
        super();
        this.owner = owner;
        this.target = target;
        this.key = key;
    }

    public final void run() {
        // The root of screen 8 is cast to PresencePanel, so that screen's root must be one.
        final ProgressStream stream =
            ((PresencePanel) TaskQueue.getApp(owner)
                .getScreen(8).getRootComponent()).getStream();
        target.fetch(owner, key, stream);
        stream.setProgress(100);
    }
}
