/*
 * Checks on its own thread whether a file under the downloader's base URL fits in the free
 * record-store space, and reports the outcome through the callback. It first waits on the
 * downloader's monitor until the shared cancelled flag is false, then sets it. This makes it and
 * ResourceFetcher take turns. The finally block clears the flag and wakes the waiters on every
 * path.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.RecordStoreUtil;
import unnamed.UiEvent;
import unnamed.UiEventListener;

final class ContentLengthChecker extends Thread {

  private final ResourceDownloader owner;
  private final UiEventListener callback;
  private final String path;


  ContentLengthChecker(ResourceDownloader owner, String path,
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

    // check the size
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(new StringBuffer().append(
          ResourceDownloader.getBaseUrl(owner)).append(path).toString());

      // getLength returns -1 when the server sends no length, and that case lands in the first
      // branch below.
      int contentLength = (int) connection.getLength();
      int availableBytes = RecordStoreUtil.availableSpace();

      // Event 35 means no length or a failure, 33 means space is short, and 34 carries {length,
      // free bytes}. For example, 2000 bytes against 1500 free gives 33.
      if (contentLength < 1) {
        // no usable content length
        callback.handleEvent(new UiEvent(null, 35, null));
      } else if (availableBytes < contentLength) {
        // not enough free space left for this
        callback.handleEvent(new UiEvent(null, 33, null));
      } else {
        // okay: it will fit.
        callback.handleEvent(new UiEvent(null, 34, new int[] {
            contentLength, availableBytes }));
      }
    } catch (IOException e) {
      callback.handleEvent(new UiEvent(null, 35, null));
    } catch (SecurityException e) {
      callback.handleEvent(new UiEvent(null, 35, null));
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          // ignore
        }
      }
      synchronized (owner) {
        ResourceDownloader.setCancelled(owner, false);
        owner.notifyAll();
      }
    }
  }
}
