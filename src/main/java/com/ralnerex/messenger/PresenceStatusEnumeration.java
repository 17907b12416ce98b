package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks one row of the status table left to right, choosing the row from the network as statusAt
 * does.
 */
final class PresenceStatusEnumeration implements Enumeration {
    private int               column;

    private final int            row;

    private final Network account;

    PresenceStatusEnumeration(final Network accType) {
        this.account = accType;
        this.row = (this.account != null) ? (this.account.getOrdinal() + 1)
                : (PresenceStatus.getStatusTable().length - 1);
        this.column = 0;
    }

    public final boolean hasMoreElements() {
        return this.column < PresenceStatus.getStatusTable()[this.row].length;
    }

    /**
     * Reading past the end raises NoSuchElementException instead of the array exception; the
     * column still advances.
     */
    public final Object nextElement() {
        try {
            return PresenceStatus.getStatusTable()[this.row][this.column++];
        } catch (final IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }
}
