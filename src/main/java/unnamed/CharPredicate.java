/*
 * Tests a single character code; the parser uses it to find where reading stops.
 */
package unnamed;

public interface CharPredicate {

	boolean accept(int i);

}
