/*
 * Returns the same constant platform label for every event, ignoring all fields.
 */
package unnamed;

public final class PlatformConverter implements FieldConverter {
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		return "CLDC 1.0";
	}

}
