/*
 * Two-object comparison callback that returns an int result.
 */
package unnamed;

public interface Comparer {
    int compare(Object obj, Object obj2);
}
