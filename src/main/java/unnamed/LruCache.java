package unnamed;

import java.util.Hashtable;

/**
 * A fixed-size cache over a doubly linked list: tail is the least recently used entry, head the
 * most recent.
 */
public class LruCache {
    private Hashtable table;
    private LruEntry head, tail;
    // Maximum number of elements allowed in cache.
    private int maxSize;

    /**
     * Constructor.
     *
     * @param maxSize
     *            the maximum number of elements that can be kept in cache.
     */
    public LruCache(int maxSize) {
        // Twice maxSize keeps the Hashtable under its default load factor, so it does not rehash
        // before the cache is full.
        table = new Hashtable(2 * maxSize);
        head = tail = null;
        resize(maxSize);
    }

    /**
     * Clears this LRU cache, that is, removes all elements from the cache.
     */
    public final void clear() {
        table.clear();
        head = tail = null;
    }

    /**
     * Returns the current number of elements in this LRU cache.
     *
     * @return the number of elements in the cache.
     */
    public final int size() {
        return table.size();
    }

    /**
     * Returns the maximum number of elements that can be stored in this LRU
     * cache.
     *
     * @return the maximum number of elements in the cache.
     */
    public final int getMaxSize() {
        return maxSize;
    }


    /**
     * Changes the maximum number of elements this LRU cache can hold.
     *
     * @param newMaxSize
     *            the new maximum number of elements that this cache will be
     *            able to keep.
     * @throws IllegalArgumentException
     *             if the given maximum size is negative.
     */
    private void resize(int newMaxSize) {
        if (newMaxSize < 0) {
            throw new IllegalArgumentException();
        }
        // Drops least recent entries from the tail until the new limit fits; from the constructor
        // the table is empty, so nothing is removed.
        int removals = table.size() - newMaxSize;
        for (; removals > 0; removals--) {
            table.remove(tail.key);
            tail.next.prev = null;
            tail = tail.next;
        }
        maxSize = newMaxSize;
    }


    /**
     * Stores the specified value in the cache with the specified non-null
     * key. Nothing is stored if the maximum size is zero. <br/>
     * If the key wasn't already associated to a value in the cache, this value
     * is stored as the most recent value in the cache. If the cache is full,
     * the least recently used value is removed from the cache first. <br/>
     * If the key was already associated to a value, the entry becomes the most
     * recent one in the cache, and its value is replaced if it differs from
     * the new value.
     *
     * @throws IllegalArgumentException
     *             if the key is {@code null}.
     * @throws IllegalStateException
     *             if the cache holds more elements than its maximum size.
     */
    public final void put(Object key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (maxSize > 0) {
            LruEntry newEntry = new LruEntry();
            int size = table.size();
            if (size > maxSize) {
                throw new IllegalStateException();
            }
            // get also moves an existing entry to the head, so updating a key counts as a use.
            Object oldValue = get(key);
            if (oldValue != null) {
                // Compared by identity, so an equal but distinct value still replaces the stored
                // one.
                if (oldValue != value) {
                    LruEntry entry = (LruEntry) table.get(key);
                    entry.value = value;
                }
            } else {
                // Full: the tail, the least recently used entry, is evicted before adding.
                if (size == maxSize) {
                    table.remove(tail.key);
                    // With a single entry, tail.next is null and the list becomes empty.
                    if (tail.next != null) {
                        tail.next.prev = null;
                    }
                    tail = tail.next;
                }
                newEntry.key = key;
                newEntry.value = value;
                // The new entry links back to the old head and becomes the newest.
                newEntry.prev = head;
                newEntry.next = null;

                // Checked after any eviction, so in a one-slot cache the new entry becomes both
                // tail and head.
                if (table.size() == 0) {
                    tail = newEntry;
                } else {
                    head.next = newEntry;
                }
                head = newEntry;

				// Mapped only after linking, so the size checks above see the count before this
				// insert.
				table.put(key, newEntry);
            }
        }
    }

    /**
     * Returns the value of the mapping stored in the cache for the specified
     * non-null key. <br/>
     * If the key was already associated to a value, the value is put as the
     * most recent value in the cache.
     *
     * @return the value associated to the specified key or null if no mapping
     *         exists for this key in the cache.
     * @throws IllegalArgumentException
     *             if the key is {@code null}.
     */
    public Object get(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        // Fetch the entry by key
        Object res = table.get(key);
        if (res == null) {
            return null;
        }
        LruEntry entry = (LruEntry) res;
        // If the entry is not already the most recent one, move it to head
        if (head != entry) {
            // Moving the tail forward makes the next newer entry the least recent.
            if (tail == entry) {
                tail = entry.next;
            }
            if (entry.prev != null) {
                entry.prev.next = entry.next;
            }
            // A non-head entry has a newer neighbour, so entry.next is not null here.
            entry.next.prev = entry.prev;

            // Relinks entry as the head: the old head points forward to it and it has no newer
            // neighbour.
            head.next = entry;
            entry.next = null;
            entry.prev = head;
            head = entry;
        }
        return entry.value;
    }

}
