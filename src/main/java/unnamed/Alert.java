/*
 * Shows a message as a child Label that cannot be selected and is not filled, placed under the
 * alert's own label. It carries an index and an extra value for the listener to read when it
 * handles the alert.
 */
package unnamed;

/**
 * Represents an alert that the user can respond to.<br>
 * 
 */
public final class Alert extends BaseItem {
	public final int index;
	public final Object value;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param text widget label
	 * @param message alert message
	 * @param index item index
	 * @param listener event listener
	 * @param value extra value associated with this item
	 */
	public Alert(String text, String message, int index, EventListener listener, Object value) {
		super(text, listener);
		setMode(5);
		this.index = index;
		this.value = value;
		Label lbl = new Label("", message, listener);
		lbl.fillEnabled = false;
		lbl.selectable = false;
		addChild(lbl);
	}

	/**
	 * Handles a key press.
	 * 
	 * @param type key code
	 * @param code action code
	 * @return <code>false</code> for action codes 1 and 6, <code>true</code> otherwise
	 */
	public final boolean handleKey(int type, int code) {
		// The key type is ignored; only the action code decides.
		if(code == 1 || code == 6)
			return false;
		return true;
	}
}
