package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.UiToolkit;

/**
 *  A component contained within an {@link ExpandablePanel}, it contains the actual panel content.
 */

final class ExpandablePanelContent extends StyledPanel
{
	
	/**
	 *  Construct the content panel.
	 * 
	 * @param parent the parent {@link UiEventListener component} to receive
	 *     events triggered by this component.
	 */
	
	ExpandablePanelContent(UiEventListener parent)
	{
			// Constructor.
			
			super("ex_panel_content_name", parent, UiToolkit.getInstance());
			
			
			// Configure the panel.
			
			setStyle(12);
	}
	
	
	// Inherited
	
	public final void scrollTo(int locationY)
	{
		// Scroll within the panel.
		
		final int actualY = y + getComponent().y + getComponent().getComponent().y;
		// Two levels up: the offsets of this panel, the owning panel and its container are added
		// together.
		getComponent().getComponent().scrollTo(actualY + locationY);
	}
	
	
	// Inherited
	
	public final boolean acceptsPointer(int orientation, int keyCode)
	{
		// Let the owning panel handle the left key.
		
		if (keyCode == Canvas.LEFT && getComponent() != null)
		{
			// LEFT goes to the owning panel, which collapses when expanded.
			return getComponent().onKeyScroll(orientation, keyCode);
		}
		return super.acceptsPointer(orientation, keyCode);
	}
	
}
