package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to abstract the item painter of the UI
 */
public abstract class ItemPainter {

  /**
   * Paints a series of items at the specified offset.
   *
   * @param g The graphics context.
   * @param items The items to paint.
   * @param begin The begin index into the items array.
   * @param end The end of the items to paint.
   * @param x, y The origin coordinates to start painting.
   * @param color
   * @param orientation
   * @param scrollImg The background scroll image.
   */
  public abstract void paintItems(final Graphics g, final Object[] items,
                                  final int begin, final int end, final int x,
                                  final int y, final boolean color, final int orientation,
                                  final Image scrollImg);

  /**
   * Paints all items at the specified offset.
   *
   * @param g The graphics context.
   * @param items The items to paint, may be null.
   * @param x, y The origin coordinates to start painting.
   * @param color
   * @param orientation
   * @param scrollImg The background scroll image.
   */
  public final void paintItems(final Graphics g, final Object[] items, final int x, final int y,
                               final boolean color, final int orientation,
                               final Image scrollImg) {
    // Null items paint as the empty range 0 to 0; otherwise the whole array, with end equal to
    // items.length.
    paintItems(g, items, 0, items == null ? 0 : items.length,
               x, y, color, orientation, scrollImg);
  }
}
