/*
 * Shows one image centred in a focusable box and sends event 1 to its listener on a pointer event
 * of type 3. The picture comes from a given Image, or from a theme lookup by name that paint
 * repeats until it returns an image, or else from a Drawable used only when no Image is present.
 * computeSize takes the box size from whichever source exists unless fixSize has pinned it. Once
 * pinned, paint clips drawing to the box and restores the caller's clip afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

public final class ImageItem2
    extends BaseAdView
{
	private String imageUrl;
    private Image image;
    private Drawable fallbackIcon;
    private boolean sizeFixed;
    private int imageWidth;
    private int imageHeight;

    public ImageItem2(String id, Drawable image, UiEventListener listener)
    {
        super(id, listener);

        setFocusable(true);
        setMode(2);
        setLayoutMode(1);
        scrollable = false;
        
        fallbackIcon = image;
        computeSize();
    }
    public ImageItem2(String id, String imageUrl, UiEventListener listener)
    {
        super(id, listener);

        setFocusable(true);
        setMode(2);
        setLayoutMode(1);
        scrollable = false;

        this.image = UiTheme.getInstance().getImage(imageUrl);
        this.imageUrl = imageUrl;
        computeSize();
    }

    
    public ImageItem2(String id, Image image, UiEventListener listener)
    {
        super(id, listener);

        setFocusable(true);
        setMode(2);
        setLayoutMode(1);
        scrollable = false;

        this.image = image;
        computeSize();
    }

    /**
     * With neither an image nor a fallback, the stored dimensions keep their previous values, zero
     * at first. When not pinned, the box is the image plus 10 pixels each way, so a 16x16 image
     * gives a 26x26 box with a 2-pixel inner offset.
     */
    private void computeSize()
    {
        if (image != null)
        {
        	imageWidth  = image.getWidth();
            imageHeight = image.getHeight();
        }
        else if(fallbackIcon!=null)
        {
        	imageWidth  = fallbackIcon.getWidth();
            imageHeight = fallbackIcon.getHeight();
        }

        if (!sizeFixed)
        {
            innerLeft = 2;
            innerTop  = 2;

            setWidth(imageWidth + 8 + 2);
            setHeight(imageHeight + 8 + 2);
        }
    }

    /**
     * The box becomes the requested size plus 12. The following computeSize call only refreshes
     * the image dimensions, because sizeFixed now skips its resize.
     */
    public final void fixSize(int width, int height)
    {
        sizeFixed = true;
        setWidth(width + 2 + 10);
        setHeight(height + 2 + 10);
        computeSize();
    }

    public final void pointerEvent(int x, int y, int type)
    {
        if (type == 3 && listener != null)
        {
            listener.onEvent(new UiEvent(this, 1, null));
        }
    }

    public final void paint(Graphics g)
    {
        // The image may not have been available when the item was created
        if (image==null && imageUrl!=null)
        {
            image = UiTheme.getInstance().getImage(imageUrl);
            computeSize();
        }
        super.paint(g);
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (sizeFixed)
        {
            g.clipRect(left + 5, top + 5, width - 10, height - 10);
        }

        if (image != null)
        {
        	// Shifting right by one halves the spare space, so innerWidth 30 and imageWidth 16
        	// place the image 7 pixels in.
        	g.drawImage(image, left + innerLeft + (innerWidth - imageWidth >> 1), top + innerTop + (viewHeight - imageHeight >> 1), Graphics.TOP | Graphics.LEFT);	
        }
        else if(fallbackIcon!=null)
        {
        	fallbackIcon.draw(g, left + innerLeft + (innerWidth - imageWidth >> 1), top + innerTop + (viewHeight - imageHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }

        if (sizeFixed)
        {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

	public final void setImage(Image image) {
		this.image = image;
		computeSize();
	}
}
