package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class NestedArrayEnumerator implements Enumeration
{
    private int row;
    private int column;
    private final IMNetwork startNode;

    NestedArrayEnumerator(IMNetwork subStatus)
    {
        startNode = subStatus;
        row = (startNode != null) ? startNode.getOrdinal() + 1 : OnlineStatus.getStatusTable().length - 1;
        column = 0;
    }

    public final boolean hasMoreElements()
    {
        if (column < OnlineStatus.getStatusTable()[row].length)
            return true;

        return false;
    }

    public final Object nextElement()
    {
        try
        {
            return OnlineStatus.getStatusTable()[row][column++];
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new NoSuchElementException();
        }
    }
}
