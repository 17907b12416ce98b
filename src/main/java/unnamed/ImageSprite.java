/*
 * Draws a themed image, either as one picture or as a horizontal strip of equal-width frames, and
 * picks a normal, focused or disabled variant by state. The constructor looks up the variants by
 * name with "_focus" and "_disabled" suffixes. When a variant is absent it falls back to the
 * normal image. A missing focus image also turns on a drawn white highlight in draw and a border
 * style of 2. Call setState to choose the variant before draw; animated strips pick their frame
 * from the elapsed time.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite implements Drawable {

	private int width;
	private int height;
	private final int frameCount;
	private boolean animate = true;
	private boolean pressed;
	private int frame;
	private final Image normalImage;
	private Image disabledImage;
	private Image focusImage;
	private Image currentImage;
	private int focusType;
	private boolean focusFallback;
	private final String name;
	
	public ImageSprite(String name, int frameCount) {
		this.name = name;
		UiToolkit theme = UiToolkit.getInstance();
		normalImage = theme.getImage(name);
		focusImage = theme.getImage(name + "_focus");
		if (focusImage == null) {
			focusImage = normalImage;
			focusFallback = true;
		}
		disabledImage = theme.getImage(name + "_disabled");
		if (disabledImage == null) {
			disabledImage = normalImage;
		}
		currentImage = normalImage;
		this.frameCount = frameCount;
		if (normalImage != null) {
			// Width is one frame's width, so frameCount must be at least 1; an image 96 pixels
			// wide with 4 frames gives 24.
			width = normalImage.getWidth() / frameCount;
			height = normalImage.getHeight();
		} else
			width = height = 0;
	}
	
	public ImageSprite(String name, int frameCount, boolean disabledFallback) {
		this(name, frameCount);
		
		// Clears the flag set when no focus image exists, so no highlight box is drawn and
		// getBorderStyle returns 0.
		focusFallback = false;
	}
	
	public void setState(int state) {
		focusType = state;
		switch (focusType) {
		case 1:
			currentImage = focusImage != null ? focusImage : normalImage;
			break;
			
		case 2:
			currentImage = disabledImage != null ? disabledImage : normalImage;
			break;
			
		default:
			currentImage = normalImage;
		}
	}

	public void setPressed(boolean value) {
		pressed = value;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getBorderStyle() {
		return focusFallback ? 2 : 0;
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		if (frameCount > 1) {
			// frames are laid out side by side; clip to the current one
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.clipRect(x, cy, width, ch);
			if (animate) {
				// Elapsed time shifted right by 8 and masked to 16 bits advances one frame every
				// 256 time units; with 4 frames, an elapsed time of 1024 gives 4 % 4 = 0.
				frame = (AppCanvas.getElapsedTime() >> 0x8 & 0xffff) % frameCount;
			}
			if (currentImage != null) {
				// Shifting the strip left by width*frame puts the chosen frame inside the clip set
				// above; frame 2 of 24-pixel frames draws at x - 48.
				g.drawImage(currentImage, x - width * frame, y, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(cx, cy, cw, ch);
		} else if (currentImage != null) {
			int yy = y;
			// Without a focus image the picture is drawn one pixel lower, leaving room for the
			// highlight outline.
			if (focusFallback) {
				yy++;
			}
			// The white fill and outline mark focus only when the focus image fell back to the
			// normal one, but they mark a pressed sprite in either case.
			if ((focusFallback && focusType == 1) || pressed) {
				final int c = g.getColor();
				g.setColor(0xFFFFFF);
				g.fillRect(x, y, currentImage.getWidth(), currentImage.getHeight() + 1);
				g.drawRect(x - 1, yy, currentImage.getWidth() + 1, currentImage.getHeight() - 2);
				g.setColor(c);
			}
			g.drawImage(currentImage, x, yy, Graphics.TOP | Graphics.LEFT);
		}
	}

    public void setAnimated(boolean value) {
        this.animate = value;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
    
    public String toString() {
    	return "s-img:" + name;
    }

}
