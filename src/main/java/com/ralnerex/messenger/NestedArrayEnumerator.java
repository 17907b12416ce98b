/*
 * Walks one row of PresenceStatus's status table: the row after the given network's ordinal, or
 * the last row for null, with the column advancing on each nextElement.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class NestedArrayEnumerator implements Enumeration
{
    private int row;
    private int column;
    private final Network startNode;

    NestedArrayEnumerator(Network subStatus)
    {
        startNode = subStatus;
        // Example: a network with ordinal 2 selects row 3.
        row = (startNode != null) ? startNode.getOrdinal() + 1 : PresenceStatus.getStatusTable().length - 1;
        column = 0;
    }

    public final boolean hasMoreElements()
    {
        if (column < PresenceStatus.getStatusTable()[row].length)
            return true;

        return false;
    }

    /**
     * Reading past the row's end surfaces as NoSuchElementException.
     */
    public final Object nextElement()
    {
        try
        {
            return PresenceStatus.getStatusTable()[row][column++];
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new NoSuchElementException();
        }
    }
}
