package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiToolkit;

/**
 *  A selectable text panel backed by objects, which shows a subtitle
 * for the selected object.
 */

public abstract class ObjectSelectorPanel extends SelectableTextPanel
{
	
	/**
	 *  The subtitle label showing details of the selected object.
	 */
	
	private final TextItem2 subtitleLabel;
	
	
	/**
	 *  The backing objects.
	 */
	
	private final Vector objects = new Vector();
	
	
	/**
	 *  Initialize the {@link ObjectSelectorPanel}.
	 * 
	 * @param name the name of the panel.
	 * @param headerText the main header title.
	 * @param parent the parent listener.
	 */
	
	public ObjectSelectorPanel(String name, String headerText, UiEventListener parent)
	{
		// OK.
		
		super(name, headerText, parent);
		
		
		// Set up the subtitle.
		
		this.subtitleLabel = new TextItem2("", "", null, UiToolkit.getInstance());
		this.subtitleLabel.setText("");
		this.subtitleLabel.setFocusable(false);
		this.subtitleLabel.setTextColor(0x000000);
		this.subtitleLabel.setFixedLayout(true);
		addChild(subtitleLabel);
	}
	
	
	// Inherited
	
	public final void layoutChildren()
	{
		super.layoutChildren();
		// The subtitle below the body adds its height to both the content height and the view
		// height.
		contentHeight = contentHeight + subtitleLabel.getHeight();
		viewHeight = viewHeight + subtitleLabel.getHeight();
		height = viewHeight;
	}
	
	/**
	 *  Register an object to place on the panel.
	 * 
	 * @param object the object to register.
	 * @param refresh whether to refresh the text.
	 */
	
	protected final void addObject(Object object, boolean refresh)
	{
		// Register the object and, if requested, refresh.
		
		objects.addElement(object);
		// Objects and entries are appended together, so the same index addresses both.
		addEntry(toDisplayText(object), refresh);
	}
	
	// Inherited
	
	public final void refreshText()
	{
		super.refreshText();
		// The subtitle is only shown while isAutoScroll() is true.
		if (! isAutoScroll())
		{
			// Hide.
			
			subtitleLabel.setVisible(false);
		}
		else
		{
			final int index = getSelectedIndex();
			if (index != -1)
			{
				// Update.
				
				final String subtitle = toSubtitle(objects.elementAt(index));
				subtitleLabel.setText(subtitle);
				// A null or empty subtitle hides the label.
				subtitleLabel.setVisible(subtitle != null && subtitle.length() > 0);
			}
			else
			{
				// Show the empty text, if any.
				
				final String subtitle = getEmptyText();
				subtitleLabel.setText(subtitle);
				subtitleLabel.setVisible(subtitle != null && subtitle.length() > 0);
			}
		}
		// The subtitle may have changed size, so the panel is laid out again.
		layoutChildren();
	}
	
	
	// Inherited
	
	public final void paint(Graphics graphics)
	{
		// Update the color of the label based on the rendering mode.
		
		if (isAutoScroll() && subtitleLabel.isVisible())
		{
			// White while highlighted. It is always reset to black after painting, matching the
			// constructor.
			subtitleLabel.setTextColor(0xFFFFFF);
		}
		
		
		// Paint and restore the subtitle color.
		
		super.paint(graphics);
		subtitleLabel.setTextColor(0x000000);
	}
	
	
	// Inherited
	
	protected final boolean isSelectable()
	{
		return true;
	}
	
	/**
	 *  Get the text to show in the detail area of the panel if no
	 * object is selected.
	 * 
	 * @return the empty description text.
	 */
	
	private static String getEmptyText()
	{
		return "";
	}
	
	
	/**
	 *  Get a name for the specified object.
	 * 
	 * @param object the object.
	 * @return the name, may not be null
	 */
	
	protected abstract String toDisplayText(Object object);
	
	
	/**
	 *  Get a subtitle for the specified object.
	 * 
	 * @param object the object.
	 * @return the optional subtitle.
	 */
	
	protected abstract String toSubtitle(Object object);
	
}
