/*
 * Runs one named download on its own thread, reporting to the progress item of the loading panel
 * held at index 8 of the session's host, and sets that item to 100 once handleDownload returns.
 */
package com.ralnerex.messenger;

import unnamed.LoadingPanel;
import unnamed.ProgressItem;

final class DownloadThread extends Thread {

    private final Session session;
    private final DownloadHandler handler;
    private final String name;

    DownloadThread(Session session, DownloadHandler handler, String name) {
        this.session = session;
        this.handler = handler;
        this.name = name;
    }

    public final void run() {
        ProgressItem bar =
                ((LoadingPanel) Session.getHost(session).getPanel(8)
                .getContent()).getProgressItem();
        handler.handleDownload(session, name, bar);
        bar.setProgress(100);
    }
}
