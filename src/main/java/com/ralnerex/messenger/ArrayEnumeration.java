/*
 * Enumerates the entries of one row of PresenceStatus.getStatusTable(): the row after the given
 * level's ordinal, so ordinal 0 gives row 1, or the table's last row when the level is null.
 * Entries come out in index order, and reading past the row's end throws NoSuchElementException.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class ArrayEnumeration implements Enumeration {

    private final Network startLevel;
    private int tableIndex;
    private int rowIndex;

    ArrayEnumeration(Network startLevel) {
        this.startLevel = startLevel;
        this.tableIndex = this.startLevel != null ?
                          this.startLevel.getOrdinal() + 1 :
                          PresenceStatus.getStatusTable().length - 1;
        this.rowIndex = 0;
    }

    public final boolean hasMoreElements() {
        return rowIndex < PresenceStatus.getStatusTable()[tableIndex].length;
    }

    public final Object nextElement() {
        try {
            return PresenceStatus.getStatusTable()[tableIndex][rowIndex++];
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }
}
