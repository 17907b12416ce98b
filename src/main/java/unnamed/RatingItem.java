/*
 * A SelectionList whose maxStars items stand for star counts: selected index i means i+1 stars.
 * buildValueText renders that many gold icon tags followed by silver ones. The constructor clamps
 * the starting count to 0..maxStars, and zeroSelected records a start with no stars until a
 * positive count is built. setTitle2 adds or removes a red error line, which extends the layout.
 * While the changed flag is set and a star has been chosen, each key or pointer event calls
 * ProfileFormHandler.removeStep.
 */
package unnamed;

public final class RatingItem
    extends SelectionList
    implements ListHost
{
	private boolean changed;
    private final String goldIconTag = "`istar_icon_gold`" ;//$NON-NLS-1$
    private final String silverIconTag = "`istar_silver_icon`" ;//$NON-NLS-1$

    private final int maxStars;
    
    private TextItem errorField;
	private boolean zeroSelected = false;

    public RatingItem(String id, String label, int maxStars, UiEventListener listener, int selectedStars)
    {
        super(id, label, listener);
        this.maxStars = maxStars;

        setFocusable(true);
        innerLeft = 4;
        
        if(selectedStars<0)
        {
        	selectedStars = 0;
        }
        if(selectedStars>maxStars)
        {
        	selectedStars = maxStars;
        }

        // A count of 0 becomes index -1, meaning no star is selected, while 3 stars select index
        // 2.
        setSelectedIndex(selectedStars - 1);
        
        if(getSelectedIndex()==-1)
        {
        	updateValue();
        }

        if (selectedStars <= 0)
        {
        	zeroSelected = true;
        }
    }

    protected final int getItemCount()
    {
        return maxStars;
    }

    
    public final int getStarCount()
    {
        return getSelectedIndex() + 1;
    }

    protected final String buildValueText()
    {
        int index = getSelectedIndex() + 1;

        if (index > 0 && zeroSelected)
        {
        	zeroSelected = false;
        }
        StringBuffer result = new StringBuffer();

		// For example, index 2 with maxStars 5 yields two gold tags and then three silver ones,
		// each followed by a space.
		for (int i = 1; i <= index; i++)
        {
            result.append(goldIconTag).append(" "); //$NON-NLS-1$
        }

		for (int i = index + 1; i <= maxStars; i++)
        {
        	result.append(silverIconTag).append(" ");   //$NON-NLS-1$
        }

        return result.toString();
    }

    public final int getCount() {
		return label.getVariant();
	}

	public final void setIndex(int variant) {
		label.setVariant(variant);
		if(errorField!=null)
		{	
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
	}

	public final boolean isEnabled() {
		return changed;
	}

	public final void setVisible(boolean visible) {
		this.changed = visible;
	}
	
	public final void updateLayout()
    {
        super.updateLayout();

        if (errorField != null)
        {
            contentHeight += errorField.getHeight();
            // The error line's height is added to the content, and the view is the content plus
            // half that height: content 40 and error height 12 give 52, then a view of 58.
            viewHeight = contentHeight + errorField.getHeight() / 2;
            height = viewHeight;

            ((UiComponent) errorField).innerLeft = 2;
        }
    }

	public final void setTitle2(String msg)
	{// If message is null or empty then remove message
		if (msg != null && msg.length() > 0)
		{
	        if (errorField == null)
	        {
	            errorField = new TextItem("error", msg, listener);
	            errorField.setFocusable(false);
	            errorField.setColor(0x9e0b0f);
	            errorField.setFontSize(1);
	            addChild(errorField);
	        }
	        else
	        {
	            errorField.setText(msg);
	        }

            // getParent is used without a null check, so the item must already have a parent
            // whenever a message is set or cleared.
            getParent().updateLayout();
		}
		else if (errorField != null)
		{
			removeChild(errorField);
            errorField = null;
            getParent().updateLayout();
		}
	}	
	
	public final boolean isZeroSelected()
	{
		return zeroSelected;
	}
	
	public final boolean handleKey(int sourceId, int key)
	{
		// When the superclass passes key code 8 on, the key is retried as code 5 and that result
		// is returned.
		boolean returnMe = super.handleKey(sourceId, key); 
		if(returnMe)
		{
			if(key == 8)
				returnMe = super.handleKey(sourceId, 5);			
		}
		if(changed && !zeroSelected)
    		ProfileFormHandler.removeStep(this);
		return returnMe;
	}

	public final void pointerEvent(int x, int y, int type) {
		super.pointerEvent(x, y, type);
		if(changed && !zeroSelected)
    		ProfileFormHandler.removeStep(this);
	}
	
}
