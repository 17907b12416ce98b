package unnamed;

/**
 * A destination of log entries, such as the on-screen console.
 */
public interface Appender {
	void setFormatter(Formatter formatter);

	void clear();
}
