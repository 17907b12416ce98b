package unnamed;

import java.util.Hashtable;

/**
 * The default logger factory: one logger per name, made on first use.
 */
public final class LogFactoryProvider implements LogFactory {
	private final Hashtable loggers = new Hashtable();

	public static LogFactory getFactory() {
		return new LogFactoryProvider();
	}

	public final synchronized Logger getLogger(String name) {
		Logger logger = (Logger) loggers.get(name);
		if (logger == null) {
			logger = new Logger();
			loggers.put(name, logger);
		}
		return logger;
	}
}
