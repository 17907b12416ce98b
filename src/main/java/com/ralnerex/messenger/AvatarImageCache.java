/*
 * Caches images for ImageRequest objects in several tiers: decoded Image objects, raw byte arrays,
 * a persistent storage cache, and a table of placeholders for ids that are still loading.
 * getOrLoadImage checks the decoded and pending tiers first, then the byte tier; on a byte miss it
 * queues the request with the ImageLoader and returns a default image. When bytes arrive through
 * onDataLoaded, non-photo data is stored (display pictures are first resized to their placeholder
 * size) and photo data is decoded at once, and in both cases the registered listeners are told.
 * Default images are sized once, in the constructor, from the dialog height and the screen size.
 * Static accessors give same-package code the loader, store, context and a shared lock.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AppCanvas;
import unnamed.Buddy;
import unnamed.ImageCallback;
import unnamed.ObjectCache;
import unnamed.StorageCache;

public final class AvatarImageCache implements ImageCallback {

    /**
     * A zero-length array used only as a monitor; wakeWaiters wakes every thread waiting on it,
     * and getLock hands it to other code in the package.
     */
    private static final Object LOCK = new byte[0];
    /**
     * Maps a request id to the default image shown while its bytes load; because getOrLoadImage
     * checks this table before fetchBytes, a pending id returns its placeholder without being
     * queued again.
     */
    private final Hashtable pendingImages;
    private final ObjectCache imageCache;
    private final ObjectCache dataCache;
    private final StorageCache persistentStore;
    private final ImageLoader loader;
    private final Image blankImage;
    private final Image noDpImage;
    private final Image noDpThumb;
    private final Image thumbImage;
    private final Image photoImage;
    private final ImageRequest myDpRequest;
    private final Vector listeners;
    private final AppController context;

    protected AvatarImageCache(AppController context, int imageCacheSize,
            int persistentSize, int dataCacheSize) {
        this.context = context;
        this.imageCache = new ObjectCache(imageCacheSize);
        this.dataCache = new ObjectCache(dataCacheSize);
        this.persistentStore = new StorageCache(persistentSize, "ebuddyimagecache");
        this.loader = new ImageLoader(this);
        this.pendingImages = new Hashtable();
        this.myDpRequest = new ImageRequest("_mydp", null);

        // default "No DP" and "No Photo" images
        this.noDpImage = UiToolkit.getInstance().loadImage("/no_dp");
        // Integer arithmetic sizes the defaults; with a dialog height of 40, x = 40*9/10 = 36
        // gives a 36x36 thumb, and y = 40*2*9/10 = 72 gives a 72x72 photo thumb.
        int h = UiToolkit.getInstance().getDialogHeight();
        int x = h * 9 / 10;
        this.noDpThumb = UiToolkit.scaleImage(this.noDpImage, x, x);
        int y = h * 2 * 9 / 10;
        this.thumbImage = UiToolkit.scaleImage(UiToolkit.getInstance().loadImage("/no_photo"), y, y);
        int width = AppCanvas.getScreenWidth();
        int height = AppCanvas.getScreenHeight();
        this.photoImage = UiToolkit.scaleImage(UiToolkit.getInstance().loadImage("/no_photo"), width, height);
        // The blank image is a translucent square with exactly the dimensions of noDpThumb, so it
        // can stand in for a thumb without changing layout.
        this.blankImage = createPlaceholder(this.noDpThumb.getWidth(), this.noDpThumb.getHeight());
        this.listeners = new Vector();
    }

    public AvatarImageCache(AppController context) {
        // Uses fixed capacities for the decoded-image cache, the persistent store and the byte
        // cache, in that order of the parameters.
        this(context, 15, 512000, 128000);
    }

    public static void wakeWaiters() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    public final void stopLoader() {
        this.loader.stop();
    }

    /**
     * Evicts the current own-DP id from every tier, then builds a new request with the given uri
     * and starts loading it; the returned request may show the default image until its data
     * arrives.
     */
    public final ImageRequest refreshMyDp(String uri) {
        releaseRequest(myDpRequest);
        ImageRequest request = new ImageRequest("_mydp", uri);
        getImageForRequest(request);
        return request;
    }

    public final ImageRequest getMyDpRequest() {
        return myDpRequest;
    }

    /**
     * Shrinks the own-DP image only when it exceeds the target in either dimension; it never
     * enlarges, and non-positive targets return the image unscaled.
     */
    private Image getScaledImage(int targetWidth, int targetHeight) {
        Image image = getMyDpImage();
        if (targetWidth > 0 && targetHeight > 0 && image != null
                && (image.getWidth() > targetWidth || image.getHeight() > targetHeight)) {
            image = UiToolkit.scaleImage(image, targetWidth, targetHeight);
        }
        return image;
    }

    /**
     * A buddy with an avatar URI gets that image sized to noDpThumb; otherwise the own-DP image is
     * returned, shrunk to fit the thumb size.
     */
    public final Image getImageFor(Buddy buddy) {
        ImageRequest request = buddy.getAvatar();
        Image noDpImage = this.getNoDpThumb();
        boolean valid = request != null && request.getUri() != null;
        if (valid) {
            return this.getOrLoadImage(request, noDpImage);
        }
        return this.getScaledImage(noDpImage.getWidth(), noDpImage.getHeight());
    }

    private Image getMyDpImage() {
        return this.getImageForRequest(this.getMyDpRequest());
    }

    public final void reloadLayout() {
        ImageRequest request = this.getMyDpRequest();
        releaseRequest(request);
    }

    /**
     * Releasing the master request also marks the shared myDpRequest inactive; the id is then
     * removed from the image, byte and persistent tiers, but any pending placeholder stays.
     */
    private void releaseRequest(ImageRequest request) {
        if (request.isMaster()) {
            this.getMyDpRequest().setActive(false);
        }
        request.setActive(false);
        this.imageCache.remove(request.getId());
        this.dataCache.remove(request.getId());
        this.persistentStore.remove(request.getType(), request.getId());
    }

    public final void addListener(ImageListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public final void removeListener(ImageListener listener) {
        this.listeners.removeElement(listener);
    }

    /**
     * Runs on the caller's thread while holding this instance's lock; the first flag is passed
     * through unchanged to every listener.
     */
    private synchronized void notifyListeners(ImageRequest request, Image image, boolean first) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ImageListener l = (ImageListener) this.listeners.elementAt(i);
            l.onImageReady(request, image, first);
        }
    }

    /**
     * Empties every tier, including persistent storage, so each later lookup has to queue its
     * request with the loader again.
     */
    public final void clearCaches() {
        this.imageCache.clear();
        this.dataCache.clear();
        this.persistentStore.clear();
        this.pendingImages.clear();
    }

    public final Image getImageForRequest(ImageRequest request) {
        Image defaultImage = getDefaultImage(request.getType());
        return getOrLoadImage(request, defaultImage);
    }

    public final Image getOrLoadImage(ImageRequest request, Image defaultImage) {
        // A request is usable when it has a URI or is the master request; anything else, including
        // null, returns defaultImage at once.
        boolean valid = request != null && (request.getUri() != null || request.isMaster());
        if (valid) {
            String imageID = request.getId();

            // 0. get from cached or pending images
            Image image = (Image) imageCache.get(imageID);
            if (image == null) {
                image = (Image) pendingImages.get(imageID);
            }
            if (image != null) {
                if (request.isMaster()) {
                }
                return image;
            }

            // 1. get dp data
            byte[] imageData = fetchBytes(request);

            // 2. get resized image
            valid = imageData != null && imageData.length > 1;
            if (valid) {
                // A failed decode returns the default image without caching anything, so the next
                // call tries to decode the same bytes again.
                image = decodeImage(request, imageData, defaultImage);
                if (image != null) {
                    // 3. cache this image
                    imageCache.put(imageID, image);
                    return image;
                } else {
                }
            }
        }
        return defaultImage;
    }

    /**
     * A non-null default image overrides the request's own width and height; for example, decoding
     * against noDpThumb of 36x36 always yields a 36x36 image. Bytes that cannot be decoded make
     * createImage throw IllegalArgumentException, and null is returned.
     */
    private static Image decodeImage(ImageRequest request, byte[] data, Image defaultImage) {
        Image image = null;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
        }
        if (image != null) {
            int w = request.getWidth();
            int h = request.getHeight();

            if (defaultImage != null) {
                w = defaultImage.getWidth();
                h = defaultImage.getHeight();
            }
            if (w > 0 && h > 0) {
                image = UiToolkit.scaleImage(image, w, h);
            }
        }
        return image;
    }

    /**
     * Each pixel is 0xBF<<24 | 0xF0F0F0 = 0xBFF0F0F0, which is light grey at about 75 percent
     * opacity; createRGBImage keeps the alpha because processAlpha is true.
     */
    private static Image createPlaceholder(int width, int height) {
        int[] RGB = new int[width * height];
        int WHITE = 240;
        int TRANSPARENCY = 0xBF << 24;
        for (int i = 0; i < width * height; i++) {
            RGB[i] = TRANSPARENCY | (WHITE << 16 | WHITE << 8 | WHITE);
        }

        return Image.createRGBImage(RGB, width, height, true);
    }

    public final Image getBlankImage() {
        return blankImage;
    }

    public final Image getNoDpThumb() {
        return noDpThumb;
    }

    /**
     * Re-encodes the JPEG bytes to the dimensions of the default image for the type, so stored
     * display pictures are already at placeholder size.
     */
    private byte[] scaleToPlaceholder(String type, byte[] imageData) {
        byte[] newData = imageData;

        Image defaultImage = getDefaultImage(type);
        if (defaultImage != null) {
            newData = UiToolkit.resizeJpeg(imageData, defaultImage.getWidth(), defaultImage.getHeight());
        }

        return newData;
    }

    /**
     * Returns cached bytes, or null after queueing the request. Only non-master, non-photo
     * requests get a pending placeholder, so photo and own-DP requests are queued again on every
     * miss.
     */
    private byte[] fetchBytes(ImageRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request can not be null!");
        }

        String imageID = request.getId();

        byte[] imageData = (byte[]) dataCache.get(imageID);
        if ((imageData) == null) {
            loader.addToLoadQueue(request);

            Image defaultImage = getDefaultImage(request.getType());
            if (!request.isMaster() && request.isNotPhoto()) {
                pendingImages.put(imageID, defaultImage);
            }
        }
        return imageData;
    }

    /**
     * Non-photo data is stored and the listeners receive a null image, so they must look up the
     * request again to get it decoded from the byte tier; photo data is decoded straight away and
     * kept in no tier.
     */
    protected final void onDataLoaded(ImageRequest request, byte[] data) {
        Image image = null;
        if (request.isNotPhoto()) {
            storeData(request, data);
        } else {
            image = decodeImage(request, data, getDefaultImage(request.getType()));
        }
        notifyListeners(request, image, true);
    }

    /**
     * Bytes are written to persistent storage before the memory tiers, and the request is marked
     * active only after both writes.
     */
    private void storeData(ImageRequest request, byte[] data) {
        byte[] b = data;
        if (request.isDisplayPicture()) {
            b = scaleToPlaceholder(request.getType(), data);
        }
        // store the image locally
        persistentStore.put2(request.getType(), request.getId(), b);
        // cache image data
        cacheData(request, b);
        request.setActive(true);
        if (request.isMaster()) {
            getMyDpRequest().setActive(true);
        }
    }

    /**
     * Removes the pending placeholder, so a later getOrLoadImage falls through to the new bytes
     * whenever the image tier holds nothing for the id.
     */
    private void cacheData(ImageRequest request, byte[] b) {
        String id = request.getId();
        this.dataCache.put(id, b);
        this.imageCache.put(id, null);
        this.pendingImages.remove(id);
    }

    /**
     * Maps the three known type names to their defaults; null or any other name gets noDpThumb.
     */
    public final Image getDefaultImage(String name) {
        if (name != null) {
            if ("_photos".equals(name)) {
                return photoImage;
            }
            if ("_thumb".equals(name)) {
                return thumbImage;
            }
            if ("_mydp".equals(name)) {
                return noDpImage;
            }
        }
        return noDpThumb;
    }

    /**
     * Callbacks from the image source; both hand the URI to the loader's completion step, with the
     * data and true on success, or null and false on failure.
     */
    public final void onImageData(byte[] data, String uri) {
        ImageLoader.completeRequest(this.loader, uri, data, true);
    }

    public final void onImageFailure(String uri) {
        ImageLoader.completeRequest(this.loader, uri, null, false);
    }

    /**
     * Package-level accessors that expose the lock, loader, listener notification, context and
     * store to other classes in the package.
     */
    static Object getLock() {
        return LOCK;
    }

    static ImageLoader loaderOf(AvatarImageCache cache) {
        return cache.loader;
    }

    static void notifyOf(AvatarImageCache cache, ImageRequest request, Image image, boolean first) {
        cache.notifyListeners(request, image, first);
    }

    static AppController contextOf(AvatarImageCache cache) {
        return cache.context;
    }

    static StorageCache storeOf(AvatarImageCache cache) {
        return cache.persistentStore;
    }
}
