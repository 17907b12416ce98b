package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the entries of one row of the item table: the row after the
 * given category's index, or the last row when <tt>null</tt> is passed in.
 */
final class ArrayEnumerator implements Enumeration {
	private final Network prefix;
	private int innerIndex, outerIndex;

	ArrayEnumerator(Network prefix) {
		this.prefix = prefix;
		// A category reads the row after its own index; null reads the last row. No bounds check
		// happens here.
		outerIndex = this.prefix != null ? this.prefix.getOrdinal() + 1
				: ( PresenceStatus.getStatusTable().length - 1 );
		innerIndex = 0;
	}

	public final boolean hasMoreElements() {
		return innerIndex < PresenceStatus.getStatusTable()[outerIndex].length;
	}

	public final Object nextElement() {
		try {
			// The index is advanced before the access fails, and the array error surfaces as
			// NoSuchElementException as the Enumeration contract expects.
			return PresenceStatus.getStatusTable()[outerIndex][innerIndex++];
		} catch (IndexOutOfBoundsException ex) {
			throw new NoSuchElementException();
		}
	}
}
