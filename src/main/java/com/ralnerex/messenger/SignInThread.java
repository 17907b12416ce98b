/*
 * Thread that loads the sign-in data, shows progress on a status panel, and then reports success
 * or failure to the screen manager. abort() sets a flag that is read under the same lock after
 * loading. It does not interrupt the load, but an aborted run reports nothing at all.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import unnamed.PlatformDetector;
import unnamed.StatusPanel;

final class SignInThread extends Thread {
    private boolean aborted;
    private final StatusPanel task;
    private final MessengerController2 application;

    public SignInThread(MessengerController2 application, StatusPanel task) {
        this.application = application;
        this.aborted = false;
        this.task = task;
    }

    public final synchronized void abort() {
        this.aborted = true;
    }

    public final void run() {
        boolean success = false;
        this.task.getProgressBar().onProgress(0);
        LanguageLoader loader = this.application.getCacheStore();

        try {
            // If the loader has no stored query, a version string is set before loading, made from
            // the MIDlet-Version property plus a fixed suffix.
            if (!loader.hasQuery()) {
                MessengerController2.getCore();
                PlatformDetector.getBuildId();
                String buildSuffix = "-128187";
                String version = ((MIDlet) AppMIDlet.getInstance()).getAppProperty("MIDlet-Version") + buildSuffix;
                MessengerController2.getCore();
                PlatformDetector.getPlatformName();
                Integer.toString(this.application.getSettings().getMajorVersion());
                Integer.toString(this.application.getSettings().getMinorVersion());
                MessengerController2.getCacheStoreOf(this.application).setVersion(version);
            }

            loader.loadMatrix(this.task.getProgressBar());
            // Success needs the loaded values to be non-empty. IOException and SecurityException
            // count as failure.
            success = !loader.getValues().isEmpty();
        } catch (IOException e) {
            success = false;
        } catch (SecurityException e) {
            success = false;
        }

        boolean aborted;
        synchronized (this) {
            aborted = this.aborted;
        }

        // On success the bar shows 100 for half a second before finishLoading is called; a failure
        // is reported at once.
        if (!aborted && success) {
            this.task.getProgressBar().onProgress(100);

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }

        if (!aborted) {
            MessengerController2.getScreenManagerOf(this.application).finishLoading(success);
        }
    }
}
