/*
 * Draws each gradient straight onto the given graphics context through the renderer on every call,
 * keeping no image between calls; all arguments pass through unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatScreen;

public final class DirectPainter implements Painter {

  private final ChatScreen renderer;

  /**
   * Constructor
   *
   * @param renderer
   */
  public DirectPainter(final ChatScreen renderer) {
    this.renderer = renderer;
  }

  public final void paint(final Graphics g, final int x, final int y,
                          final int width, final int height,  final int colorOne,
                          final int colorTwo, final int orientation) {
    renderer.drawGradient(g, x, y, width, height, colorOne, colorTwo, orientation);
  }
}
