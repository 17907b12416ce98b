/*
 * Renders the event time as its plain decimal long value, unformatted.
 */
package unnamed;

public final class TimeConverter implements FieldConverter {
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		return String.valueOf(time);
	}
}
