package unnamed;

public final class LogManager {
    private static final LogFactory factory;

    /**
     * A null name is refused here, so the factory never receives null.
     */
    public static Logger getLogger(String loggerName) {
        if (loggerName == null) {
            throw new IllegalArgumentException(
                    "The Logger name must not be null.");
        }
        return factory.getLogger(loggerName);
    }

    //Register the logger factory implementation to use.
    static {
    	//Obtain the default factory implementation.
    	factory = LogFactoryProvider.getFactory();
    }
}
