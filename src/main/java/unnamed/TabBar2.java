/*
 * Implements a horizontal strip of tabs above a content area where only the selected tab is
 * attached as a child. The tabs Vector keeps the order of all tabs. selectTab swaps the child,
 * recentres the strip through updateScrollOffset and fires events. Pointer taps, key types 2 and 5
 * and removeTab all change the selection through selectTab. updateScrollOffset and pointerEvent
 * walk the tabs with the same slot widths, and so does paint: the title width for the selected
 * tab, the subtitle width for the others, plus tabSpacing on each side. paint draws the selected
 * tab last so it overlaps its neighbours.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.Room;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar2 extends BaseAdView
{
	/**
	 * Padding on each side of a tab's text; it is also part of every slot width.
	 */
	private int tabSpacing = 4;

	private TabItem selectedTab;

	/** Total height of the tab bar, including the tab strip. */
	private final int tabBarHeight;

	/**
	 * All tabs in display order. Only selectedTab is ever a child view.
	 */
	private final Vector tabs;

	/**
	 * Horizontal shift of the strip in pixels; zero or negative once clamped on the left.
	 */
	private int scrollOffset;

	private final Image arrowLeftImage, arrowRightImage;
	private final Image tabBottomBarImage;
	private final Image tabLeftImage, tabLeftActiveImage, tabLeftUpImage, tabLeftUpActiveImage;
	private final Image tabRightImage, tabRightActiveImage, tabRightUpImage, tabRightUpActiveImage;
	private final Image tabUpImage, tabUpActiveImage;

	private boolean canScrollLeft, canScrollRight;

	private final UiTheme resources;

	public TabBar2 (final String name, final UiEventListener listener)
	{
		super (name, listener);
		setLayoutMode (0);
		setFocusable (false);
		scrollable = false;

		resources = UiTheme.getInstance ();
		arrowLeftImage = resources.getImage ("arrow_left");
		arrowRightImage = resources.getImage ("arrow_right");
		tabBottomBarImage = resources.getImage ("tab-bottombar");
		tabLeftImage = resources.getImage ("tab-l");
		tabLeftActiveImage = resources.getImage ("tab-l_active");
		tabLeftUpImage = resources.getImage ("tab-lu");
		tabLeftUpActiveImage = resources.getImage ("tab-lu_active");
		tabRightImage = resources.getImage ("tab-r");
		tabRightActiveImage = resources.getImage ("tab-r_active");
		tabRightUpImage = resources.getImage ("tab-ru");
		tabRightUpActiveImage = resources.getImage ("tab-ru_active");
		tabUpImage = resources.getImage ("tab-u");
		tabUpActiveImage = resources.getImage ("tab-u_active");

		int lineHeight = resources.getLineHeight (0);
		int accHeight = resources.getImage ("acc_mngmnt").getHeight ();
		// Larger pointer screens, over 300 px in both directions, get a taller strip and 10 px
		// more spacing.
		if (AppCanvas.supportsPointer () && AppCanvas.getScreenWidth () > 300 && AppCanvas.getScreenHeight () > 300)
		{
			accHeight += 15;
			tabSpacing += 10;
		}
		// Strip height is the bottom bar plus the tab corner plus the taller of a text line and
		// the account image, plus 1. innerTop places content below it.
		tabBarHeight = tabBottomBarImage.getHeight () + tabLeftUpImage.getHeight () + Math.max (lineHeight, accHeight) + 1;
		innerTop = tabBarHeight;
		tabs = new Vector ();
	}

	public final int getTabBarHeight ()
	{
		return tabBarHeight;
	}

	/**
	 * Sizes every tab, not only the shown one, so a tab that is switched to later already has its
	 * layout.
	 */
	public final void layoutChildren ()
	{
		super.layoutChildren ();
		for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
		{
			BaseAdView tab = (BaseAdView) en.nextElement ();
			tab.setWidth (innerWidth);
			tab.setHeight (viewHeight);
			tab.layoutChildren ();
		}
		updateScrollOffset ();
	}

	public final void setHeight (final int h)
	{
		super.setHeight (h);
		// The height change is pushed to all tabs and the scroll state right away.
		layoutChildren ();
	}

	/**
	 * Searches each tab's children in tab order and returns the first match, or null.
	 */
	public final UiComponent findItemByName (final String key)
	{
		UiComponent child;
		TabItem tab;
		for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
		{
			if ((child = (tab = (TabItem) en.nextElement ()).getChildByName (key)) != null)
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Matches on the tab's toString value; returns the first match in order, or null.
	 */
	public final TabItem getTabByName (final String key)
	{
		TabItem tab;
		for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
		{
			if ((tab = (TabItem) en.nextElement ()).toString ().equals (key))
			{
				return tab;
			}
		}
		return null;
	}

	public final void addTab (final TabItem tab)
	{
		insertTab (tab, Integer.MAX_VALUE);
	}

	/**
	 * Out-of-range indexes are clamped, so Integer.MAX_VALUE appends and negatives insert at the
	 * front. A tab added while nothing is shown becomes selected.
	 */
	public final void insertTab (final TabItem tab, int index)
	{
		if (tab == null)
			return;
		tab.setFocusable (false);
		if (index > tabs.size ())
			index = tabs.size ();
		else if (index < 0)
			index = 0;
		tabs.insertElementAt (tab, index);
		if (getChildren ().size () == 0)
		{
			selectTab (tab);
		}
	}

	public final int getSelectedIndex ()
	{
		return tabs.indexOf (selectedTab);
	}

	public final void selectTab (final TabItem tab)
	{
		// A TabPanel that is neither sealed nor first selected holds the selection; every other
		// path blocks the same way.
		if ((selectedTab instanceof TabPanel) && !((TabPanel) selectedTab).isSealed () &&
			!((TabPanel) selectedTab).isFirstSelected ())
		{
			return;
		}

		UiComponent child, parentTabBarSaved = null;

		// Before leaving a tab, its first fit-to-parent child is stored on it through
		// setParentTabBar.
		if (selectedTab != null)
		{
			for (Enumeration en = selectedTab.getChildren ().elements (); en.hasMoreElements ();)
			{
				child = (UiComponent) en.nextElement ();
				if (child.isFitToParent ())
				{
					parentTabBarSaved = child;
					break;
				}
			}
			if (parentTabBarSaved != null)
			{
				selectedTab.setParentTabBar (parentTabBarSaved);
			}
		}

		// Selecting the current tab, or a tab not in the list, changes nothing. Otherwise event
		// type 1 carries the new tab and event type 2 the old one.
		if (tabs.contains (tab) && tab != selectedTab)
		{
			getChildren ().removeAllElements ();
			addChild (tab);
			TabItem old = selectedTab;
			selectedTab = tab;
			updateScrollOffset ();
			fireEvent (new UiEvent (this, 1, tab));
			if (old != null)
			{
				fireEvent (new UiEvent (this, 2, old));
			}
		}
	}

	/**
	 * Re-sends the type 1 event for the current tab each time the bar is shown.
	 */
	protected final void showNotify ()
	{
		if (selectedTab != null)
		{
			fireEvent (new UiEvent (this, 1, selectedTab));
		}
	}

	public final void removeTab (final TabItem tab)
	{
		int index;
		if ((index = tabs.indexOf (tab)) < 0)
			return;
		tabs.removeElementAt (index);
		// Removing a tab that is not selected leaves the view as it is.
		if (tab != selectedTab)
			return;
		// The tab that moved into the removed index is selected, or the previous one when the last
		// was removed. With no tabs left the view is emptied.
		if (index >= tabs.size ())
			--index;
		if (index >= 0)
		{
			selectTab ((TabItem) tabs.elementAt (index));
		}
		else
		{
			removeAllChildren ();
			selectedTab = null;
		}
	}

	public final void clearTabs ()
	{
		// Empties both the tab list and the shown child.
		tabs.removeAllElements ();
		removeAllChildren ();
		selectedTab = null;
	}

	/**
	 * Centres the selected tab within width - 20 and sets the arrow flags. Example: spacing 4, a
	 * 40 px unselected tab and then a 60 px selected one, width 100. The offset is -(48 + 4 + 30)
	 * + 40 = -42 and totalWidth is 116. Both flags go true, then -42 < -36 clears canScrollRight.
	 */
	private void updateScrollOffset ()
	{
		int totalWidth = 0, tabWidth;
		TabItem tab;
		for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
		{
			tabWidth = ((tab = (TabItem) en.nextElement ()) == selectedTab) ? tab.getTitleWidth () : tab.getSubtitleWidth ();
			if (tab == selectedTab)
			{
				scrollOffset = -(totalWidth + tabSpacing + (tabWidth >> 1)) + ((width - 20) >> 1);
			}
			totalWidth += 2 * tabSpacing + tabWidth;
		}

		// When every tab fits, there is no scrolling and no arrows.
		if (totalWidth < width - 20)
		{
			scrollOffset = 0;
			canScrollLeft = false;
			canScrollRight = false;
			return;
		}

		canScrollLeft = true;
		canScrollRight = true;
		// Only a positive offset is clamped; an overshoot on the right just hides the right arrow.
		if (scrollOffset > 0)
		{
			scrollOffset = 0;
			canScrollLeft = false;
			return;
		}
		if (scrollOffset < -(totalWidth - width + 20))
		{
			canScrollRight = false;
		}
	}

	public final void pointerEvent (final int x, final int y, final int type)
	{
		// Taps inside the strip band select tabs; everything else goes to the content.
		if (y > 0 && y < tabBarHeight)
		{
			// Only type 3 pointer events select a tab.
			if (type == 3)
			{
				int tabWidth, width, tx = left + 10 + scrollOffset;
				TabItem tab;
				for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
				{
					tabWidth = ((tab = (TabItem) en.nextElement ()) == selectedTab) ? tab.getTitleWidth () : tab.getSubtitleWidth ();
					width = tabSpacing + tabWidth + tabSpacing;
					// Adds back the 10 px shift that paint applies when the strip is not scrolled
					// left, so hits line up with the drawn tabs.
					int xdelta = canScrollLeft ? 0 : 10;
					if (x + xdelta >= tx && x + xdelta <= tx + width)
					{
						selectTab (tab);
						break;
					}
					tx += width;
				}
			}
		}
		else
		{
			super.pointerEvent (x, y, type);
		}
	}

	public final boolean handleKey (final int key, final int type)
	{
		// Key type 2 moves to the previous tab and type 5 to the next, when a tab is shown. Other
		// keys go to the selected tab, or return true when there is none.
		if ((type == 2 || type == 5) && getChildren ().size () > 0)
		{
			if ((selectedTab instanceof TabPanel) && !((TabPanel) selectedTab).isSealed () &&
				!((TabPanel) selectedTab).isFirstSelected ())
			{
				return true;
			}
			else
			{
				// A shown ExpandableItem collapses as it is left, and the target expands unless it
				// is locked.
				if ((selectedTab instanceof ExpandableItem) &&
					(((ExpandableItem) selectedTab).isShown ()))
				{
					((ExpandableItem) selectedTab).setShown (false);
				}
				TabItem tab;
				ExpandableItem tabItem;
				// The current position comes from the shown child, not from selectedTab.
				int index = tabs.indexOf (getChildren ().firstElement ());
				int nextIndex = index + (type == 2 ? -1 : 1);
				if (nextIndex >= 0 && nextIndex < tabs.size ())
				{
					tab = (TabItem) tabs.elementAt (nextIndex);

					if (tab instanceof ExpandableItem)
					{
						tabItem = ((ExpandableItem) tab);
						if (!tabItem.isLocked () && !tabItem.isShown ())
						{
							tabItem.setShown (true);
						}
					}
					selectTab (tab);
				}
				// Returns false even at either end, where no tab is selected.
				return false;
			}
		}
		return (selectedTab != null) ? selectedTab.handleKey (key, type) : true;
	}

	private void paintTab (final Graphics g, final int tx, final TabItem tab)
	{
		// The first tab is drawn without a left edge.
		final boolean first = tabs.firstElement () == tab;

		if ((tab.getUserData () instanceof Room))
		{
			Room room = (Room) tab.getUserData ();
			Contact contact = room.getRoomModel ();
			if (contact != null)
			{
				boolean typing = false;
				// A last activity of -1, or a time still in the future, shows "typing". A past
				// time is reset to 0, so it is checked only once.
				long activity = contact.getLastActivity ();
				if (activity != 0)
				{
					if (activity != -1)
					{
						if (activity > MessengerController.currentTimeMillis ())
						{
							typing = true;
						}
						else
						{
							contact.setLastActivity (0);
						}
					}
					else
					{
						typing = true;
					}
				}
				if (typing)
				{
					tab.setStatusText ("typing");
				}
				else
				{
					tab.setStatusText (null);
				}
			}
		}

		final Object[] chars;
		final int width, width2, tttx, y;
		// The selected tab is drawn full height with active images on white. Other tabs start 4 px
		// lower, are 1 px shorter and are filled grey.
		if (tab == selectedTab)
		{
			chars = tab.getTitleChars ();
			width = tab.getTitleWidth () + 1;
			tttx = tab.getTitleX ();
			y = top + (tabBarHeight - tabBottomBarImage.getHeight () - tab.getTitleHeight ()) / 2 + 1;
			// Slot width is the text width plus 1, plus tabSpacing on each side.
			width2 = 2 * tabSpacing + width;

			int xo = 0;
			int xi = 0;
			if (!first)
			{
				g.drawImage (tabLeftUpActiveImage, tx, top, Graphics.LEFT | Graphics.TOP);
				xo = tabLeftUpActiveImage.getWidth ();
				xi = tabLeftActiveImage.getWidth ();
			}
			UiTheme.tileHorizontally (tabUpActiveImage, tx + xo, top, width2 - tabRightUpActiveImage.getWidth () - xo, g);
			g.drawImage (tabRightUpActiveImage, tx + width2 - tabRightUpActiveImage.getWidth (), top, Graphics.LEFT | Graphics.TOP);

			if (!first)
			{
				UiTheme.tileVertically (tabLeftActiveImage, tx, top + tabLeftUpActiveImage.getHeight (),
										tabBarHeight - tabBottomBarImage.getHeight () - tabLeftUpActiveImage.getHeight (), g);
			}
			UiTheme.tileVertically (tabRightActiveImage, tx + width2 - tabRightActiveImage.getWidth (), top + tabRightUpActiveImage.getHeight (),
									tabBarHeight - tabBottomBarImage.getHeight () - tabRightUpActiveImage.getHeight (), g);

			g.setColor (0xFFFFFF);
			g.fillRect (tx + xi, top + tabUpActiveImage.getHeight (), width2 - tabRightActiveImage.getWidth () - xi,
						tabBarHeight - tabBottomBarImage.getHeight () - tabUpActiveImage.getHeight ());
		}
		else
		{
			chars = tab.getSubtitleChars ();
			width = tab.getSubtitleWidth () + 1;
			tttx = tab.getSubtitleX ();
			y = top + 4 + (tabBarHeight - tabBottomBarImage.getHeight () - 4 - tab.getSubtitleHeight ()) / 2 + 1;
			width2 = 2 * tabSpacing + width;

			int xo = 0;
			int xi = 0;
			if (!first)
			{
				g.drawImage (tabLeftUpImage, tx, top + 4, Graphics.LEFT | Graphics.TOP);
				xo = tabLeftUpImage.getWidth ();
				xi = tabLeftImage.getWidth ();
			}
			UiTheme.tileHorizontally (tabUpImage, tx + xo, top + 4, width2 - tabRightUpImage.getWidth () - xo, g);
			g.drawImage (tabRightUpImage, tx + width2 - tabRightUpImage.getWidth (), top + 4, Graphics.LEFT | Graphics.TOP);

			if (!first)
			{
				UiTheme.tileVertically (tabLeftImage, tx, top + 4 + tabLeftUpImage.getHeight (),
										(tabBarHeight - tabBottomBarImage.getHeight () - tabLeftUpImage.getHeight () - 1 - 4), g);
			}
			UiTheme.tileVertically (tabRightImage, tx + width2 - tabRightImage.getWidth (), top + 4 + tabRightUpImage.getHeight (),
									tabBarHeight - tabBottomBarImage.getHeight () - tabRightUpImage.getHeight () - 1 - 4, g);

			g.setColor (0xe9e9e9);
			g.fillRect (tx + xi, top + 4 + tabUpImage.getHeight (), width2 - tabRightImage.getWidth () - xi,
						tabBarHeight - tabBottomBarImage.getHeight () - tabUpImage.getHeight () - 1 - 4);
		}

		// An active tab's text shows only while bit 0x200 of its active time is set, so it
		// alternates every 512 counts.
		if (!tab.isActive () || (tab.getActiveTime () & 0x200) != 0)
		{
			resources.drawItems (g, chars, tx + tabSpacing + tttx + 1, y, false, false, 0);
		}
	}

	public final void paint (final Graphics g)
	{
		super.paint (g);
		// Tiles one image beyond the width so the last tile reaches the right edge.
		for (int tx = left; tx < left + width + tabBottomBarImage.getWidth (); tx += tabBottomBarImage.getWidth ())
		{
			g.drawImage (tabBottomBarImage, tx, top + (tabBarHeight - tabBottomBarImage.getHeight ()), Graphics.LEFT | Graphics.TOP);
		}
		if (canScrollLeft)
		{
			g.drawImage (arrowLeftImage, left + 1, top + ((tabBarHeight - arrowLeftImage.getHeight ()) >> 1), Graphics.LEFT | Graphics.TOP);
		}
		if (canScrollRight)
		{
			g.drawImage (arrowRightImage, left + width - 1 - arrowRightImage.getWidth (), top + ((tabBarHeight - arrowRightImage.getHeight ()) >> 1), Graphics.LEFT | Graphics.TOP);
		}

		TabItem tab;
		UiComponent before = tabs.isEmpty () ? null : (UiComponent) tabs.firstElement ();

		int tx = left + 10 + scrollOffset;
		int select = tx;
		int mtx = left + width - 10;
		for (Enumeration en = tabs.elements (); en.hasMoreElements ();)
		{
			// Same slot width as updateScrollOffset and pointerEvent.
			int totalWidth = tabSpacing + ((tab = (TabItem) en.nextElement ()) == selectedTab ? tab.getTitleWidth () : tab.getSubtitleWidth ()) + tabSpacing;
			// Drawing stops at the first tab that would pass the right margin. Tabs starting left
			// of the left margin are skipped but still advance x.
			if (tx + totalWidth > mtx)
			{
				break;
			}
			if (tx < left + 10)
			{
				tx += totalWidth;
				continue;
			}

			if (tab == selectedTab)
			{
				// The first tab is pulled left by a full spacing when selected, or half a spacing
				// when not.
				tx = before == tab ? tx - tabSpacing : tx;
				// The selected tab's position is remembered and drawn after the separator line, on
				// top of its neighbours.
				select = tx;
			}
			else
			{
				tx = before == tab ? tx - tabSpacing / 2 : tx;
				paintTab (g, tx - (canScrollLeft ? 0 : 10), tab);
			}
			tx += totalWidth;
		}
		g.setColor (0x666666);
		g.drawLine (left, top + (tabBarHeight - tabBottomBarImage.getHeight ()) - 1, left + width, top + (tabBarHeight - tabBottomBarImage.getHeight ()) - 1);
		if (selectedTab != null)
		{
			paintTab (g, select - (canScrollLeft ? 0 : 10), selectedTab);
		}
	}

	public final TabItem getSelectedTab ()
	{
		return selectedTab;
	}

	public final Vector getTabs ()
	{
		// Returns the live list, so callers changing it bypass insertTab and removeTab.
		return tabs;
	}
}
