package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Items added to DialogQueue must implement this interface.
 */
public interface ScreenItem {
    /**
     * Reset the item's position and size.
     */
    void reset();

    /**
     * This method will be called by the underlying screen, when the user
     * pressed a key.
     *
     * @param type The key event type
     * @param code the code of the pressed key.
     *
     * @return 'true' if the key event should still be handled, 'false' otherwise.
     */
    boolean handleKey(int type, int code);

    /**
     * Render the thing.
     *
     * @param g the Graphics context
     */
    void paint(Graphics g);

    /**
     * Dialogs have a type which is defined through the payload.
     *
     * @return The payload for this item.
     */
    Object getPayload();

    /**
     * Process touch event.
     *
     * @param px  Pointer x coordinate, relative to parent
     * @param py  Pointer y coordinate, relative to parent
     * @param type The pointer event type
     */
    void pointerEvent(int px, int py, int type);
}
