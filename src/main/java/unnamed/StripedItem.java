/*
 * Draws a one-pixel-high stripe across the screen width, built once as an image of grey with white
 * on alternate columns. paint draws the base item first and then this image at the item's
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StripedItem extends BaseItem
{
	private Image image;

	public StripedItem(String name, EventListener listener)
	{
		super(name, listener);
		setMode(1);
		hasScrollbar = false;
		height = 1;

		// The image is sized when the item is built, so a later change in screen width does not
		// affect it.
		image = Image.createImage(AppCanvas.getScreenWidth(), height);


		Graphics graphics = image.getGraphics();
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		graphics.setColor(0xCCCCCC);
		graphics.fillRect(0, 0, imageWidth, imageHeight);
		graphics.setColor(16777215);

		// White vertical line on every other column over the grey background
		for(int i = 0; i < imageWidth; i += 2)
		{
			graphics.drawLine(i, 0, i, imageHeight);
		}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the image's top-left corner.
		g.drawImage(image, x, y, 20);
	}
}
