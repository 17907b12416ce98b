/*
 * A UiComponent whose integer style decides three things: its insets (setStyle), the size of its
 * inner view (updateLayout) and the decoration drawn beneath its children (paint). The view size
 * is recomputed from the insets whenever the style, position or size changes. That recomputation
 * also decides whether 4 px of width are reserved for a vertical scrollbar. Pointer drags change
 * scrollTarget, either through the scrollbar strip or by dragging the content. paint() draws the
 * scrollbar last, sized from contentHeight and viewHeight. Button artwork for styles 6 and 7 sits
 * in a static array shared by all instances and loaded on first use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

/**
 * A component painted with one of several decoration styles, with an optional scrollbar.
 */
public class StyledPanel extends UiComponent {
    /**
     * Thumb length and position in pixels, computed each time paint() draws the scrollbar. Style
     * 10 also uses thumbOffset to shift its gradient band.
     */
    private int thumbSize;
    private int thumbOffset;
    private boolean filled = false;
    private boolean suppressBorder;
    /**
     * Pointer y at the previous event. Each drag step is measured from it.
     */
    private int dragY;
    private boolean scrollbarShown;
    /**
     * When true, a scrollbar that has appeared stays reserved and is not hidden again by
     * layoutChildren() when the content shrinks.
     */
    private boolean keepScrollbar = false;
    /**
     * Total vertical distance of the current content drag. A release after 5 px or more is not
     * passed on to the base class as a tap.
     */
    private int dragDistance = 0;
    /**
     * When true, filled styles 0, 1 and 12 centre the resources background image over the fill.
     */
    private boolean showIcon;
    private int backgroundColor = 0x00FFFFFF;

    // Settable style properties
    protected int style = 0;

    /**
     * Nine images in three groups of left end, repeating middle and right end. Indices 0-2 are
     * blue idle, 3-5 blue hit and 6-8 red idle. paint() adds 0, 3 or 6 to pick a group.
     */
    protected static Image[] buttonImages;

    /**
     * The 2 px insets set here stay in place for styles that setStyle does not handle: 2, 3, 4, 8,
     * 13 and 14.
     */
    public StyledPanel(String name, UiEventListener eventListener, ChatScreen resources) {
        super(name, eventListener, resources);
        setFocusable(false);
        offsetX = 2;
        offsetY = 2;
    }

    /**
     * Some styles also move the component by setting x. For style 9, offsetX is taken from
     * isFocusable() at the time of the call, so focusability must be set before the style. The
     * view size is recomputed at the end.
     */
    public void setStyle(int style){
        this.style = style;
        switch(this.style){
            case 0:
            case 1:
            case 16:
                offsetX = 0;
                offsetY = 1;
                break;
            case 5:
            case 15:
                x = 4;
                offsetX = 6;
                break;
            case 6:
            case 7:
                // The images are loaded once and then shared, so later instances with style 6 or 7
                // reuse them.
                if (buttonImages == null) {
                    loadButtonImages();
                }
                x = 0;
                offsetX = 20;
                offsetY = 0;
                break;
            case 9:
                offsetX = isFocusable()?8:3;
                offsetY = 3;
                break;
            case 10:
                offsetX = 0;
                offsetY = 0;
                break;
            case 11:
                x = 4;
                offsetX = 4;
                offsetY = 4;
                break;
            case 12:
                offsetX = 0;
                offsetY = 0;
                break;
            default:
                break;
        }
        updateLayout();
    }

    private void loadButtonImages() {
        buttonImages = new Image[9];
        buttonImages[0] = resources.loadImage("btn_blue_idle_left");
        buttonImages[1] = resources.loadImage("btn_blue_idle_repeater");
        buttonImages[2] = resources.loadImage("btn_blue_idle_right");
        buttonImages[3] = resources.loadImage("btn_blue_hit_left");
        buttonImages[4] = resources.loadImage("btn_blue_hit_repeater");
        buttonImages[5] = resources.loadImage("btn_blue_hit_right");
        buttonImages[6] = resources.loadImage("btn_red_idle_left");
        buttonImages[7] = resources.loadImage("btn_red_idle_repeater");
        buttonImages[8] = resources.loadImage("btn_red_idle_right");
    }
    
    public final int getStyle(){
        return this.style;
    }

    /**
     * Takes the view size from the outer size minus insets, with rules that differ by style. For
     * example, style 4 with width 100 and offsetX 2 gives viewWidth 96, and style 9 with width 100
     * and offsetX 8 gives 88. The scrollbar decision below depends on viewHeight, so it must
     * follow the switch.
     */
    protected void updateLayout() {
        switch (style) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 14:
            case 16:
                viewWidth = width - offsetX;//side insets
                viewHeight = height - offsetY;//top & bottom insets
                break;
            case 4:
            case 11:
            case 13:
                viewWidth = width - 2 * offsetX;//side insets
                viewHeight = height - 2 - offsetY;//top & bottom insets
                break;
            case 5:
            case 6:
            case 7:
            case 15:
                viewWidth = width - 2 - offsetX; // side insets
                viewHeight = height - 2 - offsetY; // top & bottom insets
                break;
            case 9:
                viewWidth = width - 4 - offsetX; //side insets
                viewHeight = height - 4 - offsetY - 2; //top & bottom insets
                break;
            default :
                viewWidth = width - 1 - 1 - offsetX; // side insets
                viewHeight = height - 1 - 1 - offsetY; // top & bottom insets
                break;
        }
        // reserve room for the scrollbar when the content does not fit
        if (scrollable && ((contentHeight > viewHeight && viewHeight > 0) || (keepScrollbar && scrollbarShown))) {
            scrollbarShown = true;
            viewWidth -= 4;
        } else {
            scrollbarShown = false;
        }
    }

    /**
     * If the scrollbar state no longer matches the content, the view is resized by recomputing the
     * layout, and the children are laid out again at the new width. Showing is checked first;
     * hiding requires content strictly shorter than the view and keepScrollbar off.
     */
    public void layoutChildren() {
        super.layoutChildren();
        if (scrollable && contentHeight > viewHeight && viewHeight > 0 && !scrollbarShown) {
            updateLayout();
            layoutChildren();
        } else if (scrollable && contentHeight < viewHeight && scrollbarShown && !keepScrollbar) {
            updateLayout();
            layoutChildren();
        }
    }

    /**
     * Every geometry setter recomputes the view size straight away, so viewWidth and viewHeight
     * follow any change of position or size.
     */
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

    /**
     * There are three branches. The first covers presses and drags inside the rightmost strip
     * while the content overflows. The second covers a content drag anywhere else, allowed only
     * when nothing scrollable other than this panel has focus. The third covers every other event,
     * which is passed on as a tap only if the preceding drag moved less than 5 px.
     */
    public void pointerEvent(int _x, int _y, int type) {
        UiComponent tfocused = AppController.getInstance2().getViewManager().getFocused();
        if (scrollable && _x > (offsetX + viewWidth - 2) && contentHeight > viewHeight && contentHeight > 0) {
            if (type == 1) {
                dragY = _y;
            } else if (type == 2) {
                // A scrollbar drag moves the content twice as far as the pointer, in the same
                // direction. For example, a 10 px move down adds 20 to scrollTarget, which is then
                // clamped to 0..contentHeight - viewHeight.
                scrollTarget = scrollTarget + (_y - dragY) * 2;
                dragY = _y;
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                } else if (scrollTarget > (contentHeight - viewHeight)) {
                    scrollTarget = contentHeight - viewHeight;
                }
            }
        } else if (scrollable && type == 2 && contentHeight > viewHeight
                && contentHeight > 0 && (tfocused == null || tfocused == this || (tfocused != null && !tfocused.isScrollable()))) {
            // A content drag moves 1:1 against the pointer, so dragging down 10 px scrolls up by
            // 10. The distance is also added to dragDistance.
            scrollTarget = scrollTarget - (_y - dragY);
            dragDistance += Math.abs(_y - dragY);
            dragY = _y;
            if (scrollTarget < 0) {
                scrollTarget = 0;
            } else if (scrollTarget > (contentHeight - viewHeight)) {
                scrollTarget = contentHeight - viewHeight;
            }            
        } else {
            dragY = _y;
            if (dragDistance < 5)
                super.pointerEvent(_x, _y, type);
            // The drag counter is cleared after each event outside the two drag branches, so the
            // next gesture starts from zero.
            dragDistance = 0;
        }
    }

    /**
     * Draws the style's background and frame first, then the children over it, then the scrollbar
     * on top.
     */
    public void paint(Graphics g) {
        switch (style) {
            case 0:
            case 1:
            case 12:
                if (filled) {
                    // Standard filler
                    g.setColor(backgroundColor);
                    g.fillRect(this.x, y, this.width, this.height);
                    if (showIcon) {
                        Image backgroundImage = resources.getBackgroundImage();
                        if (backgroundImage != null) {
                            g.drawImage(backgroundImage, this.x + (this.width - backgroundImage.getWidth()) / 2, y + (this.height - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            case 2:
                // Border
                g.setColor(0x00E1E1E3);          // a gray stroke
                // Style 2 draws a 1 px light border with a fill inside it. The fill uses the
                // palette colour when isAutoScroll() is true and white otherwise.
                g.drawRect(this.x, y, this.width - 1, this.height - 1);

                // Background
                g.setColor((isAutoScroll()) ? resources.paletteColor(UiToolkit.classicColors) : 0x00FFFFFF);
                g.fillRect(this.x + 1, y + 1, this.width - 2, this.height - 2);
                break;
            case 3:
            case 8:
            case 16:
                if (filled || isAutoScroll()) {
                    g.setColor(backgroundColor);
                    g.fillRect(this.x, y, this.width, this.height);
                }
                if (isAutoScroll() && !isSelected()) {
                    resources.drawGradientRect(g, this.x, y, this.width, this.height, resources.paletteColor(UiToolkit.classicColors), resources.paletteColor(UiToolkit.nightColors));
                }
                break;
            case 4:
            case 13:
                {
                // Standard filler
                if (getComponent() != null && getComponent().isAutoScroll() || isAutoScroll()) {
                    // When the parent component is a DropDownItem with its list open, a fixed gray
                    // gradient replaces the palette one. An expanded ExpandableField that is not
                    // auto-scrolling gets a lighter gray gradient.
                    if (getComponent() instanceof DropDownItem && ((DropDownItem) getComponent()).getDropList().isVisible()) {
                        resources.drawGradientRect(g, this.x, y, this.width, this.height, 0x00B0B0B0, 0x005C5C5C);
                    } else {
                        resources.drawGradientRect(g, this.x, y, this.width, this.height, resources.paletteColor(UiToolkit.classicColors), resources.paletteColor(UiToolkit.nightColors));
                    }
                } else if (this instanceof ExpandableField && ((ExpandableField) this).isExpanded()) {
                    resources.drawGradientRect(g, this.x, y, this.width, this.height, 0x00E0E0E0, 0x00999999);
                }

                // The framed box starts 4 px left of the text inset and 2 px below the top, and is
                // viewWidth + 7 wide and height - 5 tall.
                int bx = this.x + offsetX - 4;
                int by = y + 2;
                int bw = viewWidth + 7;
                int bh = this.height - 5;
                // Background
                g.setColor(backgroundColor); // pageBackground
                g.fillRect(bx + 1, by + 1, bw - 1, bh - 1);
                g.setColor(0x00666666);          // a gray stroke

                if (style == 4) {
                    g.drawRect(bx, by, bw, bh);
                } else {
                    // Style 13 shortens each side by 2 px at both ends, leaving the corners open
                    // for a rounded look. Style 4 draws a plain rectangle.
                    final int rim = 2;
                    g.drawLine(bx + rim, by, bx + bw - rim, by);
                    g.drawLine(bx + rim, by + bh, bx + bw - rim, by + bh);

                    g.drawLine(bx, by + rim, bx, by + bh - rim);
                    g.drawLine(bx + bw, by + rim, bx + bw, by + bh - rim);
                }
                break;
                }
            case 5:
            case 15:
                {
                int topColor;
                int bottomColor;
                if (isAutoScroll()) {
                    topColor = resources.paletteColor(UiToolkit.classicColors);
                    bottomColor = resources.paletteColor(UiToolkit.nightColors);
                } else {
                    topColor = 0x00FEFEFE;
                    bottomColor = 0x00BEBEBE;
                }
                // A TextItem2 button is sized to its content plus 10 px. Any other component spans
                // its full width.
                final int blength = (this instanceof TextItem2) ? (((TextItem2) this).getContentWidth2() + 10) : width;
                resources.drawGradientRect(g, this.x + 1, y + 1, blength - 3, this.height - 2, topColor, bottomColor);
                g.setColor((isAutoScroll()) ? 0x00000000 : 0x00666666);
                // rounded outline
                g.drawLine(this.x, y + 2, this.x + 2, y);
                g.drawLine(this.x + 3, y, this.x + blength - 3, y);
                g.drawLine(this.x + blength - 3, y, this.x + blength - 2, y + 1);

                g.drawLine(this.x, y + 3, this.x, y + this.height - 3);
                g.drawLine(this.x + blength - 1, y + 2, this.x + blength - 1, y + this.height - 4);

                g.drawLine(this.x + 1, y + this.height - 2, this.x + 2, y + this.height - 1);
                g.drawLine(this.x + 3, y + this.height - 1, this.x + blength - 3, y + this.height - 1);
                g.drawLine(this.x + blength - 1, y + this.height - 3, this.x + blength - 3, y + this.height - 1);

                break;
                }
            case 6:
            case 7:
                {
                // A TextItem2 button is its content width plus 40 px. When centred, it is placed
                // at (parent width - length) / 2 - 2 instead of at x.
                final int length = (this instanceof TextItem2) ? (((TextItem2) this).getContentWidth2() + 40) : width;
                int ccx = this.x;
                int cw = width;

                if (this instanceof TextItem2){
                    ccx = (((TextItem2) this).isCentered())? ((getComponent().getWidth() - length)/2)-2:this.x;
                    cw = length;
                }

                if (isAutoScroll()) {
                    resources.drawGradientRect(g, this.x, y, this.width, this.height - 2, resources.paletteColor(UiToolkit.classicColors), resources.paletteColor(UiToolkit.nightColors));
                }
                // left end, tiled middle and right end of the button
                final int filler = (isAutoScroll())?3:(style==7)?6:0;
                final int firstWidth = buttonImages[0+filler].getWidth();
                final int endWidth = buttonImages[2+filler].getWidth();
                g.drawImage(buttonImages[0+filler], ccx, y + 2, Graphics.TOP | Graphics.LEFT);
                // The middle image is tiled over what is left after both end caps, and the right
                // cap is drawn right where the tiles end.
                UiToolkit.tileHorizontally(buttonImages[1+filler], ccx+firstWidth, y + 2, cw - firstWidth - endWidth, g);
                g.drawImage(buttonImages[2+filler], ccx+firstWidth+(cw - firstWidth - endWidth), y + 2, Graphics.TOP | Graphics.LEFT);
                break;
                }
            case 9:
                if (filled) {
                    g.setColor(backgroundColor);
                    g.fillRect(this.x, y, this.width, this.height);
                }
                // The focus box spans from 4 px inside x to the right edge of the view. A darker
                // line on the right and bottom acts as a shadow.
                if (isFocusable() && isAutoScroll()) {
                    // Background
                    g.setColor(0x00EFF5F7);
                    g.fillRect(this.x + 4, y + 2, offsetX + viewWidth - 4, this.height - 4);
                    g.setColor(0x006DD0F7);
                    g.drawRect(this.x + 4, y + 2, offsetX + viewWidth - 4, this.height - 4);

                    g.setColor(0x00999999);
                    g.drawLine(this.x + offsetX + viewWidth + 1, y + 3, this.x + offsetX + viewWidth + 1, y + this.height - 1);
                    g.drawLine(this.x + 5, y + this.height - 1, this.x + offsetX + viewWidth + 1, y + this.height - 1);
                }
                break;
            case 10:
                g.setColor(backgroundColor);
                g.fillRect(this.x, y, this.width, this.height);
                // The gradient band is one third of the height and is shifted up by the
                // thumbOffset kept from the last scrollbar draw.
                resources.drawGradientRect(g, this.x, y - thumbOffset, this.width, this.height / 3, resources.paletteColor(UiToolkit.lightColors), resources.paletteColor(UiToolkit.whiteColors));
                break;
            case 11:
                if (filled || isAutoScroll()) {
                    g.setColor(backgroundColor);
                    g.fillRect(this.x, y, this.width, this.height);
                }
                if (isAutoScroll() && !isSelected()) {
                    // The gradient starts 4 px left of x, and style 11 sets x to 4 in setStyle.
                    // The light box inside is viewWidth wide.
                    resources.drawGradientRect(g, this.x - 4, y, this.width, this.height, resources.paletteColor(UiToolkit.classicColors), resources.paletteColor(UiToolkit.nightColors));
                }
                g.setColor(0x00E7EFFA);
                g.fillRect(this.x, y + 2, viewWidth, this.height - 4);
                g.setColor(0x00666666);          // a gray stroke
                g.drawRect(this.x, y + 2, viewWidth, this.height - 5);
                break;
            case 14:
                {
                // Standard filler

                if (filled || isAutoScroll()) {
                    g.setColor(backgroundColor); // pageBackground
                    g.fillRect(this.x, y, this.width, this.height);
                }
                int hh = this.height;
                // An expanded panel fills its full height plus 2 px with the soft palette colour.
                // Its gradient is then limited to the height of its title child.
                if (this instanceof ExpandablePanel && ((ExpandablePanel) this).isExpanded()) {
                    hh = findChildByName("ex_panel_title_name").height;
                    g.setColor(resources.paletteColor(UiToolkit.softColors)); // pageBackground
                    g.fillRect(this.x, y, this.width, this.height + 2);
                }

                if (isAutoScroll() && !isSelected()) {
                    g.setColor(backgroundColor); // pageBackground
                    resources.drawGradientRect(g, this.x, y, this.width, hh, resources.paletteColor(UiToolkit.classicColors), resources.paletteColor(UiToolkit.nightColors));
                }

                break;
                }
            default:
                break;
        }

        // Children are painted after the decoration so they appear above it.
        super.paint(g);//paint the children        

        // Both conditions require contentHeight > viewHeight, so viewScrollMax below is at least 1
        // and the offset division is defined.
        if (scrollable && ((contentHeight > viewHeight && contentHeight != 0) || (keepScrollbar && scrollbarShown && contentHeight > viewHeight))) {
            int viewScrollMax = contentHeight - viewHeight;

            // Thumb length is proportional to the visible fraction. For example, viewHeight 200
            // and contentHeight 800 give 200 * 200 / 800 = 50.
            thumbSize = viewHeight * viewHeight / contentHeight;

            // A minimum of one sixteenth of the screen height keeps the thumb usable. It is
            // applied before the offset is computed.
            if (thumbSize < (AppCanvas.getScreenHeight() >> 4)) {
                thumbSize = AppCanvas.getScreenHeight() >> 4;
            }
            // With viewHeight 200, thumb 50 and viewScrollMax 600, a scrollTarget of 300 gives an
            // offset of 150 * 300 / 600 = 75.
            thumbOffset = (viewHeight - thumbSize) * scrollTarget / viewScrollMax;

            // The track is a 5 px white strip at the right edge, outlined on its left, top and
            // right sides. The 3 px thumb sits 1 px inside it.
            g.setColor(0x00FFFFFF);
            g.fillRect(x + width - 5, y, 5, height);

            g.setColor(11316396); // light gray

            g.drawLine(x + width - 5, y, x + width - 5, y + height);
            g.drawLine(x + width - 5, y, x + width - 1, y);
            g.drawLine(x + width - 1, y, x + width - 1, y + height);            

            g.setColor(0x00000000);          // thumb
            g.fillRect(x + width - 4, y + 1 + thumbOffset, 3, thumbSize);
        }
    }

    /**
     * Filled styles 0, 1, 3, 8, 9, 11, 12, 14 and 16 paint backgroundColor over their bounds when
     * this is set. Style 10 always does.
     */
    public final void setFilled(boolean filled) {
        this.filled = filled;
    }


    public final boolean isScrollbarShown() {
        return scrollbarShown;
    }

    /**
     * Takes effect at the next updateLayout(), and only once the scrollbar has actually been
     * shown.
     */
    public final void setKeepScrollbar(boolean keepScrollbar) {
        this.keepScrollbar = keepScrollbar;
    }

    public final boolean isSuppressBorder() {
        return suppressBorder;
    }

    public final void setSuppressBorder(boolean suppressBorder) {
        this.suppressBorder = suppressBorder;
    }

    /**
     * The default is white. Several styles use this colour for their fill, and styles 4 and 13
     * also use it for the inside of the framed box.
     */
    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
