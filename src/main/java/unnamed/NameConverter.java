package unnamed;

/**
 * Outputs the logger class name unchanged, which may be null.
 */
public final class NameConverter
	implements FieldConverter
{
	/**
	 * Convert the 'logger class name' portion of a log message.
	 */
	public final String convert(String cls,
		String name,
		long time,
		Level level,
		Object obj,
		Throwable t)
	{
		//Always return the logger class name.
		return cls;
	}
}
