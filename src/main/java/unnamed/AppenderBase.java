/*
 * Base for appenders: holds the formatter, a SimpleFormatter unless replaced, and an enabled flag
 * that starts false.
 */
package unnamed;

public abstract class AppenderBase implements Appender {
	private Formatter formatter = new SimpleFormatter();
	private boolean enabled;


	public final void setFormatter(Formatter formatter) {
		if(formatter == null) {
			throw new IllegalArgumentException("The formatter must not be null.");
		}
		this.formatter = formatter;
	}

	public final boolean isEnabled() {
		return enabled;
	}
}
