/*
 * Checked exception type for the application that adds no members of its own.
 */
package unnamed;

public final class AppException extends Exception {

}
