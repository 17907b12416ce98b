/*
 * Draws an array of items as one pre-rendered image and keeps that image in a CountingCache of 128
 * entries whose stats are registered at construction. paintItems first narrows the items to the
 * requested range and builds a cache key from the items, font size and background. On a miss it
 * measures the items with the renderer, builds an image of that size, tiles the background across
 * it and draws the strings onto it, then caches it. Each call ends by drawing the image, cached or
 * new, at the given position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedStringDrawer extends ItemPainter {

    private final com.ralnerex.messenger.TextRenderer renderer;
    private final CountingCache imageCache;

    public CachedStringDrawer(com.ralnerex.messenger.TextRenderer renderer, String s, StatsRegistry collector) {
        this.renderer = renderer;
        this.imageCache = new CountingCache(128, s);
        collector.register(imageCache.getStats());
    }

    public final void paintItems(Graphics g, Object[] items,
                                 int start, int end, int x, int y,
                                 boolean verticalCenter, int fontSize,
                                 Image background) {
        // slice returns null for a null or empty array or an empty range, and then nothing is
        // drawn.
        Object[] items_ = slice(items, start, end);
        if (items_ == null) {
            return;
        }

        // The key is one Long hash of items, font size and background; the items themselves are
        // not compared on lookup, so only the hash identifies a cached image.
        Long cacheLong = cacheKey(items_, fontSize, background);
        Image image = (Image) imageCache.get(cacheLong);
        if (image == null) {
            int maxWidth = renderer.measureWidth(items_, fontSize);
            int ySize = renderer.measureHeight(items_, fontSize);
            // A zero or negative measurement returns without caching anything, so the next call
            // with the same items measures again.
            if (maxWidth <= 0 || ySize <= 0) {
                return;
            }
            image = renderImage(items_, maxWidth, ySize, verticalCenter, fontSize, background);
            imageCache.put(cacheLong, image);
        }

        // With verticalCenter, y is the image's midpoint: a 20-pixel-high image at y 100 has its
        // top at 90.
        int imageY = y - (verticalCenter ? image.getHeight() / 2 : 0);
        g.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An end of 0 or less means the array's end: length 5, start 1, end 0 gives len 4 and a copy
     * of elements 1 to 4.
     */
    private static Object[] slice(Object[] array, int start, int end) {
        if (array == null || array.length == 0) {
            return null;
        }
        int endIndex = end;
        if (end <= 0) {
            endIndex = array.length;
        }
        int len = endIndex - start;
        if (len <= 0) {
            return null;
        }
        // When len reaches the array length, the original array is returned rather than a copy.
        if (len < array.length) {
            Object[] range = new Object[len];
            System.arraycopy(array, start, range, 0, len);
            return range;
        } else {
            return array;
        }
    }

    private Image renderImage(Object[] strings, int maxWidth, int ySize,
            boolean verticalCenter, int fontSize, Image background) {
        // The strings are drawn at half the image height when centered, so the renderer's
        // centering matches the image drawn around y in paintItems.
        Image image = renderer.createImage(maxWidth, ySize);
        Graphics imageGraphics = image.getGraphics();
        tileBackground(imageGraphics, background, maxWidth, ySize);
        renderer.drawStrings(imageGraphics, strings, 0, -1, 0,
                verticalCenter ? ySize >> 1 : 0, false, verticalCenter, fontSize);
        return image;
    }

    /**
     * Copies a horizontal band of the background, taken from its vertical middle, across the
     * image. For a 40x30 background and a 100x20 image, offset is 5, chunk width 40 and xSteps 2 +
     * 1 = 3, so copies land at x 0, 40 and 80. A background shorter than the image gives a
     * negative offset and nothing is drawn.
     */
    private static void tileBackground(Graphics imageGraphics, Image background, int maxWidth, int imageHeight) {
        if (background == null) {
            return;
        }
        int offset = (background.getHeight() - imageHeight) / 2;
        int bgChunkWidth = Math.min(maxWidth, background.getWidth());
        int xSteps = (maxWidth / bgChunkWidth) + (maxWidth % bgChunkWidth > 0 ? 1 : 0);
        if (offset >= 0 && (offset + imageHeight) <= background.getHeight()) {
            for (int i = 0; i < xSteps; i++) {
                imageGraphics.drawRegion(background, 0, offset, bgChunkWidth, imageHeight,
                        0, i * bgChunkWidth, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each item multiplies the hash by one plus its hashCode; for one item hashing to 2, font size
     * 8 and no background: 37 + 74 = 111, plus 8 is 119, plus 1233 is 1352. A null item throws
     * NullPointerException at hashCode.
     */
    private static Long cacheKey(Object[] items_, int fontSize, Image background) {
        long cacheHash = 37;
        for (int i = 0; i < items_.length; i++) {
            Object item = items_[i];
            cacheHash += cacheHash * item.hashCode();
        }
        cacheHash += fontSize;
        if (background != null) {
            cacheHash += background.hashCode();
        }
        cacheHash += 1233;
        return new Long(cacheHash);
    }

    /**
     * Reports the cache's stats name and how many of its slots are used.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StringDrawerWithCache{");
        sb.append(imageCache.getStats().getName());
        sb.append(" -> used ").append(imageCache.size());
        sb.append(" of ").append(imageCache.getMaxSize());
        sb.append('}');
        return sb.toString();
    }
}
