/*
 * Renders the event's level as its label, or an empty string when the level is null.
 */
package unnamed;

public final class LevelConverter implements FieldConverter {
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		String result = "";
		if(level != null) {
			result = level.toString();
		}
		return result;
	}
}
