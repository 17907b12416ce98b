package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel container (screen).<br/>
 * Can have child items/lists inside or not.
 */
public interface ViewLayer extends ItemSource {
    /**
     * Render the panel content.
     *
     * @param g the Graphics context
     */
    void paintContent(Graphics g);

    /**
     * Query the panel's height.
     *
     * @return The panel's height in pixels.
     */
    int getHeight();

    /**
     * Change the screens width.
     *
     * @param w The new width.
     */
    void setWidth(int w);

    /**
     * Update the layout.
     */
    void updateLayout();

    /**
     * Notifies the screen about it's focus state.
     *
     * @param focused True if the screen gained focus, false otherwise.
     */
    void setFocused(boolean focused);
}
