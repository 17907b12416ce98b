/*
 * Edits a fixed-length digit code shown as boxed cells split into groups, with a label above and
 * an optional hint below. The constructor sums groupSizes into digitCount and seeds the digit
 * buffer; handleKey overwrites the cell at the cursor and moves the cursor cyclically; paint draws
 * each cell from the buffer and cursor position. setWidth and layoutChildren size the widget
 * around the label, one row of cells and the hint, while setIndex and setTitle2 switch the
 * background and hint.
 */
package unnamed;

import com.ralnerex.messenger.TextSettings;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;

public class DigitField extends StyledWidget implements ContactView {
    /**
     * Total number of cells, the sum of groupSizes, e.g. {3, 3} gives 6.
     */
    protected int digitCount;
    protected final int[] groupSizes;
    protected final StringBuffer digits;
    protected final TextItem label;
    private TextItem hintLabel;
    private boolean active;
    protected int cursor = 0;
    protected final int cellHeight;
    protected int cellWidth;

    public DigitField(String id, String label, EventHandler listener, int[] groupSizes, String initialDigits) {
        super(id, listener);
        this.groupSizes = groupSizes;
        int i = 0;
        while (i < groupSizes.length) {
            this.digitCount += groupSizes[i];
            i++;
        }
        this.digits = new StringBuffer(this.digitCount);
        // initialDigits must hold at least digitCount characters, because handleKey and paint
        // index the buffer at every cell position; non-digit characters act as empty cells drawn
        // in another colour.
        this.digits.append(initialDigits);
        this.cellHeight = UiManager.getInstance().getLineHeight(0);
        // Each cell is the width of a "0" glyph plus 6 pixels of padding.
        this.cellWidth = 6 + UiManager.getInstance().measureText("0", TextSettings.measureFlag, 0);
        setStyle(0);
        setFocusable(true);
        this.offsetX = 4;
        this.offsetY = 2;
        this.label = new TextItem("", label, null);
        this.label.setTextColor(6710886);
        this.label.setFontIndex(1);
        this.label.setFocusable(false);
        this.label.offsetX = 0;
        addChild(this.label);
    }

    @Override
    public final void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        // The height stacks the label, the cell row with 5 pixels of spacing, the hint plus 2
        // pixels when present, and 4 more pixels beneath.
        int digitFieldHeight = this.label.y + this.label.height;
        this.viewportHeight = digitFieldHeight + (this.cellHeight + 5);
        if (this.hintLabel != null) {
            this.viewportHeight += this.hintLabel.height + 2;
        }
        this.height = this.viewportHeight + 4;
    }

    @Override
    public final void layoutChildren() {
        super.layoutChildren();
        if (this.hintLabel != null) {
            // The hint goes just below the cell row, at the same offset setWidth reserves for it.
            this.hintLabel.y = (this.label.y + this.label.height) + 5 + this.cellHeight;
        }
    }

    @Override 
    protected boolean handleKey(int commandId, int keyCode) {
        char digitChar = toDigitChar(commandId);
        if (Character.isDigit(digitChar)) {
            if (this.active) {
                // Typing while the field is open removes it from SignupValidator's pending set
                // before the digit is stored.
                SignupValidator.removePending(this);
            }
            this.digits.setCharAt(this.cursor, digitChar);
            // The cursor wraps, e.g. with 6 cells a digit typed at position 5 moves the cursor
            // back to 0.
            this.cursor = (this.cursor + 1) % this.digitCount;
            return false;
        }
        // Key code 2 steps back and 5 steps forward, both wrapping; handled keys return false and
        // all others true.
        if (keyCode == 2) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.digitCount - 1;
                return false;
            }
            return false;
        }
        if (keyCode == 5) {
            this.cursor = (this.cursor + 1) % this.digitCount;
            return false;
        }
        return true;
    }

    /**
     * Command ids 48 to 57 are the characters '0' to '9' and map to themselves; any other id gives
     * 'a', which Character.isDigit rejects in handleKey.
     */
    static char toDigitChar(int commandId) {
        int code = 97;
        switch (commandId) {
            case 48:
                code = 48;
                break;
            case 49:
                code = 49;
                break;
            case 50:
                code = 50;
                break;
            case 51:
                code = 51;
                break;
            case 52:
                code = 52;
                break;
            case 53:
                code = 53;
                break;
            case 54:
                code = 54;
                break;
            case 55:
                code = 55;
                break;
            case 56:
                code = 56;
                break;
            case 57:
                code = 57;
                break;
        }
        return (char) code;
    }

    @Override
    protected void paint(Graphics g) {
        super.paint(g);
        // DateInputScreen instances skip the cell drawing and keep only what super.paint draws.
        if (!(this instanceof DateInputScreen)) {
            int cx = this.x + this.offsetX;
            int cy = (this.y + this.offsetY) + this.label.height + 2;
            if (isAutoScroll()) {
                UiManager.fillGradient(g, this.x, cy - 2, this.width, this.cellHeight + 5, this.theme.selectColor(UiManager.normalColors), this.theme.selectColor(UiManager.highlightColors));
            }
            UiManager ui = UiManager.getInstance();
            // blink phase of the cursor highlight
            boolean focused = (AppCore.currentTime() & 512) == 0;
            int i = 0;
            for (int group = 0; group < this.groupSizes.length; group++) {
                // A short dash between groups sits 6 to 3 pixels left of the group's first cell at
                // mid-height; cells advance by cellWidth + 3 and groups by 6 more, e.g. cellWidth
                // 12 and groups {3, 3} put cells at offsets 0, 15, 30, 51, 66, 81.
                if (group > 0) {
                    g.setColor(10066329);
                    g.drawLine(cx - 6, this.cellHeight / 2 + cy, cx - 3, (this.cellHeight / 2) + cy);
                }
                for (int cell = 0; cell < this.groupSizes[group]; cell++) {
                    g.setColor(16777215);
                    g.fillRect(cx + 1, cy + 1, this.cellWidth - 1, this.cellHeight - 1);
                    if (!isAutoScroll()) {
                        g.setColor(6710886);
                    } else {
                        g.setColor(i == this.cursor && focused ? 16406528 : 6710886);
                    }
                    g.drawRect(cx, cy, this.cellWidth, this.cellHeight);
                    // The outer rectangle thickens the cursor cell's border during the visible
                    // blink phase.
                    if (isAutoScroll() && i == this.cursor && focused) {
                        g.drawRect(cx - 1, cy - 1, this.cellWidth + 2, this.cellHeight + 2);
                    }
                    if (Character.isDigit(this.digits.charAt(i))) {
                        ui.setPaintColor(6710886);
                    } else {
                        ui.setPaintColor(10066329);
                    }
                    ui.drawChar(g, this.digits.charAt(i), cx + 3, cy);
                    cx += this.cellWidth + 3;
                    i++;
                }
                cx += 6;
            }
        }
    }

    public final int getCount() {
        return this.label.getMode();
    }

    /**
     * Mode 1 turns the background on; any other mode turns it off and removes the hint.
     */
    public final void setIndex(int iconIndex) {
        this.label.setMode(iconIndex);
        switch (iconIndex) {
            case 1:
                setPaintBackground(true);
                return;
            default:
                setPaintBackground(false);
                setTitle2(null);
                return;
        }
    }

    public final boolean isOpen() {
        return this.active;
    }

    public final void setOpen(boolean open) {
        this.active = open;
    }

    public final void setTitle2(String title2) {
        // A null or empty text removes the hint; after any change the container from
        // getProgressBar(), when present, re-lays out its children.
        if (title2 == null || title2.length() <= 0) {
            if (this.hintLabel != null) {
                removeChild(this.hintLabel);
                this.hintLabel = null;
                if (getProgressBar() != null) {
                    getProgressBar().layoutChildren();
                    return;
                }
                return;
            }
            return;
        }
        if (this.hintLabel == null) {
            this.hintLabel = new TextItem("", title2, this.listener);
            this.hintLabel.setFocusable(false);
            this.hintLabel.setTextColor(10357519);
            this.hintLabel.setFontIndex(1);
            this.hintLabel.offsetX = 4;
            addChild(this.hintLabel);
        } else {
            this.hintLabel.setText(title2);
        }
        if (getProgressBar() != null) {
            getProgressBar().layoutChildren();
        }
    }
}
