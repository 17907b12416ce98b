/*
 * Makes a text item react to the pointer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.ChatScreen;

/**
 * Text element supporting pen action.
 */
public final class PointerTextItem extends TextItem2 {

    public PointerTextItem(String name, String text, UiEventListener controller, ChatScreen strings) {
        super(name, text, controller, strings);
    }

    public final void pointerEvent(int absX, int absY, int type) {
        // Pointer event type 1 is handled like pressing FIRE, with -1 passed as the key code.
        if(type == 1) {
            onKeyScroll(-1, Canvas.FIRE);
        }
    }
}
