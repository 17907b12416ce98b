/*
 * A label that, on pointer event type 1, calls its base class's onKeyScroll(-1, 8), so a tap acts
 * like that key; other pointer events are ignored.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

public final class TappableLabel extends TextItem2 {
	public TappableLabel(String name, String text, UiEventListener listener) {
		super(name, text, listener, UiToolkit.getInstance());
	}

	public final void pointerEvent(int x, int y, int event) {
		if (event == 1) {
			onKeyScroll(-1, 8);
		}
	}
}
