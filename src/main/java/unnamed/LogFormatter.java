/*
 * Turns a pattern into an ordered array of field converters in setProperty, and format runs them
 * in order and joins their non-null outputs; the constructor parses "%m %T" so formatting works
 * before any property is set.
 */
package unnamed;

import java.util.Vector;

/**
 * Formats a log entry by a pattern: %m message, %T throwable, %P level, %r time, %c logger name
 * (%c{n} keeps its last n parts) and %% a percent sign; any other text is copied.
 */
public final class LogFormatter implements Formatter {
	/**
	 * Replaced whole on each accepted pattern, never edited in place.
	 */
	private FieldConverter[] converters = new FieldConverter[0];

	public LogFormatter() {
		setProperty("pattern", "%m %T");
	}

	public final String format(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < converters.length; i++) {
			// A null result adds nothing, so a missing throwable leaves no text.
			String field = converters[i].convert(loggerClassName, loggerName, time, level, message, throwable);
			if (field != null) {
				buffer.append(field);
			}
		}
		return buffer.toString();
	}

	/**
	 * Only "pattern" is known; any other property is ignored.
	 */
	public final void setProperty(String name, String value) {
		if (!"pattern".equals(name) || value == null) {
			return;
		}
		Vector parts = new Vector();
		StringBuffer literal = new StringBuffer();
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i++);
			// A lone '%' as the last character is kept as literal text.
			if (c != '%' || i == value.length()) {
				literal.append(c);
				continue;
			}
			FieldConverter converter = null;
			switch (value.charAt(i++)) {
				case 'm':
					converter = new MessageConverter();
					break;
				case 'T':
					converter = new ThrowableConverter();
					break;
				case 'P':
					converter = new LevelConverter();
					break;
				case 'r':
					converter = new TimeConverter();
					break;
				case 'c':
					PrecisionConverter nameConverter = new PrecisionConverter();
					int end = value.indexOf('}', i);
					// For "%c{2}x", i is at '{' and end at '}', so precision "2" is set and i
					// jumps to 'x'; without '{' no precision is set.
					if (i < value.length() && value.charAt(i) == '{' && end != -1) {
						nameConverter.setPrecision(value.substring(i + 1, end));
						i = end + 1;
					}
					converter = nameConverter;
					break;
				// Only the letter is kept: "%x" gives "x" and "%%" gives "%".
				default:
					literal.append(value.charAt(i - 1));
			}
			if (converter != null) {
				// Text gathered so far goes in first, keeping the pattern's order.
				addLiteral(parts, literal);
				parts.addElement(converter);
			}
		}
		// Flushes trailing text, such as the "." in "%m.".
		addLiteral(parts, literal);
		FieldConverter[] result = new FieldConverter[parts.size()];
		parts.copyInto(result);
		converters = result;
	}

	private static void addLiteral(Vector parts, StringBuffer literal) {
		if (literal.length() > 0) {
			LiteralConverter converter = new LiteralConverter();
			converter.setText(literal.toString());
			parts.addElement(converter);
			literal.setLength(0);
		}
	}
}
