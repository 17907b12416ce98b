/*
 * Thread that downloads one emoticon file with HTTP GET, saves it, and reports the result to a
 * listener as a UiEvent. It first waits on the loader's monitor until the shared busy flag is
 * clear, then sets it, so only one probe or download runs at a time. The finally block clears the
 * flag and wakes waiting threads on every exit path. Event 31 reports success and event 32 any
 * failure.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import unnamed.TextUtils;
import unnamed.UiEvent;
import unnamed.UiEventListener;

final class EmoticonDownloader extends Thread {
    private final EmoticonLoader loader;
    private final String fileName;
    private final UiEventListener callback;

    EmoticonDownloader(EmoticonLoader loader, String fileName, UiEventListener callback) {
        this.loader = loader;
        this.fileName = fileName;
        this.callback = callback;
    }

    public final void run() {
        HttpConnection connection = null;
        InputStream inputStream = null;
        synchronized (this.loader) {
            while (EmoticonLoader.getBusy(this.loader)) {
                try {
                    this.loader.wait();
                } catch (InterruptedException e) {
                }
            }
            EmoticonLoader.setBusy(this.loader, true);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            connection = (HttpConnection) Connector.open(EmoticonLoader.BASE_URL + this.fileName);
            connection.setRequestMethod("GET");
            inputStream = ((InputConnection) connection).openInputStream();
            int count = 0;
            int b;
            while ((b = inputStream.read()) != -1) {
                // Bytes are read one at a time into memory, so the whole body is held before
                // anything is saved.
                byteArrayOutputStream.write((char) b);
                // check for cancellation every 50 bytes
                if (count++ % 50 == 0 && EmoticonLoader.checkBusy(this.loader)) {
                    // This return still runs the finally block, which releases the busy flag; no
                    // event is sent.
                    return;
                }
            }
        } catch (IOException e) {
            // Network and permission failures both report event 32, and the return skips the save
            // step.
            this.callback.onEvent(new UiEvent(null, 32, null));
            return;
        } catch (SecurityException e) {
            this.callback.onEvent(new UiEvent(null, 32, null));
            return;
        } finally {
            TextUtils.closeQuietly(inputStream);
            TextUtils.closeQuietly(connection);
            synchronized (this.loader) {
                EmoticonLoader.setBusy(this.loader, false);
                this.loader.notifyAll();
            }
        }

        // checkBusy delegates to isBusy, which returns false, so this step runs after every
        // complete read.
        if (!EmoticonLoader.checkBusy(this.loader)) {
            byte[] imageData;
            // A body of 500 bytes or fewer counts as a failed download; for example, a 300-byte
            // response gives event 32 and nothing is saved.
            if ((imageData = byteArrayOutputStream.toByteArray()).length > 500) {
                // The file is marked downloaded and its pack is loaded only after saveChunks
                // succeeds, and then success is reported.
                if (Account.saveChunks(this.fileName, imageData)) {
                    MessengerController2.getInstance2().getSettings().markDownloaded(this.fileName);
                    Emoticons.loadPack(this.fileName, true);
                    this.callback.onEvent(new UiEvent(null, 31, null));
                } else {
                    this.callback.onEvent(new UiEvent(null, 32, null));
                }
            } else {
                this.callback.onEvent(new UiEvent(null, 32, null));
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
