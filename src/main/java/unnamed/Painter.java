/*
 * Contract for drawing a two-color gradient into a rectangle with a given orientation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a gradient painter
 */
public interface Painter {
  public void paint(final Graphics g, final int x, final int y, final int width,
                    final int height, final int colorOne, final int colorTwo, final int orientation);
}
