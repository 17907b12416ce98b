package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

/**
 *  Textual panel containing items that you can select.
 */

public class SelectableTextPanel extends StyledPanel
{
	
	/**
	 *  Padding between text elements.
	 */
	
	private final int textPadding;
	
	
	/**
	 *  The label making up the heading of the panel.
	 */
	
	protected final TextItem2 headerLabel;
	
	
	/**
	 *  The body of the panel.
	 */
	
	private final TextItem2 bodyLabel;
	
	
	/**
	 *  The items in the panel.
	 */
	
	private final Vector entries = new Vector();
	
	
	/**
	 *  Initialize the {@link SelectableTextPanel}.
	 * 
	 * @param name the name of the panel.
	 * @param headerText the main header title.
	 * @param parent the parent listener.
	 */
	
	public SelectableTextPanel(String name, String headerText, UiEventListener parent)
	{
		// OK.
		
		super(name, parent, UiToolkit.getInstance());
		
		
		// Set the title for the panel.
		
		setFocusable(true);
		this.offsetX = 4;
		// The padding is the measured width of one spacer in the default style.
		this.textPadding = resources.measureStyled(getSpacer(), Network.UNKNOWN, 0);
		this.headerLabel = new TextItem2("", "", null, UiToolkit.getInstance());
		this.headerLabel.setText(headerText);
		this.headerLabel.setFocusable(false);
		this.headerLabel.setTextColor(0x666666);
		this.headerLabel.setFontIndex(1);
		this.headerLabel.offsetX = 0;
		addChild(headerLabel);
		this.bodyLabel = new TextItem2("", "", null, UiToolkit.getInstance());
		this.bodyLabel.setText("");
		this.bodyLabel.setFocusable(false);
		addChild(bodyLabel);
	}
	
	/**
	 *  Update the font of the heading.
	 * 
	 * @param newFontIndex the font to switch to.
	 */
	
	public final void setHeaderFont(int newFontIndex)
	{
		// Update the heading.
		
		headerLabel.setFontIndex(newFontIndex);
	}
	
	
	/**
	 *  Rebuild the body text from the entries.
	 */
	
	public void refreshText()
	{
		// Refresh.
		
		setBodyText(buildText());
	}
	
	
	// Inherited
	
	public final void setWidth(int width)
	{
		// Update.
		
		super.setWidth(width);
		layoutChildren();
	}
	
	
	// Inherited
	
	public void layoutChildren()
	{
		// Inherit and expand height.
		
		super.layoutChildren();
		contentHeight = headerLabel.getHeight() + bodyLabel.getHeight();
		// The bottom margin is half the header height. For example, a header at y 2 that is 20
		// high with a 40 high body gives 2 + 60 + 10 = 72.
		viewHeight = headerLabel.y + contentHeight + (headerLabel.getHeight() / 2);
		height = viewHeight;
	}
	
	/**
	 *  Update the body of the panel.
	 * 
	 * @param body the new body string to go in the panel.
	 */
	
	private void setBodyText(String body)
	{
		// Update the label.
		
		bodyLabel.setText(body);
	}
	
	/**
	 *  Register a text entry to place on the panel.
	 * 
	 * @param text the text of the entry.
	 * @param refresh whether to refresh the text.
	 */
	
	protected final void addEntry(String text, boolean refresh)
	{
		// Register the object and, if requested, refresh.
		
		entries.addElement(text);
		if (refresh)
		{
			setBodyText(buildText());
		}
	}
	
	
	// Inherited
	
	public void paint(Graphics graphics)
	{
		// Paint the highlighted background if needed.
		
		final boolean overview = isAutoScroll();
		if (overview)
		{
			// Fill in the background.
			
			paintBackground(graphics);
		}
		
		
		// Update the color of the label based on the rendering mode.
		
		final int headerColor = headerLabel.getTextColor();
		if (overview)
		{
			// While isAutoScroll() is true, the header text takes its background colour. It is
			// restored after painting so the change does not persist.
			headerLabel.setTextColor(headerLabel.getBackColor());
		}
		
		
		// Paint and restore the header color.
		
		super.paint(graphics);
		if (overview)
		{
			headerLabel.setTextColor(headerColor);
		}
	}
	
	/**
	 *  Return the number of entries.
	 * 
	 * @return the number of text entries, between 0 and infinity
	 */
	
	protected int getEntryCount()
	{
		// Return the size.
		
		return entries.size();
	}
	
	/**
	 *  Indicate whether the elements in this panel are selectable.
	 * 
	 * @return true if they are, false if not.
	 */
	
	protected boolean isSelectable()
	{
		// Indicate whether this panel is selectable.
		
		return false;
	}
	
	
	/**
	 *  Build up the body text based on the {@link #entries entries}.
	 * 
	 * @return the text.
	 */
	
	protected String buildText()
	{
		// Initialize.
		
		final StringBuffer body = new StringBuffer();
		
		
		// Join the entries with spaces.
		
		int count = 0;
		for (final Enumeration categories = entries.elements(); categories.hasMoreElements(); )
		{
			// Select the next element.
			
			final String next = (String) categories.nextElement();
			
			
			// Mark the selected entry.
			
			if (isAutoScroll() && isSelectable() && count++ == selectedIndex)
			{
				// The marker goes before the selected entry, only when auto-scroll is on and
				// entries are selectable.
				body.append("`ftrue`");
			}
			
			
			// Consume.
			
			body.append(next);
			// Single spaces between entries, with none at the end.
			if (categories.hasMoreElements())
			{
				// For text elements we need add a spacer between each item.
				
				body.append(' ');
			}
		}
		
		return body.toString();
	}
	
	
	// Inherited
	
	protected final void scrollIntoView()
	{
		super.scrollIntoView();
		// Rebuilds the text so the selection marker follows the current mode.
		refreshText();
	}
	
	
	/**
	 *  The index of the selected option. This is only used for {@link #isSelectable()} components.
	 */
	
	private int selectedIndex = -1;
	
	
	/**
	 *  Update the index of a selected option.
	 * 
	 * @param newSelectedIndex the index of the newly selected option.
	 */
	
	protected final void setSelectedIndex(int newSelectedIndex)
	{
		// Switch to the newly selected option.
		
		if (selectedIndex != newSelectedIndex)
		{
			// The text is only rebuilt when the index actually changes.
			selectedIndex = newSelectedIndex;
			refreshText();
		}
	}
	
	
	/**
	 *  Get the index of the currently selected option.
	 * 
	 * @return the selected index or '-1' if no option is selected.
	 */
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	
	/**
	 *  The width of a single entry cell.
	 * 
	 * @return a width in pixels.
	 */
	
	private int getCellWidth()
	{
		// The cell width comes from the first laid-out element: either an image, or an image after
		// a leading Boolean. Anything else gives 0.
		if (bodyLabel.layoutRows[0][0] instanceof FrameImage)
		{
			return ((FrameImage) bodyLabel.layoutRows[0][0]).getWidth() + textPadding;
		}
		else if (bodyLabel.layoutRows[0][0] instanceof Boolean && bodyLabel.layoutRows[0][1] instanceof FrameImage)
		{
			return ((FrameImage) bodyLabel.layoutRows[0][1]).getWidth() + textPadding;
		}
		return 0;
	}
	
	/**
	 *  The height of a single entry cell.
	 * 
	 * @return a height in pixels.
	 */
	
	private int getCellHeight()
	{
		return bodyLabel.layoutHeight;
	}
	
	
	// Inherited
	
	public void pointerEvent(int x, int y, int direction)
	{
		// Focus on this object first.
		
		AppController.getInstance2().getViewManager().setFocusedItem(this);
		
		
		// Select the entry under the pointer.
		
		if (direction == 3)
		{
			// Scan all «buttons»!
			
			int elementIndex = -1;
			final int entryCount = getEntryCount();
			
			final int rowStartX = offsetX + 10;
			int possibleY = offsetY + headerLabel.y + headerLabel.height;
			final int rowWidth = getCellWidth();
			// The cell width must be non-zero here.
			if (rowWidth == 0)
			{
				return;
			}
			final int perRow = width / rowWidth;
			for (int row = 0, rows = bodyLabel.items.length; row <= rows; row++)
			{
				int possibleX = rowStartX;
				// This grows by cellHeight on each pass. With 10 pixel cells, the
				// limits are base + 10, + 20, + 30.
				possibleY = possibleY + getCellHeight();
				if (y < possibleY)
				{
					// Iterate the row.
					
					for (int cell = 0; cell < perRow; cell++)
					{
						possibleX = possibleX + rowWidth;
						if (x <= possibleX)
						{
							// Find the index.
							
							elementIndex = cell + (row * perRow);
							if (elementIndex >= entryCount)
							{
								// A hit past the last entry selects the last entry.
								elementIndex = entryCount - 1;
							}
							break;
						}
					}
					
					
					// Select the entry if one was hit.
					
					if (elementIndex != -1)
					{
						setSelectedIndex(elementIndex);
						break;
					}
				}
			}
		}
	}
	
	
	// Inherited
	
	public boolean onKeyScroll(int orientation, int keyCode)
	{
		int possibleIndex;
		
		possibleIndex = selectedIndex;
		
		if (keyCode == Canvas.RIGHT)
		{
			// Navigate to the right in the options.
			
			possibleIndex++;
			// RIGHT stops at the last entry and does not wrap.
			if (possibleIndex > getEntryCount() - 1)
			{
				possibleIndex = getEntryCount() - 1;
			}
			setSelectedIndex(possibleIndex);
			return false;
			
		}
		else if (keyCode == Canvas.LEFT)
		{
			// Navigate to the left in the options.
			
			possibleIndex--;
			// LEFT can reach -1, which means no entry is selected.
			if (possibleIndex < -1)
			{
				possibleIndex = -1;
			}
			setSelectedIndex(possibleIndex);
			return false;
		}
		return true;
	}
	
	
	/**
	 *  The spacer used to measure the padding between entries.
	 * 
	 * @return the spacer string.
	 */
	
	protected static String getSpacer()
	{
		// A single space.
		
		return " ";
	}
	
	
	/**
	 *  Update the color to render the header label in.
	 * 
	 * @param color the new color to render the label in.
	 */
	
	public final void setHeaderColor(int color)
	{
		// Set.
		
		headerLabel.setTextColor(color);
	}
	
	
	/**
	 *  Update the background color of the header label.
	 * 
	 * @param color the new background color of the label.
	 */
	
	public final void setHeaderBackground(int color)
	{
		// Set.
		
		headerLabel.setBackColor(color);
	}
	
	/**
	 *  Paint in the background behind the panel.
	 * 
	 * @param graphics the graphics to draw with.
	 */
	
	private void paintBackground(Graphics graphics)
	{
		// Render the background.
		
		resources.drawFill(graphics, x, y, width, height, resources.selectFromArray(UiToolkit.classicColors), resources.selectFromArray(UiToolkit.nightColors));
	}
	
}
