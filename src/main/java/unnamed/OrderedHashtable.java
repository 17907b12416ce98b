/*
 * Keeps Hashtable lookups but reports keys and values in first-insertion order by mirroring each
 * key into a Vector. put, remove and clear update both structures together. keys, elements and
 * removeEldest take their order from the Vector alone.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * OrderedHashtable Hashtable that keeps keys in the same order they were added.
 * Components don't move when the values are going to be changed.
 */
public final class OrderedHashtable extends Hashtable {

    private final Vector orderedKeys = new Vector();

    /**
     * Creates a new instance of OrderedHashtable
     */
    public OrderedHashtable() {
    }

    public final synchronized void clear() {
        super.clear();
        orderedKeys.removeAllElements();
    }

    public final synchronized Enumeration keys() {
        return orderedKeys.elements();
    }

    /**
     * Builds a fresh snapshot by looking up each ordered key, so values come out in key order.
     */
    public final Enumeration elements() {
        Vector elements = new Vector();
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            elements.addElement(get(keys.nextElement()));
        }

        return elements.elements();
    }

    public final synchronized Object put(Object key, Object value) {
        // Re-putting an existing key keeps its original position; contains is a linear scan of the
        // Vector.
        if (!orderedKeys.contains(key)) {
            orderedKeys.addElement(key);
        }

        return super.put(key, value);
    }

    public final synchronized Object remove(Object key) {
        orderedKeys.removeElement(key);
        return super.remove(key);
    }

    /**
     * Removes the earliest-inserted key still present, or returns null when empty.
     */
    public final synchronized Object removeEldest() {
        if (!orderedKeys.isEmpty()) {
            return remove(orderedKeys.firstElement());
        }

        return null;
    }
}
