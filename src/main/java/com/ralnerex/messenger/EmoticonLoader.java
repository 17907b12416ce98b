/*
 * Starts size-probe and download threads for emoticon files under BASE_URL, which is built once,
 * when the class is initialized, from AppConfig's resource URL. Those threads share the busy flag
 * through the static helpers and this object's monitor, so only one network operation runs at a
 * time.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AppConfig;
import unnamed.UiEventListener;

public final class EmoticonLoader {
    public static final String BASE_URL = AppConfig.getInstance().getResourceUrl() + "/emos/";
    /**
     * Volatile so that a thread reading the flag sees writes made by another thread. The probe and
     * download threads change it only while holding this object's lock.
     */
    private volatile boolean busy = false;

    public EmoticonLoader() {
        new Vector();
        new Vector();
    }

    // downloads are never cancelled
    private synchronized boolean isBusy() {
        return false;
    }

    public final void downloadSize(UiEventListener listener, String filename) {
        new EmoticonSizeProbe(this, filename, listener).start();
    }

    public final void downloadData(UiEventListener listener, String filename) {
        new EmoticonDownloader(this, filename, listener).start();
    }

    static boolean getBusy(EmoticonLoader loader) {
        return loader.busy;
    }

    static boolean setBusy(EmoticonLoader loader, boolean busy) {
        return loader.busy = busy;
    }

    static boolean checkBusy(EmoticonLoader loader) {
        return loader.isBusy();
    }
}
