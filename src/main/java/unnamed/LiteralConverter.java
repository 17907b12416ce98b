/*
 * Returns fixed text set by setText, ignoring every event field; the text starts as an empty
 * string.
 */
package unnamed;

public final class LiteralConverter implements FieldConverter {
	private String text = "";
	public final void setText(String text) {
		this.text = text;
	}
	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		return text;
	}
}
