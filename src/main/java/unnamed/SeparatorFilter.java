package unnamed;

final class SeparatorFilter implements CharPredicate {
    public final boolean test(final int code) {
        return code == 0x3e ||
               code == 0x20;
    }
}
