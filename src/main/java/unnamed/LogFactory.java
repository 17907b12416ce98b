/*
 * Supplies the Logger for a name; implementations decide how.
 */
package unnamed;

public interface LogFactory {
	Logger getLogger(String s);
}
