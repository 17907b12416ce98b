/*
 * Stores values under string keys, each wrapped in a CacheEntry that records its size and last
 * access time. A byte array counts as its length and any other value as one. When put pushes the
 * running total to maxSize or above, entries are collected into an RbTreeSet built with
 * AccessTimeComparator and removed in the order it enumerates them. get refreshes an entry's
 * access time, which pushes it later in that order.
 */
package unnamed;

import com.ralnerex.messenger.Clock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A limited size cache. Will discard entries if the cache is full.
 */
public final class ObjectCache {

	private static final AccessTimeComparator comparator = new AccessTimeComparator();

	private final Hashtable entries;
	private final int maxSize;
	private int currentSize;

	public ObjectCache(final int maxSize) {
		this.maxSize = maxSize;
		this.entries = new Hashtable();
	}


	public final synchronized Object remove(final String key) {
		CacheEntry entry;
		if ((entry = (CacheEntry) this.entries.remove(key)) != null) {
			this.currentSize -= CacheEntry.getSize(entry);
			return CacheEntry.getValue(entry);
		}
		return null;
	}

	/**
	 * Adds or replaces an entry
	 */
	public final synchronized void put(final String key, final Object value) {

		final CacheEntry newEntry = new CacheEntry(key, value);
		final CacheEntry oldEntry = (CacheEntry) this.entries.put(key, newEntry);
		if (oldEntry != null) {
			this.currentSize -= CacheEntry.getSize(oldEntry);
		}
		this.currentSize += CacheEntry.getSize(newEntry);

		if (this.currentSize >= maxSize) {
			// Evict the least recently accessed third of the entries
			final RbTreeSet accessArray = new RbTreeSet(comparator);
			for (final Enumeration accessEnum = entries.elements(); accessEnum.hasMoreElements(); ) {
				accessArray.add(accessEnum.nextElement());
			}

			final Vector values = new Vector();

			// With 10 entries this is 3; below 3 entries it is 0, so only null-valued entries met
			// before the first non-null one are removed.
			final int iterations = accessArray.size() / 3;

			int i = 0;
			for (final Enumeration accessEnum = accessArray.elements(); accessEnum.hasMoreElements(); i++) {
				final CacheEntry nextEntry = (CacheEntry) accessEnum.nextElement();
				final Object value1 = CacheEntry.getValue(nextEntry);
				if (value1 == null) {
					this.entries.remove(nextEntry.getKey());
					continue;
				}

				// i also advances past null-valued entries skipped by continue, so they count
				// toward the third.
				if (i >= iterations) {
					break;
				}
				this.entries.remove(nextEntry.getKey());
				values.addElement(value1);
				this.currentSize -= CacheEntry.getSize(nextEntry);
			}
		}
	}

	public final synchronized Object get(final String key) {
		final CacheEntry foundEntry;
		if ((foundEntry = (CacheEntry) this.entries.get(key)) != null) {
			// Reading refreshes the entry's access time, which moves it later in the eviction
			// order.
			CacheEntry.setAccessTime(foundEntry, Clock.now());

			return CacheEntry.getValue(foundEntry);
		}
		return null;
	}

	public final synchronized void clear() {
		this.entries.clear();
		this.currentSize = 0;
	}

}
