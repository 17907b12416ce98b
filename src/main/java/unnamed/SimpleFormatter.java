package unnamed;

public final class SimpleFormatter implements Formatter {
	private StringBuffer buffer = new StringBuffer(256);
	private String separator = "-";

	/**
	 * Layout is class name, timestamp, colon, [level], then message and exception each after the
	 * separator; null parts are left out, e.g. 5:[INFO]-hi.
	 */
	public final String format(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable exception) {
		//Clear the buffer.
		if(buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}

		if(loggerClassName != null) {
			buffer.append(loggerClassName);
			buffer.append(' ');
		}

		//Append the timestamp
		buffer.append(time);
		buffer.append(':');

		//Append the level
		if(level != null) {
			buffer.append('[');
			buffer.append(level);
			buffer.append(']');
		}

		//Append the message.
		if(message != null) {
			buffer.append(separator);
			buffer.append(message);
		}

		//Append the exception.
		if(exception != null) {
			buffer.append(separator);
			buffer.append(exception);
		}

		//Return the String representation of the buffer.
		return buffer.toString();
	}

	/**
	 * Both arguments are ignored; the layout stays fixed.
	 */
	public final void setProperty(String pattern, String separator) {}
}
