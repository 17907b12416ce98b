package unnamed;

/**
 * Public Comparators for contacts
 */
public final class ContactComparators {
  /**
   * Provider by name ordinal comparator
   *
   * @param lhs
   * @param rhs
   * @return see {@link Comparer}
   */
  public static int compareByProvider(final Contact lhs, final Contact rhs) {
    return lhs.getAccount().getProvider().compareOrdinal(rhs.getAccount().getProvider());
  }

  /**
   * Label by case-insensitive ordinal comparator
   *
   * @param lhs
   * @param rhs
   * @return see {@link Comparer}
   */

  public static int compareByLabel(final Contact lhs, final Contact rhs) {
    // Nicknames must be non-null. Lower-casing makes "bob" and "Bob" compare equal.
    return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
  }

  /**
   * Username by case-insensitive ordinal comparator
   *
   * @param lhs
   * @param rhs
   * @return see {@link Comparer}
   */

  public static int compareByUsername(final Contact lhs, final Contact rhs) {
    // This compares the display names, lower-cased, and they must be non-null.
    return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
  }
}
