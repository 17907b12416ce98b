package unnamed;

/**
 * Turns one log entry into a line of text.
 */
public interface Formatter {
	String format(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable);

	void setProperty(String name, String value);
}
