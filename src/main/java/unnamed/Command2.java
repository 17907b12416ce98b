/*
 * Shows a bar that fills from construction time to a deadline. On the first paint at or after the
 * deadline, it sends its listener a code 1 event, once.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

import javax.microedition.lcdui.Graphics;

/**
 * Represents an item that shows a progress bar and fires an event when its time runs out.<br>
 * 
 */
public final class Command2 extends BaseItem {
	private final AppController app = AppController.getInstance();
	private int startTime, endTime;
	private boolean finished;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param text widget label
	 * @param seconds time out, in seconds
	 * @param listener event listener
	 */
	public Command2(String text, int seconds, EventListener listener) {
		super(text, listener);
		selectable = false;
		setMode(2);
		layoutMode = 1;
		hasScrollbar = false;
		x = 6;
		startTime = AppCanvas.getElapsedTime();
		endTime = startTime + seconds * 1000;
		finished = false;
	}

	public final void setWidth(int width) {
		super.setWidth(width - 6);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		int time = AppCanvas.getElapsedTime();
		// Clamping keeps the bar from growing past full, and finished stops a repeat event.
		if(time >= endTime) {
			if(!finished) {
				listener.onEvent(new Event(this, 1, null));
				finished = true;
			}
			time = endTime;
		}
		// Width is the elapsed share of the total times innerWidth - 2. For example, 4000 ms into
		// a 10 second bar with innerWidth 102 gives 4000 * 100 / 10000 = 40 pixels.
		int w = (time - startTime) * (innerWidth - 2) / (endTime - startTime);
		g.setColor(0x2a4e90);
		g.fillRect(x + offsetX + 1, y + offsetY, w, innerHeight);
	}
}
