/*
 * Edits a date held in an eight-character buffer: two day digits, two month digits and four year
 * digits, drawn as three framed boxes. Digit keys write at the cursor, with checks for each
 * position and zero padding. Left and right move between fields once the current one is valid or
 * can be padded, and up and down reset a field that cannot be made valid. Fire, or a pointer tap,
 * opens a numeric TextBox for the whole field. updateFieldIndex derives the field from the cursor,
 * while syncCursorToField puts the cursor on the field's first character.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Protocol;
import com.ralnerex.messenger.UiResources;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DateInputField extends MaskedInputField implements CommandListener {

    private TextBox editBox;

    private Command okCommand, cancelCommand;

    private Displayable previousScreen;

    /**
     * Index of the focused field: 0 for day, 1 for month, 2 for year. Because the first two fields
     * are two characters wide, fieldIndex << 1 gives the start offsets 0, 2 and 4 used throughout.
     */
    private int fieldIndex = 0;

    public DateInputField(String title, String text, Style navigator, String value) {
        // The segment lengths 2, 2 and 4 set the buffer layout. Each box is later drawn as wide as
        // its digit count times charWidth, which is the width of M plus 2 pixels.
        super(title, text, navigator, new int[] { 2, 2, 4 }, value);

        // Character width for the date digits
        charWidth = UiResources.getInstance().textWidth("M", Protocol.DEFAULT, 0) + 2;
    }

    /**
     * Returns false after an accepted digit or a successful field switch. Refused digits, moves
     * inside a field, up, down and fire all return true.
     */
    protected final boolean handleKeyPress(int keyCode, int keyAction) {
        char keyChar = keyToChar(keyCode);
        if (Character.isDigit(keyChar)) {
            // The first digit typed into an untouched field starts editing through the editor
            // before the buffer changes.
            if (isUntouched()) {
                editor.startEditing(this);
            }

            switch (cursor) {
            case 0:
                // Typing 5 at position 0 writes 05 and moves the cursor to 2, the start of the
                // month, since no day begins with 4 to 9.
                if (keyChar > '3') {
                    // day must start with 0, 1, 2 or 3, pad with zero
                    text.setCharAt(cursor, '0');
                    text.setCharAt(cursor + 1, keyChar);
                    cursor = (cursor + 2) % textLength;
                    updateFieldIndex();
                    return false;
                }
                break;

            case 1:
                // After a leading 3 only 0 or 1 may follow, so 32 to 39 are refused and the digit
                // is not written.
                if ((text.charAt(cursor - 1) == '3') && (keyChar > '1')) {
                    return true;
                }
                break;

            case 2:
                // The month is padded the same way: 7 becomes 07 and the cursor moves to 4, the
                // start of the year.
                if (keyChar > '1') {
                    // month must start with 0 or 1, pad with zero
                    text.setCharAt(cursor, '0');
                    text.setCharAt(cursor + 1, keyChar);
                    cursor = (cursor + 2) % textLength;
                    updateFieldIndex();
                    return false;
                }
                break;

            case 3:
                // After a leading 1 the second month digit may only be 0, 1 or 2.
                if ((text.charAt(cursor - 1) == '1') && (keyChar > '2')) {
                    return true;
                }
                break;

            case 4:
                if (keyChar < '1') {
                    // year must start with 1-9
                    return true;
                }
                break;

            case 5:
                if ((text.charAt(cursor - 1) == '1') && (keyChar < '9')) {
                    // a year starting with 1 must continue with 9
                    return true;
                }
                break;
            }

            // An accepted digit is written at the cursor, which then advances and wraps from 7
            // back to 0. updateFieldIndex maps the new cursor to its field.
            text.setCharAt(cursor, keyChar);
            cursor = (cursor + 1) % textLength;
            updateFieldIndex();
            return false;

        } else if (keyAction == Canvas.LEFT) {
            // True only when the cursor sits on the first character of the current field.
            if ((fieldIndex << 1) == cursor) {
                /*
                 * Cursor at beginning of field, so attempt to switch to
                 * previous field.
                 */
                if (isFieldValid(fieldIndex)) {
                    previousField();
                    return false;
                } else if (fieldIndex != 2) {
                    // Field split over two characters (in partial state)
                    if (padSingleDigit(fieldIndex)) {
                        previousField();
                        return false;
                    }
                    return true;
                }
            } else {
                // Inside a field the cursor steps back one character. This branch runs only when
                // the cursor is past the field start.
                cursor = (cursor - 1) % textLength;
            }
        } else if (keyAction == Canvas.RIGHT) {

            // A valid field moves to the next one, wrapping from year back to day. An invalid day
            // or month is padded first, so 5 followed by a placeholder letter becomes 05 before
            // the move.
            if (isFieldValid(fieldIndex)) {
                nextField();
                return false;
            } else if (fieldIndex != 2) {
                // Field split over two characters (in partial state)
                if (padSingleDigit(fieldIndex)) {
                    nextField();
                    return false;
                }
                return true;
            }

        } else if (keyAction == Canvas.UP || keyAction == Canvas.DOWN) {

            /*
             * Reset an invalid field that cannot be padded to its
             * placeholder text.
             */
            if (!isFieldValid(fieldIndex)
                && (fieldIndex == 2 || !padSingleDigit(fieldIndex))) {
                // Reached only when the field is invalid and, for day or month, padding changed
                // nothing. Because of the short-circuit, padSingleDigit, which may change the
                // buffer, never runs for the year. The placeholder is written back over the field.
                switch (fieldIndex) {
                case 0:
                    setFieldText(0, "DD");
                    break;
                case 1:
                    setFieldText(1, "MM");
                    break;
                case 2:
                    setFieldText(2, "YYYY");
                    break;
                }
            }
        } else if (keyAction == Canvas.FIRE) {

            // Placeholders such as DD fail the parse below and become null, so the edit box opens
            // empty instead of showing letters.
            String oldValue = getFieldText(fieldIndex);

            // Open a pop-up edit box
            Display display = Display.getDisplay(AppMIDlet.getInstance());
            // Store this screen as return screen after edit box is dismissed
            previousScreen = display.getCurrent();

            UiResources res = UiResources.getInstance();
            try {
                Integer.parseInt(oldValue);
            } catch (Exception e) {
                oldValue = null;
            }
            // The box limit matches the field width: two digits for day and month, four for the
            // year.
            switch (fieldIndex) {
            case 0:
                editBox = new TextBox(res
                    .getString("%TXT_DAY%"), oldValue,
                    2, TextField.NUMERIC);
                break;
            case 1:
                editBox = new TextBox(res
                    .getString("%TXT_MONTH%"), oldValue,
                    2, TextField.NUMERIC);
                break;
            case 2:
                editBox = new TextBox(res
                    .getString("%TXT_YEAR%"), oldValue,
                    4, TextField.NUMERIC);
                break;
            }

            // The OK and Cancel commands are built once and reused by every later edit box.
            okCommand = okCommand == null ? new Command(res
                .getString("%TXT_OK%"),
                Command.OK, 1) : okCommand;
            cancelCommand = cancelCommand == null ? new Command(res
                .getString("%TXT_CANCEL%"), Command.CANCEL, 2) : cancelCommand;
            editBox.addCommand(okCommand);
            editBox.addCommand(cancelCommand);
            editBox.setCommandListener(this);
            // commandAction shows previousScreen again once the box is dismissed.
            display.setCurrent(editBox);
        }

        return true;
    }

    private void nextField() {
        // Move to next field
        fieldIndex = (fieldIndex + 1) % segmentLengths.length;
        syncCursorToField();
    }

    private void previousField() {
        // There is no backward wrap: on the day field nothing changes.
        if (fieldIndex > 0) {
            // Move to previous field
            fieldIndex = (fieldIndex - 1) % segmentLengths.length;
            syncCursorToField();
        }
    }

    /**
     * Pads a 1 digit entry of the current field with a zero (i.e. 5 becomes
     * 05). Works on the current field whatever the argument is.
     */
    private boolean padSingleDigit(int fieldIndex) {
        // Clean up partial edit fields when entering a complete field
        int index = this.fieldIndex << 1;
        // A digit followed by a non-digit, such as 5M, is rewritten to 05. Returns true only when
        // that rewrite happened.
        char value = text.charAt(index);
        boolean refresh = false;
        if (Character.isDigit(value)
            && !Character.isDigit(text.charAt(index + 1))) {
            // Pad with zero
            text.setCharAt(index, '0');
            text.setCharAt(index + 1, value);
            refresh = true;
        }
        return refresh;
    }

    /**
     * A day above 31, a month above 12 or a year below 1900 fails. So does anything
     * Integer.parseInt rejects, including the placeholders, through the catch.
     */
    private static boolean isValidValue(int fieldIndex, String value) {
        try {
            int number = Integer.parseInt(value);
            switch (fieldIndex) {
            case 0:
                if (number > 31) {
                    return false;
                }
                break;
            case 1:
                if (number > 12) {
                    return false;
                }
                break;
            case 2:
                if (number < 1900) {
                    return false;
                }
                break;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean isFieldValid(int fieldIndex) {
        return isValidValue(fieldIndex, getFieldText(fieldIndex));
    }

    /**
     * Slices the field out of the buffer at offsets 0-2, 2-4 or 4-8. Any other index gives null.
     */
    private String getFieldText(int fieldIndex) {
        String value = null;
        switch (fieldIndex) {
        case 0:
            value = text.toString().substring(0, 2);
            break;
        case 1:
            value = text.toString().substring(2, 4);
            break;
        case 2:
            value = text.toString().substring(4, 8);
            break;
        }
        return value;
    }

    private void setFieldText(int fieldIndex, String fieldText) {
        // Writes from the field's start offset for the length of fieldText. Callers therefore pass
        // exactly the field's width, as the placeholders and the validated values are.
        int strOffset = fieldIndex << 1;
        for (int i = 0; i < fieldText.length(); i++) {
            text.setCharAt(strOffset++, fieldText.charAt(i));
        }
    }

    private void syncCursorToField() {
        cursor = fieldIndex << 1;
    }

    /**
     * Adds segment lengths until the running total passes the cursor. Cursor 5 passes 4 but not 8,
     * which gives field 2.
     */
    private void updateFieldIndex() {
        int index = 0;
        for (int i = 0; i < segmentLengths.length; i++) {
            index += segmentLengths[i];
            if (cursor < index) {
                fieldIndex = i;
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        super.paint(g);

        // Fill area with currently entered date
        int x = left + this.paddingLeft;
        int y = top + paddingTop + label.height + 2;

        if (hasFocus()) {
            // Draw focus
            UiResources.drawGradient(g,
                left, y - 2,
                this.width, fieldHeight + 5, 0x72d2f7, 0x03a2ef);
        } else {
            // Without focus the cursor is parked at the field start, so editing resumes there when
            // focus returns.
            syncCursorToField();
        }

        UiResources ui = UiResources.getInstance();
        int index = 0;
        // Bit 512 of the elapsed time toggles, which makes the focused field's frame and the
        // cursor blink.
        boolean cursorVisible = !((MainCanvas.getElapsed() & 512) != 0);
        for (int i = 0; i < segmentLengths.length; i++) {
            // Each box is as wide as its digits plus 2 pixels. With charWidth 10, the year box is
            // 42 pixels wide.
            int digitWidth = segmentLengths[i] * charWidth + 2;
            // Fill static interface with default color
            g.setColor(0xffffff);
            g.fillRect(x + 1, y + 1,
                digitWidth - 1, fieldHeight - 1);


            if (hasFocus()) {
                g.setColor((fieldIndex == i && cursorVisible)
                    ? 0xfa5800 : 0x666666);
            } else {
                g.setColor(0x666666);
            }

            // Draw frame around the field
            g.drawRect(x, y, digitWidth,
                fieldHeight);
            if (hasFocus() && fieldIndex == i && cursorVisible) {
                // Draw focus
                g.drawRect(x - 1, y - 1,
                    digitWidth + 2,
                    fieldHeight + 2);
            }

// Digits start 4 pixels inside the box, and the 6 added after them puts the next box 8 pixels past
// this box's right edge.
x += 4;
            for (int j = 0; j < segmentLengths[i]; j++) {
                // Set active color for cursor position
                if (hasFocus() && index == cursor) {
                    ui.setColor(0xfa5800);
                } else if (Character.isDigit(text.charAt(index))) {
                    ui.setColor(0x666666);
                } else {
                    ui.setColor(0x999999);
                }
                ui.drawChar(g, text.charAt(index++),
                    x, y);
                x += charWidth;
            }
            x += 6;
        }
    }

    protected final void handlePointer(int x, int y, int which) {
        // Touched
        AppController.getInstance().getActiveScreen().setFocusedItem(this);
// tmp is the right edge of the day box: the field start plus two characters plus the 2-pixel
// frame.
int tmp = (left + this.paddingLeft + 2 *
            charWidth);
        tmp += 2;
        // Taps left of that edge pick the day. Taps up to two more characters plus 18 pixels
        // further pick the month, and the rest pick the year.
        if (x < tmp) {
            // Day field
            fieldIndex = 0;
        } else if (x < tmp
                 + 2 * charWidth + 18) {
            // Month field
            fieldIndex = 1;
        } else {
            // Year field
            fieldIndex = 2;
        }
        syncCursorToField();
        // When which is 1, the tap also opens the edit box through the fire path, with -1 as the
        // key code.
        if (which == 1) {
            handleKeyPress(-1, Canvas.FIRE);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        // Cancel goes straight to the screen switch. OK checks the entry first, and each failed
        // check returns with the edit box still shown.
        if (c.getCommandType() == Command.OK) {
            String newValue = editBox.getString();
            if (fieldIndex == 2 && newValue.length() < 4) {
                return;
            }
            if ((fieldIndex == 0 || fieldIndex == 1)
                                && newValue.length() == 1) {
                // A single day or month digit is padded, so 7 becomes 07 before validation.
                newValue = "0" + newValue;
            }
            if (!isValidValue(fieldIndex, newValue)) {
                return;
            }
            // The accepted value replaces the field and focus moves on, wrapping from year to day.
            setFieldText(fieldIndex, newValue);
            nextField();
        }
        // Change back to previous screen
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
        // The references are dropped so that the next fire builds a fresh box.
        previousScreen = null;
        editBox = null;
    }
}
