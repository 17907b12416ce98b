package unnamed;

/**
 * Filter that accepts all events
 */
final class AcceptAllFilter implements Filter 
{
    /**
     * Returns true for every event code.
     */
    public final boolean accepts(int event) { return true; }
}
