package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen drawing the app logo over scrolling wave images.
 *
 */
public final class SplashScreen {
    
    /**
     * Shared by all instances and loaded once, under the class lock in the constructor; if either
     * wave image is missing, the waves are skipped.
     */
    private static Image logoImage;
    private static Image waveLarge;
    private static Image waveSmall;
    
    private static final Object copyright[] = { "(c) 2007-2013 Example Co." };
    private final Object[] versionText;

    private int waveOffsetLarge = 0;
    private int waveOffsetSmall = -60;
    private int waveOffsetSmallAlt = -180;
    private boolean showFooter = true;

    private String message = "";
    private Object[][] lines = { { "" } };
    private MainScreen owner;
    /**
     * Starts at 7 so that the first paint rewraps a message set through the constructor, which
     * does not wrap it, unless the screen is exactly 7 pixels wide.
     */
    private int lastWidth = 7;
    private final ChatScreen theme;

    /**
     * Creates SplashScreen of given source.
     */
    public SplashScreen(final MainScreen owner, final boolean keypad, final String message) {
        this(AppMIDlet.getInstance(), UiToolkit.getInstance());
        this.owner = owner;
        this.showFooter = keypad;
        this.message = message;
    }

    /**
     * Creates SplashScreen.
     */
    public SplashScreen(final AppMIDlet midlet, final ChatScreen theme) {
        synchronized (getClass()) {
            if (logoImage == null) {
                logoImage = theme.loadImage("/splash_logo.png");
            }
            if (waveLarge == null) {
                waveLarge = theme.loadImage("/splash_wave-large.png");
            }
            if (waveSmall == null) {
                waveSmall = theme.loadImage("/splash_wave-small.png");
            }
        }

        this.theme = theme;
        versionText = new Object[] { "version " + midlet.getProperty("MIDlet-Version") };
    }

    /**
     * Sets status text.
     */
    public final void setMessage(final String message) {
        this.message = message;
        wrapMessage();
    }

    private void wrapMessage() {
        lastWidth = AppCanvas.getScreenWidth();
        // Wraps to the screen width minus 6 in font 0. Each line becomes a one-element array so
        // that drawFlow can draw it.
        final String[] lines2 = theme.wrapText(message, lastWidth - 6, Network.UNKNOWN, 0, false);
        lines = new Object[lines2.length][];
        for (int i = 0; i < lines2.length; i++) {
            lines[i] = new Object[] { lines2[i] };
        }
    }

    /**
     * Draw to given graphics context.
     */
    public final void paint(final Graphics g) {
        final int w = AppCanvas.getScreenWidth();
        if (lastWidth != w) {
            wrapMessage();
        }

        int h = AppCanvas.getScreenHeight();
        if (owner != null) {
            h -= owner.getSoftKeys().getBarHeight();
        }
        // The footer fits two font-2 lines plus 5 pixels, and the body uses h minus footerH.
        final int footerH = showFooter ? 5 + 2 * theme.getLineHeight(2) : 0;
        
        // background
        g.setColor(theme.selectFromArray(UiToolkit.pastelColors));
        g.fillRect(0, 0, w, h);

        theme.drawGradientRect(g, 0, 0, w, 50, theme.selectFromArray(UiToolkit.lightColors), theme.selectFromArray(UiToolkit.pastelColors));
        
        if (waveLarge != null && waveSmall != null) {
            // An offset is reset to 0 once a whole image width has scrolled past, which keeps the
            // tiles seamless. Each loop then tiles from its offset to the right edge, with anchor
            // 6 (left, vertical centre), on the middle line and 10 pixels above and below it.
            if (waveOffsetLarge <= -waveLarge.getWidth()) {
                waveOffsetLarge = 0;
            }
            if (waveOffsetSmall <= -waveSmall.getWidth()) {
                waveOffsetSmall = 0;
            }
            if (waveOffsetSmallAlt <= -waveSmall.getWidth()) {
                waveOffsetSmallAlt = 0;
            }
            int x = waveOffsetLarge;
            while (x < w) {
                g.drawImage(waveLarge, x, h / 2, 6);
                x += waveLarge.getWidth();
            }
            x = waveOffsetSmall;
            while (x < w) {
                g.drawImage(waveSmall, x, h / 2 - 10, 6);
                x += waveSmall.getWidth();
            }
            x = waveOffsetSmallAlt;
            while (x < w) {
                g.drawImage(waveSmall, x, h / 2 + 10, 6);
                x += waveSmall.getWidth();
            }
            // Each row moves at its own speed per paint: 5, 8 and 12 pixels.
            waveOffsetLarge -= 5;
            waveOffsetSmall -= 8;
            waveOffsetSmallAlt -= 12;
        }

        int textH = 0, textY = 0;
        if (logoImage != null) {
            // The logo is centred in the area above the footer; anchor 20 is top-left.
            textY = (h - logoImage.getHeight() - footerH) >> 1;
            g.drawImage(logoImage, (w - logoImage.getWidth()) >> 1, textY, 20);
        }

        // Message lines are stacked upward from 7 pixels above the footer using the font-0 line
        // height. They are drawn centred at w/2, each line advancing by the height that drawFlow
        // returns.
        textY = h - footerH - 7 - (theme.getLineHeight(0) * lines.length);
        theme.setColor(0);
        for (int i = 0; i < lines.length; i++) {
           textY += theme.drawFlow(g, lines[i], w >> 1, textY, true, false, 0);
        }
        
        if (showFooter) {
            final int bottom = h - footerH;
            g.setColor(0xFFFFFF);
            g.fillRect(0, bottom, w, footerH);
            int y = bottom + 2;
            y += theme.drawFlow(g, versionText, w / 2, y, true, false, 2);
            theme.drawFlow(g, copyright, w / 2, y, true, false, 2);
        }
    }

    final void setOwner(final MainScreen owner) {
        this.owner = owner;
    }

    final boolean hasOwner() {
        return owner != null;
    }
}
