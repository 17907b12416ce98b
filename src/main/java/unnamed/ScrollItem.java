/*
 * Focusable, non-scrollable text item that moves the progress bar's view one text line per key
 * event. When m is 1 it scrolls up and when m is 6 it scrolls down, returning false. Any other m
 * returns true.
 */
package unnamed;

import com.ralnerex.messenger.UiManager;

public final class ScrollItem extends TextItem {
    public ScrollItem(String content, String txt, EventHandler callback) {
        super(content, txt, callback);
        scrollable = false;
        setStyle(1);
        setFocusable(true);
        offsetX = 4;
    }

    protected final boolean handleKey(int k, int m) {
        // Scroll positions are 16.16 fixed point.
        if (m != 1 && m != 6) {
            return true;
        }
        else if (height <= getProgressBar().viewportHeight) {
            getProgressBar().scrollTo(0);
            return false;
        }
        else if (m == 1) {
            // For example, with a line height of 12, this subtracts 12<<16 = 786432. The view is
            // then clamped so it cannot go above the item's top edge, y.
            getProgressBar().scrollPos -= UiManager.getInstance().getLineHeight(0) << 16;
            if (getProgressBar().scrollPos < y << 16) {
                getProgressBar().scrollPos = y << 16;
            }
            
            // The target is set to the integer part of the fixed-point position.
            getProgressBar().scrollTarget = getProgressBar().scrollPos >> 16;
            return false;
        }
        else if (m == 6) {
            getProgressBar().scrollPos += UiManager.getInstance().getLineHeight(0) << 16;
            // Because + and - bind tighter than <<, the whole bottom limit is shifted. For
            // example, with y=10, height=100 and viewport 40, the position is capped at 70<<16.
            if (getProgressBar().scrollPos > y + height - getProgressBar().viewportHeight << 16) {
                getProgressBar().scrollPos = y + height - getProgressBar().viewportHeight << 16;
            }
            
            getProgressBar().scrollTarget = getProgressBar().scrollPos >> 16;
            return false;
        }
        else {
            return true;
        }
    }
}
