/*
 * Callback that decides, one int at a time, whether a value is accepted.
 */
package unnamed;

public interface IntFilter {

    boolean accept(int value);
}
