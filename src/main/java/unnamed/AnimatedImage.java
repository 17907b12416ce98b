/*
 * Draws an image that is either a single icon or a horizontal strip of animation frames cut from a
 * larger sheet, and loads its pixels only when needed. The constructor parses the source spec.
 * draw paints the current frame when pixels are present and otherwise hands this object to
 * EmoticonManager.register; load fills the image from EmoticonManager.getImage. draw stamps
 * lastUsed, so release drops the pixels once five minutes pass without a draw, and the next draw
 * registers the object again. A separate array holds one write-once string per Network ordinal.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.EmoticonManager;
import com.ralnerex.messenger.Network;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage implements Drawable {
    private final String path;
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;
    private final int tileWidth;
    /**
     * One slot per Network instance, indexed by getOrdinal(); each slot is filled at most once,
     * through putCached.
     */
    private final String[] cache;
    private final boolean loaded;
    private Image image;
    private int frameCount;
    private int frameIndex;
    private long lastUsed;

    // Accepts either a plain path or "path/offsetX:offsetY:width:height:frames".
    public AnimatedImage(String value) {
        loaded = true;
        lastUsed = 0L;
        cache = new String[Network.getInstanceCount()];

        // Example: "icons/4:8:60:20:3" gives path "icons", offsetX 4, offsetY 8, tileWidth 60,
        // height 20, three frames and a frame width of 60 / 3 = 20. Each search for the next colon
        // starts one past the field start, so every field must hold at least one character.
        int slash = value.lastIndexOf('/');
        if (slash != -1) {
            path = value.substring(0, slash);
            int colon = value.indexOf(':', slash + 1);
            offsetX = Integer.parseInt(value.substring(slash + 1, colon));
            int next = colon + 1;
            colon = value.indexOf(':', next + 1);
            offsetY = Integer.parseInt(value.substring(next, colon));
            next = colon + 1;
            colon = value.indexOf(':', next + 1);
            tileWidth = Integer.parseInt(value.substring(next, colon));
            next = colon + 1;
            colon = value.indexOf(':', next + 1);
            height = Integer.parseInt(value.substring(next, colon));
            frameCount = Integer.parseInt(value.substring(colon + 1));
            width = tileWidth / frameCount;
        } else {
            // Without a slash the whole value is the path, and the image is treated as one 20 by
            // 20 frame at the sheet origin.
            frameCount = 1;
            tileWidth = 20;
            width = tileWidth;
            height = 20;
            path = value;
            offsetX = 0;
            offsetY = 0;
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        lastUsed = AppController.currentTimeMillis();

        if (image != null) {
            if (frameCount > 1) {
                // Frames are drawn with TOP|LEFT (20), so the VCENTER/BOTTOM and HCENTER/RIGHT
                // anchor bits are applied by hand against the single-frame size.
                if ((anchor & 2) != 0) {
                    y -= getHeight() >> 1;
                } else if ((anchor & 32) != 0) {
                    y -= getHeight();
                }

                if ((anchor & 1) != 0) {
                    x -= getWidth() >> 1;
                } else if ((anchor & 8) != 0) {
                    x -= getWidth();
                }

                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                // Narrows the clip horizontally to one frame width while keeping the caller's
                // vertical clip; the saved clip is restored afterwards.
                g.clipRect(x, clipY, getWidth(), clipH);
                // The frame advances every 256 ticks of elapsed time; for example, elapsed 1000
                // gives 1000 >> 8 = 3, and with three frames the index is 3 % 3 = 0.
                frameIndex = (AppCanvas.getElapsedTime() >> 8 & 65535) % frameCount;

                if (image != null) {
                    // Shifting the strip left by frameIndex frame widths places the chosen frame
                    // inside the clipped column.
                    g.drawImage(image, x - getWidth() * frameIndex, y, 20);
                }

                g.setClip(clipX, clipY, clipW, clipH);
            } else if (image != null) {
                g.drawImage(image, x, y, anchor);
            }
        } else {
            // No pixels yet: the manager is handed this object, and nothing is drawn this time.
            EmoticonManager.register(this);
        }
    }

    public final void load() {
        if (image == null) {
            Image source = EmoticonManager.getImage(path);

            // A source that already fits the tile size is used as is; only a larger sheet is cut.
            if (source == null || source.getWidth() <= tileWidth && source.getHeight() <= getHeight()) {
                image = source;
            } else {
                // Cut the region out of the larger image, using a key color for transparency.
                image = Image.createImage(tileWidth, getHeight());
                Graphics g = image.getGraphics();
                int transparentColor = -18;
                g.setColor(transparentColor);
                g.fillRect(0, 0, tileWidth, getHeight());
                g.drawImage(source, -offsetX, -offsetY, 20);
                int[] pixels = new int[tileWidth * getHeight()];
                image.getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, getHeight());

                for (int i = 0; i < pixels.length; ++i) {
                    if (pixels[i] == transparentColor) {
                        pixels[i] = 0;
                    }
                }

                image = Image.createRGBImage(pixels, tileWidth, getHeight(), true);
            }
        }
    }

    public final boolean release() {
        // 300000 ms is five minutes since the last draw.
        if (AppController.currentTimeMillis() - lastUsed > 300000L) {
            image = null;
            return true;
        }

        return false;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getCached(Network network) {
        return cache[network.getOrdinal()];
    }

    public final boolean putCached(Network network, String value) {
        // Write-once: a second value for the same network is refused and false is returned.
        if (cache[network.getOrdinal()] != null) {
            return false;
        } else {
            cache[network.getOrdinal()] = value;
            return true;
        }
    }
}
