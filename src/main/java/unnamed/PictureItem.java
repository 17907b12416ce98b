/*
 * Shows one picture centered in a focusable panel. The picture comes from an Image, a Drawable, or
 * an image name resolved through the resources. The panel's size normally follows the picture plus
 * a 10-pixel margin; after setSize it keeps the given size and painting clips to its inner area. A
 * name-based picture that failed to load at construction is retried on each paint, and a type 3
 * pointer event sends a type 1 UiEvent to the listener.
 */
package unnamed;

import com.ralnerex.messenger.ChatScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PictureItem extends StyledPanel {
    private Drawable drawable;
    private int imageWidth;
    private int imageHeight;
    private Image image;
    private String imageName;
    /**
     * Set by setSize; from then on updateImageSize only refreshes the picture dimensions and
     * leaves panel size and offsets alone.
     */
    private boolean fixedSize;

    public PictureItem(final String name, final Drawable drawable, final UiEventListener listener,
                       ChatScreen resources) {
        super(name, listener, resources);
        setFocusable(true);
        setStyle(2);
        setLayoutMode(1);
        scrollable = false;
        this.drawable = drawable;
        updateImageSize();
    }

    public PictureItem(final String name, final String imageName, final UiEventListener listener,
                       ChatScreen resources) {
        super(name, listener, resources);
        setFocusable(true);
        setStyle(2);
        setLayoutMode(1);
        scrollable = false;
        image = resources.loadImage(imageName);
        this.imageName = imageName;
        updateImageSize();
    }

    public PictureItem(String name, Image pic, UiEventListener listener,
                       ChatScreen resources) {
        super(name, listener, resources);
        setFocusable(true);
        setStyle(2);
        setLayoutMode(1);
        scrollable = false;
        image = pic;
        updateImageSize();
    }

    /**
     * An Image wins over a Drawable; with neither, the previous dimensions stay. Example: a 40 by
     * 30 image gives a 50 by 40 panel.
     */
    private void updateImageSize() {
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else if (drawable != null) {
            imageWidth = drawable.getWidth();
            imageHeight = drawable.getHeight();
        }
        if (!fixedSize) {
            offsetX = 2;
            offsetY = 2;
            setWidth(imageWidth + 10);
            setHeight(imageHeight + 10);
        }
    }

    public final void setSize(final int width, final int height) {
        fixedSize = true;
        // Example: setSize(40, 30) makes the panel 52 by 42; paint then clips to a 42 by 32 inner
        // rectangle, five pixels in from each edge.
        setWidth(width + 2 + 10);
        setHeight(height + 2 + 10);
        updateImageSize();
    }

    public final void pointerEvent(final int x, final int y, final int type) {
        if (type == 3 && listener != null) {
            listener.handleEvent(new UiEvent(this, 1, null));
        }
    }

    public final void paint(Graphics g) {
        if (image == null && imageName != null) {
            image = resources.loadImage(imageName);
            if (image != null)
                updateImageSize();
        }
        super.paint(g);
        // The clip is saved so that the fixed-size clipping below can be undone for whatever is
        // painted afterwards.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        if (fixedSize) {
            g.clipRect(x + 5, y + 5, width - 10, height - 10);
        }
        if (image != null) {
            // Centers the picture in the view area by halving the size difference with a shift; a
            // picture larger than the view gets a negative offset and overhangs it.
            g.drawImage(image, x + offsetX + ((viewWidth - imageWidth) >> 1),
                    y + offsetY + ((viewHeight - imageHeight) >> 1), 20);
        } else if (drawable != null) {
            drawable.draw(g, x + offsetX + ((viewWidth - imageWidth) >> 1),
                    y + offsetY + ((viewHeight - imageHeight) >> 1), 20);
        }
        if (fixedSize) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void setImage(final Image image) {
        this.image = image;
        updateImageSize();
    }
}
