/*
 * Renders the message through its toString, or an empty string when the message is null.
 */
package unnamed;

public final class MessageConverter implements FieldConverter {
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		String result = "";
		if(message != null) {
			result = message.toString();
		}
		return result;
	}

}
