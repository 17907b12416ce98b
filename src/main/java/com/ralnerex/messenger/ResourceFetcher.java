package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.RecordStoreUtil;
import unnamed.UiEvent;
import unnamed.UiEventListener;
import unnamed.Utils;

/**
 * Downloads a pack into the record store named by path and makes it the current emoticon pack.
 * Reports 31 on success, 32 on a save failure, short data or a connection or read failure.
 */
final class ResourceFetcher extends Thread {

  private final ResourceDownloader owner;
  private final String path;
  private final UiEventListener callback;


  ResourceFetcher(ResourceDownloader owner, String path,
      UiEventListener callback) {
    super();
    this.owner = owner;
    this.path = path;
    this.callback = callback;
  }

  public final void run() {
    // wait until nobody else is using the ResourceDownloader
    synchronized (owner) {
      while (ResourceDownloader.isCancelled(owner)) {
        try {
          owner.wait();
        } catch (InterruptedException e) {
          // ignore
        }
      }
      ResourceDownloader.setCancelled(owner, true);
    }

    // fetch
    HttpConnection connection = null;
    InputStream in = null;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      connection = (HttpConnection) Connector.open(new StringBuffer().append(
          ResourceDownloader.getBaseUrl(owner)).append(path).toString());
      connection.setRequestMethod("GET");
      in = connection.openInputStream();
      int c;
      // busy is polled at bytes 0, 50, 100 and so on. Once it is set, the thread returns without
      // saving or reporting.
      for (int i = 0; (c = in.read()) != -1; ++i) {
        buffer.write((char) c);

        // every 50 bytes, stop if the downloader became busy
        if (i % 50 == 0) {
          if (ResourceDownloader.isBusy(owner)) {
            return;
          }
        }
      }
    } catch (IOException e) {
      // Connection or read failures are reported as a failed download.
      callback.handleEvent(new UiEvent(null, 32, null));
      return;
    } catch (SecurityException e) {
      callback.handleEvent(new UiEvent(null, 32, null));
      return;
    } finally {
      Utils.closeQuietly(in);
      Utils.closeQuietly(connection);
      // The flag is cleared in finally, so waiting threads resume even after an early return.
      synchronized (owner) {
        ResourceDownloader.setCancelled(owner, false);
        owner.notifyAll();
      }
    }

    // Checked again after the read. If busy, the data is dropped without any event.
    if (!ResourceDownloader.isBusy(owner)) {
      byte[] data = buffer.toByteArray();
      // 500 bytes or fewer counts as a failed download; for example, a 480-byte body reports 32.
      if (data.length > 500) {

        // pack downloaded -> save to record store
        if (RecordStoreUtil.saveBytes(path, data)) {

          // update config
          AppController.getInstance2().getSettings().addEmoticonPack(path);

          // reload emoticon pack
          EmoticonManager.loadPack(path, true);

          // inform ui
          callback.handleEvent(new UiEvent(null, 31, null));
        } else {
          // error saving
          callback.handleEvent(new UiEvent(null, 32, null));
        }
      } else {
        // too little data received --> reported as saving failed
        callback.handleEvent(new UiEvent(null, 32, null));
      }

      try {
        buffer.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }
}
