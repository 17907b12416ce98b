/*
 * Widget for a value from 0 to 10, shown as ten bars of rising height under a grey title with
 * arrows at both ends. Key actions 2 and 5, taps on the arrow zones and horizontal drags each step
 * the value by one, and every tap also sends a type-1 event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiManager;

/**
 * A slider with prev/next navigation buttons.
 */
public final class Slider extends StyledWidget {
    private TextItem titleItem;
    private int sliderValue;
    private int slotWidth;
    private int barHeight;
    private int slotGap;
    private Image leftArrow;
    private Image rightArrow;
    private int dragX;
    
    // constructor
    public Slider(String source, String itemTitle, EventHandler target) {
        super(source, target);
        this.setStyle(0);
        this.setFocusable(true);
        this.offsetX = 4;
        this.offsetY = 2;
        // slot and bar dimensions are variable depending on screen size
        this.slotWidth = (3 * AppCore.getWidth() + 127) / 128;
        this.barHeight = (12 * AppCore.getWidth() + 127) / 128;
        this.slotGap = (1 * AppCore.getWidth() + 127) / 128;
        this.titleItem = new TextItem("", itemTitle, null);
        this.titleItem.setFocusable(false);
        this.titleItem.offsetX = 0;
        this.titleItem.setFontIndex(1);
        this.titleItem.setTextColor(0x666666);
        this.addChild(this.titleItem);
        leftArrow = UiManager.getInstance()
            .getImage("arrow_left");
        rightArrow = UiManager.getInstance()
            .getImage("arrow_right");
    }
    
    public final void setWidth(int width) {
        super.setWidth(width);
        this.layoutChildren();
        // The bar band sits under the title, and the total height adds 4 pixels.
        this.viewportHeight = this.titleItem.y + this.titleItem.height
            + this.barHeight;
        this.height = this.viewportHeight + 4;
    }
    
    public final void pointerEvent(int x, int y, int mode) {
        if (mode == 1) {
            // A tap left of 30 plus the arrow width steps down, one inside the matching zone at
            // the right edge steps up, and any other tap anchors a drag at x.
            if (x < 30 + leftArrow.getWidth())
                this.handleKey(-1, 2);
            else if (x > this.x + width
                - 30 - rightArrow.getWidth())
                this.handleKey(-1, 5);
            else
                dragX = x;
            if (listener != null)
                listener.handle(new Event(this, 1, null));
        } else if (mode == 2) {
            // A drag steps only after moving more than one slot plus gap from the anchor, then
            // re-anchors; with slot 6 and gap 2 that takes 9 pixels.
            if (x < dragX - (this.slotWidth + this.slotGap)) {
                if (this.sliderValue > 0)
                    this.sliderValue--;
                dragX = x;
            } else if (x > dragX + (this.slotWidth + this.slotGap)) {
                if (this.sliderValue < 10)
                    this.sliderValue++;
                dragX = x;
            }
        }
    }
    
    /**
     * Actions 2 and 5 step the value within 0 to 10 and return false; any other action returns
     * true and changes nothing.
     */
    protected final boolean handleKey(int keyCode, int keyAction) {
        if (keyAction == 2) {
            if (this.sliderValue > 0)
                this.sliderValue--;
        } else if (keyAction == 5) {
            if (this.sliderValue < 10)
                this.sliderValue++;
        } else
            return true;
        return false;
    }
    
    protected final void paint(Graphics g) {
        super.paint(g);
        // default sliding bar position
        int positionX = this.x + this.offsetX
            + (this.innerWidth >> 1)
            - (((10 * (this.slotWidth + this.slotGap)) >> 1));
        int positionY = this.y + this.offsetY + this.viewportHeight - 2;
        // draw background gradient
        if (this.isAutoScroll())
            UiManager.fillGradient(g, this.x, this.y + this.titleItem.y
                + this.titleItem.height + 2, this.width, barHeight, ColorTable
                .selectColor(UiManager.normalColors), ColorTable
                .selectColor(UiManager.highlightColors));
        // draw bars
        g.setColor(0);
        int barSize = 0;
        // Heights use 8 fraction bits: a bar height of 23 gives growth 22 * 256 / 10 = 563, so bar
        // 0 is 0 high and bar 9 is 9 * 563 >> 8 = 19.
        int barGrowth = ((this.barHeight - 1) << 8) / 10;
        for (int i = 0; i < 10; i++) {
            // Grey starts after the bar at the current value, so bars 0 through the value are
            // black.
            g.fillRect(positionX, positionY - (barSize >> 8), this.slotWidth,
                barSize >> 8);
            // bars after the selected value are drawn in grey
            if (i == sliderValue)
                g.setColor(0xbbbbbb);
            barSize += barGrowth;
            positionX += this.slotWidth + this.slotGap;
        }
        if (this.isAutoScroll()) {
            // draw arrow buttons
            int arrowPosY = this.y + titleItem.y + this.titleItem.height + 2
                + ((barHeight - leftArrow.getHeight()) / 2);
            g.drawImage(this.leftArrow, this.x + 3, arrowPosY,
                Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.rightArrow, this.x + this.width - 3
                - this.rightArrow.getWidth(), arrowPosY, Graphics.LEFT
                | Graphics.TOP);
        }
    }
    
    public final int getValue() {
        return this.sliderValue;
    }
    
    /**
     * Stored as given; only the step methods keep the value within 0 to 10.
     */
    public final void setValue(int value) {
        this.sliderValue = value;
    }
}
