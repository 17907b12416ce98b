package unnamed;

/**
 * Key listener of a push-notification component.
 */
public interface KeyListener {

}
