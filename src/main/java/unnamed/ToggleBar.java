/*
 * A two-cell selector that shows two text options side by side, one of them selected. Each row of
 * cells holds an option's text, its cached parsed words and their pixel width. setOption and
 * setSingleOption clear that cache, and layoutChildren refills it, wrapping text that is too wide
 * for its share of the screen. Key codes 2 and 5 and taps move the selection. Key code 8, or
 * pointer type 3, sends a type 1 event carrying the selected index. paint chooses the cell
 * highlight, borders and text colours from the selection and focus state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiToolkit;

public final class ToggleBar extends StyledPanel {

    private int fontIndex = 0;

    /**
     * Selected index of the two options.
     */
    private int selectedIndex = 0;
    
    /**
     * Text color.
     */
    private int textColor = 0x666666;

    /**
     * Highlighted text color.
     */
    private int highlightColor = 0xFFFFFF;

    private boolean centered = true;
    
    private boolean showBorder = true;
    
    /**
     * Background gradient colors; when set, only the selected option is highlighted.
     */
    private int[] overlayRgb;

    /**
     * Row i holds the text at 0, the parsed words at 1 and an Integer width at 2; a null at 1
     * means the cell still needs measuring.
     */
    private final Object[][] cells;
    
    private boolean selectable = true;
    
    public ToggleBar(final String id, final String text1, final String text2, final UiEventListener listener) {
        super(id, listener, UiToolkit.getInstance());
        cells = new Object[2][3];
        cells[0][0] = text1;
        cells[1][0] = text2;
    }
    
    /**
     * If selectable is false the selected option gets no highlighted cell.
     */
    public final void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }
    
    /**
     * Set overlay values.
     * @param rgb1 first gradient color
     * @param rgb2 second gradient color
     */
    public final void setOverlay(final int rgb1, final int rgb2) {
        synchronized (this) {
            if (overlayRgb == null) {
                this.overlayRgb = new int[2];
            }
            overlayRgb[0] = rgb1;
            overlayRgb[1] = rgb2;
        }
    }
    
    public final void setShowBorder(final boolean showBorder) {
        this.showBorder = showBorder;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setFirstOption(final String text) {
        setOption(0, text);
    }

    public final void setSecondOption(final String text) {
        setOption(1, text);
    }

    /**
     * Clearing both cached entries makes the next layoutChildren parse and measure the new text.
     */
    protected final void setOption(final int index, final String text) {
        this.cells[index][0] = text;
        this.cells[index][1] = null;
        this.cells[index][2] = null;
        layoutChildren();
    }

    protected final void scrollIntoView() {
        super.scrollIntoView();
        // Coming into view always resets the selection to the first option.
        setSelected(0);
    }

    public final void setWidth(final int w) {
        super.setWidth(w);
        layoutChildren();
    }

    public final void layoutChildren() {
        super.layoutChildren();
        final UiToolkit tk = UiToolkit.getInstance();
        // Each cell's text may use the screen width minus sharedBaselines[fontIndex], split
        // between the cells: at width 240 with a value of 10, that is 115.
        final int maxLineWidth = (AppCanvas.getScreenWidth() - UiToolkit.sharedBaselines[fontIndex]) / getCellCount();
        final int cells = getCellCount();
        for (int i = 0; i < cells; i++) {
            // Only cells with no cached words are measured, so a cell keeps its words and width
            // until setOption or setSingleOption clears them.
            if (this.cells[i][1] == null) {
                String text = (String) this.cells[i][0];
                if (text != null && text.length() > 0) {
                    Object[] words = new StringParser(text, Network.UNKNOWN).parseAll(true);
                    int lineWidth = tk.totalWidth(words, fontIndex); 
                    // Text containing the sequence `i keeps its original parse even when it is too
                    // wide; other text is re-laid out to maxLineWidth and measured again.
                    if (lineWidth > maxLineWidth && text.indexOf("`i") == -1) {
                        // too wide: wrap the text
                        words = StringParser.layout(fontIndex, tk, maxLineWidth, text);
                        lineWidth = tk.totalWidth(words, fontIndex); 
                    }
                    this.cells[i][1] = words;
                    this.cells[i][2] = new Integer(lineWidth);
                }
            }
        }
        // Height is one and a half times the line height plus 2, in integers: a line height of 16
        // gives contentHeight 18 and height 27.
        contentHeight = tk.getLineHeight(fontIndex) + 2;
        height = viewHeight = contentHeight + contentHeight / 2;
    }
    
    /**
     * Replaces only the first option and re-lays out.
     */
    final void setSingleOption(String string) {
        this.cells[0][0] = string;
        this.cells[0][1] = null;
        this.cells[0][2] = null;
        layoutChildren();
    }

    public final void setFontIndex(final int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public final void setTextColor(final int textColor) {
        this.textColor = textColor;
    }
    
    public final void setHighlightColor(final int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * @param index index of the selected option
     */
    private void setSelected(final int index) {
        if (this.selectedIndex != index) {
            this.selectedIndex = index;
        }
    }

    /**
     * @return index of the selected option
     */
    public final int getSelected() {
        return selectedIndex;
    }

    private int getCellCount() {
        return cells.length;
    }

    public final void pointerEvent(final int x, final int y, final int pointer) {
        if (pointer == 3) {
            onKeyScroll(-1, 8);
        }
        else if (pointer == 1) {
            // A tap in the left half selects option 0 and one in the right half option 1; the bar
            // then takes focus through the view manager.
            if (x <= getWidth() / 2) {
                setSelected(0);
            }
            else {
                setSelected(1);
            }
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        }
    }

    public final boolean onKeyScroll(final int type, final int code) {
        int next = selectedIndex;
        //focus right
        if (code == 5) {
            next++;
            if (next > getCellCount() - 1) {
                setSelected(0);
                return true;
            }
            else {
                setSelected(next);
                return false;
            }
        }
        //focus left
        else if (code == 2) {
            // Moving left from the first option wraps to the last and always returns false.
            --next;
            if (next <= -1) {
                next = getCellCount() - 1;
            }
            setSelected(next);
            return false;
        }
        //click
        else if (code == 8 && listener != null) {
            listener.handleEvent(new UiEvent(this, 1, new Integer(selectedIndex)));
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        final boolean autoScroll = isAutoScroll();
        //draw background
        if (overlayRgb != null) {
            resources.drawFill(g, this.x, this.y, this.width, this.height, overlayRgb[0], overlayRgb[1]);
        }
        else if (autoScroll && !selectable && !isSelected() && !getComponent().isSelected()) {
            resources.drawFill(g, x, y, width, height, resources.selectFromArray(UiToolkit.classicColors), resources.selectFromArray(UiToolkit.nightColors));
        }

        int padding = 2;
        final int cells = getCellCount();
        // Cells split the width evenly. startX begins at 0 and is reset to (i + 1) * cellw after
        // each cell, so the text offsets added below never carry over to the next cell.
        final int cellw = getWidth() / cells;
        int startX = 0;
        
        // Text is drawn from a point 2 pixels below the vertical middle of the bar.
        final int startY = getY() + this.height / 2 + padding;
        
        for (int i = 0; i < cells; i++) {
            // The selected cell gets a filled block, with an optional border, only while
            // auto-scrolling and selectable; other cells get just a fixed-colour border when
            // showBorder is set.
            if (autoScroll && i == selectedIndex && selectable) {
                g.setColor(resources.selectFromArray(UiToolkit.deepColors));
                g.fillRect(startX - padding, this.y, cellw, this.height);
                if (showBorder) {
                    g.setColor(resources.selectFromArray(UiToolkit.nightColors));
                    g.drawRect(startX - padding, this.y, cellw, this.height - 1);
                }
            }
            else if (showBorder){
                g.setColor(0xb3b3b3);
                g.drawRect(startX - padding, this.y, cellw, this.height - 1);
            }
            
            final Object[] words = (Object[]) this.cells[i][1];
            if (words != null) {
                final int lineWidth = ((Integer) this.cells[i][2]).intValue();
                if (centered) {
                    // Centring example: a cellw of 120 and a lineWidth of 50 move the text 35
                    // pixels in. When not centred, cell 0 is left-aligned and cell 1
                    // right-aligned, each with 2 pixels of padding.
                    startX += cellw / 2 - lineWidth / 2;
                }
                else {
                    switch (i) {
                    case 0:
                        //left part
                        startX += padding;
                        break;
                    case 1:
                        //right part
                        startX += cellw - lineWidth - padding;
                        break;
                    }
                }
                
                // The highlight colour is used when neither the bar nor its parent is selected,
                // either of them auto-scrolls, and there is no overlay or this is the selected
                // cell; otherwise textColor is used.
                final boolean label = !isSelected() && !getComponent().isSelected() && (autoScroll || getComponent().isAutoScroll()) && (overlayRgb == null || i == selectedIndex);
                if (label) {
                    resources.setColor(highlightColor);
                }
                else {
                    resources.setColor(textColor);
                }
                resources.drawFlow(g, words, startX, startY, false, true, fontIndex);
            }
            startX = (i + 1) * cellw;
        }
    }
}
