/*
 * Draws a header, a vertical list of radio options and an optional red footer message, and keeps
 * two indices. focusIndex is moved by keys and taps, while selectedIndex changes only when key
 * code 8 commits the focused option. updateLayout stacks header, option rows and footer to compute
 * the heights. paint draws each row with a checked or clear icon and highlights the focused row
 * only while isFitToParent holds. getValue returns the committed option's value, and the changed
 * flag, set through setVisible and read through isEnabled, makes a commit call
 * ProfileFormHandler.removeStep.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.UiTheme;

public final class RadioGroup
    extends BaseAdView
    implements ListHost
{
    private final Vector options = new Vector(); // <RadioOption>
    private final TextItem header;
    private final Image checkedIcon;
    private final Image clearIcon;
    private final int iconWidth;
    private TextItem footer;
    
    private boolean changed;
    
	/**
	 * -1 means no option is selected or focused, and getValue returns null until a commit stores
	 * an index.
	 */
	private int selectedIndex = -1;
    private int focusIndex    = -1;
    
    public RadioGroup(String id, String header, UiEventListener listener)
    {
        super(id, listener);

        setFocusable(true);
        innerLeft = 4;

        this.header = new TextItem("", header, null);
        this.header.setFocusable(false);
        this.header.setColor(0x666666);
        this.header.setFontSize(1);
        ((UiComponent) this.header).innerLeft = 0;
        addChild(this.header);

        UiTheme theme = UiTheme.getInstance();
        checkedIcon = theme.getImage("radio_checked_idle");
        clearIcon = theme.getImage("radio_clear_idle");
        // Text in every row is offset by this width, whichever icon is drawn.
        iconWidth = clearIcon.getWidth();
    }

    public final void addOption(String text, String value)
    {
        options.addElement(new RadioOption(text, value));
    }

    public final void setWidth(int width)
    {
        super.setWidth(width);
        updateLayout();
    }

    private static int optionHeight()
    {
        // A row is the theme's line height for font size 1 plus 2 pixels.
        return UiTheme.getInstance().getLineHeight(1) + 2;
    }

    public final void setHeaderColor(int color)
    {
        header.setColor(color);
    }

    public final void setHeaderStyle(int variant)
    {
        header.setAccentColor(variant);
    }

    public final void updateLayout()
    {
        super.updateLayout();

        // Each option adds one row, so 3 options with line height 14 give a contentHeight of 48.
        contentHeight = options.size() * optionHeight();

        // The footer sits 2 pixels below the last option row, and the view ends 2 pixels below the
        // footer.
        if (footer != null)
        {
            ((UiComponent) footer).top = ((UiComponent) header).top + header.height + contentHeight + 2;
            viewHeight = ((UiComponent) footer).top + footer.height + 2;
        }
        else
        {
            viewHeight = ((UiComponent) header).top + header.height + contentHeight;
        }

        // The outer height adds 4 pixels to the view height.
        height = viewHeight + 4;
    }

    public final void pointerEvent(final int x, final int y, final int type)
    {
    	// Every pointer event is reported to the UI controller, but only type 3 moves focus and
    	// commits.
    	MessengerController.getInstance2().getUiController().notifyTouched(this);
		if (type == 3)
        {
			int oh = optionHeight();
			// Walks down the row bottoms, starting below the header, and focuses the first row
			// whose bottom is at or below y. A tap beneath the last row leaves focus where it was
			// and still commits it.
			int visibleHeight = innerTop  + ((UiComponent) header).top + header.height;
            for (int i = 0; i < options.size(); i++)
            {
                visibleHeight += oh;

                if (y <= visibleHeight)
                {
                	focusIndex = i;
                    break;
                }
            }

            // Reuses the commit path in handleKey.
            handleKey(-1, 8);
        }
    }

    /**
     * Returns false when the key is consumed and true to let it pass on. Codes 2 and 5 wrap focus
     * around the list, so with 3 options code 5 moves from index 2 to 0. Codes 1 and 6 move focus
     * without wrapping and pass the key on at either end.
     */
    public final boolean handleKey(int sourceId,int key)
    {
        if (key == 8)
        {	
        	// Commit the focused option as the selected one
        	int focused = focusIndex;
        	if(changed)
        		ProfileFormHandler.removeStep(this);
        	// When nothing has focus, this stores -1 and clears the selection.
        	selectedIndex = focused;
            return false;
        }	
        else if(key == 2)
        {
            focusIndex = (focusIndex -1 < 0) ? options.size()-1 : (focusIndex - 1);
           	return false;
        }
        else if(key == 5)
        {
            focusIndex = (focusIndex + 1) % (options.size());
            return false;
        }
        else if(key == 1)
        {
        	if(focusIndex > 0)
        	{
        		focusIndex--;
        		return false;
        	}
        }
        else if(key == 6)
        {
        	if(focusIndex < options.size()-1)
        	{
	        	focusIndex++;
	        	return false;
        	}
        }
        return true;
    }

    public final void paint(Graphics g)
    {
    	// Focus exists only while isFitToParent holds: it then defaults to the first option, and
    	// otherwise it is reset to -1, so no highlight is drawn.
    	focusIndex = isFitToParent()? (focusIndex==-1 ? 0: focusIndex) : -1;
        UiTheme theme = UiTheme.getInstance();

        super.paint(g);

        int x = left + innerLeft + 4;
        // Rows start 8 pixels below the header. y is each row's vertical centre, which suits the
        // VCENTER icon anchor and the half-row offset of the highlight.
        int y = top + innerTop + ((UiComponent) header).top + header.height + 8;

        int oh = optionHeight();
        RadioOption option = null;

        for (int i = 0; i < options.size(); i++)
        {
            option = (RadioOption)options.elementAt(i);

            boolean selected = (i == selectedIndex);
            boolean focused  = (i == focusIndex);
            
            if(isFitToParent())
            {
                if (focused)
                {
                    // The highlight spans the full width and is centred on the row.
                    UiTheme.drawGradient(g, left, y - (oh/2), width, oh,
                        super.theme.getColor(UiTheme.gradientStart), super.theme.getColor(UiTheme.gradientEnd));
                }
            }

            Image icon = (selected ? checkedIcon : clearIcon);
            g.drawImage(icon, x, y, Graphics.VCENTER|Graphics.LEFT);
            int textX = x + (iconWidth + 4);
            // Text is black by default and white on the highlighted row.
            theme.setTextColor(0x000000);
            if(isFitToParent())
            {
                if (focused)
                {
                    theme.setTextColor(0xffffff);
                }
            }

            theme.drawItems(g, option.getLabels(), textX, y, false, true, 0);

            y += oh;
            x = left + innerLeft + 4;
        }
    }

    public final String getValue()
    {
        return (selectedIndex < 0 ? null : ((RadioOption) options.elementAt(selectedIndex)).getValue());
    }

	public final int getCount() {
		// The variant is stored on the header item.
		return header.getVariant();
	}

	public final void setIndex(int variant) {
		this.header.setVariant(variant);
		// Variant 1 enables the group. Any other value also removes the footer before disabling.
		if(variant == 1)
		{
			setEnabled(true);
		}
		else
		{
			setTitle2(null);
			setEnabled(false);
		}
	}

	public final boolean isEnabled() {
		return changed;
	}
	
	public final void setVisible(boolean visible) {
		this.changed = visible;
	}
	
	// A null or empty message removes the footer
	public final void setTitle2(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
	        if (footer == null)
	        {
	            footer = new TextItem("", msg, listener);
	            footer.setFocusable(false);
	            footer.setColor(0x9e0b0f);
	            footer.setFontSize(1);
	            ((UiComponent) footer).innerLeft = 4;
	            addChild(footer);
	        }
	        else
	        {
	            footer.setText(msg);
	        }

	        // The parent is laid out again because adding or changing the footer can change this
	        // group's height.
	        if (getParent() != null)
	        {
	            getParent().updateLayout();
	        }
		}
		else if (footer != null)
		{
			removeChild(footer);
            footer = null;

			if (getParent() != null)
	        {
	            getParent().updateLayout();
	        }
		}
	}
}
