/*
 * Orders storage-cache records for eviction. Each record's leading UTF key and the long timestamp
 * after it are parsed, and the key's underscore-delimited prefix is mapped to a priority. Records
 * sort by priority, then by the older timestamp first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;

final class RecordKeyComparator implements RecordComparator {

    private static final Hashtable PRIORITIES = new Hashtable();

    static {
        // order of records in the storage cache: photos come first, then
        // thumbnails, then profiles and at the end your own profile.
        // Records that come first are the first to be deleted from
        // the storage cache
        PRIORITIES.put("_photos", new Integer(0));
        PRIORITIES.put("_thumb", new Integer(1));
        PRIORITIES.put("_dp", new Integer(2));
        PRIORITIES.put("_mydp", new Integer(3));
    }
    /**
     * Unknown prefixes share priority 2 with "_dp", so they are evicted together with those
     * records and ordered only by timestamp.
     */
    private static final Integer DEFAULT_PRIORITY = new Integer(2);

    private static Integer priorityOf(String key) {
        Integer ret = (Integer) PRIORITIES.get(key);
        if (ret == null) {
            ret = DEFAULT_PRIORITY;
        }
        return ret;
    }

    private static Object[] parseKey(byte[] data) {
        DataInputStream input = null;
        long timestamp = 0;
        String key = "";
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            input = new DataInputStream(bytes);
            key = input.readUTF();
            // If reading stops partway, values read before the failure are kept and the rest keep
            // their defaults, so a record with no readable timestamp sorts as time 0, the oldest
            // within its priority.
            timestamp = input.readLong();
        } catch (IOException e) {
        } finally {
            Utils.closeQuietly(input);
        }

        String extension = "";

        // Only keys shaped like _prefix_rest get a prefix. In "_thumb_abc" the second underscore
        // is at index 6, which gives "_thumb" and priority 1. Keys with no leading underscore, or
        // no second one, fall to the default priority 2.
        if (key.startsWith("_")) {
            int extIdx = key.indexOf('_', 1);
            if (extIdx != -1) {
                extension = key.substring(0, extIdx);
            }
        }

        return new Object[]{
                    new Long(timestamp),
                    priorityOf(extension)
                };
    }

    public int compare(byte[] recordData1, byte[] recordData2) {

        Object[] key1 = parseKey(recordData1);
        Object[] key2 = parseKey(recordData2);
       
        long timestamp1 = ((Long) key1[0]).longValue();
        long timestamp2 = ((Long) key2[0]).longValue();

        int priority1 = ((Integer) key1[1]).intValue();
        int priority2 = ((Integer) key2[1]).intValue();
        // Lower priority precedes, so when StorageCache deletes from the front of an enumeration
        // sorted this way, photos go first and your own profile last. Within equal priorities the
        // oldest timestamp goes first.
        if (priority1 < priority2) {
            return RecordComparator.PRECEDES;
        } else if (priority1 > priority2) {
            return RecordComparator.FOLLOWS;
        } else if (timestamp1 < timestamp2) {
            return RecordComparator.PRECEDES;
        } else if (timestamp2 < timestamp1) {
            return RecordComparator.FOLLOWS;
        } else {
            return RecordComparator.EQUIVALENT;
        }
    }

}
