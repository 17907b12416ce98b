/*
 * Extends Widget with style-dependent padding, background drawing and a vertical scroll bar.
 * setStyle sets the offsets, and updateInnerSize then derives innerWidth and viewportHeight from
 * width, height and those offsets. Every position or size setter runs updateInnerSize again.
 * layoutChildren lays out once more whenever the need for the 4 px scroll bar column changes.
 * pointerEvent turns drags into scrollTarget changes and passes on only short movements. paint
 * draws the style's background first, then the children through Widget, then the scroll bar on
 * top.
 */
package unnamed;

import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StyledWidget extends Widget {
    /**
     * thumbLength and thumbOffset are recomputed on each paint of the scroll bar; style 9 also
     * shifts its gradient by the thumbOffset left from the previous paint.
     */
    private int thumbLength;
    private int thumbOffset;
    protected int style = 0;
    /**
     * Shared by all instances and loaded only once. Entries 0 to 2 are the idle left, middle and
     * right images, and entries 3 to 5 are the hit versions.
     */
    protected static Image[] buttonImages;
    private boolean paintBackground = false;
    private boolean highlighted = false;
    private boolean selected;
    private int dragY;
    private boolean scrollBarNeeded;
    private boolean scrollEnabled = false;
    /**
     * Sums the vertical movement of content drags; it is reset on the next event that reaches the
     * final else branch of pointerEvent.
     */
    private int dragDistance = 0;


    public StyledWidget(String title, EventHandler listener) {
        super(title, listener);
        setFocusable(false);
        offsetX = 2;
        offsetY = 2;
    }

    public void setStyle(int style) {
        this.style = style;
        // Styles not listed here keep their current offsets, which start at 2 and 2 from the
        // constructor. Styles 5, 6 and 10 also move x.
        switch (style) {
            case 0:
            case 1:
                offsetX = 0;
                offsetY = 1;
                break;
            case 5:
                x = 4;
                offsetX = 6;
                break;
            case 6:
                if (buttonImages == null) {
                    buttonImages = new Image[6];
                    UiManager ui = UiManager.getInstance();
                    buttonImages[0] = ui.getImage("btn_blue_idle_left");
                    buttonImages[1] = ui.getImage("btn_blue_idle_repeater");
                    buttonImages[2] = ui.getImage("btn_blue_idle_right");
                    buttonImages[3] = ui.getImage("btn_blue_hit_left");
                    buttonImages[4] = ui.getImage("btn_blue_hit_repeater");
                    buttonImages[5] = ui.getImage("btn_blue_hit_right");
                }
                x = 0;
                offsetX = 20;
                offsetY = 0;
                break;
            case 8:
                // The value depends on focusability at the moment of this call, so setFocusable
                // has to run before setStyle for it to take effect.
                offsetX = isFocusable() ? 8 : 3;
                offsetY = 3;
                break;
            case 9:
                offsetX = 0;
                offsetY = 0;
                break;
            case 10:
                x = 4;
                offsetX = 4;
                offsetY = 4;
                break;
            case 11:
                offsetX = 0;
                offsetY = 0;
                break;
        }
        updateInnerSize();
    }

    public final int getStyle() {
        return style;
    }

    /**
     * Example for style 8: with width 100, height 30 and offsets 8 and 3, innerWidth is 100 - 4 -
     * 8 = 88 and viewportHeight is 30 - 4 - 3 - 2 = 21.
     */
    protected void updateInnerSize() {
        switch (style) {
            case 0:
            case 1:
            case 9:
            case 11:
                innerWidth = width - offsetX;
                viewportHeight = height - offsetY;
                break;
            case 4:
            case 10:
            case 12:
                innerWidth = width - (2 * offsetX);
                viewportHeight = height - 2 - offsetY;
                break;
            case 5:
            case 6:
                innerWidth = width - 2 - offsetX;
                viewportHeight = height - 2 - offsetY;
                break;
            case 8:
                innerWidth = width - 4 - offsetX;
                viewportHeight = height - 4 - offsetY - 2;
                break;
            default:
                innerWidth = width - 2 - offsetX;
                viewportHeight = height - 2 - offsetY;
                break;
        }
        // reserve room for the scroll bar
        if (scrollable && ((contentHeight > viewportHeight && viewportHeight > 0)
                || (scrollEnabled && scrollBarNeeded))) {
            // Once enableScroll(true) is set, the second condition keeps the bar reserved even
            // after the content stops overflowing.
            scrollBarNeeded = true;
            innerWidth -= 4;
        } else {
            scrollBarNeeded = false;
        }
    }

    public void layoutChildren() {
        super.layoutChildren();
        // Lays out again after reserving the bar, because the narrower innerWidth can change the
        // children's layout. The second pass skips this branch because scrollBarNeeded is then
        // true.
        if (scrollable && contentHeight > viewportHeight && viewportHeight > 0 && !scrollBarNeeded) {
            updateInnerSize();
            layoutChildren();
        } else if (scrollable && contentHeight < viewportHeight && scrollBarNeeded && !scrollEnabled) {
            updateInnerSize();
            layoutChildren();
        }
    }

    public final void setX(int x) {
        super.setX(x);
        // Recomputes the derived sizes after each geometry change; the height and width setters
        // below do the same.
        updateInnerSize();
    }

    public final void setY(int y) {
        super.setY(y);
        updateInnerSize();
    }

    public void setWidth(int value) {
        super.setWidth(value);
        updateInnerSize();
    }

    public void setHeight(int value) {
        super.setHeight(value);
        updateInnerSize();
    }

    public void pointerEvent(int x, int y, int pointerType) {
        Widget focused = MessengerCore.getInstance2().getDisplay().getInputHandler();
        // The bar zone is the last 2 px of the inner area plus the 4 px reserved column, and it
        // only counts while the content overflows.
        if (scrollable && x > offsetX + innerWidth - 2
                && contentHeight > viewportHeight && contentHeight > 0) {
            if (pointerType == 1) {
                dragY = y;
                return;
            }
            if (pointerType == 2) {
                // Dragging on the bar moves the content by twice the pointer movement and in the
                // same direction, so 10 px down adds 20 to scrollTarget. The value is clamped to
                // the range 0 to contentHeight - viewportHeight.
                scrollTarget += (y - dragY) << 1;
                dragY = y;
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                    return;
                }
                if (scrollTarget > contentHeight - viewportHeight) {
                    scrollTarget = contentHeight - viewportHeight;
                    return;
                }
            }
        } else if (scrollable && pointerType == 2 && contentHeight > viewportHeight && contentHeight > 0
                && (focused == null || focused == this || (focused != null && !focused.isScrollable()))) {
            // Scrolls opposite to the pointer: moving up by 10 px adds 10 to scrollTarget, with
            // the same clamping as for the bar.
            scrollTarget += (dragY - y);
            dragDistance += Math.abs(y - dragY);
            dragY = y;
            if (scrollTarget < 0) {
                scrollTarget = 0;
                return;
            }
            if (scrollTarget > contentHeight - viewportHeight) {
                scrollTarget = contentHeight - viewportHeight;
                return;
            }
        } else {
            dragY = y;
            // Events after a drag of 5 px or more in total are not passed on, so ending a scroll
            // does not act as a tap on a child.
            if (dragDistance < 5) {
                super.pointerEvent(x, y, pointerType);
            }
            dragDistance = 0;
        }
    }

    protected void paint(Graphics g) {
        switch (style) {
            case 0:
            case 1:
            case 11:
                // For styles 0, 1, 11, 3, 7, 8 and 10, the white background is drawn only after
                // setPaintBackground(true), or in some styles while isAutoScroll() is true.
                if (paintBackground) {
                    g.setColor(0xffffff);
                    g.fillRect(x, y, width, height);
                }
                break;

            case 2:
                g.setColor(14803427);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(isAutoScroll() ? colorTable.getColor(UiManager.normalColors) : 0xffffff);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                break;

            case 3:
            case 7:
                if (paintBackground || isAutoScroll()) {
                    g.setColor(0xffffff);
                    g.fillRect(x, y, width, height);
                }
                // setHighlighted(true) turns off this gradient, leaving only the white fill.
                if (isAutoScroll() && !highlighted) {
                    UiManager.fillGradient(g, x, y, width, height,
                            colorTable.getColor(UiManager.normalColors),
                            colorTable.getColor(UiManager.highlightColors));
                }
                break;

            case 4:
            case 12:
                int offsetW = 4;
                // The gradient depends on the state of the widget returned by getProgressBar(). It
                // uses the fixed grey pair when that widget is a DropDown whose list is visible.
                if (getProgressBar() != null && getProgressBar().isAutoScroll()) {
                    if (getProgressBar() instanceof DropDown
                            && ((DropDown) getProgressBar()).getDropList().isVisible()) {
                        UiManager.fillGradient(g, x, y, width, height,
                                0xB0B0B0, 0x5C5C5C);
                    } else {
                        UiManager.fillGradient(g, x, y, width, height,
                                colorTable.getColor(UiManager.normalColors),
                                colorTable.getColor(UiManager.highlightColors));
                    }
                }
                // The frame surrounds the inner area with a 4 px margin on the left. For example,
                // x 0, offsetX 4 and innerWidth 80 give a frame at 0 that is 87 px wide and height
                // - 5 px tall.
                int rx = x + offsetX - offsetW;
                int ry = y + 2;
                int rw = innerWidth + offsetW + 3;
                int rh = height - 5;
                g.setColor(0xffffff);
                g.fillRect(rx + 1, ry + 1, rw - 1, rh - 1);
                g.setColor(0x666666);
                if (style == 4) {
                    g.drawRect(rx, ry, rw, rh);
                } else {
                    // Style 12 leaves out 2 px at each corner, so the four sides do not meet.
                    g.drawLine(rx + 2, ry, rx + rw - 2, ry);
                    g.drawLine(rx + 2, ry + rh, rx + rw - 2, ry + rh);
                    g.drawLine(rx, ry + 2, rx, ry + rh - 2);
                    g.drawLine(rx + rw, ry + 2, rx + rw, ry + rh - 2);
                }
                break;

            case 5:
                int startColor;
                int endColor;
                if (isAutoScroll()) {
                    startColor = 0xCCCCCC;
                    endColor = 0x888888;
                } else {
                    startColor = 0xFEFEFE;
                    endColor = 0xBEBEBE;
                }
                int bw = width;
                if (this instanceof TextItem) {
                    // A TextItem is drawn only 10 px wider than its preferred text width, not the
                    // full widget width.
                    bw = ((TextItem) this).getPreferredWidth() + 10;
                }
                UiManager.fillGradient(g, x + 1, y + 1, bw - 3,
                        height - 2, startColor, endColor);
                g.setColor(0x666666);
                // Short diagonal lines cut off the corners and join the straight edges.
                g.drawLine(x, y + 2, x + 2, y);
                g.drawLine(x + 3, y, x + bw - 3, y);
                g.drawLine(x + bw - 3, y, x + bw - 2, y + 1);
                g.drawLine(x, y + 3, x, y + height - 3);
                g.drawLine(x + bw - 1, y + 2, x + bw - 1, y + height - 4);
                g.drawLine(x + 1, y + height - 2, x + 2, y + height - 1);
                g.drawLine(x + 3, y + height - 1, x + bw - 3, y + height - 1);
                g.drawLine(x + bw - 1, y + height - 3, x + bw - 3, y + height - 1);
                break;
            case 6:
                int btnWidth = width;
                int btnX = x;
                if (this instanceof TextItem) {
                    // The button is 40 px wider than the text. An underlined TextItem is centred
                    // within the width of getProgressBar(), which must not be null in that case.
                    btnWidth = ((TextItem) this).getPreferredWidth() + 40;
                    if (((TextItem) this).isUnderline()) {
                        btnX = (getProgressBar().getWidth() - btnWidth) / 2 - 2;
                    }
                }
                if (isAutoScroll()) {
                    UiManager.fillGradient(g, x, y, width, height - 2,
                            colorTable.getColor(UiManager.normalColors),
                            colorTable.getColor(UiManager.highlightColors));
                }
                // The hit images at index 3 are chosen while isAutoScroll() is true. The middle
                // image is tiled across what the two end caps leave: a button 100 px wide with 10
                // px caps gets 80 px of tiling.
                int bi = isAutoScroll() ? 3 : 0;
                int lw = buttonImages[bi].getWidth();
                int rightW = buttonImages[bi + 2].getWidth();
                g.drawImage(buttonImages[bi], btnX, y + 2, Graphics.LEFT | Graphics.TOP);
                UiManager.tileHorizontally(buttonImages[1 + bi], btnX + lw, y + 2,
                        btnWidth - lw - rightW, g);
                g.drawImage(buttonImages[bi + 2], btnX + lw + (btnWidth - lw - rightW), y + 2,
                        Graphics.LEFT | Graphics.TOP);
                break;

            case 8:
                if (paintBackground) {
                    g.setColor(0xffffff);
                    g.fillRect(x, y, width, height);
                }
                // Style 8 draws its fill and border only for focusable widgets while
                // isAutoScroll() is true. Two grey lines follow the right and bottom edges just
                // outside the border.
                if (isFocusable() && isAutoScroll()) {
                    g.setColor(15726071); // light blue fill
                    g.fillRect(x + 4, y + 2,
                            offsetX + innerWidth - 4, height - 4);
                    g.setColor(7196919); // blue border
                    g.drawRect(x + 4, y + 2,
                            offsetX + innerWidth - 4, height - 4);
                    g.setColor(10066329);
                    g.drawLine(x + offsetX + innerWidth + 1, y + 3,
                            x + offsetX + innerWidth + 1, y + height - 1);
                    g.drawLine(x + 5, y + height - 1,
                            x + offsetX + innerWidth + 1, y + height - 1);
                }
                break;
            case 9:
                g.setColor(0xffffff);
                g.fillRect(x, y, width, height);
                // Fills the top third of the height and shifts it up by the current thumbOffset.
                UiManager.fillGradient(g, x, y - thumbOffset, width, height / 3,
                        colorTable.getColor(UiManager.defaultColors),
                        colorTable.getColor(UiManager.whiteColors));
                break;
            case 10:
                if (paintBackground || isAutoScroll()) {
                    g.setColor(0xffffff);
                    g.fillRect(x, y, width, height);
                }
                if (isAutoScroll() && !highlighted) {
                    // The gradient starts 4 px left of x, matching the 4 px x that setStyle gives
                    // style 10.
                    UiManager.fillGradient(g, x - 4, y, width, height,
                            colorTable.getColor(UiManager.normalColors),
                            colorTable.getColor(UiManager.highlightColors));
                }
                g.setColor(14737632);
                g.fillRect(x, y + 2, innerWidth, height - 4);
                g.setColor(6710886);
                g.drawRect(x, y + 2, innerWidth, height - 5);
                break;
        }

        super.paint(g);

        // Both branches need contentHeight > viewportHeight, so scrollRange is at least 1 and the
        // division below is safe from zero.
        if (scrollable && ((contentHeight > viewportHeight && contentHeight != 0) ||
                (scrollEnabled && scrollBarNeeded && contentHeight > viewportHeight))) {
            int scrollRange = contentHeight - viewportHeight;
            int yy = 1;
            // The thumb length scales with the visible share and is at least one sixteenth of the
            // screen height. For example, viewport 100 and content 400 give 25, and a screen
            // height of 320 sets the minimum at 20. With scrollTarget 150, thumbOffset is 75 * 150
            // / 300 = 37.
            thumbLength = viewportHeight * viewportHeight / contentHeight;
            if (thumbLength < AppCore.getScreenHeight() >> 4) {
                thumbLength = AppCore.getScreenHeight() >> 4;
            }
            thumbOffset = (viewportHeight - thumbLength) * scrollTarget / scrollRange;
            g.setColor(0xffffff);
            // The track is 5 px wide at the widget's right edge, and the 3 px thumb sits inside
            // its outline.
            g.fillRect(x + width - 5, y, 5, height);
            g.setColor(11316396);
            g.drawLine(x + width - 5, y, x + width - 5, y + height);
            g.drawLine(x + width - 5, y, x + width - 5 + 4, y);
            g.drawLine(x + width - 5 + 4, y, x + width - 5 + 4, y + height);
            g.setColor(0x000000);
            g.fillRect(x + width - 5 + 1, y + yy + thumbOffset, 5 - 2, thumbLength);
        }
    }

    public final void setPaintBackground(boolean show) {
        paintBackground = show;
    }

    public final void enableScroll(boolean scroll) {
        // When true, the scroll bar column stays reserved once it has been needed, through
        // updateInnerSize and layoutChildren.
        scrollEnabled = scroll;
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void setHighlighted(boolean light) {
        highlighted = light;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean checked) {
        selected = checked;
    }
}
