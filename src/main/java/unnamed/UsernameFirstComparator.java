/*
 * Orders contacts by display name, then by nickname, both compared lower-cased, then by provider
 * ordinal; later keys only break ties left by earlier ones.
 */
package unnamed;

/**
 * Sort contacts by <code>username, label, provider</code>
 */
public final class UsernameFirstComparator implements Comparer {

  public final int compare(Object nodeOne, Object nodeTwo) {
    final Contact lhs = (Contact)nodeOne, rhs = (Contact)nodeTwo;
    int c = ContactComparators.compareByUsername(lhs, rhs);
    if (c == 0) {
      c = ContactComparators.compareByLabel(lhs, rhs);
      if (c == 0) {
        c = ContactComparators.compareByProvider(lhs, rhs);
      }
    }
    return c;

  }
}
