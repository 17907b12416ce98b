/*
 * Thread that checks whether an emoticon file fits in free storage before a download. It opens a
 * connection, compares the reported content length with the free space, and reports exactly one
 * UiEvent. Like the downloader, it waits while another operation holds the loader's busy flag,
 * then takes the flag. In finally it releases the flag and wakes the waiting threads.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.UiEvent;
import unnamed.UiEventListener;

final class EmoticonSizeProbe extends Thread {
    private final EmoticonLoader loader;
    private final String fileName;
    private final UiEventListener callback;

    EmoticonSizeProbe(EmoticonLoader loader, String fileName, UiEventListener callback) {
        this.loader = loader;
        this.fileName = fileName;
        this.callback = callback;
    }

    public final void run() {
        HttpConnection connection = null;
        synchronized (this.loader) {
            while (EmoticonLoader.getBusy(this.loader)) {
                try {
                    this.loader.wait();
                } catch (InterruptedException e) {
                }
            }
            EmoticonLoader.setBusy(this.loader, true);
        }

        try {
            connection = (HttpConnection) Connector.open(EmoticonLoader.BASE_URL + this.fileName);
            // getLength returns -1 when the server gives no length. Both that and zero report
            // event 35, the same event as a connection failure.
            int contentLength = (int) connection.getLength();
            int availableSpace = Account.measureFreeSpace();
            if (contentLength <= 0) {
                this.callback.onEvent(new UiEvent(null, 35, null));
            } else if (availableSpace < contentLength) {
                // Event 33 means there is too little space. Event 34 carries {contentLength,
                // availableSpace}; for example, {20000, 150000} when a 20000-byte file fits.
                this.callback.onEvent(new UiEvent(null, 33, null));
            } else {
                this.callback.onEvent(new UiEvent(null, 34, new int[]{contentLength, availableSpace}));
            }
            return;
        } catch (IOException e) {
            this.callback.onEvent(new UiEvent(null, 35, null));
            return;
        } catch (SecurityException e) {
            this.callback.onEvent(new UiEvent(null, 35, null));
            return;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            synchronized (this.loader) {
                EmoticonLoader.setBusy(this.loader, false);
                this.loader.notifyAll();
            }
        }
    }
}
