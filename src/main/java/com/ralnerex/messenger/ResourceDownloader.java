/*
 * Hands out download jobs for files under a base URL ending in "/emos/"; for example, "base"
 * becomes "base/emos/". checkSize and fetch each start a new thread. Those threads take turns
 * through the cancelled flag and wait on this object's monitor while it is set. The static helpers
 * give them access to the private fields.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.UiEventListener;

public final class ResourceDownloader {

  private final String baseUrl;
  private volatile boolean cancelled = false;
  private boolean busy;
  private final Vector queued;
  private final Vector finishedFetches;

  public ResourceDownloader(String baseUrl) {
    queued = new Vector();
    finishedFetches = new Vector();
    this.baseUrl = new StringBuffer().append(baseUrl).append("/emos/").toString();
  }

  private synchronized boolean checkBusy() {
    return busy;
  }

  public final void checkSize(UiEventListener listener, String name) {
    ContentLengthChecker checker = new ContentLengthChecker(this, name, listener);
    checker.start();
  }

  public final void fetch(UiEventListener listener, String name) {
    ResourceFetcher resourceFetcher = new ResourceFetcher(this, name, listener);
    resourceFetcher.start();
  }

  static boolean isCancelled(ResourceDownloader resourceDownloader) {
    return resourceDownloader.cancelled;
  }

  static boolean setCancelled(ResourceDownloader resourceDownloader, boolean z) {
    resourceDownloader.cancelled = z;
    return z;
  }

  static String getBaseUrl(ResourceDownloader resourceDownloader) {
    return resourceDownloader.baseUrl;
  }

  /**
   * Reads busy through the synchronized checkBusy, under this object's lock.
   */
  static boolean isBusy(ResourceDownloader resourceDownloader) {
    return resourceDownloader.checkBusy();
  }

}
