package unnamed;

/**
 * Handler of a push-notification component.
 */
public interface Handler {

}
