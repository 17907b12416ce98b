/*
 * Renders the throwable through its toString, or an empty string when no throwable is given.
 */
package unnamed;

public final class ThrowableConverter implements FieldConverter {
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		String result = "";
		if(throwable != null) {
			result = throwable.toString();
		}
		return result;
	}
}
