/*
 * Orders contacts by shown name ignoring case, then by display name ignoring case, then by their
 * session's provider, and returns 0 only when all three tie.
 */
package unnamed;

public final class ContactComparator2 implements Comparator {
    public final int compare(final Object o1, final Object o2) {
        final Contact c1 = (Contact) o1;
        final Contact c2 = (Contact) o2;

        int result;
        if ((result = c1.getShownName().toLowerCase().compareTo(c2.getShownName().toLowerCase())) != 0) {
            return result;
        }
        if ((result = c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase())) != 0) {
            return result;
        }
        if ((result = c1.getSession().getProvider().compareTo(c2.getSession().getProvider())) != 0) {
            return result;
        }
        return 0;
    }
}
