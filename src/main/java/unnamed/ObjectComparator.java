/*
 * Callback interface ordering two arbitrary objects via an int result.
 */
package unnamed;

public interface ObjectComparator {
    public int compare(Object object1, Object object2);
}
