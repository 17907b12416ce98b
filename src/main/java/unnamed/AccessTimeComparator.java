/*
 * Orders cache entries by last access time, oldest first; equal times compare as 0, and
 * non-CacheEntry arguments throw ClassCastException.
 */
package unnamed;

final class AccessTimeComparator implements ObjectComparator {

	public final int compare(final Object o1, final Object o2) {

		final CacheEntry entry1 = (CacheEntry) o1;
		final CacheEntry entry2 = (CacheEntry) o2;

		if (CacheEntry.getAccessTime(entry1) < CacheEntry.getAccessTime(entry2)) {
			return -1;
		}
		if (CacheEntry.getAccessTime(entry1) > CacheEntry.getAccessTime(entry2)) {
			return 1;
		}
		return 0;
	}
}
