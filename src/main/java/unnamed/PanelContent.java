package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A component that shows a message for the user.
 */
public interface PanelContent {

    /**
     * Returns an object that indicates which message the panel represents.
     *
     * @return a caller-defined object associated with the panel
     */
    Object getPayload();

    /**
     * Paints the contents of the panel.
     *
     * @param gr graphics object to paint with
     */
    void paint(Graphics gr);

    /**
     * Receives keypad scrolling events.
     *
     * @param n   keyboard code received
     * @param key the same key converted to a canvas constant
     * @return false if the panel handled the event
     */
    boolean onKeyScroll(int n, int key);

    /**
     * Receives pointer events.
     *
     * @param x    x coordinate
     * @param y    y coordinate
     * @param type event type
     */
    void pointerEvent(int x, int y, int type);

    /**
     * Adjusts the position and size of the component.
     */
    void reflow();
}
