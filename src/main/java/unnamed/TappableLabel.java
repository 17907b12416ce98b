package unnamed;

public final class TappableLabel extends TextItem {
	public TappableLabel(String name, String text, UiEventListener listener) {
		super(name, text, listener);
	}

	public final void pointerEvent(int x, int y, int event) {
		if (event == 1) {
			handleKey(-1, 8);
		}
	}
}
