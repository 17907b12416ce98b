/*
 * Walks one row of Status.getStatusGroups() in order as an Enumeration. The row is picked once in
 * the constructor: a network's ordinal plus one, skipping row 0, the full list, or the last row
 * when the network is null.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class StatusEnumerator implements Enumeration {
    private final Network network;
    private final int groupIndex;
    /**
     * Index of the next status to return; only nextElement advances it.
     */
    private int position;

    StatusEnumerator(Network network) {
        this.network = network;
        this.groupIndex = this.network != null ? this.network.getOrdinal() + 1 : Status.getStatusGroups().length - 1;
        this.position = 0;
    }

    public final boolean hasMoreElements() {
        if (this.position < Status.getStatusGroups()[this.groupIndex].length) {
            return true;
        } else {
            return false;
        }
    }

    public final Object nextElement() {
        try {
            return Status.getStatusGroups()[this.groupIndex][this.position++];
        } catch (IndexOutOfBoundsException e) {
            // Turns running past the end of the row into the exception the Enumeration contract
            // specifies.
            throw new NoSuchElementException();
        }
    }
}
