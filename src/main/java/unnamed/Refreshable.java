package unnamed;

public interface Refreshable {
    /**
     * Refreshes the item's contents if necessary.
     */
    public void refresh();
}
