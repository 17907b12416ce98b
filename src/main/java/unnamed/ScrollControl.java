/*
 * A focusable text item that scrolls its parent line by line while it is taller than the parent
 * view, using its own top and bottom edges as the limits.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

public final class ScrollControl extends TextItem2 {

    public ScrollControl(final String id, final String text, final UiEventListener listener) {
        super(id, text, listener, UiToolkit.getInstance());
        this.scrollable = false;
        setStyle(1);
        setFocusable(true);
        this.offsetX = 4;
    }
    
    public final boolean onKeyScroll(int type, int code) {
        // Codes 1 and 6 move the parent's 16.16 fixed-point scrollPos one font-0 line up or down.
        // If the item fits in the view, the parent scrolls to 0 instead.
        if (code == 1 || code == 6) {
            if (height <= getComponent().viewHeight) {
                getComponent().scrollTo(0);
                return true;
            }
            int target;
            if (code == 1) {
                getComponent().scrollPos -= UiToolkit.getInstance().getLineHeight(0) << 16;
                // Example: with line height 16, y at 40 and scrollPos at 50, moving up gives 34,
                // which is clamped to 40.
                if (getComponent().scrollPos < y << 16) {
                    getComponent().scrollPos = y << 16;
                }
                target = getComponent().scrollPos >> 16;
                if (target != getComponent().scrollTarget) {
                    getComponent().scrollTarget = target;
                    return false;
                }
            }
            else if (code == 6) {
                getComponent().scrollPos += UiToolkit.getInstance().getLineHeight(0) << 16;
                // Shift binds more weakly than + and -, so the whole bottom limit is shifted.
                // Returns false only when the integer target changed, and true at a limit or for
                // any other code.
                if (getComponent().scrollPos > y + height - getComponent().viewHeight << 16) {
                    getComponent().scrollPos = y + height - getComponent().viewHeight << 16;
                }
                target = getComponent().scrollPos >> 16;
                if (target != getComponent().scrollTarget) {
                    getComponent().scrollTarget = target;
                    return false;
                }
            }
        }
        return true;
    }

}
