/*
 * Enumerates one row of the shared PresenceStatus table. The row is fixed at construction, and
 * each nextElement call advances a column index.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class ItemEnumerator implements Enumeration {

    private final Network parent;
    private int groupIndex;
    private int itemIndex;

    /**
     * A parent whose ordinal is 2 enumerates row 3 of the table.
     */
    ItemEnumerator(final Network parent) {
        super();
        this.parent = parent;
        // Without a parent, the last group is enumerated
        groupIndex = this.parent != null ? parent.getOrdinal() + 1 :
                PresenceStatus.getStatusTable().length - 1;
        itemIndex = 0;
    }

    public final boolean hasMoreElements() {
        return itemIndex < PresenceStatus.getStatusTable()[groupIndex].length;
    }

    public final Object nextElement() {
        try {
            return PresenceStatus.getStatusTable()[groupIndex][itemIndex++];
        } catch (IndexOutOfBoundsException ex) {
            // Reading past the row's end becomes the exception that Enumeration specifies.
            throw new NoSuchElementException();
        }
    }
}
