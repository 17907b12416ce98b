package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A lightweight component that behaves like a separate view and has a visible
 * border.
 */
public class ScrollablePanel extends UiComponent {

    /** Extra space at the bottom. */
    private int bottomPadding = 5;

    /** Height of the scrollbar thumb. */
    private int thumbHeight;

    /** Offset of the scrollbar thumb. */
    private int thumbOffset;

    /** A color value that this class does not use. */
    private int shadowColor = 0x2A4E90;

    /** Y position on previous pointer event. */
    private int dragStartY;

    /** Beginning of the vertical color gradient. */
    private int fillTop = 0xFFFFFF;

    /** End of the vertical color gradient. */
    private int fillBottom = 0xFFFFFF;

    /** Background color of the panel. */
    private int highlightColor = 0xFFFFFF;

    /** Height of the vertical color gradient. */
    private int gradientHeight = 0;

    /**
     * Where the arrow appears in the panel, relative to the left edge; or -1
     * if no arrow should be drawn.
     */
    private int arrowPosition = -1;

    /** Color of the outer border. */
    private int borderColor = 0;

    /** Color of the highlight outline. */
    private int outlineColor = 0xFFFFFF;

    /** Number of pixels to skip above the panel. */
    protected int topInset = 0;

    /** Whether the panel should use the maximum height allowed. */
    private boolean fitToContent = false;

    /** True if the panel position is fixed. */
    private boolean pinned = false;

    /** Last laid-out height; also the remaining slide-in offset. */
    private int lastHeight;

    /** Whether the slide-in animation runs, or null if not decided yet. */
    private Boolean visibleFlag;

    /** True to draw the rounded border; false draws a plain rectangle. */
    private boolean showBorder = true;

    /** The parent view. */
    private final MainScreen owner;

    /**
     * Creates a new scrollable panel.
     *
     * @param id        resource ID of the panel
     * @param listener  events listener
     * @param owner     parent view
     * @param canvas    application window
     */
    public ScrollablePanel(String id, UiEventListener listener, MainScreen
            owner, ChatScreen canvas) {
        super(id, listener, canvas);
        setFocusable(false);
        this.owner = owner;
        // Offsets of 3 place the content inside the 3-pixel frame drawn in paint.
        offsetX = 3;
        offsetY = 3;
    }

    /**
     * Returns the last height of the panel, which is also the remaining
     * slide-in offset.
     *
     * @return height that the panel was at
     */
    protected final int getLastHeight() {
        return lastHeight;
    }

    /**
     * Returns the animation flag.
     *
     * @return the animation flag, or null if not decided yet
     */
    private Boolean getVisibleFlag() {
        return visibleFlag;
    }

    /**
     * Returns true if the slide-in animation is running.
     *
     * @return true if the animation flag is set
     */
    protected final boolean isFlagSet() {
        // A null flag counts as not running.
        return visibleFlag != null && visibleFlag;
    }

    /**
     * Sets whether the slide-in animation runs.
     *
     * @param flag  new value of the animation flag
     */
    public final void setVisibleFlag(boolean flag) {
        visibleFlag = new Boolean(flag);
    }

    /**
     * Sets the colors of the panel.
     *
     * @param top   background color at the top of the frame
     * @param bot   color at the end of the top gradient
     * @param fill  background color below the top gradient
     * @param gHt   height of the color gradient, in pixels
     * @param key   color of the outer border
     * @param hi    color of the highlight outline around the panel
     * @param xpos  where the arrow appears, relative to the left edge; -1 for
     *              none
     */
    public final void setColors(int top, int bot, int fill, int gHt, int key, int hi, int xpos) {
        fillTop = top;
        fillBottom = bot;
        highlightColor = fill;
        gradientHeight = gHt;
        borderColor = key;
        outlineColor = hi;
        arrowPosition = xpos;
        // A positive arrow position reserves 5 pixels below the frame for the arrow; otherwise 1
        // pixel is kept.
        if (xpos > 0) {
            bottomPadding = 5;
        } else {
            bottomPadding = 1;
        }
    }

    /** Recomputes the size and position of the panel. */
    protected void layout() {
        int softBarHeight = 0, searchHeight = 0;
        // With offsetX 3 and a width of 100, the content is 94 pixels wide.
        viewWidth = width - 3 - offsetX;
        // Before the controller exists, the soft key bar and search field count as zero height.
        if (AppController.isCreated()) {
            softBarHeight = AppController.getInstance2().getViewManager().
                            getSoftKeys().getBarHeight();
            searchHeight = AppController.getInstance2().getViewManager().
                           getSearchField().getHeight();
        }
        // The 6 covers the 3-pixel frame at top and bottom; for example 320 - 30 - 20 - 6 - 5 - 0
        // = 259.
        int maxHeight = AppCanvas.getScreenHeight() -
                        softBarHeight -
                        searchHeight -
                        6 -
                        bottomPadding -
                        topInset;
        // Children must be laid out before contentHeight is read.
        layoutChildren();
        viewHeight = fitToContent ? maxHeight : contentHeight;
        if (viewHeight > maxHeight) {
            viewHeight = maxHeight;
        }
        // For example a 100-pixel view with 5 pixels of padding gives a height of 111.
        height = viewHeight + 6 + bottomPadding;
        if (!pinned && owner != null) {
            // Unless pinned or ownerless, the panel sits at the bottom of the screen, just above
            // the soft key bar.
            y = AppCanvas.getScreenHeight() - softBarHeight - height;
        }
        // Resetting lastHeight also restarts the slide-in from the full height if the animation is
        // running.
        lastHeight = height;
    }

    // Overrides UiComponent.setX.
    public final void setX(int nodeX) {
        super.setX(nodeX);
        layout();
    }

    // Overrides UiComponent.setY.
    public final void setY(int nodeY) {
        super.setY(nodeY);
        layout();
    }

    // Overrides UiComponent.setWidth.
    public final void setWidth(int width) {
        super.setWidth(width);
        layout();
    }

    // Overrides UiComponent.setHeight.
    public final void setHeight(int height) {
        super.setHeight(height);
        layout();
    }

    // Overrides UiComponent.pointerEvent.
    public void pointerEvent(int x, int y, int type) {
        boolean standardEventHandler = true;
        // Dragging applies only when the content overflows the view.
        if (scrollable && contentHeight > viewHeight && contentHeight > 0) {
            if (type == 1) {
                MainScreen.headerBar = getComponent();
                dragStartY = y;
            } else if (type == 2) {
                // Dragging scrolls the content.
                standardEventHandler = false;
                // Moving the pointer down lowers scrollTarget, which is clamped to the range 0 to
                // contentHeight - viewHeight.
                scrollTarget -= y - dragStartY;
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                } else if (scrollTarget > contentHeight - viewHeight) {
                    scrollTarget = contentHeight - viewHeight;
                } else {
                    dragStartY = y;
                }
                MainScreen.headerBar = getComponent();
            }
        }
        // Drag events are consumed here; all other events go to the base class.
        if (standardEventHandler) {
            super.pointerEvent(x, y, type);
        }
    }

    // Overrides UiComponent.paint.
    public void paint(Graphics g) {
        // decide once whether to animate
        if (getVisibleFlag() == null) {
            // Decided once, on the first paint: the slide-in runs only if the frame interval
            // exceeds 10.
            setVisibleFlag(AppController.getInstance2().getCanvas().getFrameInterval() > 10);
        }

        // slide in
        if (isFlagSet()) {
            if (lastHeight != 0) {
                // The offset halves each frame and snaps to 0 below 2, e.g. 111, 56, 28, 14, 7, 4,
                // 2, 0.
                lastHeight -= (lastHeight) / 2;
                if (Math.abs(lastHeight) < 2) {
                    lastHeight = 0;
                }
            } else {
                // animation finished
                setVisibleFlag(false);
            }
            g.translate(0, lastHeight);
        }

        // row color gradient
        if (fillTop != fillBottom && gradientHeight >= 1) {
            resources.drawFill(g, x + offsetX, y + offsetY,
                    viewWidth, gradientHeight,
                    fillTop,
                    fillBottom);
            // Below the gradient, the view is filled solid when the gradient ends at the
            // background color, or with a second gradient otherwise.
            if (fillBottom == highlightColor) {
                g.setColor(highlightColor);
                g.fillRect(x + offsetX,
                           y + offsetY + gradientHeight,
                           viewWidth, viewHeight - gradientHeight);
            } else {
                resources.drawFill(g,
                              x + offsetX,
                              y + offsetY + gradientHeight,
                              viewWidth,
                              viewHeight - gradientHeight,
                              fillBottom,
                              highlightColor);
            }
        } else if (fillTop == highlightColor) {
            // With no gradient, a single color fills the view when the top color matches the
            // background, and a gradient covers it otherwise.
            g.setColor(fillTop);
            g.fillRect(x + offsetX, y + offsetY, viewWidth, viewHeight);
        } else {
            resources.drawFill(g,
                          x + offsetX,
                          y + offsetY,
                          viewWidth,
                          viewHeight,
                          fillTop,
                          highlightColor);
        }

        // Children are painted over the background but under the frame, arrow and scroll bar.
        super.paint(g);

        // highlight
        if (showBorder) {
            g.setColor(outlineColor);
            // Two outline rectangles at insets 2 and 1 lie inside the outer border; bottomPadding
            // is left out so the arrow can sit below the frame.
            g.drawRoundRect(x + 2,
                            y + 2,
                            width - 5,
                            height - bottomPadding - 5,
                            10,
                            10);
            g.setColor(outlineColor);
            g.drawRoundRect(x + 1,
                            y + 1,
                            width - 3,
                            height - bottomPadding - 3,
                            12,
                            12);

            // outer border
            g.setColor(borderColor);
            g.drawRoundRect(x,
                            y,
                            width - 1,
                            height - bottomPadding - 1,
                            14,
                            14);
        } else {
            g.setColor(outlineColor);
            g.drawRect(x + 2,
                       y + 2,
                       width - 5,
                       height - bottomPadding - 5);
        }

        // optional arrow
        if (arrowPosition != -1) {
            // Positions 1, 2 and 3 center the arrow in thirds of the width, e.g. a width of 120
            // with position 2 gives x + 60.
            int posX =
                    x + (arrowPosition * 2 - 1) * width / 6;
            int posY = y + height - 6;
            g.setColor(highlightColor);
            // Paints over the frame in the background color where the arrow joins it.
            g.fillRect(posX + 2, posY - 2, 8, 4);
            g.setColor(borderColor);
            g.drawLine(posX, posY, posX + 5, posY + 5);
            g.drawLine(posX + 6, posY + 5, posX + 11, posY);
            g.setColor(outlineColor);
            g.drawLine(posX, posY - 1, posX + 5, posY + 4);
            g.drawLine(posX + 6, posY + 4, posX + 11, posY - 1);
            g.drawLine(posX, posY - 2, posX + 5, posY + 3);
            g.drawLine(posX + 6, posY + 3, posX + 11, posY - 2);
            g.drawLine(posX + 1, posY - 2, posX + 5, posY + 2);
            g.drawLine(posX + 6, posY + 2, posX + 10, posY - 2);
        }

        // scroll bar
        if (hasScrollbar()) {
            // line down the side
            g.setColor(0x999999);
            int posX = x + width - 3;
            int posY = y + offsetY;
            g.drawLine(posX, posY, posX, posY + viewHeight);
            g.setColor(0xE0E0E0);
            g.drawLine(posX - 1, posY, posX - 1, posY + viewHeight - 1);

            // calculate the height for the scroll
            thumbHeight = viewHeight * viewHeight / contentHeight;
            if (thumbHeight < AppCanvas.getScreenHeight() >> 4) {
                thumbHeight = AppCanvas.getScreenHeight() >> 4;
            }

            int range = contentHeight - viewHeight;
            // range is positive here because hasScrollbar requires contentHeight > viewHeight;
            // e.g. (100 - 25) * 150 / 300 = 37.
            thumbOffset = (viewHeight - thumbHeight) * scrollTarget / range;
            g.setColor(0xFFFFFF);
            g.fillRect(posX - 3, posY + 1, 3, viewHeight - 1);
            g.setColor(0x000000);
            for (int i = 1; i < 4; i++) {
                g.drawLine(
                        posX - i, posY + thumbOffset,
                        posX - i, posY + thumbOffset + thumbHeight);
            }
            g.setColor(0xAAAAAA);
            g.drawLine(posX - 4, posY, posX - 4, posY + viewHeight - 1);
        }

        // This must test the same flag and use the same lastHeight as the translation above, so
        // the Graphics origin is restored.
        if (isFlagSet()) {
            g.translate(0, -lastHeight);
        }
    }

    /**
     * Sets whether a rounded border should be drawn around the panel.
     *
     * @param state true for a rounded border, false for a plain rectangle
     */
    public final void setShowBorder(boolean state) {
        showBorder = state;
    }

    /**
     * Scrolls by half a page on the up and down keys.
     *
     * @param direction keyboard code received
     * @param key       the key as a canvas constant
     * @return false if the panel handled the scrolling
     */
    public boolean onKeyScroll(int direction, int key) {
        if ((key == Canvas.UP || key == Canvas.DOWN) &&
                contentHeight > viewHeight) {
            // The step is half a page but no more than half the scrollable range.
            int delta = Math.min(viewHeight / 2,
                                 (contentHeight - viewHeight) / 2);
            if (key == Canvas.UP && scrollTarget > 0) {
                scrollTo(viewHeight / 2 + scrollTarget - delta);
            } else if (key == Canvas.DOWN && scrollTarget
                    + viewHeight < contentHeight) {
                scrollTo(viewHeight / 2 + scrollTarget + delta);
            }
            // Up and down count as handled whenever the content overflows, even at either end.
            return false;
        }
        return true;
    }

    /**
     * Sets whether layout leaves the vertical position of the panel
     * unchanged.
     *
     * @param state true to make the window stay at the same position
     */
    public final void setPinned(boolean state) {
        pinned = state;
    }

    private boolean hasScrollbar() {
        // Uses the same condition as dragging in pointerEvent.
        return scrollable && contentHeight > viewHeight && contentHeight > 0;
    }
}
