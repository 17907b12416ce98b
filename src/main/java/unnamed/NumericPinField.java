/*
 * Implements a PIN entry field made of fixed-size digit groups, drawn as one box per digit under a
 * grey label. Digits are kept in a StringBuffer without separators, and a single cursor across all
 * digits wraps at both ends. Digit keys overwrite the character under the cursor and advance it.
 * The label item holds the validation state, and setError adds, updates or removes a red hint line
 * below the boxes, which setWidth and layoutChildren take into account.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

public class NumericPinField extends StyledPanel implements ValidatedField {

    private TextItem2 hintItem;
    protected final TextItem2 labelItem;

    /** 
     * number of digits within each group of pin
     */
    protected final int[] groupSizes;

    /** number of digits */
    protected int totalDigits;

    /** digits without whitespaces */
    protected final StringBuffer digits;

    /** font height */
    protected final int fontHeight;

    protected int digitWidth;

    /** cursor accross all digits */
    protected int cursorPos = 0;

    private boolean editing;

    public NumericPinField(String name, String label, UiEventListener controller, int[] groupSizes, String buffer) {
        super(name, controller, UiToolkit.getInstance());
        // totalDigits is the sum of the group sizes, so {4, 4} gives 8. The initial buffer must
        // hold at least that many characters, because painting and key entry index it up to
        // totalDigits - 1.
        this.groupSizes = groupSizes;
        // calculate number of digits in total
        for(int i = 0; i < this.groupSizes.length; i++) {
            totalDigits += this.groupSizes[i];
        }

        digits = new StringBuffer(totalDigits);
        digits.append(buffer);

        fontHeight = UiToolkit.getInstance().getLineHeight(0);
        // Each box is the width of a "0" plus 6 pixels.
        digitWidth = UiToolkit.getInstance().measureStyled("0", Network.UNKNOWN, 0) + 6;
        setStyle(0);
        setFocusable(true);
        offsetX = 4;
        offsetY = 2;

        labelItem = new TextItem2("", label, null, UiToolkit.getInstance());
        labelItem.setTextColor(0x666666);
        labelItem.setFontIndex(1);
        labelItem.setFocusable(false);
        labelItem.offsetX = 0;
        addChild(labelItem);
    }

    public final void setWidth(int value) {
        super.setWidth(value);
        layoutChildren();

        // Height is the label bottom plus one digit row and 5 pixels, plus the hint and 2 pixels
        // when one is shown. Example: label y 2 and height 14 with font height 16 gives 37; a
        // 14-pixel hint makes it 53, so height is 57.
        viewHeight = labelItem.y + labelItem.height + fontHeight + 5;

        if(hintItem != null) {
            viewHeight += hintItem.height + 2;
        }

        height = viewHeight + 4;
    }

    public final void layoutChildren() {
        super.layoutChildren();

        if(hintItem != null) {
            // Places the hint directly under the digit row, using the same offset as setWidth.
            hintItem.y = labelItem.y + labelItem.height + fontHeight + 5;
        }
    }

    /**
     * Returns false when the key was consumed and true to let others handle it.
     */
    public boolean onKeyScroll(int keyCode, int action) {
        char num = keyToDigit(keyCode);

        if(Character.isDigit(num)) {
            if(isChecked()) {
                // clear error if field is filled again
                FieldValidator.reset(this);
            }
            
            // replace at current cursor
            digits.setCharAt(cursorPos, num);
            // The cursor wraps: with 8 digits, entering a digit at position 7 moves it to 0, and
            // LEFT at 0 moves it to 7.
            cursorPos = (cursorPos + 1) % totalDigits;
            return false;
        }
        else if(action == Canvas.LEFT) {
            cursorPos = (cursorPos - 1 < 0) ? totalDigits - 1 : cursorPos - 1;
            return false;
        }
        else if(action == Canvas.RIGHT) {
            cursorPos = (cursorPos + 1) % totalDigits;
            return false;
        }

        return true;
    }

    static char keyToDigit(int keyCode) {
        // 'a' marks an unmapped key, so the caller's Character.isDigit test fails.
        char num='a';
        // The letter keys form the block r t y, f g h, v b n with m for 0, laying a phone keypad
        // over a QWERTY keyboard.
        switch (keyCode) {
        // phone keyboard
        case Canvas.KEY_NUM0:
            num = '0';
            break;

        case Canvas.KEY_NUM1:
            num = '1';
            break;

        case Canvas.KEY_NUM2:
            num = '2';
            break;

        case Canvas.KEY_NUM3:
            num = '3';
            break;

        case Canvas.KEY_NUM4:
            num = '4';
            break;

        case Canvas.KEY_NUM5:
            num = '5';
            break;

        case Canvas.KEY_NUM6:
            num = '6';
            break;

        case Canvas.KEY_NUM7:
            num = '7';
            break;

        case Canvas.KEY_NUM8:
            num = '8';
            break;

        case Canvas.KEY_NUM9:
            num = '9';
            break;

        // letter keys mapped to digits
        case 'y':
            num = '3';
            break;

        case 'r':
            num = '1';
            break;

        case 'f':
            num = '4';
            break;

        case 'g':
            num = '5';
            break;

        case 't':
            num = '2';
            break;

        case 'h':
            num = '6';
            break;

        case 'v':
            num = '7';
            break;

        case 'b':
            num = '8';
            break;

        case 'n':
            num = '9';
            break;

        case 'm':
            num = '0';
            break;
        }

        return num;
    }

    public void paint(Graphics g) {
        super.paint(g);

        // For DateField instances only the panel is drawn and the pin boxes are skipped.
        if(this instanceof DateField) {
            return;
        }

        // pin box coordinates
        int bx = this.x + this.offsetX;
        int by = this.y + this.offsetY + labelItem.height + 2;

        // The highlight band behind the boxes and the cursor marking are drawn only while
        // auto-scroll is on.
        if(isAutoScroll()) {
            resources.drawFill(g,
                                      x,
                                      by - 2,
                                      this.width,
                                      this.fontHeight + 5,
                                      resources.selectFromArray(UiToolkit.classicColors),
                                      resources.selectFromArray(UiToolkit.nightColors));
        }

        // The cursor blinks: bit 0x200 of the elapsed time flips every 512 units.
        boolean blink = ((AppCanvas.getElapsedTime() & 0x200) == 0);
        int pos = 0;
        for(int i = 0; i < this.groupSizes.length; i++) {
            if(i > 0) {
                // draw delimiter
                g.setColor(0x999999);
                // After a group, bx has moved 3 + 6 pixels past the last box, so the delimiter
                // sits in the 9-pixel gap between groups.
                g.drawLine(bx - 6, by + this.fontHeight/2, bx - 3, by + this.fontHeight/2);
            }

            for(int j = 0; j < this.groupSizes[i]; j++) {
                g.setColor(0xffffff);
                g.fillRect(bx + 1, by + 1, this.digitWidth - 1, this.fontHeight - 1);

                int boxColor = 0x666666;
                if(isAutoScroll()) {
                    boxColor = pos == cursorPos && blink ? 0xfa5800 : 0x666666;
                }

                g.setColor(boxColor);
                g.drawRect(bx, by, this.digitWidth, this.fontHeight);

                if(isAutoScroll() && pos == cursorPos && blink) {
                    g.drawRect(bx - 1, by - 1, this.digitWidth + 2, this.fontHeight + 2);
                }

                // Entered digits are drawn darker than placeholder characters.
                if(Character.isDigit(this.digits.charAt(pos))) {
                    resources.setColor(0x666666);
                }
                else {
                    resources.setColor(0x999999);
                }

                resources.drawChar(g, this.digits.charAt(pos), bx + 3, by);
                ++pos;
                bx += this.digitWidth + 3;
            }

            bx += 6;
        }
    }

    public final int getState() {
        return labelItem.getValidationState();
    }

    public final void setState(int newState) {
        labelItem.setValidationState(newState);

        // State 1 marks the field filled; every other state clears the filled mark and the error
        // hint.
        if(newState == 1) {
            this.setFilled(true);
        }
        else if(newState == 2) {
            this.setFilled(false);
            this.setError(null);
        }
        else if(newState == 3) {
            this.setFilled(false);
            this.setError(null);
        }
        else {
            this.setFilled(false);
            this.setError(null);
        }
    }

    public final boolean isChecked() {
        return editing;
    }

    public final void setChecked(boolean checked) {
        editing = checked;
    }

    public final void setError(String text) {
        // A non-empty text creates the hint on first use and reuses it afterwards; null or empty
        // text removes it. Either way the enclosing component is laid out again so the height
        // change takes effect.
        if(text != null && text.length() > 0) {
            if(hintItem == null) {
                hintItem = new TextItem2("", text, listener, UiToolkit.getInstance());
                hintItem.setFocusable(false);
                hintItem.setTextColor(0x9e0b0f);
                hintItem.setFontIndex(1);
                hintItem.offsetX = 4;
                addChild(hintItem);
            }
            else {
                hintItem.setText(text);
            }

            if(this.getComponent() != null) {
                this.getComponent().layoutChildren();
            }
        }
        else if(hintItem != null) {
            removeChild(hintItem);
            hintItem = null;
            if(this.getComponent() != null) {
                this.getComponent().layoutChildren();
            }
        }
    }
}
