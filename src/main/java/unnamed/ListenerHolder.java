package unnamed;

/**
 * Registers itself as handler and key listener of a component.
 */
public abstract class ListenerHolder implements Handler, KeyListener {

    /** The component this object is registered with. */
    protected Component source;

    /**
     * Creates a new listener holder.
     *
     * @param source the source of events
     */
    public ListenerHolder(Component source) {
        // Registers this object as both handler and key listener of the source, so subclasses
        // receive its events from construction on.
        this.source = source;
        this.source.setHandler(this);
        this.source.setListener(this);
    }

    /** Currently has no effect. */
    public final void release() {
    }

    /** Currently has no effect. */
    public final void destroy() {
    }
}
