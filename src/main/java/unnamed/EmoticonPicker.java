package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.EmoticonManager;
import com.ralnerex.messenger.Network;

/**
 *  UI control for selecting an emoticon.
 */
public final class EmoticonPicker extends TitledContainer implements UiEventListener
{

	/**
	 *  The contact whose emoticons are shown.
	 */
	
	private Network contact;
	
	
	private final int columnCount;
	
	
	/**
	 *  The emoticons available for selection.
	 */
	
	private Vector items;
	
	
	/**
	 *  Number of emoticons to layout per row.
	 */
	
	private int perRow;
	
	
	/**
	 *  The width of one icon item.
	 */
	
	private int cellWidth;
	
	
	/**
	 *  The height of one icon item.
	 */
	
	private int cellHeight;
	
	
	/**
	 *  The index of the {@link #getChildren() child} that is currently
	 * selected.
	 */
	
	private int selectedIndex;
	
	
	/**
	 *  The {@link TextItem2} visualising the download button. This button
	 * is a special element at the end of the list.
	 */
	
	private final TextItem2 downloadButton;
	
	
	/**
	 *  Indicate whether the current provider is downloading additionals emoticons.
	 */
	
	private boolean downloading = false;
	
	
	/**
	 *  The {@link TabItem listener} that receives notifications about
	 * selection by the user.
	 */
	
	private TabItem listener3;
	
	
	/**
	 *  Make a new selector.
	 * 
	 * @param name the name of the component.   
	 * @param parent the parent {@link UiEventListener listener} of the
	 *     component to receive events.
	 * @param chatScreen the screen used to look up texts.
	 */
	
	public EmoticonPicker(String name, UiEventListener parent, ChatScreen chatScreen)
	{
		// Construct
		
		super(name, parent, chatScreen.lookup("%TXT_PICK_EMOTICON%"));
		
		
		// Initialize
		
		this.columnCount = 4;
		this.items = new Vector();
		
		
		// Configure
		
		setLayoutMode(1);
		offsetX = 6;
		offsetY = 2;
		
		
		// Download button
		
		this.downloadButton = new TextItem2("download", chatScreen.lookup("%TXT_DOWNLOAD_MORE%") + "`idownload`", this, chatScreen);
		this.downloadButton.setStyle(5);
		this.downloadButton.setFocusable(false);
	}
	
	
	/**
	 *  Load the emoticons for a contact, unless they are already loaded.
	 * 
	 * @param contact the contact to load for.
	 * @param listener some listener to report to.
	 */
	
	public final void setNetwork(Network contact, TabItem listener)
	{
		// Initialize
		
		setListener(listener);
		// The listener is updated before this check, so it changes even when nothing is rebuilt.
		// The grid is kept only for the same contact object with the same number of matched
		// emoticons; only the count is compared, not the emoticons themselves.
		if (contact == this.contact && EmoticonManager.getInstance(contact).getMatchedEmoticons().size() == this.items.size())
		{
			return;
		}
		this.contact = contact;
		
		
		// Bind
		
		rebuild();
	}
	
	/**
	 *  Get back the parent contact.
	 * 
	 * @return the parent contact.
	 */
	
	public final Network getContact()
	{
		return this.contact;
	}
	
	
	// Inherited
	
	public final void layoutChildren()
	{
		// Layout the buttons as a grid, but count the grid cells
		// up top.
		
		final int itemSpace = 4;
		// Whole cells that fit in one row, each with a 4 pixel gap. For example, a view 100 wide
		// with 19 pixel cells gives 100 / 23 = 4. The divisions and modulo below need this to be
		// at least one, so the view must be at least cellWidth + 4 wide.
		this.perRow = viewWidth / (cellWidth + itemSpace);
		// Integer division counts only full rows. A trailing partial row is added further down.
		contentHeight = (cellHeight + itemSpace) * (getChildren().size() / perRow);
		
		
		// Place the leading child at the top, spanning the full width.
		
		if (getChildren().contains(deepestLastChild()))
		{
			// The leading child takes the full width above the grid, plus a 2 pixel gap below it.
			contentHeight = contentHeight + deepestLastChild().getHeight() + 2;
			deepestLastChild().setX(0);
			deepestLastChild().setY(0);
			deepestLastChild().setWidth(viewWidth);
		}
		
		
		// Add something for the last row.
		
		if (getChildren().size() % perRow != 0)
		{
			contentHeight = contentHeight + cellHeight + itemSpace;
		}
		
		
		// Add something for the button.
		
		if (getChildren().contains(downloadButton))
		{
			contentHeight = contentHeight + cellHeight + itemSpace * 2;
		}
		
		
		// Remove the extra border at the bottom of the panel.
		
		contentHeight = contentHeight -  itemSpace;
		
		
		// Layout.
		
		final int totalWidth = (cellWidth * perRow) + (perRow - 1) * itemSpace;
		
		
		// Find the starting location.
		
		int startX = (viewWidth - totalWidth) >> 1;
		// The grid starts below the leading child. When all content fits in the view, the block is
		// also centred vertically.
		int startY = getChildren().contains(deepestLastChild()) ? deepestLastChild().getHeight() + 2 : 0;
		if (contentHeight <= viewHeight)
		{
			startY = startY + ((viewHeight - contentHeight) >> 1);
		}
		
		
		// Place each one.
		
		int column = perRow;
		// Column counts down the cells left in the current row. When it reaches zero, the position
		// wraps to the next row.
		for (final Enumeration emoticons = getChildren().elements(); emoticons.hasMoreElements(); )
		{
			// Get the child.
			
			final UiComponent cf = (UiComponent) emoticons.nextElement();
			
			if (cf == deepestLastChild())
			{
				// This skips the column advance as well, so the leading child takes no grid cell.
				continue;
			}
			else if (cf == downloadButton)
			{
				// The download button starts a row of its own at the grid's left edge, with a
				// double gap above it, and spans the whole grid width.
				startX = (viewWidth - totalWidth) >> 1;
				startY = startY + cellHeight + itemSpace * 2;
				column = perRow;
				
				cf.setX(startX);
				cf.setY(startY);
				cf.setWidth(totalWidth);
				startY = startY + cf.getHeight() + itemSpace;
			}
			else
			{
				// Layout.
				
				cf.setX(startX);
				cf.setY(startY);
			}
			
			
			// Advance to the next column.
			
			startX = startX + cellWidth + itemSpace;
			column--;
			
			
			// Advance to the next row.
			
			if (column == 0)
			{
				startX = ((viewWidth - totalWidth) >> 1);
				startY = startY + cellHeight + itemSpace;
				column = perRow;
			}
		}
	}
	
	
	// Inherited
	
	/**
	 *  When selected, reselect the currently {@link #selectItem(int) selected}
	 * emoticon.
	 */
	
	public final void setSelected(boolean selected)
	{
		super.setSelected(selected);
		if (selected)
		{
			// Reapplies the stored index so the highlight and the scroll position come back when
			// the picker regains selection.
			selectItem(selectedIndex);
		}
	}
	
	
	// Inherited
	
	public final void setFocusable(boolean focusable)
	{
		// The argument is ignored and the picker always stays focusable. Its children are made
		// non-focusable, so key handling stays here.
		super.setFocusable(true);
	}
	
	
	/**
	 *  Get the label for the currently {@link #selectItem(int) selected}
	 * emoticon.
	 * 
	 * @return the currently selected emoticon's label.
	 */
	
	public final String getSelectedLabel()
	{
		// Find the label.
		
		final int index = selectedIndex - (getChildren().contains(deepestLastChild()) ? 1 : 0);
		// The selected index counts children, and child 0 is the leading child, which has no entry
		// in items. For example, index 3 maps to items[2].
		return ((AnimatedImage) items.elementAt(index)).getCached(contact);
	}
	
	
	/**
	 *  Select an item and refresh the view.
	 * 
	 * @param index the index of the item to select.
	 */
	
	private void selectItem(int index)
	{
		// Skip the leading child.
		
		if (index < getChildren().size() && getChildren().elementAt(index) == deepestLastChild())
		{
			// The leading child is never selectable; selection moves on to the next index.
			selectItem(index + 1);
			return;
		}
		
		
		// Clear.
		
		if (selectedIndex < getChildren().size())
		{
			((UiComponent) getChildren().elementAt(selectedIndex)).setSelected(false);
		}
		
		
		// Select.
		
		selectedIndex = index;
		// An index past the end is stored but leaves nothing highlighted.
		if (selectedIndex < getChildren().size())
		{
			final UiComponent cf = (UiComponent) getChildren().elementAt(selectedIndex);
			cf.setSelected(true);
			// Scrolls so that the middle of the chosen cell is in view.
			scrollTo(cf.y + (cf.height >> 1));
			AppController.getInstance2().getViewManager().refresh();
		}
	}
	
	
	/**
	 *  Indicate whether the download button is selected.
	 * 
	 * @return true if it is selected, false if it is not.
	 */
	
	public final boolean needsDownload()
	{
		// The selected index must be within the children, or Vector.elementAt throws.
		return getChildren().elementAt(selectedIndex) == downloadButton;
	}
	
	
	// Inherited
	
	public final void handleEvent(UiEvent e)
	{
		// Start the engines.
		
		if (e.getSource() == null && e.getType() == 2)
		{
			// Rebuild the emoticons.
			
			rebuild();
		}
		
		
		// Select the emotion.
		
		else if (e.getSource() instanceof PictureItem && e.getType() == 1)
		{
			// Select them in order.
			
			int index = 0;
			for (final Enumeration emoticons = getChildren().elements(); emoticons.hasMoreElements(); index++)
			{
				final Object next = emoticons.nextElement();
				if (next.equals(e.getSource()))
				{
					// The first tap only selects an item. A tap on the item that is already
					// selected acts as FIRE.
					if (selectedIndex != index)
					{
						selectItem(index);
					}
					else
					{
						onKeyScroll(-1, Canvas.FIRE);
					}
					return;
				}
			}
		}
		
		
		// Show the download screen.
		
		else if (e.getSource() == downloadButton && e.getType() == 1)
		{
			// Select them in order.
			
			int index = 0;
			for (final Enumeration emoticons = getChildren().elements(); emoticons.hasMoreElements(); index++)
			{
				final Object next = emoticons.nextElement();
				if (next.equals(e.getSource()))
				{
					// While downloading, a tap never moves the selection onto the button.
					if (selectedIndex != index && ! downloading)
					{
						selectItem(index);
					}
					else if (selectedIndex == index)
					{
						onKeyScroll(-1, Canvas.FIRE);
					}
					return;
				}
			}
		}
	}
	
	
	// Inherited
	
	public final boolean onKeyScroll(int orientation, int keyCode)
	{
		// Navigate.
		
		// Nothing is selectable when there are no emoticons and no download button.
		if (selectedIndex >= getChildren().size())
		{
			return false;
		}
		int nextIndex = selectedIndex;
		if (keyCode == Canvas.LEFT)
		{
			// Wrap around and decrement.
			
			nextIndex--;
			if (nextIndex < 0)
			{
				// Left and right wrap across the whole child list. Landing on index 0 is moved
				// forward by selectItem.
				nextIndex = getChildren().size() - 1;
			}
		}
		else if (keyCode == Canvas.RIGHT)
		{
			// Wrap around and increment.
			
			nextIndex++;
			if (nextIndex >= getChildren().size())
			{
				nextIndex = 0;
			}
		}
		else if (keyCode == Canvas.UP)
		{
			// Wrap around and decrement by the layout width.
			
			if (getChildren().elementAt(selectedIndex) == getDownloadButton())
			{
				nextIndex--;
				// From the button, UP goes to the start of the row before it. For example, with 4
				// per row and the button at index 10: 9 - 9 % 4 = 8.
				nextIndex = nextIndex - (nextIndex % perRow);
			}
			else
			{
				nextIndex = nextIndex - perRow;
			}
			if (nextIndex < 0)
			{
				if (getChildren().contains(downloadButton))
				{
					// Wraps to the last child, which is the download button when it is present.
					nextIndex = getChildren().size() - 1;
				}
				else
				{
					// Wraps to the same column in the last row. For example, with 10 children and
					// 4 per row, index 1 gives -3 + 8 + 4 = 9. Index 3 gives 11, which is out of
					// range, so it becomes 7.
					nextIndex = nextIndex + ((getChildren().size() / perRow) * perRow) + perRow;
					if (nextIndex >= getChildren().size())
					{
						nextIndex = nextIndex - perRow;
					}
				}
			}
		}
		else if (keyCode == Canvas.DOWN)
		{
			// Wrap around and increment by the layout width.
			
			if (getChildren().elementAt(selectedIndex) == getDownloadButton())
			{
				// DOWN from the button goes back to the top. selectItem then skips the leading
				// child.
				nextIndex = 0;
			}
			else
			{
				nextIndex = nextIndex + perRow;
			}
			if (nextIndex >= getChildren().size())
			{
				if (getChildren().contains(downloadButton))
				{
					// Moving past the end lands on the download button when there is one.
					// Otherwise it wraps to the column in the top row; for example, 13 % 4 = 1.
					nextIndex = getChildren().size() - 1;
				}
				else
				{
					nextIndex = nextIndex % perRow;
				}
			}
		}
		else if (keyCode == Canvas.FIRE)
		{
			// Having fired the download button opens a
			// download screen.
			
			if (getChildren().elementAt(selectedIndex) == getDownloadButton())
			{
				if (! downloading)
				{
					// Go to the download screen.
					
					final AppController theMidlet = AppController.getInstance2();
					theMidlet.getViewManager().showScreen(ScreenId.EMODL_CHECK, true);
					// Uses the same sanitised name whose non-null value decides in rebuild whether
					// the button is added.
					theMidlet.getStateStore().checkSize(theMidlet.getUiManager(), EmoticonManager.sanitizeName(contact));
				}
			}
			
			// Otherwise, go back with the label of the highlighted emoticon.
			
			else
			{
				// Event type 1 carries the label of the highlighted emoticon.
				listener.handleEvent(new UiEvent(this, 1, getSelectedLabel()));
			}
		}
		
		if (nextIndex != selectedIndex)
		{
			selectItem(nextIndex);
		}
		
		// While downloading, the button cannot hold the selection. The same key is applied again
		// to move past it.
		if (downloading && needsDownload() && keyCode != Canvas.FIRE && items.size() > 0)
		{
			return onKeyScroll(orientation, keyCode);
		}
		
		return false;
	}
	
	
	/**
	 *  Rebuild the set of visible emoticons.
	 */
	
	private synchronized void rebuild()
	{
		// Uncheck the current selection.
		
		selectItem(0);
		
		
		// Clear.
		
		removeAllChildren();
		// The leading child is added first so it always sits at index 0, which the index offsets
		// above rely on.
		addChild(deepestLastChild());
		cellWidth = 0;
		cellHeight = 0;
		// Replaced with the manager's current list; setNetwork compares this list's size.
		this.items = EmoticonManager.getInstance(contact).getMatchedEmoticons();
		
		
		// Add each icon.
		
		for (int loop = 0; loop < items.size(); loop++)
		{
			// Add the control.
			
			final PictureItem cf = new PictureItem("", (AnimatedImage) items.elementAt(loop), this, resources);
			cf.setFocusable(false);
			int iconSize = 19;
			if (resources.isLargeFont())
			{
				// Large fonts make icons 80% bigger: 19 + 19 * 80 / 100 = 34.
				iconSize = iconSize + ((iconSize * 80) / 100);
			}
			cf.setSize(iconSize, iconSize);
			addChild(cf);
			
			
			// Count the size.
			
			if (cf.width > cellWidth)
			{
				// Cells take the size of the largest icon, so the grid stays uniform.
				cellWidth = cf.width;
			}
			if (cf.height > cellHeight)
			{
				cellHeight = cf.height;
			}
		}
		
		
		// Add the download button.
		
		if (EmoticonManager.sanitizeName(contact) != null)
		{
			// The button is only added when the contact has a non-null sanitised name.
			addChild(getDownloadButton());
		}
		
		
		// Reselect the first item.
		
		selectItem(0);
	}
	
	
	/**
	 *  Get back the {@link #downloadButton download button}.
	 * 
	 * @return the button.
	 */
	
	private TextItem2 getDownloadButton()
	{
		return this.downloadButton;
	}
	
	/**
	 *  Get back the {@link #listener3 listener} that receives notifications
	 * about selection by the user.
	 * 
	 * @return the listener.
	 */
	
	public final TabItem getTarget()
	{
		return this.listener3;
	}
	
	/**
	 *  Update the {@link #listener3 listener} that receives notifications
	 * about selection by the user.
	 * 
	 * @param listener the new listener.
	 */
	
	private void setListener(TabItem listener)
	{
		this.listener3 = listener;
	}
	
	
	/**
	 *  Update the {@link #downloading downloading} status of the
	 * provider of this picker.
	 * 
	 * @param newDownloading some flag providing the new downloading status.
	 */
	
	public final void setDownloading(boolean newDownloading)
	{
		// Check if we have to clear the button.
		
		if (downloading == newDownloading)
		{
			// Leaves the button text alone when the state does not change.
			return;
		}
		downloading = newDownloading;
		
		
		// Visualise the downloading state.
		
		if (downloading)
		{
			downloadButton.setPrefix("`ispinner_s.7` ");
			downloadButton.setText(resources.lookup("%TXT_DOWNLOADING_EMO%"));
			if (needsDownload())
			{
				// The button cannot act while downloading, so the selection moves back to the
				// start.
				selectItem(0);
			}
		}
		else
		{
			downloadButton.setPrefix("");
			downloadButton.setText(resources.lookup("%TXT_DOWNLOAD_MORE%") + "`idownload`");
		}
	}
	
}
