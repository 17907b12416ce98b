package unnamed;

/**
 * Thrown when the calling thread no longer owns the connection monitor.
 */
public final class ConnectionException extends RuntimeException {

}
