package unnamed;

import java.util.Hashtable;

public final class EventParams extends Hashtable {
	
	private static long counter = 0;
	
	/**
	 * Constructor.
	 * @param eventType The event type.
	 */
	public EventParams(String eventType) {
		this.addParam("e_action", eventType);
		this.addParam("e_cid", TextUtils.randomToken() + "-" + (EventParams.counter++));
	}
	
	/**
	 * Fluent interface for adding params in builder pattern.
	 * @param name The param key.
	 * @param value The param value.
	 */
	public EventParams addParam(String name, Object value) {
		super.put(name, value);
		return this;
	}
	
	/**
	 * Gets the cid.
	 * @return
	 */
	public String getCid() {
		return (String) super.get("e_cid");
	}
	
}
