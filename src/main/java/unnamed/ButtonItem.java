/*
 * Text item that reacts only to pointer mode 1, turning it into onKeyScroll(-1, 8); every other
 * pointer mode is ignored.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

/**
 * A clickable button.
 */
public final class ButtonItem extends TextItem2 {
    // constructors
    public ButtonItem(String source, String caption, UiEventListener target) {
        super(source, caption, target, UiToolkit.getInstance());
    }
    
    public final void pointerEvent(int x, int y, int mode) {
        if (mode == 1)
            this.onKeyScroll(-1, 8);
    }
}
