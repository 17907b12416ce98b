package unnamed;

/**
 * Stand-in for the host's push-notification service (Nokia Notifications), which is not
 * rebuilt: it hands out no component, so the client runs without push.
 */
public final class ServiceRegistry {
	private static ServiceRegistry instance;

	public static synchronized ServiceRegistry getInstance() {
		if (instance == null) {
			instance = new ServiceRegistry();
		}
		return instance;
	}

	public final Component getComponent() {
		return null;
	}
}
