/*
 * Checked exception the parser throws to stop reading its input.
 */
package unnamed;

public final class EndOfInputException extends Exception {}
