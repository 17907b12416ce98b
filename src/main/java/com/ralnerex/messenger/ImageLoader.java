/*
 * Resolves image requests for an AvatarImageCache on its own thread, started by the constructor. A
 * request enters loadQueue unless it is already queued somewhere or has failed three times. The
 * loop serves processQueue before loadQueue, tries the cache's store, then downloads directly or
 * sends the URL through the server proxy. Proxy replies arrive through completeRequest, which
 * moves the bytes into processQueue for the next pass. All queues except proxyQueue, plus the
 * error counts, are guarded by AvatarImageCache.getLock(), which also serves as the wait/notify
 * monitor. While the user is logged out, only "_mydp" requests proceed.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ServerConnection;
import unnamed.Utils;

final class ImageLoader implements Runnable
{
   private volatile boolean running;
   private final AvatarImageCache host;
   /**
    * Proxy requests awaiting a reply, keyed by URL, so a reply can be matched back to its request.
    */
   private final Hashtable pendingRequests;
   /**
    * Maps a request to bytes ready to hand to the host.
    */
   private final Hashtable processQueue;
   /**
    * Failed attempts per request; the entry is removed after a successful load.
    */
   private final Hashtable errorCounts;
   /**
    * Served newest first, since the loop takes lastElement.
    */
   private final Vector loadQueue;
   /**
    * Proxy requests waiting for the pending one to finish; also served newest first.
    */
   private final Vector proxyQueue;

   ImageLoader(AvatarImageCache host)
   {
      this.host = host;
      errorCounts = new Hashtable();
      loadQueue = new Vector();
      pendingRequests = new Hashtable(1);
      processQueue = new Hashtable();
      proxyQueue = new Vector();
      running = true;
      new Thread(this).start();
   }

   /**
    * The notifyAll wakes a loop blocked in wait so it can see running is false and leave.
    */
   final void stop()
   {
      running = false;
      synchronized (AvatarImageCache.getLock())
      {
         AvatarImageCache.getLock().notifyAll();
      }
   }

   /**
    * Only non-empty data counts; success hands the bytes to the host and resets the request's
    * error count.
    */
   private boolean processData(ImageRequest request, byte[] data)
   {
      boolean processed = false;
      if (data != null && data.length > 0)
      {
         host.onDataLoaded(request, data);
         errorCounts.remove(request);
         processed = true;
      }
      return processed;
   }

   private void addToProcessQueue(ImageRequest request, byte[] data)
   {
      synchronized (AvatarImageCache.getLock())
      {
         processQueue.put(request, data);
         AvatarImageCache.getLock().notifyAll();
      }
   }

   /**
    * A request with two failures is still accepted, while one with three is refused, as is one
    * already present in any queue.
    */
   public final void addToLoadQueue(ImageRequest request)
   {
      boolean isOk = false;
      synchronized (AvatarImageCache.getLock())
      {
         Integer errorCount = (Integer) errorCounts.get(request);
         isOk = isNotQueued(request) && (errorCount == null || errorCount.intValue() < 3);
         if (isOk)
         {
            loadQueue.addElement(request);
            AvatarImageCache.getLock().notifyAll();
         }
         else
         {
         }
      }
   }

   private boolean isNotQueued(ImageRequest request)
   {
      // Hashtable.contains tests values, so this matches pending requests even though that table
      // is keyed by URL.
      return !loadQueue.contains(request) && !processQueue.containsKey(request) && !proxyQueue.contains(request) && !pendingRequests.contains(request);
   }

   /**
    * Matches the reply by URL. Cached bytes are queued for processing; anything else is reported
    * to the host as a failure. The next waiting proxy request is sent in either case, even when
    * the URL was unknown.
    */
   private void onRequestCompleted(String url, byte[] data,
                                   boolean fromCache)
   {
      ImageRequest request = (ImageRequest) pendingRequests.remove(url);
      if (request != null)
      {
         if (fromCache && data != null)
         {
            AvatarImageCache.loaderOf(host).addToProcessQueue(request, data);
         }
         else
         {
            AvatarImageCache.notifyOf(host, request, null, false);
         }
      }
      dispatchNextProxy();
   }

   public final void run()
   {
      while (running)
      {
         ImageRequest request = null;
         Integer errorCount = null;

         try
         {
            byte[] data = null;

            synchronized (AvatarImageCache.getLock())
            {
               final boolean loggedIn = AvatarImageCache.contextOf(host).isLoggedIn();
               boolean shouldWait = false;

               if (!processQueue.isEmpty())
               {
                  // Takes whichever key the hashtable enumerates first, so processing order is not
                  // insertion order.
                  request = (ImageRequest) processQueue.keys().nextElement();

                  // While logged out, a non-master item stays queued and the thread waits.
                  if (loggedIn == false && !isMasterPicture(request))
                  {
                     shouldWait = true;
                  }
                  else
                  {
                     data = (byte[]) processQueue.remove(request);
                  }
               }
               else if (!loadQueue.isEmpty())
               {
                  request = (ImageRequest) loadQueue.lastElement();
                  if (loggedIn == false && !isMasterPicture(request))
                  {
                     shouldWait = true;
                  }
                  else
                  {
                     loadQueue.removeElement(request);
                  }
               }
               else
               {
                  shouldWait = true;
               }

               if (shouldWait)
               {
                  // Continuing skips the two-second sleep; the wait ends on notifyAll from
                  // addToLoadQueue, addToProcessQueue or stop.
                  AvatarImageCache.getLock().wait();
                  continue;
               }
               // Read under the lock so the catch block can increment it.
               errorCount = (Integer) errorCounts.get(request);
            }

            if (data == null)
            {
               // data is null only for load-queue items. When such an item was handed to the
               // proxy, null comes back here and its bytes arrive later through completeRequest.
               data = loadStoredData(request);
               // With no URI nothing can be downloaded, so the host is told at once.
               if (data == null && request.getUri() == null)
               {
                  AvatarImageCache.notifyOf(host, request, null, false);
               }
            }

            if (data != null)
            {
               processData(request, data);
            }
         }
         catch (Exception e)
         {
            if (request != null)
            {
               // Each exception counts as one failure, so after three failures addToLoadQueue
               // refuses the request.
               Integer newErrorCount = (errorCount == null) ? new Integer(
                     1) : new Integer(errorCount.intValue() + 1);
               errorCounts.put(request, newErrorCount);
               AvatarImageCache.notifyOf(host, request, null, false);
            }
         }
         try
         {
            // Paces the loop at one request per two seconds.
            Thread.sleep(2000);
         }
         catch (InterruptedException e1)
         {
         }
      }
   }

   private static boolean isMasterPicture(ImageRequest request)
   {
      // Null-tolerant test for the own display picture type, the only kind loaded while logged
      // out.
      return (request != null && request.getType() == "_mydp");
   }

   private byte[] loadStoredData(ImageRequest request)
   {

      byte[] data = null;
      final String id = request.getId();
      data = AvatarImageCache.storeOf(host).load(request.getType(), id);
      if (data == null)
      {
         data = downloadData(request);
      }
      return data;
   }

   /**
    * Returns null both when there is no URI and when the request went to the proxy; only other
    * URLs are fetched here.
    */
   private byte[] downloadData(ImageRequest request)
   {
      byte[] data = null;

      String url = request.getUri();
      if (url != null && !queueForProxy(request))
      {
         data = Utils.download(url, true);
      }
      return data;
   }

   /**
    * Photos and https URLs are fetched through the server rather than directly.
    */
   private static boolean needsProxy(ImageRequest request)
   {
      return isPhotoRequest(request) || isHttpsUrl(request);
   }

   private static boolean isPhotoRequest(ImageRequest request)
   {
      return ("_photos".equals(request.getType()));
   }

   private static boolean isHttpsUrl(ImageRequest request)
   {
      return (request.getUri() != null && request.getUri().startsWith("https"));
   }

   private void dispatchNextProxy()
   {
      synchronized (proxyQueue)
      {
         if (!proxyQueue.isEmpty())
         {
            ImageRequest next = (ImageRequest) proxyQueue.lastElement();
            if (next != null)
            {
               proxyQueue.removeElement(next);
               requestViaProxy(next);
            }
         }
      }
   }

   /**
    * Sends at once when nothing is pending; otherwise parks the request in proxyQueue. True tells
    * the caller not to download itself.
    */
   private boolean queueForProxy(ImageRequest request)
   {
      if (needsProxy(request))
      {
         synchronized (proxyQueue)
         {
            if (pendingRequests.isEmpty())
               requestViaProxy(request);
            else
               proxyQueue.addElement(request);
         }
         return true;
      }
      return false;
   }

   private void requestViaProxy(ImageRequest request)
   {
      // Registered under its URL before sending, so the reply can be matched.
      pendingRequests.put(request.getUri(), request);
      ServerConnection communicator = AvatarImageCache.contextOf(host).getCommunicator();
      if (isPhotoRequest(request))
      {
         // Photos are sent with the requested width, height, "jpeg" and the extra value, for
         // server-side conversion.
         communicator.sendProxyConvert(request.getUri(), request.getWidth(),
                                       request.getHeight(), "jpeg", request.getExtra());
      }
      else
      {
         communicator.sendProxy(request.getUri());
      }
   }

   /**
    * Static entry point for proxy replies; it delegates to the given loader.
    */
   static void completeRequest(final ImageLoader loader, String url,
                                    byte[] data, boolean fromCache)
   {
      loader.onRequestCompleted(url, data, fromCache);
   }
}
