package unnamed;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;
import javax.microedition.lcdui.Graphics;

/**
 * A sliding panel.
 */
public class SlidingPanel extends UiComponent {
    /** Gradient end color. */
    private int colorTo = 0xFFFFFF;;

    /** Border color. */
    private int borderColor = 0x0;

    /** Line color. */
    private int lineColor = 0xFFFFFF;
    /** Scrollbar blob/thumb top coordinate. */
    private int scrollThumbOffset;
    /** Scrollbar blob/thumb height. */
    private int scrollThumbHeight;
    /** Last pointer y coordinate while dragging. */
    private int dragStartY;

    /** Flag to use rounded frame. */
    private boolean roundedFrame = true;

    /** Start render with this color. */
    private int colorFrom = 0xFFFFFF;
    /** Solid lines at the bottom of the gradient end with this color. */
    private int solidColor = 0xFFFFFF;

    /** How much of the gradient to render. */
    private int gradientHeight = 0;
    /** Turns panel into bottom sheet if set. */
    private int arrowIndex = -1;

    /** Safety margin for the bottom. */
    protected int bottomMargin = 0;

    /** True if the panel is closable/dismissable. */
    private boolean closable = false;

    /** Do not reposition panel vertically when true. */
    private boolean positionFixed = false;

    /** How many pixels has the panel been scrolled off it's original position. */
    private int animatedHeight;
    /** Is the component currently moving. */
    private Boolean animating;
    /** The parent screen. */
    private final MainScreen parentScreen;

    /** Extra height pixels for rendering the bottom sheet arrow. */
    private int extraHeight = 5;

    /**
     * Instantiates a new sliding panel.
     *
     * @param name Name of this SlidingPanel
     * @param handler The screen or other target for this component's events.
     * @param parent The parent container, AKA: MainScreen.
     */
    public SlidingPanel(final String name, final UiEventListener handler, final MainScreen parent) {
        super(name, handler);
        setFocusable(false);
        parentScreen = parent;

        innerLeft = 3;
        innerTop = 3;
        UiTheme.getInstance();
    }

    /**
     * Gets the animation value.
     *
     * @return The animating panel's height
     */
    protected final int getAnimatedHeight() {
        return animatedHeight;
    }

    /**
     * Is the component currently moving.
     */
    protected final boolean isAnimating() {
        if (animating != null) {
            return (animating).booleanValue();
        }

        return false;
    }

    /**
     * Enables/disables the animation for this component.
     *
     * @param value True to enable animations, false otherwise.
     */
    public final void setAnimating(final boolean value) {
        animating = new Boolean(value);
    }

    /**
     * Setup colors and other gradient/decoration values for the panel.
     *
     * @param colorFromIn The starting gradient color
     * @param colorToIn The final(?) gradient color
     * @param solidColorIn The final gradient color
     * @param gradientHeightIn How much gradient to render
     * @param borderColorIn The outline frame color
     * @param lineColorIn The inline frame color
     * @param arrowIndexIn Where to put the bottom sheet arrow thing
     */
    public final void setColors(final int colorFromIn, final int colorToIn, final int solidColorIn, final int gradientHeightIn, final int borderColorIn, final int lineColorIn, final int arrowIndexIn) {
        colorFrom = colorFromIn;
        colorTo = colorToIn;
        solidColor = solidColorIn;
        gradientHeight = gradientHeightIn;
        borderColor = borderColorIn;
        lineColor = lineColorIn;
        arrowIndex = arrowIndexIn;
        if (arrowIndex > 0) {
            extraHeight = 5;
        } else {
            extraHeight = 1;
        }
    }

    /**
     * Lay out panel size.
     */
    protected void layoutPanel() {
        innerWidth = width - 3 - innerLeft;
        int commandBarHeight = 0;
        int bannerHeight = 0;

        if (MessengerController2.isCreated()) {
            commandBarHeight = MessengerController2.getInstance2().getUiController().getCommandBar().getBarHeight();
            bannerHeight = MessengerController2.getInstance2().getUiController().getHeaderBar().getHeight();
        }

        final int glassMargin = 3;
        final int maxHeight = AppCanvas.getScreenHeight() - commandBarHeight - bannerHeight - glassMargin - glassMargin - extraHeight - bottomMargin;
        layoutChildren();

        viewHeight = contentHeight;
        if (viewHeight > maxHeight) {
            viewHeight = maxHeight;
        }

        height = viewHeight + glassMargin + glassMargin + extraHeight;
        if (!positionFixed && parentScreen != null) {
            top = AppCanvas.getScreenHeight() - parentScreen.getCommandBar().getBarHeight() - height;
        }

        animatedHeight = height;
    }

    /**
     * Repositions the left edge of the component.
     *
     * @param newLeft The new left coordinate
     */
    public final void setLeft(final int newLeft) {
        super.setLeft(newLeft);

        layoutPanel();
    }

    /**
     * Repositions the top edge of the component.
     *
     * @param newTop The new top coordinate
     */
    public final void setTop(final int newTop) {
        super.setTop(newTop);

        layoutPanel();
    }

    /**
     * Sets the component's width.
     *
     * @param newWidth The new width
     */
    public final void setWidth(final int newWidth) {
        super.setWidth(newWidth);

        layoutPanel();
    }

    /**
     * Sets the component's height.
     *
     * @param newHeight The new height
     */
    public final void setHeight(final int newHeight) {
        super.setHeight(newHeight);

        layoutPanel();
    }

    /**
     * Scrolls the content on drags, passes other events to super.pointerEvent().
     *
     * @param px Pointer x coordinate
     * @param py Pointer y coordinate
     * @param type The type of pointer event
     */
    public void pointerEvent(final int px, final int py, final int type) {
        boolean callSuper = true;
        if (scrollable && contentHeight > viewHeight && contentHeight > 0) {
            if (type == 1) {
                MainScreen.pointerGrab = getParent();
                dragStartY = py;
            } else if (type == 2) {
                scrollTarget -= py - dragStartY;
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                } else if (scrollTarget > contentHeight - viewHeight) {
                    scrollTarget = contentHeight - viewHeight;
                } else {
                    // Update delta
                    dragStartY = py;
                }

                MainScreen.pointerGrab = getParent();
                callSuper = false;
            }
        }
        if (callSuper) {
            super.pointerEvent(px, py, type);
        }
    }

    /**
     * Draw panel.
     *
     * @param g the Graphics context
     */
    public void paint(final Graphics g) {
        if (animating == null) {
            final int fps = MessengerController2.getInstance2().getCanvas().getFrameRate();
            setAnimating(fps > 10);
        }

        if (isAnimating()) {
            if (animatedHeight != 0) {
                // We take half the distance to the target
                animatedHeight -= animatedHeight / 2;

                // Pixel perfect
                if (Math.abs(animatedHeight) < 2) {
                    animatedHeight = 0;
                }
            } else {
                setAnimating(false);
            }
            g.translate(0, animatedHeight);
        }

        if (colorFrom != colorTo && gradientHeight > 0) {
            UiTheme.drawGradient(g, left + innerLeft, top + innerTop, innerWidth, gradientHeight, colorFrom, colorTo);
            if (colorTo == solidColor) {
                g.setColor(solidColor);
                g.fillRect(left + innerLeft, top + innerTop + gradientHeight, innerWidth, viewHeight - gradientHeight);
            } else {
                UiTheme.drawGradient(g, left + innerLeft, top + innerTop + gradientHeight, innerWidth, viewHeight - gradientHeight, colorTo, solidColor);
            }

        } else {
            if (colorFrom == solidColor) {
                g.setColor(colorFrom);
                g.fillRect(left + innerLeft, top + innerTop, innerWidth, viewHeight);
            } else {
                UiTheme.drawGradient(g, left + innerLeft, top + innerTop, innerWidth, viewHeight, colorFrom, solidColor);
            }
        }

        super.paint(g);

        if (roundedFrame) {
            // Round corner frame
            g.setColor(lineColor);
            g.drawRoundRect(left + 2, top + 2, width - 5, height - extraHeight - 5, 10, 10);

            g.setColor(lineColor);
            g.drawRoundRect(left + 1, top + 1, width - 3, height - extraHeight - 3, 12, 12);

            g.setColor(borderColor);
            g.drawRoundRect(left + 0, top + 0, width - 1, height - extraHeight - 1, 14, 14);
        } else {
            // Square border
            g.setColor(lineColor);
            g.drawRect(left + 2, top + 2, width - 5, height - extraHeight - 5);
        }

        if (arrowIndex != -1) {
            // Draw bottom sheet arrow
            final int cx = left + ((arrowIndex << 1) - 1) * width / 6;
            final int cy = top + height - 6;

            g.setColor(solidColor);
            g.fillRect(cx + 2, cy - 2, 8, 4);
            g.setColor(borderColor);
            g.drawLine(cx + 0, cy + 0, cx + 5, cy + 5);
            g.drawLine(cx + 6, cy + 5, cx + 11, cy + 0);

            g.setColor(lineColor);
            g.drawLine(cx + 0, cy - 1, cx + 5, cy + 4);
            g.drawLine(cx + 6, cy + 4, cx + 11, cy - 1);

            g.drawLine(cx + 0, cy - 2, cx + 5, cy + 3);
            g.drawLine(cx + 6, cy + 3, cx + 11, cy - 2);

            g.drawLine(cx + 1, cy - 2, cx + 5, cy + 2);
            g.drawLine(cx + 6, cy + 2, cx + 10, cy - 2);
        }

        if ((scrollable && contentHeight > viewHeight && contentHeight > 0)) {
            g.setColor(0x999999);
            g.drawLine(left + width - 3, top + innerTop, left + width - 3, top + innerTop + viewHeight);
            g.setColor(0xE0E0E0);
            g.drawLine(left + width - 4, top + innerTop, left + width - 4, top + innerTop + viewHeight - 1);

            scrollThumbHeight = viewHeight * viewHeight / contentHeight;
            if (scrollThumbHeight < (AppCanvas.getScreenHeight() >> 4)) {
                scrollThumbHeight = AppCanvas.getScreenHeight() >> 4;
            }

            final int range = contentHeight - viewHeight;
            scrollThumbOffset = (viewHeight - scrollThumbHeight) * scrollTarget / range;

            // Innerbar
            g.setColor(0xFFFFFF);
            g.fillRect(left + width - 3 - 3, top + innerTop + 1, 3, viewHeight - 1);

            // Thumb
            g.setColor(0x000000);
            for (int i = 1; i < 4; i++) {
                g.drawLine(left + width - 3 - i, top + innerTop + scrollThumbOffset, left + width - 3 - i, top + innerTop + scrollThumbOffset + scrollThumbHeight);
            }

            g.setColor(0xAAAAAA);
            g.drawLine(left + width - 3 - 4, top + innerTop, left + width - 3 - 4, top + innerTop + viewHeight - 1);
        }

        if (isAnimating()) {
            g.translate(0, -animatedHeight);
        }
    }

    /**
     * Use a square frame instead of the rounded one.
     *
     * @param value Ignored
     */
    public final void useSquareFrame(final boolean value) {
        roundedFrame = false;
    }

    /**
     * Process events from keyboard and channel to touch listener.
     *
     * @param eventType Key value to process
     * @param keyCode The key code
     *
     * @return True, if event still needs processing. False otherwise.
     */
    public boolean handleKey(final int eventType, final int keyCode) {
        if ((keyCode == 1 || keyCode == 6) && contentHeight > viewHeight) {
            // Scroll
            final int range = Math.min(viewHeight / 2, (contentHeight - viewHeight) / 2);
            if (keyCode == 1 && scrollTarget > 0) {
                scrollTo(viewHeight / 2 + (scrollTarget) - range);
            } else if (keyCode == 6 && scrollTarget + viewHeight < contentHeight) {
                scrollTo(viewHeight / 2 + (scrollTarget) + range);
            }

            return false;
        }

        return true;
    }

    /**
     * Do not reposition panel vertically.
     *
     * @param value Ignored
     */
    public final void setFixedPosition(final boolean value) {
        positionFixed = true;
    }
}
