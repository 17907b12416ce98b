/*
 * Turns one log event's fields into the text for a single pattern field.
 */
package unnamed;

public interface FieldConverter {
	String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable);
}
