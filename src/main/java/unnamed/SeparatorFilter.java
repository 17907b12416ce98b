/*
 * Character predicate that accepts exactly two fixed character codes and rejects all others.
 */
package unnamed;

final class SeparatorFilter implements CharPredicate {
    public final boolean accept(final int code) {
        return code == 0x3e ||
               code == 0x20;
    }
}
