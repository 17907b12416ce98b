/*
 * Focusable view that draws one image, either top-left inside its padding or centred, and sizes
 * its height from that image. In mode 15, a tap while not isFitToParent focuses the item. A tap
 * while isFitToParent, or key 8, sends a type 1 UiEvent to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends BaseAdView
{
    private Image image;
    private boolean centered;

    static
    {
        new ImageSupport();
    }

    public ImageItem(final String s, final UiEventListener uiEventListener, final int n)
    {
        super(s, uiEventListener);
        this.image = null;
        this.setMode(15);
        this.setFocusable(true);
        this.innerLeft = 0;
        this.innerTop = 3;
    }

    public final synchronized void setImage(final Image image)
    {
        this.image = image;
        // Requires a non-null image; an image of 1 by 1 pixel or smaller makes the item hidden and
        // unfocusable.
        this.setVisible(image.getWidth() > 1 || image.getHeight() > 1);
        this.setFocusable((this.image.getWidth() > 1 || this.image.getHeight() > 1) ? true : false);
    }

    @Override
    public final void setWidth(final int n)
    {
        super.setWidth(n);
        this.layoutChildren();
        synchronized (this)
        {
            // For a 40-pixel-high image, viewHeight is 45 and height 49; with no image they are 5
            // and 9.
            this.viewHeight = 5 + ((this.image != null) ? this.image.getHeight() : 0);
            this.height = this.viewHeight + 4;
        }
    }

    @Override
    public final void paint(final Graphics graphics)
    {
        super.paint(graphics);
        if (this.image != null)
        {
            if (this.centered)
            {
                // The x is the midpoint of innerLeft and innerWidth minus half the image width.
                // Anchor 6 (VCENTER|LEFT) centres the image vertically on the midpoint of innerTop
                // and viewHeight.
                graphics.drawImage(this.image, this.left + (this.innerLeft + this.innerWidth) / 2 - this.image.getWidth() / 2, this.top + (this.innerTop + this.viewHeight) / 2, 6);
                return;
            }
            // Anchor 20 is TOP|LEFT, placing the image's corner at the inner padding.
            graphics.drawImage(this.image, this.left + this.innerLeft, this.top + this.innerTop, 20);
        }
    }

    public final void setCentered(final boolean centered)
    {
        this.centered = centered;
    }

    @Override
    public final void pointerEvent(final int x, final int y, final int n)
    {
        if (this.mode == 15)
        {
            if (n == 3 && !this.isFitToParent())
            {
                com.ralnerex.messenger.MessengerController2.getInstance2().getUiController().focusItem(this);
                return;
            }
            if (n == 3 && this.isFitToParent())
            {
                this.handleKey(-1, 8);
            }
        }
        else
        {
            super.pointerEvent(x, y, n);
        }
    }

    @Override
    public final boolean handleKey(final int keyCode, final int key)
    {
        if (this.mode == 15 && key == 8 && this.listener != null)
        {
            this.listener.onEvent(new UiEvent(this, 1, null));
            // The base handler is skipped for this key once the event is sent.
            return false;
        }
        return super.handleKey(keyCode, key);
    }
}
