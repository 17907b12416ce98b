package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiToolkit;

/**
 *  A panel that shows an async loaded image.
 */

public final class ImagePanel extends StyledPanel
{
	
	/**
	 *  Shared task queue.
	 */
	
	private static final TaskQueue imageHelper = new TaskQueue();
	
	
	/**
	 *  Whether the panel is still retrieving the image.
	 */
	
	private boolean awaitingImage = true;
	
	
	/**
	 *  The caption of the image to load, if any.
	 */
	
	private String caption = null;
	
	
	/**
	 *  The image to show in the panel, if any.
	 */
	
	private Image image = null;
	
	
	/**
	 *  Whether to center the image.
	 */
	
	private boolean centered;
	
	
	/**
	 *  Construct a new panel and give it a name.
	 * 
	 * @param name some name to give to the component.
	 * @param parent the parent {@link UiEventListener component} to receive
	 *     events triggered by this component.
	 * @param style the {@link StyledPanel style} of the panel.
	 */
	
	public ImagePanel(String name, UiEventListener parent, int style)
	{
		// Constructor.
		
		super(name, parent, UiToolkit.getInstance());
		
		
		// Initialize.
		
		setStyle(style);
		setFocusable(true);
		offsetX = 0;
		// Style 16 gets a 3 pixel top offset. Pointer and FIRE handling below also apply only to
		// style 16.
		offsetY = style == 16 ? 3 : 0;
	}
	
	/**
	 *  Update the image.
	 * 
	 * @param image the image to put in the panel.
	 */
	
	public final synchronized void setImage(Image image)
	{
		// Show the panel only if the image has a size.
		
		this.image = image;
		
		// An image of 1x1 or smaller hides the panel and removes its focus. A 1x2 image is still
		// shown.
		final boolean hasSize = image.getWidth() > 1 || image.getHeight() > 1;
		setVisible(hasSize);
		setFocusable(hasSize);
		// Cleared even when the panel ends up hidden.
		awaitingImage = false;
	}
	
	
	// Inherited
	
	public final void setWidth(int width)
	{
		// Layout.
		
		super.setWidth(width);
		layoutChildren();
		// Synchronised with setImage so the height is computed from one consistent image.
		synchronized (this)
		{
			// The image height plus 5, and the outer height 4 more. With no image, the view height
			// is 5.
			viewHeight = (image != null ? image.getHeight() : 0) + 5;
			height = viewHeight + 4;
		}
	}
	
	
	// Inherited
	
	public final void paint(Graphics graphics)
	{
		// Paint the panel.
		
		super.paint(graphics);
		
		
		// Draw the image.
		
		if (image != null)
		{
			if (centered)
			{
				// Centred horizontally within offset plus view width, and anchored at its vertical
				// centre.
				graphics.drawImage(image, x + ((offsetX + viewWidth) / 2) - (image.getWidth() / 2), y + ((offsetY + viewHeight) / 2), Graphics.VCENTER | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 *  Update whether to center the image.
	 * 
	 * @param centered some flag.
	 */
	
	public final void setCentered(boolean centered)
	{
		// Center.
		
		this.centered = centered;
	}
	
	
	// Inherited
	
	public final void pointerEvent(int pixelX, int pixelY, int motion)
	{
		// For images only.
		
		if (style == 16)
		{
			// Scan for motion.
			
			if (motion == 3 && ! isAutoScroll())
			{
				// Focus
				
				final AppController theMidlet = AppController.getInstance2();
				// The first tap only focuses the panel. A tap while isAutoScroll() is true acts as
				// FIRE.
				theMidlet.getViewManager().setFocusedItem(this);
			}
			else if (motion == 3 && isAutoScroll())
			{
				onKeyScroll(-1, Canvas.FIRE);
			}
		}
		
		
		// Inherit behavior.
		
		else
		{
			super.pointerEvent(pixelX, pixelY, motion);
		}
	}
	
	
	// Inherited
	
	public final boolean onKeyScroll(int orientation, int keyCode)
	{
		// Only style 16 with a listener reports a type 1 event. Other keys are inherited.
		if (style == 16 && keyCode == Canvas.FIRE && listener != null)
		{
			listener.handleEvent(new UiEvent(this, 1, null));
			return false;
		}
		return super.onKeyScroll(orientation, keyCode);
	}
	
}
