/*
 * Loads the client's file list on its own thread while driving a progress bar, then reports
 * success to the chat manager unless aborted. When no version is stored, it first records one
 * built from the MIDlet-Version property and the device build number. abort may be called from
 * another thread, and the flag is read once, under the same lock, after loading.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import unnamed.DeviceProfile;
import unnamed.LoadingPanel;

final class VersionCheckThread extends Thread {

    private boolean aborted;
    private final LoadingPanel progress;
    private final AppController owner;


    public VersionCheckThread(AppController owner, LoadingPanel progress) {
        this.owner = owner;
        aborted = false;
        this.progress = progress;
    }

    public final synchronized void abort() {
        aborted = true;
    }

    public final void run() {
        progress.getProgress().setProgress(0);
        LanguageLoader clientInfo = owner.getClientInfo();
        boolean success = true;
        try {
            if (!clientInfo.hasVersion()) {
                AppController.getDeviceInfo();
                int buildNumber = DeviceProfile.getBuildNumber();
                String version = AppController.getMidletOf(this.owner).getProperty("MIDlet-Version");
                // For example, version "1.2" and build 345 give "1.2-345".
                String deviceVersionString = new StringBuffer().append(version).append("-").append(buildNumber).toString();


                AppController.getDeviceInfo();
                String device = DeviceProfile.getDeviceProfileName();



                AppController.getClientInfoOf(owner).setVersion(deviceVersionString);
            }

            clientInfo.loadMatrix(progress.getProgress());
            // Success means at least one file name was loaded. An IOException or a
            // SecurityException counts as failure.
            success = !clientInfo.getFileNames()
                    .isEmpty();

        } catch (IOException e) {
            success = false;
        } catch (SecurityException e) {
            success = false;
        }


        boolean wasAborted;
        synchronized (this) {
            wasAborted = aborted;
        }

        // Only a successful check that was not aborted shows 100% and pauses half a second before
        // reporting.
        if (!wasAborted && success) {
            progress.getProgress().setProgress(100);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        if (!wasAborted) {
            AppController.getChatManagerOf(owner).onVersionChecked(success);
        }
    }
}
