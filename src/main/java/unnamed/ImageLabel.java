package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiToolkit;

/**
 *  Text item with custom icon.
 */

public final class ImageLabel extends TextItem2
{
	
	/**
	 *  The icon to use as prefix.
	 */
	
	private Image image;
	
	
	/**
	 *  Initializes a new text item.
	 * 
	 * @param name the name of the text item.
	 * @param image the image to prefix the item.
	 * @param text the text to initialize the component with.
	 * @param parent the parent to notify when invoked by user input.
	 */
	
	public ImageLabel(String name, Image image, String text, UiEventListener parent)
	{
		// Constructor
		
		super(name, text, parent, UiToolkit.getInstance());
		
		
		// Initialize.
		
		setImage(image);
	}
	
	/**
	 *  Update the icon.
	 * 
	 * @param image the icon to use for bullets.
	 */
	
	public final void setImage(Image image)
	{
		// Setting the same image again skips the relayout.
		if (this.image != image)
		{
			this.image = image;
			int imageSize = 0;
			
			if (image != null)
			{
				// The indent is the image width plus a 4 pixel gap. A zero-width image gives no
				// indent.
				imageSize = image.getWidth() == 0 ? 0 : image.getWidth() + 4;
			}
			setIndent(imageSize);
			
			layoutChildren();
		}
	}
	
	
	// Inherited
	
	public final void setHeight(int height)
	{
		if (image != null)
		{
			final int imageHeight = image.getHeight() + 4;
			// The height is never less than the image height plus 4.
			if (height < imageHeight)
			{
				height = imageHeight;
			}
		}
		super.setHeight(height);
	}
	
	
	// Inherited
	
	public final void paint(Graphics graphics)
	{
		// Paint the background.
		
		super.paint(graphics);
		
		
		// Paint the bullet.
		
		if (image != null)
		{
			graphics.drawImage(image, getX() + getOffsetX(), getY() + ((getOffsetY() + getHeight()) / 2), Graphics.LEFT | Graphics.VCENTER);
		}
	}
	
}
