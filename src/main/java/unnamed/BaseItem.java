/*
 * Draws a framed, scrollable panel in one of six styles and keeps its inner content area in step
 * with its size. setMode picks the style and precomputes any gradient, and each position or size
 * setter then recomputes the inner width and height through updateLayout, taking away the frame
 * margins and an 8-pixel scrollbar strip. handleEvent takes over presses and drags in that strip
 * to move scrollTarget, and passes all other input to the superclass. paint draws the background,
 * then the superclass output, then the scrollbar, whose thumb is sized and placed from
 * contentHeight, innerHeight and scrollTarget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseItem extends Widget {
    // drawing mode constants
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ZEBRA = 1;
    public static final int MODE_TOPBORDER = 2;
    public static final int MODE_SHADOW = 3;
    public static final int MODE_LINEBORDER = 4;
    public static final int MODE_TOPBORDER_GRADIENT = 5;

    /**
     * Chooses both the inset that updateLayout subtracts and the branch that paint draws; change
     * it only through setMode so the layout is recomputed.
     */
    private int mode = MODE_DEFAULT; // drawing mode

    /**
     * updateLayout reads this flag, but setting it alone does not recompute innerWidth; a later
     * setMode or size setter is needed for the change to take effect.
     */
    public boolean hasScrollbar = true;
    /**
     * Pointer y of the last press or drag, so each drag moves the content by the distance since
     * the previous event only.
     */
    private int dragLastY;
    /**
     * Written by paint on every frame that shows a scrollbar, so these hold the values from the
     * most recent paint.
     */
    public int thumbHeight, thumbOffset;
    public int shadowColor = 0x2A4E90;

    // Enable or disable the item background fill
    public boolean fillEnabled = true;

    /**
     * Gradient colour components in fixed point with 16 fractional bits: the whole component value
     * sits above bit 16, and paint shifts right by 16 to get a 0 to 255 value.
     */
    private int gradStartR, gradStartG, gradStartB;
    private int gradStepR, gradStepG, gradStepB;
    /**
     * Number of one-pixel rows the gradient covers below the top edge; it stays zero unless
     * MODE_TOPBORDER_GRADIENT is chosen.
     */
    private int gradientRows;

    public BaseItem(String text, EventListener listener) {
        super(text, listener);

        selectable = false;
        offsetX = 2;
        offsetY = 2;
    }

    /**
     * Mode-specific state must be ready before updateLayout runs, so it is set up first; only
     * MODE_ZEBRA changes the offsets, and moving to another mode later leaves them at 0 and 1.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
        case MODE_TOPBORDER_GRADIENT: {
            // Red goes from 0xD9 to 0xC4 over 45 rows; the step is (0xC4 - 0xD9) * 65536 / 45 =
            // -30583 after truncation, so the last row still comes out at 196 (0xC4) once shifted.
            gradStartR = 0xD90000;
            gradStartG = 0xE80000;
            gradStartB = 0xF90000;

            int stopR = 0xC40000;
            int stopG = 0xDB0000;
            int stopB = 0xF30000;

            gradientRows = 45;

            gradStepR = (stopR - gradStartR) / gradientRows;
            gradStepG = (stopG - gradStartG) / gradientRows;
            gradStepB = (stopB - gradStartB) / gradientRows;
            break;
        }
        case MODE_ZEBRA:
            offsetX = 0;
            offsetY = 1;
            break;
        }

        updateLayout();
    }

    /**
     * Must run after the superclass setter has stored the new width or height. Example: width 100
     * in MODE_DEFAULT with offsetX 2 gives 100 - 2 - 2 = 96, and the scrollbar makes it 88.
     */
    private void updateLayout() {
        switch (mode) {
        case MODE_ZEBRA:
            innerWidth = width - offsetX;
            innerHeight = height - offsetY - 1;
            break;
        default:
            innerWidth = width - 2 - offsetX;
            innerHeight = height - 2 - offsetY;
            break;
        }
        // Reserve space on the right side of the viewport for the scrollbar.
        if (hasScrollbar) {
            innerWidth -= 8;
        }
    }

    public final void setX(int x) {
        super.setX(x);
        updateLayout();
    }

    public final void setY(int y) {
        super.setY(y);
        updateLayout();
    }

    public void setWidth(int width) {
        super.setWidth(width);
        updateLayout();
    }

    public void setHeight(int height) {
        super.setHeight(height);
        updateLayout();
    }

    public void handleEvent(int px, int py, int type) {
        // Coordinates are local to the item, so the strip right of offsetX + innerWidth is the
        // scrollbar; it only takes input while the content is taller than the viewport.
        if (hasScrollbar &&
            (px > offsetX + innerWidth) &&
            contentHeight > innerHeight &&
                  contentHeight > 0) {

            // 1 = press, 2 = drag
            if (type == 1) {
                dragLastY = py;
            } else if (type == 2) {
                // Content moves twice as far as the finger: a 10-pixel drag changes scrollTarget
                // by 20.
                scrollTarget += (py - dragLastY) * 2;
                dragLastY = py;
                // Keeps scrollTarget within 0 to contentHeight - innerHeight, a range that is
                // positive here because of the guard above.
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                } else if (scrollTarget > contentHeight - innerHeight) {
                    scrollTarget = contentHeight - innerHeight;
                }
            }
        } else {
            super.handleEvent(px, py, type);
        }
    }

    /**
     * Drawing order matters: the background goes first, superclass output lands on top of it, and
     * the scrollbar is drawn last over both.
     */
    public void paint(Graphics g) {
        switch (mode) {
        case MODE_DEFAULT:
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height);
            break;
        case MODE_ZEBRA:
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height);
            break;
        case MODE_TOPBORDER:
        case MODE_TOPBORDER_GRADIENT:
            if (mode == MODE_TOPBORDER) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
            } else {
                int currentR = gradStartR;
                int currentG = gradStartG;
                int currentB = gradStartB;

                for (int i = 0; i < gradientRows; i++) {
                    // The whole component value is kept above bit 16, so shifting right by 16
                    // drops the fractional part of each running value.
                    g.setColor(currentR >> 16, currentG >> 16, currentB >> 16);
                    g.drawLine(x + 1, y + 1 + i, x + width - 2, y + 1 + i);

                    currentR += gradStepR;
                    currentG += gradStepG;
                    currentB += gradStepB;
                }

                // The colour is still the one set for the last gradient row, so the rest of the
                // body is filled with the gradient's final shade.
                g.fillRect(x + 1, y + 1 + gradientRows, width - 2,
                           height - 2 - gradientRows);
            }

            g.setColor(0xA9CBEC);

            // if selectable, change highlight color on focus
            if (selectable) {
                // Focused selectable items get a light top and left edge, unfocused ones grey;
                // items that are not selectable always use the light colour.
                g.setColor(focused ? 0xA9CBEC : 0xE0E0E0);
            } else {
                g.setColor(0xA9CBEC); // non-selectable
            }

            g.drawLine(x, y + 2, x + 2, y); // top left corner
            g.drawLine(x + 3, y, x + width - 3, y); // top border
            g.drawLine(x + width - 3, y, x + width - 2, y + 1); // corner

            g.drawLine(x, y + 3, x, y + height - 3); // left border

            // For items that are not selectable, the colour set above carries on into the right
            // and bottom edges.
            if (selectable) {
                g.setColor(focused ? 0x2A4E90 : 0xE0E0E0);
            }

            g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 4); // right border
            g.drawLine(x + 1, y + height - 2, x + 2, y + height - 1); // bottom-left corner
            g.drawLine(x + 3, y + height - 1, x + width - 3, y + height - 1); // bottom border
            g.drawLine(x + width - 1, y + height - 3, x + width - 3, y + height - 1); // bottom-right corner
            break;
        case MODE_SHADOW:
            // With fillEnabled false the item is transparent until focused; ChoiceList turns fill
            // off on its labels so only the focused one shows a white band.
            if (fillEnabled || focused) {
                g.setColor(0xFFFFFF);
                g.fillRect(x, y, width, height);
            }
            if (focused) {
                g.setColor(0xA9CBEC);
                // top border
                g.drawLine(x, y, x + width - 2, y);

                // right border
                g.setColor(shadowColor);
                g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);

                // bottom border
                // drop shadow
                g.drawLine(x, y + height - 1, x + width - 2, y + height - 1);
                g.setColor(196, 225, 255);
                g.drawLine(x, y + height - 2, x + width - 2, y + height - 2);
                g.drawLine(x, y + height - 4, x + width - 2, y + height - 4);

                // corner
                g.drawLine(x + width - 2, y + height - 2, x + width - 2,
                           y + height - 4);

                g.setColor(210, 230, 250);
                g.fillRect(x, y + height - 6, width - 1, 2);
                g.setColor(225, 240, 250);
                g.fillRect(x, y + height - 8, width - 1, 2);
            }
            break;
        case MODE_LINEBORDER:
            g.setColor(0xFFFFFF);
            g.fillRect(x + 1, y, width - 2, height);
            // The frame shows the parent's focus state rather than the item's own.
            g.setColor((parent != null && parent.focused) ? 0xA9CBEC :
                                                            0xE0E0E0);
            g.drawLine(x + 1, y, x + width - 2, y);
            g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
            g.drawLine(x, y + 1, x, y + height - 2);
            g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
            break;
        }

        super.paint(g);

        // Scrollbar
        if (hasScrollbar && contentHeight > innerHeight &&
            contentHeight > 0) {
            g.setColor(0xCCCCCC);
            g.drawLine(x + width - 2, y + offsetY, x + width - 2,
                       y + offsetY + innerHeight);
            g.setColor(0xE0E0E0);
            g.drawLine(x + width - 3, y + offsetY, x + width - 3,
                       y + offsetY + innerHeight);

            // Paint the thumb indicator.
            thumbHeight = innerHeight * innerHeight / contentHeight;
            // The thumb is at least one sixteenth of the screen height. Example: innerHeight 100,
            // contentHeight 400 gives 100 * 100 / 400 = 25; on a 320-pixel screen the minimum is
            // 20, so 25 stays.
            if (thumbHeight < AppCanvas.getScreenHeight() >> 4) {
              thumbHeight = AppCanvas.getScreenHeight() >> 4;
            }
            int trackScrollRange = contentHeight - innerHeight;
            // Maps the scroll range onto the free track: with the numbers above, scrollTarget 300
            // of 300 gives (100 - 25) * 300 / 300 = 75, so the thumb sits at the bottom.
            thumbOffset = (innerHeight - thumbHeight) * scrollTarget /
                                                            trackScrollRange;
            g.setColor(0x2A4E90);
            g.drawLine(x + width - 2 - 0,
                       y + offsetY + thumbOffset + 0,
                       x + width - 2 - 0,
                       y + offsetY + thumbOffset + thumbHeight - 0);
            g.setColor(0xA9CBEC);
            g.drawLine(x + width - 3 - 0,
                       y + offsetY + thumbOffset + 0,
                       x + width - 3 - 0,
                       y + offsetY + thumbOffset + thumbHeight - 0);
            // Shadow for the indicator.
            g.setColor(0x587FA7);
            g.drawLine(x + width - 4 - 0,
                       y + offsetY + thumbOffset + 0,
                       x + width - 4 - 0,
                       y + offsetY + thumbOffset + thumbHeight - 0);
        }
    }
}
