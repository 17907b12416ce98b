/*
 * A focusable text item that turns keys 1 and 6 into line-sized scrolling of its parent, clamping
 * the parent's offset so that the view stays within the item's top and bottom.
 */
package unnamed;

import com.ralnerex.messenger.UiTheme;

public final class ScrollArea extends TextItem {
   
    public ScrollArea(String label, String text, UiEventListener listener) {
        super(label, text, listener);
        this.scrollable = false;
        setMode(1);
        setFocusable(true);
        innerLeft = 0x4;
    }
    
    // keys 1 and 6 scroll the parent one line up or down; offsets are 16.16 fixed point
    public boolean handleKey(int screenId, int command) {
        if (command == 1 || command == 6) {
            // When the whole item fits in the parent's view there is nothing to scroll, so the
            // parent returns to 0 and the key is passed on.
            if (height <= ((UiComponent) getParent()).viewHeight) {
                getParent().scrollTo(0);
                return true;
        	}
            if (command == 1) {
                ((UiComponent) getParent()).scrollOffset -= UiTheme.getInstance().getLineHeight(0) << 16;
                // Clamps at the item's own top, so scrolling up stops where the item begins.
                if (((UiComponent) getParent()).scrollOffset < top << 16) {
                    ((UiComponent) getParent()).scrollOffset = top << 16;
                }
                int sfti = ((UiComponent) getParent()).scrollOffset >> 16;
                // Returns false only when the whole-pixel target changed, which marks the key as
                // handled; once the offset is clamped the key falls through to true.
                if (sfti != ((UiComponent) getParent()).scrollTarget) {
                    ((UiComponent) getParent()).scrollTarget = sfti;
                    return false;
                }
            } else if (command == 6) {
            	((UiComponent) getParent()).scrollOffset += UiTheme.getInstance().getLineHeight(0) << 16;
                // The largest offset puts the item's bottom at the bottom of the view: top +
                // height - viewHeight, e.g. 40 + 300 - 200 = 140 pixels.
                if (((UiComponent) getParent()).scrollOffset > (top + height - ((UiComponent) getParent()).viewHeight) << 16) {
                    ((UiComponent) getParent()).scrollOffset = (top + height - ((UiComponent) getParent()).viewHeight) << 16;
                }
                int sfti = ((UiComponent) getParent()).scrollOffset >> 16;
                if (sfti != ((UiComponent) getParent()).scrollTarget) {
                    ((UiComponent) getParent()).scrollTarget = sfti;
                    return false;
                }
            }
        }
        return true;
    }
}
