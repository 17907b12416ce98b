/*
 * Draws a bar that fills in proportion to the time since construction, over a fixed span of 20000
 * AppCanvas.getElapsed units. When the span ends it notifies the listener once with event type 1.
 * Progress is checked only while painting, so the event waits for the next repaint after the
 * deadline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * Progress bar that fills up over 20 seconds and then fires an event.
 */
public final class TimedProgressBar extends BaseAdView
{
	private final int startTime, endTime;
	private boolean completed;

	public TimedProgressBar (final String name, final int height, final UiEventListener listener)
	{
		super (name, listener);
		setFocusable (false);
		setLayoutMode (2);
		setStyle (1);
		scrollable = false;
		// The 6 px left offset pairs with the 12 px taken off the width, giving equal margins.
		left = 6;

		startTime = AppCanvas.getElapsed ();
		endTime = startTime + 20000;
		completed = false;
	}

	/** Leaves a margin of 6 pixels on both sides. */
	public final void setWidth (final int w)
	{
		super.setWidth (w - 12);
	}

	public final void paint (final Graphics g)
	{
		// draw progress bar
		super.paint (g);

		int currentTime = AppCanvas.getElapsed ();
		// After the deadline the time is pinned to endTime, so the bar stays full and the event
		// fires only once.
		if (currentTime >= endTime)
		{
			if (!completed)
			{
				listener.onEvent (new UiEvent (this, 1, null));
				completed = true;
			}
			currentTime = endTime;
		}
		// Example: halfway through (10000 of 20000) with innerWidth 102, progress is 10000 * 100 /
		// 20000 = 50 px.
		final int progress = (currentTime - startTime) * (innerWidth - 2) / (endTime - startTime);
		g.setColor (theme.pickByMode (UiTheme.nightPalette));
		g.fillRect (left + innerLeft + 1, top + innerTop, progress, viewHeight);
	}
}
