/*
 * Stops reading at '<', where a text run ends and a tag begins.
 */
package unnamed;

final class TagStartMatcher implements CharPredicate {
	public final boolean accept(int c) {
		return c == '<';
	}
}
