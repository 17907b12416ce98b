/*
 * Paints a range of items by handing them to the renderer's flow drawing, with one argument fixed
 * to false. The boolean that the abstract method calls color arrives here as floodCancel and is
 * forwarded as is.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatScreen;

/**
 * Paints items through the renderer
 *
 */
public final class ItemPainterAdapter extends ItemPainter {
  private final ChatScreen renderer;

  public ItemPainterAdapter(final ChatScreen renderer) {
    this.renderer = renderer;
  }

  public final void paintItems(final Graphics g, final Object[] items, final int i,
                               final int e, final int x, final int y,
                               final boolean floodCancel, final int orientation,
                               final Image scrollImg) {
    renderer.drawFlowAt(g, items, i, e, x, y, false,
                        floodCancel, orientation);
  }
}
