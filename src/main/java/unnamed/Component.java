/*
 * Abstract base that stores a handler, a key listener and a name; the first two are set through
 * final setters, and the name is exposed through a getter.
 */
package unnamed;

public abstract class Component {
	private Handler handler;
	private String name;

	public final void setListener(KeyListener listener) {
		this.listener = listener;
	}

	private KeyListener listener;
	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	public final String getName() {
		return name;
	}
}
