package unnamed;

/**
 * A logger name abbreviation implementation.
 */
public final class PrecisionConverter implements FieldConverter {
	/**
	 * The default of 1 keeps only the last segment of the name.
	 */
	private int precision = 1;

	public final String convert(String loggerClassName, String loggerName, long time, Level level, Object message, Throwable throwable) {
		//An empty string is returned if the name is null.
		String result = "";
		if(loggerName == null){
			//Do nothing.
		} else {
			//A precision of -1 means the full logger name is used.
			if(precision == -1) {
				result = loggerName;
			} else {
				//Abbreviate the name with the configured precision.
				result = NameAbbreviator.abbreviate(loggerName, precision);
			}
		}

		return result;
	}

	/**
	 * A non-numeric specifier leaves the previous precision in place; the error is only printed.
	 */
	public final void setPrecision(String precisionSpecifier) {
		try{
			this.precision = Integer.parseInt(precisionSpecifier);
			System.out.println("Precision specifier for %c is "+precision);
		}catch (NumberFormatException e) {
			System.err.println("Failed to parse the specifier for the %c pattern "+e);
		}
	}
}
