/*
 * A focusable panel that shows a caption above a row of ten rising bars and keeps an integer level
 * from 0 to 10. Key codes 2 and 5, and taps near either edge, step the level down or up through
 * onKeyScroll. A drag changes the level by one for each bar pitch the pointer moves. setWidth must
 * run before paint, because paint relies on the track position and on the viewHeight that setWidth
 * computes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiToolkit;

public final class ArrowSlider extends StyledPanel {

    private final TextItem2 track;
    private int value;
    private final int stepWidth;
    private final int barHeight;
    private final int gap;
    private final Image leftArrow;
    private final Image rightArrow;
    
    private int dragX;

    public ArrowSlider(final String id, final String text, final UiEventListener listener) {
        super(id, listener, UiToolkit.getInstance());
        setStyle(0);
        setFocusable(true);
        offsetX = 4;
        offsetY = 2;

        // Each size is the screen width times a factor over 128, rounded up; at width 240
        // stepWidth is 6, barHeight is 23 and gap is 2.
        stepWidth = (3 * AppCanvas.getScreenWidth() + 127) / 128;
        barHeight = (12 * AppCanvas.getScreenWidth() + 127) / 128;
        gap = (1 * AppCanvas.getScreenWidth() + 127) / 128;

        track = new TextItem2("", text, null, UiToolkit.getInstance());
        track.setFocusable(false);
        track.offsetX = 0;
        track.setFontIndex(1);
        track.setTextColor(0x666666);
        addChild(track);

        // load media
        leftArrow = UiToolkit.getInstance().loadImage("arrow_left");
        rightArrow = UiToolkit.getInstance().loadImage("arrow_right");
    }

    public final void setWidth(final int screenWidth) {
        super.setWidth(screenWidth);
        layoutChildren();
        viewHeight = track.y + track.height + barHeight;
        height = viewHeight + 4;
    }

    public final void pointerEvent(final int x, final int y, final int pointer) {
        if (pointer == 1) {
            // A tap left of the left-arrow zone steps down and a tap right of the right-arrow zone
            // steps up. A tap between them only records dragX as the start of a drag. Every tap
            // also sends a type 1 event when a listener is set.
            if (x < 30 + leftArrow.getWidth()) {
                onKeyScroll(-1, 2);
            }
            else if (x > this.x + width - 30 - rightArrow.getWidth()) {
                onKeyScroll(-1, 5);
            }
            else if (listener != null) {
                dragX = x;
            }
            if (listener != null) {
                listener.handleEvent(new UiEvent(this, 1, null));
            }
        }
        else if (pointer == 2) {
            // The level changes only after the pointer moves more than one bar pitch (stepWidth +
            // gap) from dragX, and dragX is then reset, so each pointer event changes the level by
            // one at most.
            if (x < dragX - (stepWidth + gap)) {
                if (value > 0) {
                    value--;
                }
                dragX = x;
            }
            else if (x > dragX + (stepWidth + gap)) {
                if (value < 10) {
                    value++;
                }
                dragX = x;
            }
        }
    }

    /**
     * Returns false for codes 2 and 5 even when the level is already at 0 or 10, and true for any
     * other code.
     */
    public final boolean onKeyScroll(final int type, final int code) {
        if (code == 2) {
            if (value > 0) {
                value--;
            }
            return false;
        }
        else if (code == 5) {
            if (value < 10) {
                value++;
            }
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);

        // Centres the ten bars on the view: at a pitch of 8 they span 80 pixels, so x1 starts 40
        // pixels left of the centre. y1 is the shared baseline the bars grow up from.
        int x1 = this.x + this.offsetX + (viewWidth >> 1) - ((10 * (stepWidth + gap)) >> 1);
        int y1 = this.y + this.offsetY + viewHeight - 2;

        if (isAutoScroll()) {
            // menu item bg
            resources.drawFill(g, x, y + track.y + track.height + 2, width, barHeight, resources.selectFromArray(UiToolkit.classicColors), resources.selectFromArray(UiToolkit.nightColors));
        }

        g.setColor(0x000000);

        // Bar heights are fixed point with 8 fraction bits. With barHeight 23, t is 563, so bar i
        // is (563 * i) >> 8 pixels tall: 0 for the first bar and 19 for the last. The colour
        // switches after bar number value is drawn, so bars 0 through value stay dark. A value of
        // 10 or more, or below 0, leaves all ten dark.
        int t = ((barHeight - 1) << 8) / 10,
                h = 0;
        for (int i = 0; i < 10; i++) {
            g.fillRect(x1, y1 - (h >> 8), stepWidth, h >> 8);
            if (i == value) {
                g.setColor(0xBBBBBB);
            }
            h += t;
            x1 += stepWidth + gap;
        }

        if (isAutoScroll()) {
            int barY = y + track.y + track.height + 2 + (barHeight - leftArrow.getHeight()) / 2;
            g.drawImage(leftArrow, x + 3, barY, 20);
            g.drawImage(rightArrow, x + width - 3 - rightArrow.getWidth(), barY, 20);
        }
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Stored without clamping; paint applies the colouring rule above to whatever value is stored.
     */
    public final void setValue(int value) {
        this.value = value;
    }
}
