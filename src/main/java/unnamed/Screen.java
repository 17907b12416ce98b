/*
 * Holds one screen's widget tree, its title and the focused widget, plus three text slots and
 * three integer slots addressed by tab index. The named constructor looks up the layout through
 * ResourceManager and builds the widgets with the given listener. It then focuses the first
 * selectable direct child of the root, or the root itself if no child is selectable.
 */
package unnamed;

import java.util.Enumeration;

public final class Screen
{
	public String title;
	public Widget rootItem;
	public Widget spareItem;
	public Widget currentItem;
	private int[] values;
	private String[] texts;

	public Screen()
	{
		texts = new String[3];
		values = new int[3];
	}

	public Screen(String name, EventListener listener)
	{
		this();
		ResourceManager res;
		XmlElement xml;

		// If no component has this name, title, rootItem and currentItem stay null.
		if((xml = (res = ResourceManager.getInstance()).findComponent(name, (XmlElement)null)) != null)
		{
			rootItem = res.createComponent(xml, listener);
			title = res.resolveText(xml, "title");
			currentItem = rootItem;

			// Start on the first selectable child, if any
			for(Enumeration childEnumeration = rootItem.children.elements(); childEnumeration.hasMoreElements(); )
			{
				Widget child;
				if((child = (Widget)childEnumeration.nextElement()).selectable)
				{
					currentItem = child;
					break;
				}
			}
		}
	}

	/**
	 * tab must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException, as in the other
	 * three accessors.
	 */
	public final String getText(int tab)
	{
		return texts[tab];
	}

	public final int getValue(int tab)
	{
		return values[tab];
	}

	public final void setText(int tab, String value)
	{
		texts[tab] = value;
	}

	public final void setValue(int tab, int value)
	{
		values[tab] = value;
	}
}
