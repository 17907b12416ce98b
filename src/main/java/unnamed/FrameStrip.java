/*
 * Loads and paints an image that may hold several equally wide frames side by side, cycling
 * through them over time. The constructor parses a key into a source path, crop offsets, frame
 * size and frame count. Painting while no image is loaded only records the use and registers the
 * strip with EmoticonManager; load then builds the image, and expireIfStale drops it after five
 * idle minutes so it has to be loaded again. A per-network table holds the emoticon text each
 * network uses for this image.
 */
package unnamed;

import com.ralnerex.messenger.EmoticonManager;
import com.ralnerex.messenger.Network;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays a single image or an animation stored as a horizontal strip of frames.
public final class FrameStrip implements Sized {

    private final String path;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    // Width of a single frame in the strip.
    private final int frameWidth;

    private Image image;
    private boolean animating = true;
    private int frameCount;
    private int frameIndex;

    /**
     * One slot per Network instance, indexed by its ordinal; setValue fills each slot only once.
     */
    private String[] values = new String[Network.getInstanceCount()];

    // Marks whether this item has been used recently, so we know whether to release the memory
    private long lastUsedTime = 0;

    /**
     * A key with a slash reads as path/offsetX:offsetY:frameWidth:height:frameCount, so
     * "img/0:0:20:20:4" gives four 20-pixel frames; without a slash the whole key is the path of a
     * single 20x20 frame.
     */
    public FrameStrip(final String emoticonKey) {
        int pos;
        if ((pos = emoticonKey.lastIndexOf('/')) != -1) {
            path = emoticonKey.substring(0, pos);
            int last = pos + 1;
            final int i = emoticonKey.indexOf(':', last);
            offsetX = Integer.parseInt(emoticonKey.substring(last, i));
            last = i + 1;
            final int j = emoticonKey.indexOf(':', last + 1);
            offsetY = Integer.parseInt(emoticonKey.substring(last, j));
            last = j + 1;
            final int k = emoticonKey.indexOf(':', last + 1);
            frameWidth = Integer.parseInt(emoticonKey.substring(last, k));
            last = k + 1;
            final int l = emoticonKey.indexOf(':', last + 1);
            height = Integer.parseInt(emoticonKey.substring(last, l));
            frameCount = Integer.parseInt(emoticonKey.substring(l + 1));
        } else {
            frameWidth = 20;
            height = 20;
            path = emoticonKey;
            offsetX = 0;
            offsetY = 0;
            frameCount = 1;
        }
    }

    public final void paint(Graphics g, final int x, final int y, int i) {
        // Recorded before the null check, so a strip that is still waiting for its image is not
        // treated as stale.
        lastUsedTime = System.currentTimeMillis();
        if (image == null) {
            EmoticonManager.register(this);
            return;
        }
        if (frameCount <= 1) {
            if (image != null) {
                g.drawImage(image, x, y, 20);
                return;
            }
        } else {
            i = g.getClipX();
            final int j = g.getClipY();
            final int k = g.getClipWidth();
            final int l = g.getClipHeight();
            // Narrows the clip to one frame width at x while keeping the vertical clip, so only
            // the chosen frame shows.
            g.clipRect(x, j, frameWidth, l);
            if (animating) {
                // The frame changes every 256 time units; with 3 frames, time 1280 gives 1280>>8 =
                // 5, and 5 % 3 selects frame 2.
                frameIndex = (AppCore.getTime() >> 8 & 0xffff) % frameCount;
            }
            if (image != null) {
                // Shifting the strip left by frameWidth times the index brings that frame under
                // the clip.
                g.drawImage(image, x - frameWidth * frameIndex, y, 20);
            }
            g.setClip(i, j, k, l);
        }
    }

    public final void load() {
        if (image != null) {
            return;
        }
        Image uiImage = EmoticonManager.getImage(path);
        final int width = frameWidth * frameCount;

        // A source larger than the strip, for example wider than the 80 pixels needed by 4 frames
        // of 20, is cropped starting at offsetX, offsetY; otherwise it is used as it is, which may
        // be null.
        if (uiImage != null &&
            (uiImage.getWidth() > width || uiImage.getHeight() > height)) {
            image = Image.createImage(width, height);
            final Graphics graphics = image.getGraphics();
            // Fills the image with a key color that the pixel loop below turns fully transparent,
            // so any area the source does not cover stays see-through.
            graphics.setColor(0xffffffee);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(uiImage, -offsetX, -offsetY, 20);
            final int[] cache = new int[width * height];
            image.getRGB(cache, 0, width, 0, 0, width, height);
            for (int i = 0; i < cache.length; i++) {
                if (cache[i] == 0xffffffee) {
                    cache[i] = 0x00000000;
                }
            }
            // Rebuilt with alpha processing on, so the cleared pixels are transparent.
            image = Image.createRGBImage(cache, width, height, true);
        } else {
            image = uiImage;
        }
    }

    // Returns whether this image was released due to inactivity.
    public final boolean expireIfStale() {
        // Keep it if it was used within the last five minutes
        if (System.currentTimeMillis() - lastUsedTime > 5 * 60 * 1000) {
            image = null;
            return true;
        }
        return false;
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return height;
    }

    public final String getValue(final Network network) {
        return values[network.getOrdinal()];
    }

    /**
     * Returns false and keeps the old value when the network's slot is already set.
     */
    public final boolean setValue(final Network network, final String emoticon) {
        if (values[network.getOrdinal()] != null) {
            return false;
        }
        values[network.getOrdinal()] = emoticon;
        return true;
    }
}
