/*
 * Stops at '>' or at a space outside double quotes; the quote state carries over between calls.
 */
package unnamed;

final class AttributeEndMatcher implements CharPredicate {
    private boolean inQuotes = false;

    public final boolean accept(int c) {
        if (c == '"') {
            inQuotes = !inQuotes;
        }
        return ((c == '>') || ((c == ' ') && (!inQuotes)));
    }

}
