package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class ArrayEnumeration implements Enumeration {

    private final Level startLevel;
    private int tableIndex;
    private int rowIndex;

    ArrayEnumeration(Level startLevel) {
        this.startLevel = startLevel;
        this.tableIndex = this.startLevel != null ?
                          this.startLevel.getIndex() + 1 :
                          LevelTable.getRows().length - 1;
        this.rowIndex = 0;
    }

    public final boolean hasMoreElements() {
        return rowIndex < LevelTable.getRows()[tableIndex].length;
    }

    public final Object nextElement() {
        try {
            return LevelTable.getRows()[tableIndex][rowIndex++];
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }
}
