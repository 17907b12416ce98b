package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiToolkit;

/**
 *  The container implementation to
 * {@link ExpandablePanel expand} and collapse groups of child components.
 */

public final class ExpandablePanel extends StyledPanel implements UiEventListener
{
	
	/**
	 *  Whether the panel is expanded.
	 */
	
	private boolean expanded;
	
	
	/**
	 *  The title bar of the {@link ExpandablePanel panel}.
	 */
	
	private final ToggleBar titleLabel;
	
	
	/**
	 *  The content {@link StyledPanel panel} of this
	 * {@link ExpandablePanel panel}.
	 */
	
	private final StyledPanel contentPanel;
	
	
	/**
	 *  The title text for this panel.
	 */
	
	private final String title;
	
	
	/**
	 *  The description text for this panel.
	 */
	
	private final String description;
	
	
	/**
	 *  Override number of chidl elements for display.
	 */
	
	private int overrideCount = -1;
	
	
	/**
	 *  Whether to display the number of child elements.
	 */
	
	private final boolean showCount;
	
	
	/**
	 *  Whether to display the disclosure icon.
	 */
	
	private final boolean showIcon2;
	
	
	/**
	 *  Construct a new panel and give it a name and a title string.
	 * 
	 * @param name some name to give to the component.
	 * @param title some string to render on component.
	 * @param parent the parent {@link UiEventListener component} to receive
	 *     events triggered by this component.
	 */
	
	public ExpandablePanel(String name, String title, boolean showCount, boolean showIcon, UiEventListener parent)
	{
		this(name, title, null, showCount, showIcon, parent);
	}
	
	/**
	 *  Construct a new panel and give it a name and a title string.
	 * 
	 * @param name some name to give to the component.
	 * @param title some string to render on component.
	 * @param parent the parent {@link UiEventListener component} to receive
	 *     events triggered by this component.
	 */
	
	private ExpandablePanel(String name, String title, String description, boolean showCount, boolean showIcon, UiEventListener parent)
	{
		// Constructor.
		
		super(name, parent, UiToolkit.getInstance());
		
		
		// Initialize.
		
		this.title = title;
		this.description = description;
		this.showCount = showCount;
		this.showIcon2 = showIcon;
		
		
		// Configure the panel.
		
		scrollable = false;
		offsetX = 0;
		offsetY = 0;
		titleLabel = new ToggleBar("ex_panel_title_name", title, description, this);
		titleLabel.setFocusable(true);
		titleLabel.setTextColor(0);
		titleLabel.setHighlightColor(0xFFFFFF);
		titleLabel.setFontIndex(0);
		titleLabel.offsetX = 4;
		titleLabel.setCentered(false);
		titleLabel.setSelectable(false);
		titleLabel.setShowBorder(false);
		// super.addChild is needed here because this class's addChild sends components into the
		// content panel.
		super.addChild(titleLabel);
		// The content panel is only attached to this panel while it is expanded.
		contentPanel = new ExpandablePanelContent(parent);
		contentPanel.setFocusable(false);
		setStyle(14);
		updateTitle();
	}
	
	
	/**
	 *  Clear out all of the content from this panel, deleting all
	 * of the {@link UiComponent components}.
	 */
	
	public final void resetContent()
	{
		contentPanel.removeAllChildren();
	}
	
	
	// Inherited
	
	public final void handleEvent(UiEvent e)
	{
		// Only react to the title being chosen.
		
		if (e == null || e.getType() != 1 || e.getSource() != titleLabel)
		{
			// Only a type 1 event from the title toggles the panel.
			return;
		}
		
		
		// Update the state of the expandable panel.
		
		setExpanded(! isExpanded());
		focusTitle();
	}
	
	
	/**
	 *  Indicate whether the panel is expanded.
	 * 
	 * @return true if the panel is expanded, false if not.
	 */
	
	public final boolean isExpanded()
	{
		return this.expanded;
	}
	
	/**
	 *  Update whether the panel is expanded. This controls whether or not the
	 * {@link #addChild(unnamed.UiComponent) child} components of this
	 * panel are visible.
	 * 
	 * @param newExpanded some flag.
	 */
	
	private void setExpanded(boolean newExpanded)
	{
		// Indicate whether the panel is expanded.
		
		if (newExpanded)
		{
			// Only expand if there is some content.
			
			if (contentPanel.getChildren().isEmpty())
			{
				// Expanding with no content does nothing, and the panel stays collapsed.
				return;
			}
			if (! getChildren().contains(contentPanel))
			{
				// Guards against attaching the content panel twice.
				super.addChild(contentPanel);
			}
		}
		else
		{
			// The content panel is a direct child, so this falls through to super.removeChild.
			removeChild(contentPanel);
		}
		
		
		// Update the state of the expandable panel.
		
		this.expanded = newExpanded;
		updateTitle();
		layoutContent();
		// The height has just changed, so the component returned by getComponent() is laid out
		// again.
		getComponent().layoutChildren();
		
		if (newExpanded)
		{
			// Brings the title into view after expanding.
			scrollTo(titleLabel.y + (titleLabel.height >> 1));
		}
	}
	
	
	// Inherited
	
	public final boolean onKeyScroll(int orientation, int keyCode)
	{
		// Implement keyboard controls for expanding and collapsing. When
		// expanding or collapsing, focus switches to the title.
		
		if (keyCode == Canvas.LEFT && isExpanded())
		{
			focusTitle();
			setExpanded(false);
			return false;
		}
		else if (keyCode == Canvas.RIGHT && ! isExpanded())
		{
			focusTitle();
			setExpanded(true);
			return false;
		}
		
		
		// Inherit behavior.
		
		return super.onKeyScroll(orientation, keyCode);
	}
	
	
	/**
	 *  Redirect focus to the {@link #titleLabel title label}. This is
	 * typically done after {@link #isExpanded() toggling} the
	 * expanded state of the panel.
	 */
	
	private void focusTitle()
	{
		// Focus the title label.
		
		AppController.getInstance2().getViewManager().setFocusedItem(titleLabel);
	}
	
	
	/**
	 *  Update the width of this panel and lay out its contents again.
	 * 
	 * @param width the new width of this panel.
	 */
	
	public final void setWidth(int width)
	{
		// Update the width of this panel.
		
		super.setWidth(width);
		// Children are laid out first so the content height uses the new width.
		layoutChildren();
		layoutContent();
	}
	
	
	// Inherited
	
	public final void addChild(UiComponent component)
	{
		// Children go into the content panel. The title count is refreshed, and the layout only
		// when the content is shown.
		contentPanel.addChild(component);
		updateTitle();
		if (expanded)
		{
			layoutContent();
		}
	}
	
	
	// Inherited
	
	public final void removeChild(UiComponent component)
	{
		// Only the exact instance is removed from the content. A different component with the same
		// name goes to super instead.
		if (contentPanel.findChildByName(component.getName()) == component)
		{
			contentPanel.removeChild(component);
		}
		else
		{
			super.removeChild(component);
		}
	}
	
	
	// Inherited
	
	public final UiComponent findChildByName(String name)
	{
		UiComponent result = super.findChildByName(name);
		if (result == null)
		{
			result = contentPanel.findChildByName(name);
		}
		return result;
	}
	
	
	/**
	 *  Update the title string of the content panel.
	 */
	
	private void updateTitle()
	{
		String newTitle = "";
		if (showIcon2)
		{
			// One of three tree icons, for empty, expanded and collapsed.
			newTitle = newTitle + (contentPanel.getChildren().isEmpty() ? "`itree.3/2`" :
				isExpanded() ? "`itree.3/1`" : "`itree.3/0`");
		}
		
		newTitle = newTitle + " " + title;
		
		if (showCount)
		{
			// A count of -1 means the content panel's actual child count is shown.
			newTitle = newTitle + " (" + (overrideCount == -1 ? contentPanel.getChildren().size() : overrideCount) + ")";
		}
		titleLabel.setSingleOption(newTitle);
	}
	
	
	/**
	 *  Update the layout of the content panel. Calling this method is only allowed if
	 * the panel is already fully initialized.
	 */
	
	private void layoutContent()
	{
		// Initialize.
		
		int childHeight = 0;
		if (isExpanded())
		{
			// Include the height of the content panel.
			
			contentPanel.layoutChildren();
			// Adds 4 pixels of padding below the content. A collapsed panel gives the content zero
			// height.
			childHeight = contentPanel.contentHeight + 4;
		}
		
		
		// Update the size of the content panel.
		
		contentPanel.setHeight(childHeight);
		viewHeight = titleLabel.viewHeight + childHeight;
		// The outer height is the view height plus 4 pixels.
		setHeight(viewHeight + 4);
	}
	
	
	// Inherited
	
	public final void scrollTo(int locationY)
	{
		// Scroll within the panel.
		
		final int actualY = y + getComponent().y;
		// Converts to the container's coordinates before scrolling it.
		getComponent().scrollTo(actualY + locationY);
	}
	
	/**
	 *  Configure an override for the number of child components. This sets a specific number
	 * that is displayed as the number of child components for this panel.
	 * 
	 * @param newCount some count to set or '-1' to reset to use the child counter of the panel.
	 */
	
	public final void setItemCount(int newCount)
	{
		this.overrideCount = newCount;
		updateTitle();
	}
	
}
