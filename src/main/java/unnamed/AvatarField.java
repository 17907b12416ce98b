/*
 * A focusable widget that shows a square avatar below a localized caption (or with the caption
 * removed), drawing a framed spinner box until an image is available. Painting drives the loading.
 * When a URL is set and no image is held, the first paint starts a single fetch: a formatted file
 * request, a proxy request, or an ImageLoadThread. Results return through setImageData or the
 * static accessors and are kept only if their URL still matches. Fields are guarded by the
 * instance monitor, while parent invalidation happens afterwards under the core's shared lock.
 */
package unnamed;

import com.ralnerex.messenger.ChatEventHandler;
import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarField extends StyledWidget {
    private final int size;
    private TextItem caption;
    /**
     * Set by addCaption, which also removes the caption child, so layout and paint then leave no
     * room for it.
     */
    private boolean captionAbove = false;
    private String url;
    private String urlFormat;
    private boolean loading = false;
    private Contact listener2;
    private Image image;
    private Image placeholderImage;
    private final Sprite spinner;
    private boolean ctcEnabled;
    private boolean centered = false;
    /**
     * Limits paint to one fetch per URL; cleared by a URL change, clearUrl and resetState.
     */
    private boolean requested = false;
    private String title;

    public AvatarField(String name, String title, EventHandler parent, int size) {
        super(name, parent);
        this.size = size;
        this.title = title;

        setStyle(0);
        setFocusable(true);
        paddingLeft = 0;
        paddingTop = 2;

        caption = new TextItem("", title, null);
        caption.setFocusable(false);
        caption.paddingLeft = 4;
        add(caption);

        // Must run after the caption exists, because setCtcEnabled rewrites the caption text.
        setCtcEnabled((FileBrowser.isSupported() || UiManager.canTakePicture()));
        spinner = new FrameImage("spinner", 7);
    }

    public final void setCtcEnabled(boolean ctcEnabled) {
        this.ctcEnabled = ctcEnabled;

        String text = title;
        if (ctcEnabled) {
            text += " (" + UiManager.getInstance().localize("%TXT_CTC%") + ")";
        }

        caption.setText(text);
    }

    public final boolean isCtcEnabled() {
        return ctcEnabled;
    }

    public final void addCaption() {
        removeChild(caption);
        captionAbove = true;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setWidth(int width) {
        super.setWidth(width);

        invalidate();

        synchronized (this) {
            // Height comes from the image, else the placeholder, else the spinner; only the
            // spinner case is raised to size. Example: size 48, spinner 16, caption at posY 0 with
            // height 14 gives contentHeight 14+48+5=67 and height 71.
            int h = image != null ? image.getHeight() : placeholderImage != null ? placeholderImage.getHeight() : spinner.getHeight();
            if (image == null && placeholderImage == null && h < size) {
                h = size;
            }
            contentHeight = (captionAbove ? 0 : caption.posY + caption.height) + h + 5;
            height = contentHeight + 4;
        }
    }

    public final void markLoading() {
        synchronized (this) {
            loading = true;
            // Dropping the placeholder makes paint draw the spinner box instead of the default
            // image while no URL is set.
            placeholderImage = null;
        }

        synchronized (MessengerCore.getInstance2().getLock()) {
            if (getParent() != null) {
                getParent().invalidate();
            }
        }
    }

    public final void setUrl(String url) {
        synchronized (this) {
            // Passing the current URL again changes no state, but the parent is still invalidated
            // below.
            if (this.url == null || !this.url.equals(url)) {
                this.url = url;
                image = null;
                requested = false;

                // The placeholder survives only when the new URL is null and nothing is loading,
                // so the default image keeps showing.
                if (url != null || loading) {
                    placeholderImage = null;
                }
            }
        }

        synchronized (MessengerCore.getInstance2().getLock()) {
            if (getParent() != null) {
                getParent().invalidate();
            }
        }
    }

    public final void setUrlAndFormat(String url, String urlFormat) {
        this.urlFormat = urlFormat;
        setUrl(url);
    }

    /**
     * Returns the current URL, read under the monitor.
     */
    public final synchronized String lastDescendant() {
        return url;
    }

    public final void setListener(Contact listener) {
        this.listener2 = listener;
    }

    public final Contact getListener() {
        return this.listener2;
    }

    public final void clearUrl(String url) {
        boolean update = false;
        synchronized (this) {
            // A null argument clears unconditionally; otherwise a failure reported for an older
            // URL cannot wipe out a newer one.
            if (url == null || url.equals(this.url)) {
                this.url = null;
                image = null;
                placeholderImage = null;
                requested = false;
                loading = false;
                update = true;
            }
        }

        if (update) {
            synchronized (MessengerCore.getInstance2().getLock()) {
                if (getParent() != null) {
                    getParent().invalidate();
                }
            }
        }
    }

    private void resetState() {
        synchronized (this) {
            requested = false;
            loading = false;
        }

        synchronized (MessengerCore.getInstance2().getLock()) {
            if (getParent() != null) {
                getParent().invalidate();
            }
        }
    }

    private synchronized void setImageIfUrlMatches(Image image, String urlMatch) {
        // Late results for a URL that has since been replaced or cleared are dropped.
        if (urlMatch != null && urlMatch.equals(url)) {
            placeholderImage = null;
            this.image = image;
        }
    }

    protected final boolean handleKey(int playchar, int keyCode) {
        // Returns false after dispatching event type 1 for key code 8 when ctc is enabled and a
        // handler exists, and true for every other key.
        if (keyCode == 8 && this.ctcEnabled && this.eventHandler != null) {
            this.eventHandler.handle(new Event(this, 1, null));
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int event) {
        // Event 1 on an unfocused widget only takes focus; event 3 on a focused one acts like key
        // code 8.
        if (event == 1 && !hasFocus() && isFocusable()) {
            MessengerCore.getInstance2().getDisplay().focus(this);
        } else if (event == 3 && hasFocus()) {
            handleKey(-1, 8);
        }
    }

    protected final void paint(Graphics g) {
        caption.setFontIndex(1);
        if (hasFocus()) {
            caption.setTextColor(0xffffff);
            caption.setHighlighted(true);
            caption.ensureVisible();
        } else {
            caption.setTextColor(0x666666);
            caption.setHighlighted(false);
            caption.ensureVisible();
        }

        super.paint(g);

        // The image sits 2 pixels below the caption unless the caption has been removed.
        int y = posY + paddingTop + (captionAbove ? 0 : caption.height + 2);
        int x;
        if (centered) {
            // When centered, x is the horizontal centre and each drawing branch subtracts half its
            // own width.
            x = width / 2;
        } else {
            x = posX + paddingLeft + 4;
        }

        synchronized (this) {
            if (image != null) {
                if (centered) {
                    x -= image.getWidth() / 2;
                }
                // The image is inset by 1 so the drawRect of width+1 and height+1 frames it
                // without overlap.
                g.drawImage(image, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x666666);
                g.drawRect(x, y, image.getWidth() + 1, image.getHeight() + 1);
            } else if (url == null) {
                if (loading) {
                    drawPlaceholder(g, x, y);
                } else {
                    if (placeholderImage == null) {
                        // With no URL and nothing loading, a missing placeholder is requested by
                        // handing this widget to a DefaultImageThread.
                        new DefaultImageThread(this).start();
                    } else {
                        if (centered) {
                            x -= placeholderImage.getWidth() / 2;
                        }
                        g.drawImage(placeholderImage, x, y, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x666666);
                        g.drawRect(x, y, placeholderImage.getWidth() + 1, placeholderImage.getHeight() + 1);
                    }
                }
            } else {
                drawPlaceholder(g, x, y);
                if (!requested) {
                    // Set before dispatching, so repaints during the fetch do not start another
                    // one.
                    requested = true;

                    UiManager uiManager = UiManager.getInstance();
                    // The proxy path applies only when the series setting starts with "S60" or the
                    // device setting starts with "lg".
                    boolean useProxy = uiManager.getSetting("series").startsWith("S60") || uiManager.getSetting("device").startsWith("lg");

                    MessengerCore core = MessengerCore.getInstance2();
                    ChatConnection connection = core.getConnectionManager();

                    // Preference order: a format-aware file request, then a proxy request in
                    // connection mode 2, then a direct loader thread.
                    if (urlFormat != null && connection != null) {
                        ChatEventHandler eventHandler = (ChatEventHandler) core.getDisplayManager();
                        // The widget registers as a listener before sending the request, so the
                        // reply can find it.
                        eventHandler.addFileListener(this);
                        connection.retrieveFileRequest(url, urlFormat, size, "jpg");
                    } else if (useProxy && connection != null && connection.getMode() == 2) {
                        ChatEventHandler eventHandler = (ChatEventHandler) core.getDisplayManager();
                        eventHandler.addProxyListener(this);
                        connection.proxyRequest(url);
                    } else {
                        new ImageLoadThread(this).start();
                    }
                }
            }
        }
    }

    private void drawPlaceholder(Graphics g, int x, int y) {
        if (centered) {
            // Example: size 48 and a 16-pixel spinner place the spinner 16 pixels in from each
            // edge of the box.
            x -= size / 2;
        }

        g.setColor(0xffffff);
        // Fills only the inside so the gray frame drawn next stays visible.
        g.fillRect(x + 1, y + 1, size - 1, size - 1);

        g.setColor(0x666666);
        g.drawRect(x, y, size, size);

        spinner.draw(g, x + (size - spinner.getWidth()) / 2, y + (size - spinner.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void setImageData(byte[] imageData, String url) {
        boolean update = false;
        boolean invalid = false;
        try {
            synchronized (this) {
                // Data for any URL other than the current one is ignored without touching state.
                if (url != null && url.equals(this.url)) {
                    // Payloads of 10 bytes or fewer are treated as invalid and clear the URL, so
                    // paint falls back to the default image.
                    if (imageData != null && imageData.length > 10) {
                        // Decoded data is scaled to a size by size square to match the placeholder
                        // box.
                        image = UiManager.scaleImage(Image.createImage(imageData, 0, imageData.length), size, size);
                        update = true;
                    } else {
                        invalid = true;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Image.createImage throws IllegalArgumentException for undecodable data, which is
            // handled like an invalid payload.
            clearUrl(url);
        }

        if (invalid) {
            clearUrl(url);
        }

        if (update) {
            // On success, clearing requested and loading and invalidating the parent brings the
            // new image on screen.
            resetState();
        }
    }

    // Accessors used by the image loading threads
    static Image setPlaceholderImage(AvatarField instance, Image image) {
        // Writes the field directly and returns the assigned image.
        return instance.placeholderImage = image;
    }

    static String getUrlOf(AvatarField instance) {
        return instance.url;
    }

    static int getSizeOf(AvatarField instance) {
        return instance.size;
    }

    static void applyImage(AvatarField instance, Image p_image, String urlMatch) {
        // Routed through the synchronized setter so the URL match check applies.
        instance.setImageIfUrlMatches(p_image, urlMatch);
    }

    static void resetStateOf(AvatarField instance) {
        instance.resetState();
    }
}
