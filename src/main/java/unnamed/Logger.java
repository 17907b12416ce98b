package unnamed;

import java.util.Vector;

/**
 * A named logger; it keeps the appenders added to it.
 */
public final class Logger {
	private final Vector appenders = new Vector(2);

	/**
	 * An appender already added is not added twice.
	 */
	public final void addAppender(Appender appender) {
		if (!appenders.contains(appender)) {
			appenders.addElement(appender);
		}
	}

	public final void removeAppender(Appender appender) {
		appenders.removeElement(appender);
	}
}
