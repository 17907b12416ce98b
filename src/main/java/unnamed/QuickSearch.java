/*
 * Turns keypad presses into letters for jumping through a contact list. Digit keys 2 to 9 work
 * multi-tap style: repeated presses of one key within 1.5 seconds cycle through its letters, and
 * paintOverlay draws the candidate letters with the current one highlighted. The pending letter is
 * committed from paintOverlay once the timeout passes, so repaints must keep happening for it to
 * take effect. Other printable keys commit at once. A committed letter reaches the list only when
 * the list has focus.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.Network;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuickSearch {
    /**
     * Letters for keys 2 to 9, indexed by key minus 2; keys 7 and 9 have four letters, the rest
     * three.
     */
    private static final char[][] KEY_LETTERS = {
        {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
        {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}
    };

    private final ContactListView targetField;
    private final ChatScreen resources;
    private final Image leftImage;
    private final Image middleImage;
    private final Image middleSelectedImage;
    private final Image rightImage;
    private final int textHeight;
    /**
     * Time after which the pending letter is committed; 0 when nothing is pending.
     */
    private long expireTime;
    private int lastKey;
    private int letterIndex;

    public QuickSearch(ContactListView field, ChatScreen resources) {
        targetField = field;
        this.resources = resources;
        leftImage = this.resources.loadImage("quicksearch_left");
        middleImage = this.resources.loadImage("quicksearch_middle");
        middleSelectedImage = this.resources.loadImage("quicksearch_middle_selected");
        rightImage = this.resources.loadImage("quicksearch_right");
        textHeight = this.resources.getLineHeight(0);
    }

    public final boolean handleKey(int keyCode) {
        // Any key code other than the characters '2' to '9' leaves keyId at 0.
        int keyId = 0;
        switch (keyCode) {
            case '2':
                keyId = 2;
                break;
            case '3':
                keyId = 3;
                break;
            case '4':
                keyId = 4;
                break;
            case '5':
                keyId = 5;
                break;
            case '6':
                keyId = 6;
                break;
            case '7':
                keyId = 7;
                break;
            case '8':
                keyId = 8;
                break;
            case '9':
                keyId = 9;
                break;
        }
        if (keyId == 0) {
            // Printable ASCII from space to '}', backtick excluded and digits 0 and 1 included, is
            // committed and consumed at once; returning true passes all other keys on.
            if (keyCode >= 32 && keyCode <= 125 && keyCode != 96) {
                commitChar((char) keyCode);
                return false;
            } else {
                return true;
            }
        }

        // multi-tap: the same key pressed again before expiry cycles through its letters
        final long time = AppController.currentTimeMillis();
        // Example: pressing 7 three times within 1.5 seconds moves letterIndex through 0, 1 and 2,
        // selecting 'r'; a fifth press wraps back to 'p'.
        if (expireTime < time || (keyId != lastKey)) {
            lastKey = keyId;
            letterIndex = 0;
        } else {
            letterIndex = (letterIndex + 1) % KEY_LETTERS[keyId - 2].length;
        }
        expireTime = time + 1500L;
        return false;
    }

    public final void paintOverlay(Graphics g) {
        if (expireTime - AppController.currentTimeMillis() > 0) {
            final int size = KEY_LETTERS[lastKey - 2].length;
            final int h = leftImage.getHeight();
            final int w = leftImage.getWidth() + size * middleImage.getWidth() + rightImage.getWidth();
            // The box is a left cap, one middle tile per letter and a right cap, centered in the
            // span from 0 to the list's right and bottom edges.
            int x = (targetField.getX() + targetField.getWidth() - w) / 2;
            int y = (targetField.getY() + targetField.getHeight() - h) / 2;
            g.drawImage(leftImage, x, y, 20);

            x += leftImage.getWidth();
            final int textY = y + (h - textHeight) / 2;
            for (int i = 0; i < size; i++) {
                final boolean selected = (letterIndex == i);
                final String color = selected ? "`cffffff`" : "`c0`";
                final String letter = String.valueOf(KEY_LETTERS[lastKey - 2][i]).toUpperCase();
                final int fw = resources.measureStyled(letter, Network.UNKNOWN, 0);
                // lw is the room left in the tile beside the letter; half of it centers the
                // letter.
                final int lw = middleImage.getWidth() - fw - 2;
                g.drawImage(selected ? middleSelectedImage : middleImage, x, y, 20);
                resources.drawStyledText(g, color+letter, x + lw / 2, textY, false, false, Network.UNKNOWN);
                x += middleImage.getWidth();
            }
            g.drawImage(rightImage, x, y, 20);
        } else if (lastKey != 0) {
            // After the timeout the letter is committed once; commitChar sets lastKey to 0, so
            // later paints skip this branch.
            commitChar(KEY_LETTERS[lastKey - 2][letterIndex]);
        }
    }

    /**
     * The multi-tap state is cleared whether or not the list had focus, so a letter completed
     * while something else is focused is dropped.
     */
    private void commitChar(final char ch) {
        if (AppController.getInstance2().getViewManager().getFocused() == targetField) {
            targetField.jumpToLetter(ch);
        }
        lastKey = 0;
        letterIndex = 0;
        expireTime = 0;
    }
}
