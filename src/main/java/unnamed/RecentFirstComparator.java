/*
 * Orders contacts by last update with the newest first, then by nickname, display name and
 * provider.
 */
package unnamed;

/**
 * Sort contacts by <code>Last Update -> label -> username -> provider</code>
 */
public final class RecentFirstComparator implements Comparer {

  public final int compare(Object nodeOne, Object nodeTwo) {
    final Contact lhs = (Contact)nodeOne, rhs = (Contact)nodeTwo;

    final long lastUpdate = rhs.getLastUpdate() - lhs.getLastUpdate();
    // The difference is rhs minus lhs, so lhs 100 and rhs 200 give 100 and return 1, and the newer
    // rhs sorts first.
    if (lastUpdate > 0) {
      return 1;
    } else if (lastUpdate < 0) {
      return -1;
    } else {
      // using the same logic as LabelFirstComparator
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
}
