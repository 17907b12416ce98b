package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Provides methods to obtain the dimensions and perform painting.
 *
 */
public interface Drawable {

    public void draw(Graphics g, int x, int y, int clipWidth);

    public int getHeight();

    public int getWidth();
}
