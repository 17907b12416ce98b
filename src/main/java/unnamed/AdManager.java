package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerController2;

public final class AdManager {
    private static final int REFRESH_INTERVAL_DELTA = 15000;
    private static final int DEFAULT_REFRESH_INTERVAL_MILLIS = 30000;
    private final ObjectDeque queue;
    private final Hashtable adsBySlot = new Hashtable();
    private final Hashtable slotsById;
    private final Hashtable listenersBySlot;
    private int refreshIntervalMs;
    private int lastCheckTime = -DEFAULT_REFRESH_INTERVAL_MILLIS;
    private int pendingDelay;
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

    public final void setVisible(boolean newValue) {
        this.visible = newValue;
        Enumeration elements = this.listenersBySlot.elements();
        while (elements.hasMoreElements()) {
            Vector listenerVector = (Vector) elements.nextElement();
            boolean sslAd = newValue;
            Enumeration listenerElements = listenerVector.elements();
            while (listenerElements.hasMoreElements()) {
                ((AdListener) listenerElements.nextElement()).setAdVisible(sslAd);
            }
        }
    }

    public final void startRefresh(boolean secure) {
        this.refreshEnabled = true;
    }

    public final void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void addListener(AdListener listener, AdLocation location) {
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
        Enumeration elements = this.listenersBySlot.elements();
        while (elements.hasMoreElements()) {
            Vector listeners;
            if ((listeners = (Vector) elements.nextElement()).contains(listener)) {
                listeners.removeElement(listener);
            }
        }
    }

    public final void setRefreshInterval(int millis) {
        if (millis > 0) {
            this.refreshIntervalMs = millis;
            this.refreshEnabled = true;
            return;
        }
        this.refreshEnabled = false;
    }

    public final synchronized AdModel getAd(AdLocation location) {
        return (AdModel) this.adsBySlot.get(location);
    }

    public final void updateTimer() {
        if (this.refreshEnabled) {
            int currentTime = AppCanvas.getElapsed();
            if ((this.lastCheckTime + this.refreshIntervalMs) - currentTime > REFRESH_INTERVAL_DELTA) {
                this.lastCheckTime = (currentTime - this.refreshIntervalMs) + REFRESH_INTERVAL_DELTA;
            }
        }
    }

    public final void refreshAds() {
        int currentTime;
        if (this.refreshEnabled && (currentTime = AppCanvas.getElapsed()) - this.lastCheckTime > this.refreshIntervalMs) {
            this.lastCheckTime = currentTime;
            Enumeration keys = this.listenersBySlot.keys();
            while (keys.hasMoreElements()) {
                AdLocation location = (AdLocation) keys.nextElement();
                if (!this.adsBySlot.containsKey(location) || location.hasNoInstanceId()) {
                    if (this.visible && (location.getLocationCode() != 1 || this.adsBySlot.get(location) == null) && this.viewWidth != 0 && this.viewHeight != 0) {
                        this.queue.addLast(location);
                        boolean useTopAdSubroutine = location.getLocationCode() == 2;
                        if (!useTopAdSubroutine) {
                            System.gc();
                            long freeMemory = Runtime.getRuntime().freeMemory();
                            if (freeMemory < 256000L) {
                                useTopAdSubroutine = true;
                            }
                        }
                        AdRenderer imageRenderer = MessengerController2.getInstance2().getSessionHandler();
                        if (imageRenderer != null) {
                            imageRenderer.renderImage(this.viewWidth, this.viewHeight, "png", useTopAdSubroutine ? 1 : 0, location.getLocationCode());
                        }
                    }
                }
            }
        }
    }

    public final void onImageArrived(byte[] imageData, Hashtable extras) {
        String url = (String) extras.get("link");
        Object locationObj = this.slotsById.get((String) extras.get("banner_id"));
        if (locationObj instanceof AdLocation) {
            AdLocation location = (AdLocation) locationObj;
            Image image;
            if ((image = Image.createImage(imageData, 0, imageData.length)) == null || image.getWidth() <= 1 || image.getHeight() <= 1) {
                return;
            }
            AdModel ad = new AdModel(url, image);
            synchronized (this) {
                this.adsBySlot.put(location, ad);
            }
            Vector listeners = (Vector) this.listenersBySlot.get(location);
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                ((AdListener) elements.nextElement()).onAdLoaded(ad);
            }
        }
    }

    public final void onTextArrived(Hashtable params) {
        String url = (String) params.get("link");
        String text = (String) params.get("text");
        Object locationObj = this.slotsById.get((String) params.get("banner_id"));
        MessengerController2.logInfo(new StringBuffer().append("AdManager::textAdArrived for loc: ").append(locationObj).toString());
        if (locationObj instanceof AdLocation) {
            AdLocation location = (AdLocation) locationObj;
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
                ((AdListener) elements.nextElement()).onAdLoaded(ad);
            }
        }
    }

    public final void unregisterSlot(String instanceId) {
        if (instanceId != null) {
            this.slotsById.remove(instanceId);
        }
    }

    public static void openLink(AdModel model) {
        if (model != null && model.getURL() != null) {
            MessengerController2.getInstance2().platformRequest(model.getURL());
        }
    }

    public final void removeSlot(AdLocation location) {
        this.adsBySlot.remove(location);
        this.listenersBySlot.remove(location);
    }

    public final void registerSlot(String instanceId) {
        if (!this.queue.isEmpty()) {
            if (instanceId != null) {
                this.slotsById.put(instanceId, this.queue.removeFirst());
            } else {
                this.queue.removeFirst();
            }
        }
    }
}
