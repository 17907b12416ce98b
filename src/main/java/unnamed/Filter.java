package unnamed;

/**
 * Interface for event filters
 */
public interface Filter 
{
    /**
     * Returns true when the view should handle this event code.
     */
    public boolean accepts(int event);
}
