/*
 * Orders contacts by nickname, then by display name, both compared lower-cased, then by provider
 * ordinal; each later key is used only when the earlier ones tie.
 */
package unnamed;

/**
 * Sort contacts by <code>label, username, provider</code>
 */
public final class LabelFirstComparator implements Comparer {

  public final int compare(Object nodeOne, Object nodeTwo) {
    final Contact lhs = (Contact)nodeOne, rhs = (Contact)nodeTwo;
    int c = ContactComparators.compareByLabel(lhs, rhs);
    if (c == 0) {
      c = ContactComparators.compareByUsername(lhs, rhs);
      if (c == 0) {
        c = ContactComparators.compareByProvider(lhs, rhs);
      }
    }
    return c;

  }
}
