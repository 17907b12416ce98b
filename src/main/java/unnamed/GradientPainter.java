package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatScreen;

/**
 * Paints gradients through a cache of prepared images
 */
public final class GradientPainter implements Painter {

  private final ChatScreen renderer;

  private final CountingCache gradientCache;

  /**
   * Constructor
   *
   * @param renderer
   * @param registry
   */
  public GradientPainter(final ChatScreen renderer, final StatsRegistry registry) {
    this.renderer = renderer;
    // Holds at most 64 gradient images; its stats are registered with the given registry.
    this.gradientCache = new CountingCache(64, "gradients cache");
    registry.register(gradientCache.getStats());
  }

  // ======================
  // GRADIENT GENERATION
  // ======================
  public final void paint(final Graphics g, final int x, final int y, final int width,
                          final int height, final int colorOne, final int colorTwo, final int orientation) {
    Image image = null;
    // key of width, height, colors and orientation
    HashCodeBuilder hash = new HashCodeBuilder();
    // Position is left out of the key, so the same gradient at another x and y reuses the image.
    hash.appendInt(width).appendInt(height).appendInt(colorOne).appendInt(colorTwo).appendInt(orientation);

    final Long cacheIndex = new Long(hash.getHashCode());
    image = (Image)gradientCache.get(cacheIndex);

    // if the image is missing, create and cache it
    if (image == null) {
      // The gradient is drawn once at 0,0 offscreen, then copied to x,y anchored top-left.
      image = renderer.createImage(width, height);
      // draw the gradient on this temporary offscreen image
      renderer.drawGradient(image.getGraphics(), 0, 0, width, height,
                            colorOne, colorTwo, orientation);
      gradientCache.put(cacheIndex, image);
    }
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
