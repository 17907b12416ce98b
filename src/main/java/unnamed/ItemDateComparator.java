/*
 * Orders GraphObjects newest date first and never returns 0, so two items with equal dates are
 * never treated as equal.
 */
package unnamed;

final class ItemDateComparator implements Comparer {

    private final LifestreamList queue;

    ItemDateComparator(LifestreamList queue) {
        super();
        this.queue = queue;
    }

    public final int compare(Object i1, Object i2) {
        GraphObject mi1 = (GraphObject) i1;
        GraphObject mi2 = (GraphObject) i2;
        long diff = mi2.getDate() - mi1.getDate();
        return diff < 0 ? -1 : 1;
    }
}
