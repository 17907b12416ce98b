/*
 * A text item that wraps its prefix and text into rows of parsed tokens, measures them through the
 * ChatScreen renderer, and paints them in a colour chosen from selection, style, link and
 * validation state, with an optional right-aligned icon. Setters mark the content dirty;
 * updateLayout2 rewraps only when needsLayout reports dirty content or a narrower view, then
 * wrapText builds one token row per line and layoutItems builds the single-row form used in fixed
 * layout. Height is layoutHeight in fixed layout or textHeight otherwise, plus 3, unless a fixed
 * height is set. paint rewraps dirty content before drawing.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;

public class TextItem2 extends StyledPanel {
    private String text;
    private String prefix = "";
    private Drawable icon;
    private int textColor = 0;
    private int backColor = 16777215;
    /**
     * -1 means paint draws no shadow pass.
     */
    private int highlightColor = -1;
    private boolean disabled;
    private boolean hideFocusColors;
    private String linkTarget;
    /**
     * Passed to the renderer and StringParser on every wrap, measure and parse.
     */
    protected Network provider;
    /**
     * Single-row token layout built by layoutItems; paint and the height use it when fixedLayout
     * is true.
     */
    protected Object[][] layoutRows;
    /**
     * One token array per wrapped line, built by wrapText; paint uses it when fixedLayout is
     * false.
     */
    protected Object[][] items;
    protected int layoutHeight;
    protected int textHeight;
    /**
     * -1 means no limit; otherwise wrapText keeps at most this many lines and ellipsizes the last.
     */
    private int maxLines = -1;
    /**
     * -1 means the height follows the layout; any other value is used as the item height and moves
     * the first drawn line down by half of it.
     */
    private int fixedHeight = -1;
    private boolean fixedLayout = false;
    private boolean fixedLayoutLocked = false;
    private boolean centered = false;
    protected int indent = 0;
    private final ChatScreen renderer;
    private int validationState = 0;
    protected int fontIndex = 0;
    /**
     * The wrap width for multi-line text, or the token width plus indent and icon space for one
     * line.
     */
    private int contentWidth;
    private boolean dirty = false;
    /**
     * Current wrap width; -1 until needsLayout first copies viewWidth into it.
     */
    private int maxWidth = -1;

    public TextItem2(String name, String text, UiEventListener listener, ChatScreen renderer) {
        // Defaults the provider to Network.UNKNOWN.
        this(name, text, listener, Network.UNKNOWN, renderer);
    }

    public TextItem2(String name, String text, UiEventListener listener, Network provider, ChatScreen renderer) {
        super(name, listener, renderer);
        this.text = text;
        this.setStyle(3);
        // Horizontal content offset that paint adds to every text and icon position.
        this.offsetX = 8;
        this.renderer = renderer;
        this.provider = provider;
    }

    /**
     * Rewraps only when the width actually changes, but recomputes the height on every call; for
     * example textHeight 30 without fixed layout gives a height of 33.
     */
    public void setWidth(int newWidth) {
        int oldWidth = this.width;
        super.setWidth(newWidth);
        if (oldWidth != newWidth) {
            if (this instanceof MessageItem) {
                ((MessageItem)this).updateLayout2();
            } else {
                this.updateLayout2();
            }

            if (this.isAutoScroll()) {
                this.scrollIntoView();
            }
        }

        if (this.fixedHeight == -1) {
            this.setHeight((this.fixedLayout ? this.layoutHeight : this.textHeight) + 3);
        } else {
            this.setHeight(this.fixedHeight);
        }

    }

    public final void setStyle(int style) {
        super.setStyle(style);
        // Styles 6 and 7 get a fixed height of the first button image's height plus 4, which also
        // turns fixed layout on.
        if (style == 6 || style == 7) {
            this.setFixedHeight(StyledPanel.buttonImages[0].getHeight() + 4);
        }

    }

    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public final void setTextAndProvider(String newText, Network newProvider) {
        // A null provider is stored as Network.UNKNOWN.
        this.provider = newProvider == null ? Network.UNKNOWN : newProvider;
        this.setText(newText);
    }

    public final void setText(String text) {
        this.setTextInternal(text, false);
    }

    /**
     * With silent true the text is only marked dirty, and the next paint rewraps it through
     * refreshIfDirty.
     */
    public final void setTextInternal(String newText, boolean silent) {
        this.text = newText;
        this.dirty = true;
        if (!silent) {
            this.relayout();
        }

    }

    private void refreshIfDirty() {
        if (this.dirty) {
            this.relayout();
        }

    }

    /**
     * Wraps, sets the height the same way setWidth does, then refreshes animation states through
     * scrollIntoView.
     */
    private void relayout() {
        this.updateLayout2();
        if (this.fixedHeight == -1) {
            this.setHeight((this.fixedLayout ? this.layoutHeight : this.textHeight) + 3);
        } else {
            this.setHeight(this.fixedHeight);
        }

        this.scrollIntoView();
    }

    /**
     * Marks dirty so the rewrap reserves the new icon's width; the height is not recomputed here.
     */
    public final void setIcon(Drawable icon) {
        this.icon = icon;
        this.dirty = true;
        this.updateLayout2();
        this.scrollIntoView();
    }

    // Only shrinks the wrap width; a wider view does not re-wrap unless the content is dirty.
    protected boolean needsLayout() {
        // Example: viewWidth 200 with maxWidth -1 is a change and sets maxWidth to 200; a later
        // viewWidth 240 is no change unless dirty and keeps 200, while viewWidth 180 is a change
        // and shrinks maxWidth to 180.
        boolean changed = this.viewWidth != this.maxWidth && (this.maxWidth <= 0 || this.maxWidth > this.viewWidth) || this.dirty;
        if (changed) {
            if (this.viewWidth > 0 && this.maxWidth > 0) {
                if (this.viewWidth < this.maxWidth) {
                    this.maxWidth = this.viewWidth;
                }
            } else {
                this.maxWidth = this.viewWidth;
            }
        }

        // Dirty is cleared on every call, so the returned flag is the only record that a rewrap is
        // due.
        this.dirty = false;
        return changed;
    }

    /**
     * Synchronized so that two calls on the same item do not interleave while wrapText and
     * layoutItems replace items, layoutRows and the heights.
     */
    protected synchronized void updateLayout2() {
        if (this.needsLayout()) {
            this.wrapText();
            this.layoutItems();
        }
    }

    private void layoutItems() {
        // With several wrapped lines, the whole text is fitted into one row after the prefix
        // tokens; the available width subtracts the indent, the font's sharedBaselines entry, the
        // styled prefix width and the icon space.
        if (this.items.length > 1) {
            int avail = this.viewWidth - this.indent - UiToolkit.sharedBaselines[this.fontIndex] - this.renderer.measureStyled(this.prefix, this.provider, this.fontIndex) - this.iconSpace();
            Object[] fitted = StringParser.fitLines(this.fontIndex, this.renderer, avail, this.text, this.provider);
            Object[] prefixTokens = (new StringParser(this.prefix, this.provider)).parseAll(false);
            // layoutRows holds one row here: the prefix tokens followed by the fitted text tokens.
            this.layoutRows = new Object[1][];
            this.layoutRows[0] = new Object[prefixTokens.length + fitted.length];
            System.arraycopy(prefixTokens, 0, this.layoutRows[0], 0, prefixTokens.length);
            System.arraycopy(fitted, 0, this.layoutRows[0], prefixTokens.length, fitted.length);
            this.layoutHeight = this.renderer.maxHeight(this.layoutRows[0], this.fontIndex);
            if (this.icon != null) {
                this.layoutHeight = Math.max(this.icon.getHeight(), this.layoutHeight);
            }

            this.contentWidth = this.maxWidth;
        } else if (this.items.length == 1) {
            if (this.icon != null) {
                // textHeight is raised to the icon's height when the icon is taller.
                this.textHeight = Math.max(this.icon.getHeight(), this.textHeight);
            }

            this.layoutRows = this.items;
            this.layoutHeight = this.textHeight;
            this.contentWidth = this.renderer.totalWidth(this.layoutRows[0], this.fontIndex) + this.indent + this.iconSpace();
        }

    }

    private void wrapText() {
        // The wrap width excludes indent and icon space, and the prefix is wrapped together with
        // the text.
        int avail = this.maxWidth - this.indent - this.iconSpace();
        String[] lines = this.renderer.wrapText(this.prefix + this.text, avail, this.provider, this.fontIndex);
        // An empty wrap result becomes a single empty line, so empty text still yields a row
        // before the line limit is applied.
        String[] wrapped = this.applyMaxLines(lines.length == 0 ? new String[]{""} : lines);
        this.items = new Object[wrapped.length][];
        this.textHeight = 0;
        for(int i = 0; i < wrapped.length; ++i) {
            // Each line is parsed into tokens, and textHeight adds up the tallest token height of
            // each line.
            this.items[i] = (new StringParser(wrapped[i], this.provider)).parseAll(true);
            this.textHeight += this.renderer.maxHeight(this.items[i], this.fontIndex);
        }

    }

    private String[] applyMaxLines(String[] lines) {
        // Example: maxLines 2 with five wrapped lines keeps the first two and ellipsizes the
        // second.
        if (this.maxLines != -1 && this.maxLines < lines.length) {
            String[] trimmed = this.copyFirstLines(lines);
            ellipsize(trimmed);
            return trimmed;
        } else {
            return lines;
        }
    }

    private String[] copyFirstLines(String[] lines) {
        String[] result = new String[this.maxLines];
        System.arraycopy(lines, 0, result, 0, this.maxLines);
        return result;
    }

    private static void ellipsize(String[] lines) {
        if (lines.length > 0) {
            String last = lines[lines.length - 1];
            // Replaces the last four characters with three dots, and leaves a line of four or
            // fewer characters unchanged; for example hello world becomes hello w...
            int cut = last.length() - 4;
            if (cut > 0) {
                lines[lines.length - 1] = last.substring(0, cut) + "...";
            }
        }

    }

    private int iconSpace() {
        // Reserves the icon width plus a 7 pixel gap, or nothing without an icon.
        return this.icon != null ? this.icon.getWidth() + 7 : 0;
    }

    public void scrollIntoView() {
        super.scrollIntoView();
        // Animated image tokens get state 1 only while the item auto-scrolls, and state 0
        // otherwise; the rows visited match the ones paint draws.
        int state = this.isAutoScroll() ? 1 : 0;
        int i;
        if (this.fixedLayout && this.layoutRows != null) {
            for(i = 0; i < this.layoutRows[0].length; ++i) {
                if (this.layoutRows[0][i] instanceof FrameImage) {
                    ((FrameImage)this.layoutRows[0][i]).setState(state);
                }
            }
        } else if (this.items != null) {
            for(i = 0; i < this.items.length; ++i) {
                for(int j = 0; j < this.items[i].length; ++j) {
                    if (this.items[i][j] instanceof FrameImage) {
                        ((FrameImage)this.items[i][j]).setState(state);
                    }
                }
            }
        }

        // The icon is cast to FrameImage, so any icon on an item whose style is not 4 must be a
        // FrameImage.
        if (this.icon != null && this.style != 4) {
            ((FrameImage)this.icon).setState(state);
        }

    }

    public void pointerEvent(int x, int y, int event) {
        // Focusable style 15 items take focus and activate on event 3; otherwise event 3, or event
        // 1 on styles 5 to 7, focuses a focusable item that does not auto-scroll; an
        // auto-scrolling item activates on event 3; and event 1 on styles 5 to 7 otherwise sends
        // event type 1 with no payload.
        if (this.style == 15 && this.isFocusable()) {
            if (event == 3) {
                AppController.getInstance2().getViewManager().setFocusedItem(this);
                this.onKeyScroll(-1, 8);
            }
        } else if ((event == 3 || event == 1 && (this.style == 5 || this.style == 6 || this.style == 7)) && !this.isAutoScroll() && this.isFocusable()) {
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        } else if (event == 3 && this.isAutoScroll()) {
            this.onKeyScroll(-1, 8);
        } else if (event == 1 && (this.style == 5 || this.style == 6 || this.style == 7)) {
            this.listener.handleEvent(new UiEvent(this, 1, (Object)null));
        }

    }

    public boolean onKeyScroll(int key, int action) {
        // Action 8 sends event type 1 carrying the text to the listener and returns false; other
        // actions, or a null listener, go to the parent.
        if (action == 8 && this.listener != null) {
            this.listener.handleEvent(new UiEvent(this, 1, this.text));
            return false;
        } else {
            return super.onKeyScroll(key, action);
        }
    }

    public void paint(Graphics g) {
        // Rewraps text that was set silently before the parent paints.
        this.refreshIfDirty();
        super.paint(g);
        // A non-empty link target overrides textColor. When the item is not selected, validationState 1
        // recolours normal items, while auto-scrolling or disabled items take the style colour or
        // backColor.
        int color = this.linkTarget != null && !"".equals(this.linkTarget) ? 2772624 : this.textColor;
        if (this.isSelected()) {
            this.renderer.setColor(color);
        } else {
            if ((!this.isAutoScroll() || this.hideFocusColors) && !this.disabled) {
                if (this.getValidationState() == 1) {
                    color = 10357519;
                }
            } else if (this.style == 6) {
                color = 2731495;
            } else if (this.style == 7) {
                color = 16711680;
            } else {
                color = this.backColor;
            }

            this.renderer.setColor(color);
        }

        // Drawing starts at the item's top plus offsetY, moved down by half the fixed height when
        // one is set; each drawFlow call returns the height it used, which advances lineY to the
        // next row.
        int lineY = this.y + this.offsetY;
        if (this.fixedHeight != -1) {
            lineY += this.fixedHeight / 2;
        }

        Object[][] rows = this.fixedLayout ? this.layoutRows : this.items;
        int i;
        if (rows != null) {
            int shift = 0;

            for(i = 0; i < rows.length; ++i) {
                // Draws a one pixel offset shadow in the highlight color below the text.
                if (this.highlightColor != -1 && color == this.textColor) {
                    this.renderer.setColor(this.highlightColor);
                    if (this.style == 6 || this.style == 7) {
                        if (this.centered) {
                            this.renderer.drawFlow(g, rows[i], this.x + (this.offsetX + this.viewWidth) / 2, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                        } else {
                            this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                        }
                    } else if (this.centered) {
                        this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent + (this.viewWidth >> 1), lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                    } else {
                        this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                    }

                    // lineY grows by one and shift stays 1 for the remaining rows, so the main
                    // text is drawn one pixel right of and below the shadow pass.
                    this.renderer.setColor(color);
                    ++lineY;
                    shift = 1;
                }

                // Styles 6 and 7 centre across offsetX plus viewWidth without the indent; other
                // styles centre at half the view width after offsetX and indent.
                if (this.style == 6 || this.style == 7) {
                    if (this.centered) {
                        lineY += this.renderer.drawFlow(g, rows[i], this.x + (this.offsetX + this.viewWidth) / 2 + shift, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                    } else {
                        lineY += this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent + shift, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                    }
                } else if (this.centered) {
                    lineY += this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent + (this.viewWidth >> 1) + shift, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                } else {
                    lineY += this.renderer.drawFlow(g, rows[i], this.x + this.offsetX + this.indent + shift, lineY, this.centered, this.fixedHeight != -1, this.fontIndex);
                }
            }
        }

        if (this.icon != null) {
            // The icon sits 2 pixels inside the right edge of the view, centred vertically; anchor
            // 20 is Graphics TOP combined with LEFT.
            i = this.x + this.offsetX + this.viewWidth - this.icon.getWidth() - 2;
            int iy = this.y + this.offsetY + ((this.viewHeight - this.icon.getHeight()) >> 1);
            this.icon.draw(g, i, iy, 20);
        }

    }

    public final String getText() {
        return this.text;
    }

    public final void setPrefix(String prefix) {
        // Does not mark the item dirty, so the new prefix shows only after the next change that
        // triggers a rewrap.
        this.prefix = prefix;
    }

    public final String getLinkTarget() {
        return this.linkTarget;
    }

    public final void setLinkTarget(String linkTarget) {
        // A non-null target switches to font 1 and rewraps; a null target keeps the current font.
        this.linkTarget = linkTarget;
        if (linkTarget != null && this.fontIndex != 1) {
            this.setFontIndex(1);
            this.updateLayout2();
        }

    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final int getBackColor() {
        return this.backColor;
    }

    public final void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public final void setIndent(int indent) {
        if (this.indent != indent) {
            this.indent = indent;
            this.dirty = true;
            this.updateLayout2();
        }

    }

    public final void setFixedLayout(boolean fixedLayout) {
        // Ignored while fixedLayoutLocked is true.
        if (!this.fixedLayoutLocked) {
            this.fixedLayout = fixedLayout;
        }

    }

    public final boolean isCentered() {
        return this.centered;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final int getValidationState() {
        return this.validationState;
    }

    public final void setValidationState(int validationState) {
        this.validationState = validationState;
    }

    /**
     * Also turns fixed layout on; passing -1 brings back the layout-driven height but leaves fixed
     * layout on.
     */
    public final void setFixedHeight(int fixedHeight) {
        this.fixedHeight = fixedHeight;
        this.fixedLayout = true;
    }

    /**
     * Marks dirty without a relayout; the rewrap happens on the next updateLayout2 or paint.
     */
    public final void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
        this.dirty = true;
    }

    public final int getContentWidth2() {
        return this.contentWidth;
    }

    public final void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * paint reads this only when the item is not selected: a disabled item takes the style colour
     * or backColor instead of its text colour.
     */
    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * When set, an auto-scrolling item keeps its normal text colour while it is not selected.
     */
    public final void setHideFocusColors(boolean hideFocusColors) {
        this.hideFocusColors = hideFocusColors;
    }
}
