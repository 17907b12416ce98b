package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the items of one group in ItemCatalog.
 */
final class ItemEnumerator implements Enumeration {

    private final ItemKind parent;
    private int groupIndex;
    private int itemIndex;

    ItemEnumerator(final ItemKind parent) {
        super();
        this.parent = parent;
        // Without a parent, the last group is enumerated
        groupIndex = this.parent != null ? parent.getIndex() + 1 :
                ItemCatalog.getGroups().length - 1;
        itemIndex = 0;
    }

    public final boolean hasMoreElements() {
        return itemIndex < ItemCatalog.getGroups()[groupIndex].length;
    }

    public final Object nextElement() {
        try {
            return ItemCatalog.getGroups()[groupIndex][itemIndex++];
        } catch (IndexOutOfBoundsException ex) {
            throw new NoSuchElementException();
        }
    }
}
