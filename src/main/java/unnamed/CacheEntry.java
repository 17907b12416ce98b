/*
 * Wraps one cached value with its key, a lazily computed size and the time it was last read,
 * stamped at creation from Clock. Equality and hashing use only the key. Two entries with the same
 * key and different values are therefore equal.
 */
package unnamed;

import com.ralnerex.messenger.Clock;

final class CacheEntry {

	private final String key;
	private final Object value;
	private long accessTime;
	private int size = -1;

	/**
	 * Creates a new instance of CacheEntry
	 */
	CacheEntry(final String key, final Object value) {
		this.value = value;
		this.key = key;

		this.accessTime = Clock.now();
	}

	public final String getKey() {
		return this.key;
	}

	public final String toString() {
		return this.key;
	}

	public final boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		final CacheEntry other = (CacheEntry) object;
		if (this.key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!this.key.equals(other.key)) {
			return false;
		}
		return true;
	}


	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null key hashes to 31, matching equals, which treats two null keys as equal.
		result = prime * result + (this.key == null ? 0 : this.key.hashCode());
		return result;
	}

	static Object getValue(final CacheEntry cacheEntry) {
		return cacheEntry.value;
	}


	static int getSize(final CacheEntry cacheEntry) {

		// Size is computed once and kept in size, where -1 means not yet measured. A 5-byte array
		// gives 5, any other non-null value 1, and null 0.
		if (cacheEntry.value != null && cacheEntry.size == -1) {
			if (cacheEntry.value instanceof byte[]) {
				final byte[] bytes = (byte[]) cacheEntry.value;

				cacheEntry.size = bytes.length;
			} else {
				cacheEntry.size = 1;
			}
		} else if (cacheEntry.value == null) {
			cacheEntry.size = 0;
		}

		return cacheEntry.size;
	}

	static void setAccessTime(final CacheEntry entry, final long accessTime) {
		entry.accessTime = accessTime;
	}

	static long getAccessTime(final CacheEntry entry) {
		return entry.accessTime;
	}

}
