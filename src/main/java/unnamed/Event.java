package unnamed;

/** An event is simply the notification of a user action,
    including an action code and attributes. */
public final class Event {
    /** The source control dispatching the event. */
    public final Widget target;
    
    /** The event code, used for dispatching. */
    public final int code;
    
    /** Additional context, such as item instances etc. */
    public final Object data;
    
    /** Extra context, comparable in utility to the 'data' field. */
    public final Object extra;
    
    /**
     * Leaves extra as null.
     */
    public Event(Widget target, int code, Object data) {
        this.target = target;
        this.code = code;
        this.data = data;
        this.extra = null;
    }
    
    /**
     * Carries a second context object alongside data.
     */
    public Event(Widget target, int code, Object data, Object extra) {
        this.target = target;
        this.code = code;
        this.data = data;
        this.extra = extra;
    }
}
