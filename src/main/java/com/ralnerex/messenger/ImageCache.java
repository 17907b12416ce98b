/*
 * Serves buddy pictures, the user's own display picture and photos from three layers: decoded
 * images in memory, raw bytes in a byte cache, and a persistent record store. getOrPlaceholder
 * checks memory and the pending table first, then decodes cached bytes, and otherwise queues the
 * request on the loader and returns a placeholder. Download results arrive through onData and
 * onText and are passed to the loader. storeData fills the byte layers and notifies the registered
 * listeners. Placeholder sizes are fixed at construction from the display height and the screen
 * size.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AppCanvas;
import unnamed.BaseAdView;
import unnamed.Buddy;
import unnamed.DownloadCallback;
import unnamed.LruCache;
import unnamed.RecordCache;

public final class ImageCache implements DownloadCallback {

    /**
     * A zero-length array serves as a plain monitor object; both getLock and getLockObject return
     * it.
     */
    private static final Object lock;

    static {
        lock = new byte[0];
    }

    /**
     * Set once in the static block below; low-end devices get a smaller disk limit and fewer
     * memory entries.
     */
    private static int memoryLimit;
    private static int diskLimit;
    private static int memoryCacheSize;
    /**
     * Maps keys of queued cacheable requests to the default image that is shown while they load;
     * storeData and clearAll remove entries.
     */
    private final Hashtable pending;
    private final LruCache memoryCache;
    private final LruCache dataCache;
    private final RecordCache store;
    private final ImageLoader loader;
    private final Image placeholder;
    private final Image noDpImage;
    private final Image defaultImage;
    private final Image thumbPlaceholder;
    private final Image photoPlaceholder;
    /**
     * Has no url, yet getOrPlaceholder still serves it because isMyDpRequest is checked as well as
     * the url.
     */
    private final ImageRequest myDp;
    private final Vector listeners;
    private final MessengerController2 context;

    static {
        // Only diskLimit and memoryCacheSize differ between the branches: 100000 bytes and 10
        // entries here, against 128000 and 15 below.
        if (MessengerController2.getCore().isLowEndDevice()) {
            ImageCache.memoryLimit = 500 * 1024;
            ImageCache.diskLimit = 100 * 1000;
            ImageCache.memoryCacheSize = 10;
        }
        else {
            ImageCache.memoryLimit = 500 * 1024;
            ImageCache.diskLimit = 128 * 1000;
            ImageCache.memoryCacheSize = 15;
        }
    }

    private ImageCache(final MessengerController2 context, final int memoryBytes, final int diskBytes) {
        this.context = context;
        // The memory layer is sized by entry count. The byte cache receives diskBytes and the
        // record store receives memoryBytes, as the public constructor passes them.
        this.memoryCache = new LruCache(ImageCache.memoryCacheSize);
        this.dataCache = new LruCache(diskBytes);
        this.store = new RecordCache(memoryBytes, "ebuddyimagecache");
        this.loader = new ImageLoader(this);
        this.pending = new Hashtable();
        this.myDp = new ImageRequest("_mydp", null);
        this.noDpImage = UiTheme.getInstance().getImage("/no_dp");

        // Nine tenths of the display height: a height of 40 gives 36, so the default picture is
        // scaled to 36 by 36.
        final int halfDpHt = BaseAdView.displayHeight * 9 / 10;

        this.defaultImage = UiTheme.scaleImage(noDpImage, halfDpHt, halfDpHt);
        // Thumbnails use twice that value, so a height of 40 gives 72 by 72.
        this.thumbPlaceholder = UiTheme.scaleImage(UiTheme.getInstance().getImage("/no_photo"), (BaseAdView.displayHeight << 1) * 9 / 10, (BaseAdView.displayHeight << 1) * 9 / 10);
        final int w = AppCanvas.getScreenWidth();
        final int h = AppCanvas.getScreenHeight();
        this.photoPlaceholder = UiTheme.scaleImage(UiTheme.getInstance().getImage("/no_photo"), w, h);
        // Same size as the scaled default picture.
        this.placeholder = createBlankImage(defaultImage.getWidth(), defaultImage.getHeight());
        this.listeners = new Vector();
    }

    public ImageCache(final MessengerController2 context) {
        this(context, ImageCache.memoryLimit, ImageCache.diskLimit);
    }

    public static Object getLock() {
        return ImageCache.lock;
    }

    public final void stopLoader() {
        loader.stop();
    }

    // Evict the user's own display picture and request it again from the given url.
    public final ImageRequest createMyDpRequest(final String url) {
        // Clears the previous own picture from all three layers before the new request is loaded.
        evict(myDp);
        final ImageRequest request = new ImageRequest("_mydp", url);
        loadImage(request);
        return request;
    }

    public final ImageRequest getMyDpRequest() {
        return myDp;
    }

    public final Image imageFor(final Buddy buddy) {

        Image img = defaultImage, mydp = null;
        final ImageRequest request = buddy.getPhoto();

        // Without a photo url, the user's own picture is shown. It is shrunk only when it exceeds
        // the default size in either dimension: with a 36x36 default, a 48x30 picture is scaled
        // and a 30x30 one is returned unchanged.
        if (request == null || request.getUrl() == null) {

            final int w = defaultImage.getWidth();
            final int h = defaultImage.getHeight();

            mydp = loadImage(myDp);

            if (w > 0 && h > 0 && mydp != null && (mydp.getWidth() > w || mydp.getHeight() > h)) {
                img = UiTheme.scaleImage(mydp, w, h);
            }
            else {
                img = mydp;
            }
        }
        else {
            img = getOrPlaceholder(request, img);
        }

        return img;
    }

    // Forget the user's own display picture so that the next request for it reloads it.
    public final void clearMyDp() {
        evict(myDp);
    }

    private void evict(final ImageRequest req) {

        // Evicting any own-picture request also resets the shared myDp flag.
        if (req.isMyDpRequest()) {
            myDp.setLoaded(false);
        }

        req.setLoaded(false);
        memoryCache.remove(req.getKey());
        dataCache.remove(req.getKey());
        store.remove(req.getType(), req.getKey());
    }

    public final void addListener(final ImageListener l) {

        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public final void removeListener(final ImageListener l) {
        listeners.removeElement(l);
    }

    private synchronized void notifyListeners(final ImageRequest req, final Image image, final boolean fromCache) {

        ImageListener listener = null;

        // Listeners are called in registration order, one call at a time per cache, because the
        // method is synchronized on this instance.
        for (int i = 0; i < listeners.size(); i++) {
            listener = (ImageListener) listeners.elementAt(i);
            listener.onImageUpdated(req, image, fromCache);
        }
    }

    public final void clearAll() {
        memoryCache.clear();
        dataCache.clear();
        store.clear();
        pending.clear();
    }

    // Convenience overload: fall back to the default image for the request type when no placeholder is supplied.
    public final Image loadImage(final ImageRequest request) {
        return getOrPlaceholder(request, defaultFor(request.getType()));
    }

    // Return the cached image for the request, decoding raw data from the data cache, or queue the request for loading and return the given placeholder meanwhile.
    public final Image getOrPlaceholder(final ImageRequest request, Image placeholder) {

        Image decoded = null;

        // Requests without a url are served only for the own picture; every other request falls
        // through to the placeholder.
        if (request != null && (request.getUrl() != null || request.isMyDpRequest())) {

            final String id = request.getKey();
            final byte[] imageData;
            Image image;

            // The pending table is checked after memory, so a request that is already queued
            // returns its default image instead of being queued again.
            if ((image = (Image) memoryCache.get(id)) == null) {
                image = (Image) pending.get(id);
            }
            if (image != null) {
                decoded = image;
            }
            else {
                final ImageRequest req = request;

                if (req == null) {
                    throw new IllegalArgumentException("request can not be null!");
                }

                final String key = req.getKey();

                // Only a byte-cache miss reaches the loader. The own picture and non-cacheable
                // requests get no pending entry, so each call for them reaches the loader again
                // until bytes arrive.
                if ((imageData = (byte[]) dataCache.get(key)) == null) {

                    loader.enqueue(req);

                    image = defaultFor(req.getType());

                    if (!req.isMyDpRequest() && req.isCacheable()) {
                        pending.put(key, image);
                    }
                }

                // Data of one byte or less is not decoded. On a miss or a failed decode, the
                // caller's placeholder is returned, not the type default stored in pending.
                if (imageData != null && imageData.length > 1) {
                    if ((image = decodeImage(request, imageData, placeholder)) != null) {
                        memoryCache.put(id, image);
                        return image;
                    }
                }
            }
        }
        if (decoded != null) {
            placeholder = decoded;
        }
        return placeholder;
    }

    // Decode raw image bytes into an Image, scaling the result to the placeholder (or request) dimensions when they are known.
    private static Image decodeImage(final ImageRequest request, final byte[] imageData, final Image placeholder) {

        MessengerController2.log("ImageControl", "imageID: " + request + ", imageData --> " + imageData + ", length: " + imageData.length);

        Image image = null;

        try {
            image = Image.createImage(imageData, 0, imageData.length);
        }
        catch (final IllegalArgumentException e) {
            MessengerController2.log("ImageControl", "Error processing imageID: " + request, e);
        }

        if (image != null) {

            // The placeholder's size wins over the request's size. If neither is positive, the
            // image keeps its natural size; for example, a 200x150 picture with a 36x36
            // placeholder is scaled toward 36x36.
            int w = request.getWidth(), h = request.getHeight();

            if (placeholder != null) {
                w = placeholder.getWidth();
                h = placeholder.getHeight();
            }
            if (w > 0 && h > 0) {
                image = UiTheme.scaleImage(image, w, h);
            }
        }

        return image;
    }

    // A semi-transparent light grey ARGB image of the requested size.
    private static Image createBlankImage(int w, int h) {

        final int[] buffer = new int[w * h];

        for (int i = 0; i < w * h; i++) {
            // Alpha 0xBF is 191 of 255, about three quarters opaque.
            buffer[i] = 0xBFF0F0F0;
        }

        return Image.createRGBImage(buffer, w, h, true);
    }

    public final Image getPlaceholder() {
        return placeholder;
    }

    public final Image getDefaultImage() {
        return defaultImage;
    }

    // Store loaded bytes in the caches, resizing display pictures first; data that is not cacheable is decoded directly for the listeners.
    protected final void storeData(final ImageRequest req, final byte[] imageData) {

        byte[] encoded = null;
        Image decoded = null;

        if (req.isCacheable()) {
            encoded = imageData;

            // Display pictures are recompressed to the default image size before they are stored;
            // other types keep their original bytes.
            if ("_dp".equals(req.getType()) || "_mydp".equals(req.getType())) {
                final Image def;
                if ((def = defaultFor(req.getType())) != null) {
                    encoded = UiTheme.encodeResizedJpeg(imageData, def.getWidth(), def.getHeight());
                }
            }

            store.put(req.getType(), req.getKey(), encoded);

            dataCache.put(req.getKey(), encoded);

            // Replacing the memory entry with null stops an older decoded image from being
            // returned, so the next lookup decodes the new bytes from the byte cache.
            memoryCache.put(req.getKey(), null);
            pending.remove(req.getKey());

            req.setLoaded(true);
            if (req.isMyDpRequest()) {
                myDp.setLoaded(true);
            }
        }
        else {
            decoded = decodeImage(req, imageData, defaultFor(req.getType()));
        }

        // Cacheable data is announced with a null image; only non-cacheable data carries the
        // decoded image to listeners.
        notifyListeners(req, decoded, true);
    }

    public final Image defaultFor(final String type) {

        if (type != null) {
            if ("_photos".equals(type)) {
                return photoPlaceholder;
            }
            if ("_thumb".equals(type)) {
                return thumbPlaceholder;
            }
            if ("_mydp".equals(type)) {
                return noDpImage;
            }
        }

        // Any other type, including null and "_dp", gets the scaled default picture.
        return defaultImage;
    }

    // Download callback: hand the downloaded bytes (or failure) off to the image loader.
    public final void onData(final byte[] image, final String url) {
        ImageLoader.onResult(loader, url, image, true);
    }

    public final void onText(final String url) {
        // A text response is treated as failure: no bytes and a false success flag.
        ImageLoader.onResult(loader, url, null, false);
    }

    static Object getLockObject() {
        return ImageCache.lock;
    }

    static ImageLoader loaderOf(final ImageCache cache) {
        return cache.loader;
    }

    static void notifyFailed(final ImageCache cache, final ImageRequest request, final Image image, final boolean fromMemory) {
        // Failure reaches listeners as a null image with fromCache false.
        cache.notifyListeners(request, null, false);
    }

    static MessengerController2 contextOf(final ImageCache cache) {
        return cache.context;
    }

    static RecordCache storeOf(final ImageCache cache) {
        return cache.store;
    }
}
