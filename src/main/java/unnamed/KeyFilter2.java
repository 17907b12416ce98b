/*
 * Lets a view reject raw key codes; MenuState.isKeyAllowed delegates to it.
 */
package unnamed;

public interface KeyFilter2 {

    boolean acceptsKey(final int keyCode);

}
