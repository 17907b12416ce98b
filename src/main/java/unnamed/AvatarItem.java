/*
 * Shows a focusable panel with an optional title line above a square avatar picture. While the
 * picture is pending it shows a framed spinner, and with no contact request set it shows a default
 * picture. Painting drives loading. When a request is set but no image is present, paint draws the
 * spinner and calls requestImage, which either gets the image at once from the shared cache or
 * registers this item as a cache listener until onImageReady arrives. With no request, paint
 * starts an AvatarLoader thread that fills cachedImage with a default picture for the stored type.
 * The item's own monitor guards the image fields, while relayout of the parent happens under the
 * application lock through notifyParent.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AvatarImageCache;
import com.ralnerex.messenger.ImageListener;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AvatarItem extends StyledPanel implements ImageListener {
    /**
     * Side length in pixels that loaded avatars are scaled to; -1 means no fixed size, so images
     * keep their loaded size and the spinner box is sized from the canvas.
     */
    protected int imageSize;
    private final TextItem2 titleLabel;
    /**
     * Request for the picture now shown; onImageLoaded and onImageReady ignore results whose
     * request does not equal it, so late loads for a previous contact are dropped.
     */
    private ImageRequest avatarContact;
    /**
     * Forces the spinner even when an image exists; set by resetAvatar and cleared by
     * finishLoading and clearState.
     */
    private boolean showSpinner = false;
    /**
     * Picture for avatarContact, scaled to imageSize; paint and setWidth prefer it over
     * cachedImage.
     */
    private Image avatarImage;
    /**
     * Default picture stored by AvatarLoader when no request is set; cleared whenever a real image
     * arrives.
     */
    private Image cachedImage;
    private final Drawable spinnerImage;
    private boolean ctcMode;
    private boolean centered = false;
    /**
     * Keeps requestImage, which runs on every paint while an image is awaited, from issuing a
     * second cache request while one is outstanding.
     */
    private boolean loading = false;
    private String title;
    /**
     * Type copied from the last non-null request; clearState keeps it, so AvatarLoader can still
     * pick a default picture after the request is removed.
     */
    private String avatarType;

    public AvatarItem(String name, String title, UiEventListener listener, int imageSize) {
        super(name, listener, UiToolkit.getInstance());
        this.imageSize = imageSize;
        // Example: a 32-pixel avatar becomes 64 under large fonts; -1 stays -1.
        if (imageSize != -1 && UiToolkit.getInstance().isLargeFont())
            this.imageSize *= 2;
        this.title = title;
        setStyle(0);
        setFocusable(true);
        offsetX = 0;
        offsetY = 2;
        titleLabel = new TextItem2("", title, null, UiToolkit.getInstance());
        titleLabel.setFocusable(false);
        titleLabel.offsetX = 4;
        addChild(titleLabel);
        spinnerImage = new FrameImage("spinner", 7, UiToolkit.getInstance());
    }

    public final void setCtcMode(boolean ctc) {
        ctcMode = ctc;
        // The label is rebuilt from the stored title each time, so turning the mode off restores
        // the plain title instead of stacking suffixes.
        titleLabel.setText(ctc ? title + " (" + UiToolkit.getInstance().lookup("%TXT_CTC%") + ")" : title);
    }

    public final boolean isCtcMode() {
        return ctcMode;
    }

    public final void setLabelVisible(final boolean visible) {
        titleLabel.setVisible(visible);
        // Relayout is needed because label visibility changes where the image starts vertically.
        layoutChildren();
    }

    public final void setCentered(final boolean centered) {
        this.centered = centered;
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        synchronized (this) {
            // Height source in order: the loaded image, then the default picture, then the spinner
            // frame.
            int imageHeight = avatarImage != null ? avatarImage.getHeight()
                    : cachedImage != null ? cachedImage.getHeight() : spinnerImage.getHeight();
            // reserve the full avatar box while no image is available
            if ((avatarImage == null) && (cachedImage == null) && imageHeight < imageSize) {
                imageHeight = imageSize;
            }
            // Example: a label at y 0 and 14 high with a 48-pixel avatar gives viewHeight 14 + 48
            // + 5 = 67 and height 71; with the label hidden, 53 and 57.
            super.viewHeight = (titleLabel.isVisible() ? titleLabel.y + titleLabel.height : 0) +
                            imageHeight + 5;
            height = super.viewHeight + 4;
        }
    }

    /**
     * Shows the spinner over any current image and drops the default picture until finishLoading
     * runs; notifyParent is called after this item's monitor is released.
     */
    public final void resetAvatar() {
        synchronized (this) {
            showSpinner = true;
            cachedImage = null;
        }
        notifyParent();
    }

    /**
     * Accepts the image only for the current request. An image of another size is scaled to
     * imageSize by imageSize, e.g. 96 by 64 is passed to scaleImage with 48 and 48 when imageSize
     * is 48; a null image clears avatarImage.
     */
    protected final synchronized void onImageLoaded(Image image, ImageRequest request) {
        if ((request != null) && request.equals(avatarContact)) {
            cachedImage = null;
            avatarImage = image;
            if (imageSize != -1 && avatarImage != null)
                if (avatarImage.getWidth() != imageSize || avatarImage.getHeight() != imageSize)
                    avatarImage = UiToolkit.scaleImage(avatarImage, imageSize, imageSize);
        }
    }

    /**
     * Clears all image state first so an old picture or a stale loading flag cannot carry over;
     * the next paint then sees a request without an image and calls requestImage.
     */
    public final void setContact(ImageRequest request) {
        synchronized (this) {
            clearState();
            avatarContact = request;
            if (avatarContact != null)
                avatarType = avatarContact.getType();
        }
        notifyParent();
    }

    public final synchronized ImageRequest getContact() {
        return avatarContact;
    }

    /**
     * Unregisters from the cache before resetting so no later onImageReady reaches this item.
     */
    public final void release() {
        AppController.getInstance2().getHistory().removeListener(this);
        reset();
    }

    /**
     * Unlike release, leaves any cache listener registration in place.
     */
    public final void reset() {
        clearState();
        notifyParent();
    }

    private void clearState() {
        synchronized (this) {
            avatarContact = null;
            avatarImage = null;
            cachedImage = null;
            loading = false;
            showSpinner = false;
        }
    }

    /**
     * Image arrival can change this item's height, so the containing component relayouts under the
     * application-wide lock; nothing happens when the item has no component.
     */
    protected final void notifyParent() {
        synchronized (AppController.getLock()) {
            if (getComponent() != null)
                getComponent().layoutChildren();
        }
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * Dropping both flags lets paint show avatarImage again, and the parent relayouts for the new
     * size.
     */
    protected final void finishLoading() {
        synchronized (this) {
            loading = false;
            showSpinner = false;
        }
        notifyParent();
    }

    protected final void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Only a type 8 event in CTC mode with a listener is consumed: it sends a type 1 UiEvent and
     * returns false. Every other case returns true so the key is passed on.
     */
    public final boolean onKeyScroll(int key, int type) {
        if ((type == 8) && ctcMode) {
            if (listener != null) {
                listener.handleEvent(new UiEvent(this, 1, null));
                return false;
            }
        }
        return true;
    }

    /**
     * Type 1 focuses the item when it is not auto-scrolling; type 3 on an auto-scrolling item
     * triggers the same type 8 action as the key path.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (type == 1 && !isAutoScroll() && isFocusable()) {
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        } else if (type == 3 && isAutoScroll()) {
            onKeyScroll(-1, 8);
        }
    }

    public final void paint(Graphics g) {
        // The label is restyled on every paint: white auto-scrolling text while isAutoScroll is
        // true, grey static text otherwise.
        titleLabel.setFontIndex(1);
        if (isAutoScroll()) {
            titleLabel.setTextColor(0xffffff);
            titleLabel.setAutoScroll(true);
            titleLabel.scrollIntoView();
        } else {
            titleLabel.setTextColor(0x666666);
            titleLabel.setAutoScroll(false);
            titleLabel.scrollIntoView();
        }
        super.paint(g);

        // When the label is visible, the image starts below it after a 2-pixel gap.
        int imageY = y + offsetY + (titleLabel.isVisible() ? titleLabel.height + 2 : 0);
        // When centered, imageX starts at width / 2, and each branch below subtracts half of what
        // it draws.
        int imageX = centered ? (width / 2) : (x + offsetX + 4);

        synchronized (this) {
            // Branch order: a loaded image unless the spinner is forced; with no request, the
            // forced spinner or else the default picture, or a loader thread to fetch it; with a
            // request but no image yet, the spinner plus a load request.
            if (avatarImage != null && !showSpinner) {
                if (centered)
                    imageX -= avatarImage.getWidth() / 2;
                // The image sits one pixel in, so the grey frame drawn next, one pixel larger than
                // the image, surrounds it.
                g.drawImage(avatarImage, imageX + 1, imageY + 1, 20);
                g.setColor(0x666666);
                g.drawRect(imageX, imageY, avatarImage.getWidth() + 1, avatarImage.getHeight() + 1);
            } else if (avatarContact == null) {
                if (showSpinner)
                    drawSpinner(g, imageX, imageY);
                else {
                    if (cachedImage == null) {
                        // The default picture is fetched off the paint path; the loader stores it
                        // and asks for relayout, after which this branch draws cachedImage.
                        new AvatarLoader(this).start();
                    } else {
                        if (centered)
                            imageX -= cachedImage.getWidth() / 2;
                        g.drawImage(cachedImage, imageX, imageY, 20);
                        g.setColor(0x666666);
                        g.drawRect(imageX, imageY, cachedImage.getWidth() + 1, cachedImage.getHeight() + 1);
                    }
                }
            } else {
                drawSpinner(g, imageX, imageY);
                // The loading flag limits repeated paints while waiting to a single cache request.
                requestImage();
            }
        }
    }

    /**
     * Draws a white square with a grey border and centers the spinner frame in it. Example with
     * imageSize -1 on a 240 by 320 canvas: size 240, less10p 24, so a 216-pixel box.
     */
    private void drawSpinner(final Graphics g, int imageX, int imageY) {
        int less10p = 0;
        int size = imageSize;
        if (size == -1) {
            // no fixed size: use 90% of the smaller screen dimension
            size = Math.min(AppController.getInstance2().getCanvas().getWidth(),
                    AppController.getInstance2().getCanvas().getHeight());
            less10p = size * 10 / 100;
            size -= less10p;
        }
        if (centered)
            imageX -= size / 2;
        g.setColor(0xffffff);
        g.fillRect(imageX + 1, imageY + 1, size - 1, size - 1);
        g.setColor(0x666666);
        g.drawRect(imageX, imageY, size, size);
        // Integer centering: a 216-pixel box and a 16-pixel spinner place the spinner 100 pixels
        // in.
        spinnerImage.draw(g, imageX + (size - spinnerImage.getWidth()) / 2,
                imageY + (size - spinnerImage.getHeight()) / 2, 20);
    }

    /**
     * Loading is marked before the cache is asked, so a repaint during the call does not ask
     * again. A cached image is applied and loading ends at once; otherwise the item waits as a
     * listener for onImageReady.
     */
    protected void requestImage() {
        if (!isLoading()) {
            setLoading(true);
            AvatarImageCache cache = AppController.getInstance2().getHistory();
            final Image loadedImage = cache.getOrLoadImage(avatarContact, null);
            if (loadedImage != null) {
                onImageLoaded(loadedImage, avatarContact);
                finishLoading();
            } else {
                cache.addListener(this);
            }
        }
    }

    /**
     * Results for other requests are ignored. A new non-null image is applied; a result that is
     * not new, or an exception while applying, resets the item. For a matching request the finally
     * block ends loading and unregisters, so each registration from requestImage serves one
     * result.
     */
    public final void onImageReady(ImageRequest request, Image image, boolean isNew) {
        if (!matchesContact(request)) {
            return;
        }
        try {
            if (isNew) {
                if (image != null)
                    onImageLoaded(image, avatarContact);
            } else {
                reset();
            }
        } catch (final Exception ex) {
            reset();
        } finally {
            finishLoading();
            AppController.getInstance2().getHistory().removeListener(this);
        }
    }

    private boolean matchesContact(final ImageRequest request) {
        return (request != null) && request.equals(avatarContact);
    }

    /**
     * Requires a current request, since the result of getContact() is dereferenced.
     */
    protected final boolean matchesType(String request) {
        return (request != null) && request.equals(getContact().getUri());
    }

    /**
     * Lets AvatarLoader write cachedImage and read avatarType; AvatarLoader holds the item's
     * monitor when writing, matching paint's locking.
     */
    static Image setCachedImage(AvatarItem item, Image image) {
        item.cachedImage = image;
        return image;
    }

    static String getAvatarType(AvatarItem item) {
        return item.avatarType;
    }
}
