/*
 * A one- or two-pixel horizontal divider that prerenders its pattern into a screen-wide image and
 * draws that image in paint. Style 2 gives a two-row band and any other style a one-row stripe
 * pattern. paint rebuilds the image when the screen width no longer matches it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiToolkit;

public final class StripeBar extends StyledPanel {

    private final int patternStyle;
    private Image pattern;

    public StripeBar(final String id, final UiEventListener listener) {
        this(id, listener, 1);
    }

    public StripeBar(final String id, final UiEventListener listener, final int patternStyle) {
        super(id, listener, UiToolkit.getInstance());
        setStyle(1);
        this.scrollable = false;
        switch (patternStyle) {
            case 2:
                this.height = 2;
                break;
            default:
                // stripes
                this.height = 1;
        }
        this.patternStyle = patternStyle;
        rebuildPattern();
    }

    /**
     * Rebuilds the pattern image for the current screen width.
     */
    private void rebuildPattern() {
        // Must run after height is set, because the image height comes from it.
        this.pattern = Image.createImage(AppCanvas.getScreenWidth(), height);
        drawPattern(this.pattern.getGraphics(), this.pattern.getWidth(), this.pattern.getHeight());
    }

    /**
     * Draw current style to given graphics context.
     */
    private void drawPattern(final Graphics g, final int w, final int h) {
        switch (patternStyle) {
            case 2:
                drawBlueBand(g, w, h);
                break;
            default:
                drawStripes(g, w, h);
        }
    }

    private static void drawBlueBand(final Graphics g, final int w, final int h) {
        g.setColor(0x109ae6);
        // Fills all rows but the last with one colour and the last row with another; at height 2
        // that is one row each.
        g.fillRect(0, 0, w, h - 1);
        g.setColor(0x30B5FF);
        g.fillRect(0, h - 1, w, 1);
    }

    private static void drawStripes(final Graphics g, final int w, final int h) {
        // background
        g.setColor(0x999999);
        g.fillRect(0, 0, w, h);
        // stripe
        g.setColor(0xFFFFFF);
        // Lines on every even column over the base fill give alternating one-pixel columns.
        for (int i = 0; i < w; i += 2) {
            g.drawLine(i, 0, i, h);
        }

    }

    public final void paint(final Graphics g) {
        super.paint(g);
        // The width check keeps the pattern covering the screen after a size change; the image is
        // drawn top-left at the panel position.
        if (this.pattern.getWidth() != AppCanvas.getScreenWidth()) {
            rebuildPattern();
        }
        g.drawImage(pattern, x, y, 20);
    }
}
