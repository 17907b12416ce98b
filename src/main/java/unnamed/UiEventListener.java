package unnamed;

/**
 * Callback interface for UI events.
 *
 */
public interface UiEventListener {

    /**
     * Called from UiComponent.dispatchEvent on the caller's thread, and only when a listener is
     * set.
     */
    public void handleEvent(UiEvent evt);
}
