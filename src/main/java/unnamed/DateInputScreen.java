/*
 * Edits a date as eight characters in DigitField's digit buffer, split into day, month and year
 * groups of 2, 2 and 4. The cursor indexes the buffer and fieldIndex names the group it lies in.
 * handleKey writes typed digits under per-position rules and moves between groups on navigation
 * codes. On code 8 it swaps the screen to a numeric TextBox for the current group, and
 * commandAction checks that entry, writes it back and restores the earlier screen. Because the
 * first two groups are two wide, each group starts at fieldIndex * 2, which syncCursor, fillField
 * and padFieldBeforeDigit all rely on.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class DateInputScreen extends DigitField implements CommandListener {
    /**
     * Native editor shown for one group after code 8; commandAction clears it once it restores the
     * earlier screen.
     */
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Screen that was current when the TextBox opened; commandAction shows it again.
     */
    private Displayable previousDisplayable;
    /**
     * Group under the cursor (0 day, 1 month, 2 year); handleKey's branches and paint's highlight
     * both read it.
     */
    private int fieldIndex;

    public DateInputScreen(final String s, final String s2, final EventHandler eventHandler, final String s3) {
        // Group widths 2, 2 and 4 give an eight-position buffer laid out as DD, MM and YYYY.
        super(s, s2, eventHandler, new int[] { 2, 2, 4 }, s3);
        this.fieldIndex = 0;
        // Every cell is as wide as an M plus two pixels, so paint and pointerEvent place digits on
        // a fixed grid.
        this.cellWidth = UiManager.getInstance().measureText("M", Network.UNKNOWN, 0) + 2;
    }

    @Override
    protected final boolean handleKey(final int n, final int n2) {
        final char digitChar;
        // A key that maps to a digit is written at cursor, but the switch first refuses, by
        // returning true without writing, any digit that no valid day, month or year can have at
        // that position.
        if (Character.isDigit(digitChar = this.toDigitChar(n))) {
            if (this.isOpen()) {
                SignupValidator.removePending(this);
            }
            switch (this.cursor) {
                case 0: {
                    // no day starts with a digit above 3, so it becomes the second digit
                    if (digitChar > '3') {
                        // Typing 5 here stores 05 and moves the cursor to 2, the first month
                        // position.
                        this.digits.setCharAt(this.cursor, '0');
                        this.digits.setCharAt(this.cursor + 1, digitChar);
                        this.cursor = (this.cursor + 2) % this.digitCount;
                        this.updateFieldIndex();
                        return false;
                    }
                    break;
                }
                case 1: {
                    // After a leading 3 only 0 or 1 may follow, so days 32 to 39 are refused.
                    if (this.digits.charAt(this.cursor - 1) == '3' && digitChar > '1') {
                        return true;
                    }
                    break;
                }
                case 2: {
                    // Months start with 0 or 1, so typing 4 stores 04 and jumps to position 4, the
                    // start of the year.
                    if (digitChar > '1') {
                        this.digits.setCharAt(this.cursor, '0');
                        this.digits.setCharAt(this.cursor + 1, digitChar);
                        this.cursor = (this.cursor + 2) % this.digitCount;
                        this.updateFieldIndex();
                        return false;
                    }
                    break;
                }
                case 3: {
                    // After a leading 1 only 0 to 2 may follow, so months 13 to 19 are refused.
                    if (this.digits.charAt(this.cursor - 1) == '1' && digitChar > '2') {
                        return true;
                    }
                    break;
                }
                case 4: {
                    // A year may not start with 0.
                    if (digitChar < '1') {
                        return true;
                    }
                    break;
                }
                case 5: {
                    // After a leading 1 only 9 is accepted, so 10xx to 18xx cannot be typed while
                    // 19xx and 2xxx can.
                    if (this.digits.charAt(this.cursor - 1) == '1' && digitChar < '9') {
                        return true;
                    }
                    break;
                }
            }
            // Accepted digits overwrite in place; the cursor wraps from position 7 to 0, and
            // updateFieldIndex moves fieldIndex to the group that now holds it.
            this.digits.setCharAt(this.cursor, digitChar);
            this.cursor = (this.cursor + 1) % this.digitCount;
            this.updateFieldIndex();
            return false;
        }
        // Code 2 at the start of a group moves to the previous group when the group holds a value
        // isValidPart accepts, or after a lone day or month digit has been padded; inside a group
        // it steps the cursor back one place.
        if (n2 == 2) {
            if (this.fieldIndex << 1 == this.cursor) {
                if (this.isFieldInvalid(this.fieldIndex)) {
                    this.previousField();
                    return false;
                }
                if (this.fieldIndex != 2 && this.padFieldBeforeDigit(this.fieldIndex)) {
                    this.previousField();
                    return false;
                }
            }
            else {
                this.cursor = (this.cursor - 1) % this.digitCount;
            }
        }
        else if (n2 != 5) {
            if (n2 != 1 && n2 != 6) {
                if (n2 == 8) {
                    final DateInputScreen dateInputScreen = this;
                    final Display display = Display.getDisplay(AppMIDlet.getInstance());
                    dateInputScreen.previousDisplayable = display.getCurrent();
                    // Pre-fill the editor with the group's current number; placeholder letters
                    // fail parseInt, so the box then opens empty.
                    String s = dateInputScreen.getValue(dateInputScreen.fieldIndex);
                    final UiManager instance;
                    final String string = (instance = UiManager.getInstance()).getSetting("device");
                    // With a device setting of lg_kp500 the box allows one character more than the
                    // group width; commandAction trims text back to the width.
                    final boolean b = "lg_kp500".equals(((string == null) ? "" : string).toLowerCase());
                    try {
                        Integer.parseInt(s);
                    }
                    catch (Exception ex) {
                        s = null;
                    }
                    switch (dateInputScreen.fieldIndex) {
                        case 0: {
                            // Constraint 2 is TextField.NUMERIC and the maximum size is the group
                            // width.
                            dateInputScreen.textBox = new TextBox(instance.localize("%TXT_DAY%"), s, dateInputScreen.groupSizes[0], 2);
                            break;
                        }
                        case 1: {
                            dateInputScreen.textBox = new TextBox(instance.localize("%TXT_MONTH%"), s, dateInputScreen.groupSizes[1], 2);
                            break;
                        }
                        case 2: {
                            dateInputScreen.textBox = new TextBox(instance.localize("%TXT_YEAR%"), s, dateInputScreen.groupSizes[2], 2);
                            break;
                        }
                    }
                    if (b) {
                        dateInputScreen.textBox.setMaxSize(dateInputScreen.textBox.getMaxSize() + 1);
                    }
                    // Command types 4 and 3 are OK and CANCEL; each is built once and reused on
                    // later openings.
                    dateInputScreen.okCommand = ((dateInputScreen.okCommand == null) ? new Command(instance.localize("%TXT_OK%"), 4, 1) : dateInputScreen.okCommand);
                    dateInputScreen.cancelCommand = ((dateInputScreen.cancelCommand == null) ? new Command(instance.localize("%TXT_CANCEL%"), 3, 2) : dateInputScreen.cancelCommand);
                    dateInputScreen.textBox.addCommand(dateInputScreen.okCommand);
                    dateInputScreen.textBox.addCommand(dateInputScreen.cancelCommand);
                    // This field receives the TextBox's commands, so commandAction is what returns
                    // to previousDisplayable.
                    dateInputScreen.textBox.setCommandListener(dateInputScreen);
                    display.setCurrent(dateInputScreen.textBox);
                }
            }
            else if (!this.isFieldInvalid(this.fieldIndex) && (this.fieldIndex == 2 || !this.padFieldBeforeDigit(n))) {
                switch (this.fieldIndex) {
                    case 0: {
                        this.fillField(0, "DD");
                        break;
                    }
                    case 1: {
                        this.fillField(1, "MM");
                        break;
                    }
                    case 2: {
                        this.fillField(2, "YYYY");
                        break;
                    }
                }
            }
        }
        else if (this.isFieldInvalid(this.fieldIndex)) {
            this.nextField();
            return false;
        }
        else if (this.fieldIndex != 2 && this.padFieldBeforeDigit(this.fieldIndex)) {
            this.nextField();
            return false;
        }
        // Reached for refused digits and for navigation that did not change group.
        return true;
    }

    /**
     * Moves to the next group and puts the cursor on its first position; from the year it wraps to
     * the day.
     */
    private void nextField() {
        this.fieldIndex = (this.fieldIndex + 1) % this.groupSizes.length;
        this.syncCursor();
    }

    /**
     * Moves back a group; on the day group nothing changes, so there is no wrap.
     */
    private void previousField() {
        if (this.fieldIndex > 0) {
            this.fieldIndex = (this.fieldIndex - 1) % this.groupSizes.length;
            this.syncCursor();
        }
    }

    /**
     * Turns a group holding one digit followed by a non-digit, such as 3M, into 03 and returns
     * true; any other content is left alone and false is returned. It reads fieldIndex, not its
     * argument.
     */
    private boolean padFieldBeforeDigit(final int n) {
        final int n2;
        final char digit;
        boolean b = Character.isDigit(digit = this.digits.charAt(n2 = this.fieldIndex << 1)) && !Character.isDigit(this.digits.charAt(n2 + 1));
        if (b) {
            this.digits.setCharAt(n2, '0');
            this.digits.setCharAt(n2 + 1, digit);
            b = true;
        }
        return b;
    }

    /**
     * Parses a group and range-checks it: day at most 31, month at most 12, year at least 1900.
     * Placeholder letters make parseInt throw, which gives false.
     */
    private static boolean isValidPart(final int n, final String s) {
        try {
            final int int1 = Integer.parseInt(s);
            switch (n) {
                case 0: {
                    if (int1 > 31) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    if (int1 > 12) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    if (int1 < 1900) {
                        return false;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns isValidPart's result for the group, so it is true when the group holds an acceptable
     * number.
     */
    private boolean isFieldInvalid(final int n) {
        final String value = this.getValue(n);
        return isValidPart(n, value);
    }

    /**
     * Cuts group n from the buffer at offsets 0-2, 2-4 and 4-8; any other index gives null.
     */
    private String getValue(final int n) {
        switch (n) {
            case 0: {
                return this.digits.toString().substring(0, 2);
            }
            case 1: {
                return this.digits.toString().substring(2, 4);
            }
            case 2: {
                return this.digits.toString().substring(4, 8);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Copies s over the buffer from the current group's first position, one character per
     * position; the first argument is not read.
     */
    private void fillField(final int n, final String s) {
        for (int i = 0, n2 = this.fieldIndex << 1; i < s.length(); ++i, ++n2) {
            this.digits.setCharAt(n2, s.charAt(i));
        }
    }

    private void syncCursor() {
        this.cursor = this.fieldIndex << 1;
    }

    /**
     * Finds the group whose running width total first exceeds cursor; with widths 2, 2 and 4 the
     * totals are 2, 4 and 8, so cursor 5 gives group 2. A cursor of 8 or more leaves fieldIndex
     * unchanged.
     */
    private void updateFieldIndex() {
        int n = 0;
        for (int i = 0; i < this.groupSizes.length; ++i) {
            n += this.groupSizes[i];
            if (this.cursor < n) {
                this.fieldIndex = i;
                return;
            }
        }
    }

    @Override
    protected final void paint(final Graphics graphics) {
        super.paint(graphics);
        final int n = this.x + this.offsetX;
        final int n2 = this.y + this.offsetY + this.label.height + 2;
        // While unfocused, the cursor is parked at the start of fieldIndex's group, so focus comes
        // back there.
        if (this.isFocused()) {
            UiManager.fillGradient(graphics, this.x, n2 - 2, this.width, this.cellHeight + 5, this.style.resolveColor(UiManager.normalColors), this.style.resolveColor(UiManager.highlightColors));
        }
        else {
            this.syncCursor();
        }
        final UiManager instance = UiManager.getInstance();
        // Setting flag 0x200 in AppCore's flags turns off the outline and colour marking the
        // current group.
        final boolean b = (AppCore.getFlags() & 0x200) == 0;
        int n3 = n;
        final int n4 = n2;
        int n6 = 0;
        for (int i = 0; i < this.groupSizes.length; ++i) {
            final int n7 = this.groupSizes[i];
            // Each box spans the group's cells plus 2 pixels; digits start 4 pixels inside it, and
            // the next box begins 6 pixels after the last cell.
            final int n8 = n7 * this.cellWidth + 2;
            graphics.setColor(16777215);
            graphics.fillRect(n3 + 1, n4 + 1, n8 - 1, this.cellHeight - 1);
            int color = 6710886;
            if (this.isFocused()) {
                if (this.fieldIndex == i && b) {
                    color = 16406528;
                }
                else {
                    color = 6710886;
                }
            }
            graphics.setColor(color);
            graphics.drawRect(n3, n4, n8, this.cellHeight);
            if (this.isFocused() && this.fieldIndex == i && b) {
                graphics.drawRect(n3 - 1, n4 - 1, n8 + 2, this.cellHeight + 2);
            }
            n3 += 4;
            for (int j = 0; j < n7; ++j) {
                // n6 counts buffer positions across all groups, so it compares directly with
                // cursor; the cursor cell, digits and placeholder letters each get a distinct
                // colour.
                if (this.isFocused() && n6 == this.cursor) {
                    instance.setPaintColor(16406528);
                }
                else if (Character.isDigit(this.digits.charAt(n6))) {
                    instance.setPaintColor(6710886);
                }
                else {
                    instance.setPaintColor(10066329);
                }
                instance.drawChar(graphics, this.digits.charAt(n6++), n3, n4);
                n3 += this.cellWidth;
            }
            n3 += 6;
        }
    }

    /**
     * Focuses the field, picks a group from the tap's x position and, for event type 3, opens the
     * TextBox just as code 8 does.
     */
    @Override
    public final void pointerEvent(final int n, final int n2, final int n3) {
        MessengerCore.getInstance2().getDisplay().focus(this);
        // Measured from x + offsetX, the day limit is 2 cells plus 2 pixels and the month limit
        // lies 2 cells plus 18 pixels beyond it; with 10-pixel cells, x below 22 picks day, below
        // 60 month, otherwise year.
        final int n4 = this.x + this.offsetX + 2 * this.cellWidth + 2;
        if (n < n4) {
            this.fieldIndex = 0;
        }
        else if (n < n4 + 2 * this.cellWidth + 18) {
            this.fieldIndex = 1;
        }
        else {
            this.fieldIndex = 2;
        }
        this.syncCursor();
        if (n3 == 3) {
            this.handleKey(-1, 8);
        }
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.getCommandType() == 4) {
            String s = this.textBox.getString();
            final int n = this.groupSizes[this.fieldIndex];
            if (s.length() > n) {
                s = s.substring(0, n);
                this.textBox.setString(s);
            }
            if (this.fieldIndex == 2 && s.length() < 4) {
                return;
            }
            if ((this.fieldIndex == 0 || this.fieldIndex == 1) && s.length() == 1) {
                s = "0" + s;
            }
            if (!isValidPart(this.fieldIndex, s)) {
                return;
            }
            if (this.isOpen()) {
                SignupValidator.removePending(this);
            }
            this.fillField(this.fieldIndex, s);
            this.nextField();
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previousDisplayable);
        this.previousDisplayable = null;
        this.textBox = null;
    }
}
