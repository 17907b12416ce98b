/*
 * Wraps a themed image that is either one frame or a horizontal strip of equal-width frames, and
 * picks a normal, focus or disabled variant by state. The constructor loads name, name_focus and
 * name_disabled through the theme and uses the normal image for any variant that is missing. A
 * missing focus image instead turns on a highlight that draw paints itself. setState chooses the
 * variant, and draw shows either one clipped frame of the strip or the single image with its
 * optional highlight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatScreen;

/**
 * Animated and themed image draw utility.
 *
 */
public final class FrameImage implements Drawable {
    
    private final Image normalImage;
    private Image focusImage;
    private Image disabledImage;
    
    private Image currentImage;
    private int width;
    private int height;
    
    private boolean animated = true;
    private final int frameCount;
    private int frameIndex;
    
    private boolean focusBorder;
    private int type = 0;

    private boolean pressed;
    private final String name;
    
    public FrameImage(final String name, final int frameCount, final ChatScreen theme) {
        this.name = name;
        
        /*
         * Try to load focus and disabled variants for image
         * If there're no such then simply use normal icons
         */
        final ChatScreen t = theme;
            
        this.normalImage = t.loadImage(name);
        this.focusImage = t.loadImage(name + "_focus");
        // A missing focus variant is replaced by the normal image plus a drawn highlight, which is
        // why focusBorder is set only here.
        if (focusImage == null) {
            this.focusImage = normalImage;
            this.focusBorder = true;
        }
        this.disabledImage = t.loadImage(name + "_disabled");
        if (disabledImage == null) {
            this.disabledImage = normalImage;
        }
        
        this.currentImage = normalImage;
        
        this.frameCount = frameCount;
        if (normalImage != null) {
            // Each frame is the strip width divided by frameCount, so frameCount must be at least
            // 1 when the image loads; a 70-pixel strip of 7 frames gives 10-pixel frames. With no
            // image, both sizes stay 0.
            this.width = normalImage.getWidth() / frameCount;
            this.height = normalImage.getHeight();
        }
        else {
            this.width = 0;
            this.height = 0;
        }
    }
    
    public FrameImage(final String name, final int frameCount, boolean noFocusBorder, final ChatScreen theme) {
        this(name, frameCount, theme);
        if (noFocusBorder) {
            this.focusBorder = false;
        }
    }
    
    /**
     * Type 1 selects the focus variant, 2 the disabled one, and any other value the normal one.
     * The type is kept because draw shows the highlight only for type 1.
     */
    public final void setState(final int type) {
        this.type = type;
        switch (type) {
        case 1:
            this.currentImage = focusImage != null ? focusImage : normalImage;
            break;
        case 2:
            this.currentImage = disabledImage != null ? disabledImage : normalImage;
            break;
        default:
            currentImage = this.normalImage;
        }
    }
    
    private boolean isPressed() {
        return pressed;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final int getHeight() {
        return height;
    }
    
    /**
     * Extra space that the drawn highlight needs around the image: 2 pixels when focusBorder is
     * set, otherwise 0.
     */
    public final int getFocusInset() {
        return focusBorder ? 2 : 0;
    }
    
    public final void draw(final Graphics g, int x, int y, int anchor) {
        if (frameCount > 1) {
            // Anchors are applied by hand because the strip is drawn top-left at a frame offset,
            // so the caller's anchor cannot be passed through.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
            int xc = g.getClipX();
            int yc = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // Narrows the clip to one frame's width, intersected with the existing clip, then
            // draws the whole strip shifted left by frameIndex frames so that only that frame
            // shows. The saved clip is restored afterwards.
            g.clipRect(x, yc, width, ch);
            if (animated) {
                // The frame advances every 256 units of elapsed time: at 1792 units the index is
                // 7, which wraps to 0 for 7 frames.
                frameIndex = ((AppCanvas.getElapsedTime() >> 8) & 0xFFFF) % frameCount;
            }
            if (currentImage != null) {
                g.drawImage(currentImage, x - (width * frameIndex), y, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(xc, yc, cw, ch);
        }
        else if (currentImage != null) {
            //no animation
            int yy = y + (focusBorder ? 1 : 0);
            // The highlight is painted behind the image when a focused state relies on
            // focusBorder, or after setPressed(true). The previous colour is restored afterwards.
            if ((focusBorder && type == 1) || isPressed()) {
                int color = g.getColor();
                g.setColor(0xFFFFFF);
                g.fillRect(x, y, currentImage.getWidth(), currentImage.getHeight() + 1);
                g.drawRect(x - 1, yy, currentImage.getWidth() + 1, currentImage.getHeight() - 2);
                g.setColor(color);
            }
            g.drawImage(currentImage, x, yy, anchor);
        }
    }
    
    public final void setAnimated(final boolean animated) {
        this.animated = animated;
    }
    
    /**
     * Takes effect only while animation is off, because draw overwrites frameIndex from the clock
     * when animated is true.
     */
    public final void setFrameIndex(final int index) {
        this.frameIndex = index;
    }

    public final String toString() {
        return new StringBuffer().append("s-img:").append(name).toString();
    }
}
