/*
 * Adds a non-focusable text row with fixed padding that is 4 px taller than the TextItem layout.
 */
package unnamed;

/**
 * List item showing a simple static text.
 */
public final class SimpleTextItem extends TextItem
{
	private boolean expanded = false;

	public SimpleTextItem (final String name, final String text, final UiEventListener listener)
	{
		super (name, text, null);
		setLayoutMode (4);
		setChildLayout (0);
		innerLeft = 8;
		innerTop = 3;
	}

	public final void setWidth (final int w)
	{
		super.setWidth (w);
		// Uses the height from super.setWidth and adds 4 px.
		setHeight (height + 4);
	}

	public final boolean isFocusable ()
	{
		return false;
	}
}
