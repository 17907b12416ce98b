/*
 * Edits a date as three digit groups, day (2), month (2) and year (4), held in the inherited
 * digits buffer and cursorPos, with segment tracking which group has focus. Keys go through
 * onKeyScroll. Digits are range-checked per position and written. Left and right move between
 * groups only once the current one is valid or can be padded. Up and down restore a placeholder,
 * and fire opens a native numeric TextBox for the current group. commandAction writes the TextBox
 * result back and returns to the saved screen, pausing and resuming an AppCanvas around the edit.
 * paint draws the three boxes, and pointerEvent maps a tap back to a group using the same spacing.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DateField extends NumericPinField implements CommandListener {
    private Displayable returnScreen;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox textBox;
    /**
     * Index into groupSizes of the focused group: 0 day, 1 month, 2 year. syncCursor and
     * updateSegment keep cursorPos and segment in step.
     */
    private int segment;

    public DateField(String name, String promptText, UiEventListener listener, String initialValue) {
        super(name, promptText, listener, new int[]{2, 2, 4}, initialValue);
        segment = 0;
        // Each digit cell is as wide as an "M" plus two pixels; paint and pointerEvent both space
        // the boxes with this width.
        digitWidth = UiToolkit.getInstance().measureStyled("M", Network.UNKNOWN, 0) + 2;
    }

    /**
     * Returns false once a digit is stored or focus moves to another group. It returns true for a
     * rejected digit, a blocked move, up, down and fire.
     */
    public final boolean onKeyScroll(int keyCode, int action) {
        boolean consumed = true;
        char key = NumericPinField.keyToDigit(keyCode);

        if (Character.isDigit(key)) {
            if (isChecked()) {
                FieldValidator.reset(this);
            }

            // Per-position limits: the day's first digit is 0-3, and its second digit is at most 1
            // after a 3. The month's first digit is 0-1, and its second is at most 2 after a 1.
            // The year's first digit is not 0, and a 1 there must be followed by 9.
            switch (cursorPos) {
                case 0:
                    // A day digit above 3 cannot start a two-digit day, so it is stored as "0"
                    // plus the digit and the cursor jumps to the month; for example, 5 gives "05".
                    if (key > '3') {
                        digits.setCharAt(cursorPos, '0');
                        digits.setCharAt(cursorPos + 1, key);
                        cursorPos = (cursorPos + 2) % totalDigits;
                        updateSegment();
                        return false;
                    }
                    break;

                case 1:
                    if (digits.charAt(cursorPos - 1) == '3' && key > '1') {
                        return true;
                    }
                    break;

                case 2:
                    // The same padding applies to a month digit above 1: 7 becomes "07" and the
                    // cursor moves into the year.
                    if (key > '1') {
                        digits.setCharAt(cursorPos, '0');
                        digits.setCharAt(cursorPos + 1, key);
                        cursorPos = (cursorPos + 2) % totalDigits;
                        updateSegment();
                        return false;
                    }
                    break;

                case 3:
                    if (digits.charAt(cursorPos - 1) == '1' && key > '2') {
                        return true;
                    }
                    break;

                case 4:
                    if (key < '1') {
                        return true;
                    }
                    break;

                case 5:
                    if (digits.charAt(cursorPos - 1) == '1' && key < '9') {
                        return true;
                    }
                    break;
            }

            // Accepted digit: it is written and the cursor moves on, and segment is recomputed
            // because the cursor may have crossed into the next group.
            digits.setCharAt(cursorPos, key);
            cursorPos = (cursorPos + 1) % totalDigits;
            updateSegment();
            consumed = false;
        } else if (action == Canvas.LEFT) {
            // At the first cell of a group, left leaves the group; inside a group it only steps
            // the cursor back.
            int prevCursor = segmentStart();
            if (prevCursor == cursorPos) {
                if (isSegmentValid(segment)) {
                    previousSegment();
                } else if (segment == 2 || !fixSingleDigit()) {
                    return consumed;
                } else {
                    previousSegment();
                }
                consumed = false;
            } else {
                cursorPos = (cursorPos - 1) % totalDigits;
            }
        } else if (action == Canvas.RIGHT) {
            // Right moves on only when the group is valid or a lone digit can be padded; from the
            // year it wraps to the day.
            if (isSegmentValid(segment)) {
                nextSegment();
            } else if (segment != 2 && fixSingleDigit()) {
                nextSegment();
            } else {
                return consumed;
            }
            consumed = false;
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // Up or down on a group that stays invalid rewrites it with its letter placeholder.
            if (!isSegmentValid(segment) && (segment == 2 || !fixSingleDigit())) {
                setPlaceholder(segment);
            }
        } else if (action == Canvas.FIRE) {
            showEditor();
        }

        return consumed;
    }

    private void nextSegment() {
        segment = (segment + 1) % groupSizes.length;
        syncCursor();
    }

    private void previousSegment() {
        // No wrap at the day group, unlike nextSegment.
        if (segment > 0) {
            segment = (segment - 1) % groupSizes.length;
            syncCursor();
        }
    }

    // Turns a lone first digit of a two-digit segment into "0" + digit.
    private boolean fixSingleDigit() {
        boolean fixed = false;
        int pos = segmentStart();
        char first = digits.charAt(pos);
        // Example: "3M" becomes "03". Two digits, or a non-digit in the first cell, leave the
        // group untouched and return false.
        if (Character.isDigit(first) && !Character.isDigit(digits.charAt(pos + 1))) {
            digits.setCharAt(pos, '0');
            digits.setCharAt(pos + 1, first);
            fixed = true;
        }
        return fixed;
    }

    private void setPlaceholder(int segment) {
        switch (segment) {
            case 0:
                writeText("DD");
                break;

            case 1:
                writeText("MM");
                break;

            case 2:
                writeText("YYYY");
                break;
        }
    }

    /**
     * Accepts day values up to 31, months up to 12 and years from 1900. Text that is not a number,
     * such as a placeholder, fails through the caught parse exception.
     */
    private static boolean isValid(int segment, String text) {
        try {
            int value = Integer.parseInt(text);
            switch (segment) {
                case 0:
                    if (value > 31) return false;
                    break;

                case 1:
                    if (value > 12) return false;
                    break;

                case 2:
                    if (value < 1900) return false;
                    break;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean isSegmentValid(int segment) {
        return isValid(segment, getSegmentText(segment));
    }

    /**
     * Day and month are two cells each, so the start is segment * 2: 0, 2 or 4.
     */
    private int segmentStart() {
        return segment * 2;
    }

    private String getSegmentText(int segment) {
        switch (segment) {
            case 0:
                return digits.toString().substring(0, 2);

            case 1:
                return digits.toString().substring(2, 4);

            case 2:
                return digits.toString().substring(4, 8);

            default:
                return null;
        }
    }

    private void writeText(String text) {
        // Overwrites cells from the group start; callers pass text whose length matches the group.
        int pos = segmentStart();
        for (int i = 0; i < text.length(); i++) {
            digits.setCharAt(pos, text.charAt(i));
            pos++;
        }
    }

    private void syncCursor() {
        segment = segment;
        cursorPos = segmentStart();
    }

    private void updateSegment() {
        // Maps cursorPos to a group by running totals of groupSizes: cells 0-1 are the day, 2-3
        // the month and 4-7 the year. A cursor past the last total leaves segment unchanged.
        int limit = 0;
        for (int i = 0; i < groupSizes.length; i++) {
            limit += groupSizes[i];
            if (cursorPos < limit) {
                segment = i;
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int startX;
        startX = x + offsetX;
        int startY = y + offsetY + labelItem.height + 2;
        // When isAutoScroll() is false, the cursor is snapped back to the group start on every
        // paint.
        if (isAutoScroll()) {
            resources.drawFill(g, x, startY - 2, width, fontHeight + 5, resources.selectFromArray(UiToolkit.classicColors), resources.selectFromArray(UiToolkit.nightColors));
        } else {
            syncCursor();
        }
        // The 512 bit of the elapsed time toggles the blinking highlight of the focused group.
        boolean blink = (AppCanvas.getElapsedTime() & 512) == 0;
        int pos = 0;
        for (int j = 0; j < groupSizes.length; j++) {
            int size = groupSizes[j];
            // Each box is size digit cells plus 2 pixels wide; with the 4-pixel lead-in and the
            // 6-pixel gap, each group advances size * digitWidth + 10.
            int groupWidth = size * digitWidth + 2;

            g.setColor(16777215);
            g.fillRect(startX + 1, startY + 1, groupWidth - 1, fontHeight - 1);

            int borderColor = isAutoScroll()
                ? (segment == j && blink) ? 16406528 : 6710886
                : 6710886;

            g.setColor(borderColor);
            g.drawRect(startX, startY, groupWidth, fontHeight);
            if (isAutoScroll() && segment == j && blink) {
                g.drawRect(startX - 1, startY - 1, groupWidth + 2, fontHeight + 2);
            }

            startX += 4;
            for (int k = 0; k < size; k++) {
                // Cell colors: the cursor cell gets the highlight color, digits the normal color
                // and placeholder letters a lighter one.
                if (isAutoScroll() && pos == cursorPos) {
                    resources.setColor(16406528);
                } else if (Character.isDigit(digits.charAt(pos))) {
                    resources.setColor(6710886);
                } else {
                    resources.setColor(10066329);
                }
                resources.drawChar(g, digits.charAt(pos), startX, startY);
                pos++;
                startX += digitWidth;
            }

            startX += 6;
        }
    }

    public final void pointerEvent(int x, int y, int type) {
        AppController.getInstance2().getViewManager().setFocusedItem(this);

        // Boundaries follow paint's spacing: offset1 is the right edge of the day box and offset2
        // the left edge of the year box. With digitWidth 10, taps before x + 22 pick the day, taps
        // before x + 60 the month, and the rest the year.
        int sectionWidth = digitWidth * 2;
        int dateStartX = this.x + offsetX;

        int offset1 = dateStartX + sectionWidth + 2;
        int offset2 = offset1 + sectionWidth + 18;

        if (x < offset1) {
            this.segment = 0;
        } else if (x < offset2) {
            this.segment = 1;
        } else {
            this.segment = 2;
        }
        syncCursor();

        // Type 3 also opens the editor by passing Canvas.FIRE (8) to onKeyScroll.
        if (type == 3) {
            onKeyScroll(-1, 8);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any OK-type command is accepted; a cancel falls straight through to restoring the
        // previous screen.
        if (command.getCommandType() == Command.OK) {
            String value = textBox.getString();
            int maxLen = getSegmentLength(segment);

            // Input longer than the group is cut; for example, "123" for the day becomes "12".
            if (value.length() > maxLen) {
                value = value.substring(0, maxLen);
                textBox.setString(value);
            }

            // Returning here, or on an invalid value below, leaves the TextBox showing so the
            // value can be corrected.
            if (segment == 2 && value.length() < 4) return;
            // A one-digit day or month is padded, so "7" becomes "07" and writeText fills both
            // cells.
            if ((segment == 0 || segment == 1) && value.length() == 1) {
                value = "0" + value;
            }

            if (!isValid(segment, value)) {
                return;
            }

            if (isChecked()) {
                FieldValidator.reset(this);
            }

            writeText(value);
            nextSegment();
        }

        // Restores the screen saved by showEditor and drops the TextBox; the commands are kept for
        // reuse.
        if (returnScreen instanceof AppCanvas) {
            ((AppCanvas) returnScreen).resumeGame();
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        returnScreen = null;
        textBox = null;
    }

    private void showEditor() {
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        returnScreen = display.getCurrent();

        // A group still holding letters, such as "DD", opens the TextBox empty.
        String value = getSegmentText(segment);
        UiToolkit toolkit = UiToolkit.getInstance();

        try {
            Integer.parseInt(value);
        } catch (Exception e) {
            value = null;
        }

        switch (segment) {
            case 0:
                textBox = new TextBox(toolkit.lookup("%TXT_DAY%"), value, getSegmentLength(0), TextField.NUMERIC);
                break;

            case 1:
                textBox = new TextBox(toolkit.lookup("%TXT_MONTH%"), value, getSegmentLength(1), TextField.NUMERIC);
                break;

            case 2:
                textBox = new TextBox(toolkit.lookup("%TXT_YEAR%"), value, getSegmentLength(2), TextField.NUMERIC);
                break;
        }

        // On a device reported as LG KP500 the box allows one extra character; the truncation in
        // commandAction still cuts input to the group length.
        if (AppController.getDeviceInfo().isLgKp500()) {
            textBox.setMaxSize(textBox.getMaxSize() + 1);
        }

        // Commands are created once and reused by later edits.
        if (okCommand == null) {
            okCommand = new Command(toolkit.lookup("%TXT_OK%"), Command.OK, 1);
        }

        if (cancelCommand == null) {
            cancelCommand = new Command(toolkit.lookup("%TXT_CANCEL%"), Command.CANCEL, 2);
        }

        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);

        // Pauses an AppCanvas underneath; commandAction resumes it.
        if (returnScreen instanceof AppCanvas) {
            ((AppCanvas) returnScreen).pauseGame();
        }
    }

    private int getSegmentLength(int segment) {
        return groupSizes[segment];
    }
}
