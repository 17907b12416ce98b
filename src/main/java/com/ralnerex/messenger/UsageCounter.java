/*
 * Keeps one process-wide table of named counters, created on first getInstance. increment adds one
 * per call while counting is enabled, and toString lists every pair as name=count; in hash-table
 * order.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

public final class UsageCounter {

    private static UsageCounter instance;

    private final Hashtable counts; // Dictionary
    private boolean enabled;

    private UsageCounter() {
        this.enabled = true;
        this.counts = new Hashtable();
    }

    public static final synchronized UsageCounter getInstance() {

        if (UsageCounter.instance == null) {
            UsageCounter.instance = new UsageCounter();
        }

        return UsageCounter.instance;
    }

    public final void increment(final String name) {

        Integer value = null;

        synchronized (this) {

            if (!enabled) {
                return;
            }
        }

        // A name not yet seen starts at zero, so its first increment stores 1.
        if ((value = (Integer) counts.get(name)) == null) {
            value = new Integer(0);
        }

        counts.put(name, new Integer(value.intValue() + 1));
    }

    public final String toString() {

        Enumeration e;

        final StringBuffer buff = new StringBuffer();

        for (e = counts.keys(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();
            buff.append(key + "=" + counts.get(key) + ";");
        }

        return buff.toString();
    }
}
