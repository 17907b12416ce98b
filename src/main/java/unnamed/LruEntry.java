package unnamed;

/**
 * List node: prev points to the older entry, next to the newer one.
 */
final class LruEntry {
    /**
     * The pointers to the previous and the next element in the list.
     */
    public LruEntry prev, next;
    /**
     * The key and the element stored.
     */
    public Object key, value;
}
