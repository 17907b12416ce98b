/*
 * Keeps banner ads for a set of AdLocation slots and tells each slot's AdListeners when an ad
 * arrives or visibility changes. On a timer tick, refresh asks the ServerConnection for a banner
 * for each slot that has listeners. Before each request it appends that slot to a FIFO queue.
 * setBannerId then pairs the next reported banner id with the oldest queued slot. showImageBanner
 * and showTextBanner resolve the response's banner_id through that pairing, store the AdModel and
 * notify listeners, so responses must come back in request order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;

public final class AdManager {
    /**
     * Upper bound in milliseconds on how long updateTimer lets the next refresh wait.
     */
    private static final int REFRESH_INTERVAL_DELTA = 15000;
    private static final int DEFAULT_REFRESH_INTERVAL_MILLIS = 30000;
    /**
     * Slots whose banner request was sent but whose banner id has not yet come back through
     * setBannerId, oldest first.
     */
    private final ObjectDeque queue;
    /**
     * Latest AdModel per AdLocation; writes and getAdModel hold the instance lock.
     */
    private final Hashtable adsBySlot = new Hashtable();
    /**
     * Banner id string to the AdLocation it was requested for; filled by setBannerId, read by the
     * show methods.
     */
    private final Hashtable slotsById;
    /**
     * AdLocation to a Vector of AdListeners; its keys are also the set of slots refresh requests
     * ads for.
     */
    private final Hashtable listenersBySlot;
    private int refreshIntervalMs;
    /**
     * Starts one default interval in the past, so with the default interval a refresh can fire
     * once elapsed time exceeds zero (1 - (-30000) = 30001 > 30000).
     */
    private int lastCheckTime = -DEFAULT_REFRESH_INTERVAL_MILLIS;
    private int pendingDelay;
    /**
     * A zero width or height stops refresh from sending any request.
     */
    private int viewWidth;
    private int viewHeight;
    private boolean refreshEnabled = false;
    private boolean visible = false;

    public AdManager() {
        this.refreshIntervalMs = DEFAULT_REFRESH_INTERVAL_MILLIS;
        this.pendingDelay = 0;
        this.queue = new ObjectDeque();
        this.slotsById = new Hashtable();
        this.listenersBySlot = new Hashtable(3);
    }

    public AdManager(int width, int height) {
        this();
        setSize(width, height);
    }

    public final void setVisible(boolean newValue) {
        this.visible = newValue;
        // Stores the flag that refresh checks, then pushes the new value to every listener of
        // every slot.
        Enumeration elements = this.listenersBySlot.elements();
        while (elements.hasMoreElements()) {
            Vector listenerVector = (Vector) elements.nextElement();
            boolean sslAd = newValue;
            Enumeration listenerElements = listenerVector.elements();
            while (listenerElements.hasMoreElements()) {
                ((AdListener) listenerElements.nextElement()).onVisibilityChanged(sslAd);
            }
        }
    }

    /**
     * Takes the current ads off every slot; the next ad that arrives shows again.
     */
    public final void hideBanner() {
        // Unlike setVisible, leaves the visible field unchanged, so refresh keeps requesting ads.
        Enumeration elements = this.listenersBySlot.elements();
        while (elements.hasMoreElements()) {
            Enumeration listeners = ((Vector) elements.nextElement()).elements();
            while (listeners.hasMoreElements()) {
                ((AdListener) listeners.nextElement()).onVisibilityChanged(false);
            }
        }
    }

    public final void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public final void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Registering also makes the location a key of listenersBySlot, which enrolls it in refresh; a
     * listener already present (by equals) is not added twice.
     */
    public final void registerAdListener(AdListener listener, AdLocation location) {
        Vector listeners;
        if ((listeners = (Vector) this.listenersBySlot.get(location)) == null) {
            listeners = new Vector();
            this.listenersBySlot.put(location, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(AdListener listener) {
        // Emptied Vectors stay in the table, so the location still gets refresh requests until
        // removeSlot drops it.
        Enumeration elements = this.listenersBySlot.elements();
        while (elements.hasMoreElements()) {
            Vector listeners;
            if ((listeners = (Vector) elements.nextElement()).contains(listener)) {
                listeners.removeElement(listener);
            }
        }
    }

    /**
     * A positive value sets the interval and turns refresh on; zero or negative only turns it off
     * and keeps the previous interval.
     */
    public final void setBannerTimeout(int millis) {
        if (millis > 0) {
            this.refreshIntervalMs = millis;
            this.refreshEnabled = true;
            return;
        }
        this.refreshEnabled = false;
    }

    /**
     * Returns null until a banner has been stored for the location.
     */
    public final synchronized AdModel getAdModel(AdLocation location) {
        return (AdModel) this.adsBySlot.get(location);
    }

    /**
     * Shortens a pending wait to at most 15 s. For example, with interval 60000, lastCheckTime
     * 10000 and now 20000, the remaining 50000 exceeds 15000, so lastCheckTime becomes 20000 -
     * 60000 + 15000 = -25000 and the next refresh fires once now exceeds 35000.
     */
    public final void updateTimer() {
        if (this.refreshEnabled) {
            int currentTime = AppCanvas.getElapsedTime();
            if ((this.lastCheckTime + this.refreshIntervalMs) - currentTime > REFRESH_INTERVAL_DELTA) {
                this.lastCheckTime = (currentTime - this.refreshIntervalMs) + REFRESH_INTERVAL_DELTA;
            }
        }
    }

    public final void refresh() {
        int currentTime;
        if (this.refreshEnabled && (currentTime = AppCanvas.getElapsedTime()) - this.lastCheckTime > this.refreshIntervalMs) {
            // Reset before sending, so the interval counts from this attempt even when no request
            // goes out.
            this.lastCheckTime = currentTime;
            Enumeration keys = this.listenersBySlot.keys();
            while (keys.hasMoreElements()) {
                AdLocation location = (AdLocation) keys.nextElement();
                // A slot is asked again only if it has no stored ad yet or reports
                // hasNoInstanceId; slots with code 1 are skipped once they hold an ad.
                if (!this.adsBySlot.containsKey(location) || location.hasNoInstanceId()) {
                    if (this.visible && (location.getLocationCode() != 1 || this.adsBySlot.get(location) == null) && this.viewWidth != 0 && this.viewHeight != 0) {
                        // Slot code 2 always sends flag 1; other slots send 1 only when free
                        // memory after a GC is under 256000 bytes.
                        boolean useTopAdSubroutine = location.getLocationCode() == 2;
                        if (!useTopAdSubroutine) {
                            System.gc();
                            long freeMemory = Runtime.getRuntime().freeMemory();
                            if (freeMemory < 256000L) {
                                useTopAdSubroutine = true;
                            }
                        }
                        ServerConnection imageRenderer = AppController.getInstance2().getCommunicator();
                        if (imageRenderer != null) {
                            // Queued before sending so queue order matches request order for
                            // setBannerId; with no communicator nothing is queued.
                            this.queue.addLast(location);
                            imageRenderer.sendGetBanner(this.viewWidth, this.viewHeight, "png", useTopAdSubroutine ? 1 : 0, location.getLocationCode());
                        }
                    }
                }
            }
        }
    }

    public final void showImageBanner(InputStream input, Hashtable extras) {
        String url = (String) extras.get("link");
        // An unknown or missing banner_id gives null, which fails the instanceof check, so the
        // response is ignored.
        Object locationObj = this.slotsById.get((String) extras.get("banner_id"));
        if (locationObj instanceof AdLocation) {
            AdLocation location = (AdLocation) locationObj;
            Image image;
            try {
                image = Image.createImage(input);
            } catch (IOException e) {
                return;
            }
            // Undecodable images and images 1 pixel wide or high are dropped without storing
            // anything.
            if (image == null || image.getWidth() <= 1 || image.getHeight() <= 1) {
                return;
            }
            AdModel ad = new AdModel(url, image);
            synchronized (this) {
                this.adsBySlot.put(location, ad);
            }
            // Listeners run on the caller's thread, outside the lock.
            Vector listeners = (Vector) this.listenersBySlot.get(location);
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                ((AdListener) elements.nextElement()).onAdReceived(ad);
            }
        }
    }

    public final void showTextBanner(Hashtable params) {
        String url = (String) params.get("link");
        String text = (String) params.get("text");
        Object locationObj = this.slotsById.get((String) params.get("banner_id"));
        if (locationObj instanceof AdLocation) {
            AdLocation location = (AdLocation) locationObj;
            // Only an exactly empty string is rejected; a missing text (null) still builds an
            // AdModel.
            if ("".equals(text)) {
                return;
            }
            AdModel ad = new AdModel(url, text);
            synchronized (this) {
                this.adsBySlot.put(location, ad);
            }
            Vector listeners = (Vector) this.listenersBySlot.get(location);
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                ((AdListener) elements.nextElement()).onAdReceived(ad);
            }
        }
    }

    public final void releaseBanner(String instanceId) {
        // A null id is skipped because Hashtable.remove throws on null; later banners with a
        // removed id are ignored by the show methods.
        if (instanceId != null) {
            this.slotsById.remove(instanceId);
        }
    }

    public static void openLink(AdModel model) {
        // Does nothing for a null model or a model without URL.
        if (model != null && model.getURL() != null) {
            AppController.getInstance2().platformRequest(model.getURL());
        }
    }

    public final void removeSlot(AdLocation location) {
        // Mappings in slotsById and queued entries for this location are left as they are.
        this.adsBySlot.remove(location);
        this.listenersBySlot.remove(location);
    }

    public final void setBannerId(String instanceId) {
        // A null id still removes the head, so the next id pairs with the next request; an empty
        // queue ignores the call.
        if (!this.queue.isEmpty()) {
            if (instanceId != null) {
                this.slotsById.put(instanceId, this.queue.removeFirst());
            } else {
                this.queue.removeFirst();
            }
        }
    }
}
