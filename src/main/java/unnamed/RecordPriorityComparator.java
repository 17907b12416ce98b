/*
 * Orders cache records for eviction, first by a priority looked up from the record key's prefix
 * and then by timestamp. Both values come from the header that RecordCache writes. Lower priority
 * numbers and older timestamps sort first, and RecordCache deletes from the front of that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;

final class RecordPriorityComparator implements RecordComparator {
   private static final Hashtable PRIORITIES = new Hashtable();
   private static final Integer DEFAULT_PRIORITY;

   /**
    * Returns {Long timestamp, Integer priority}. A record whose header cannot be read keeps key ""
    * and timestamp 0, so it gets the default priority and sorts ahead of newer records of that
    * priority.
    */
   private static Object[] parseHeader(byte[] data) {
      ByteArrayInputStream bin = null;
      DataInputStream din = null;
      String key = "";
      long timestamp = 0L;

      try {
         bin = new ByteArrayInputStream(data);
         din = new DataInputStream(bin);
         key = din.readUTF();
         timestamp = din.readLong();
      } catch(IOException e) {
      } finally {
         try {
            if(din != null) {
               din.close();
            }
         } catch(IOException e) {
         }

         try {
            if(bin != null) {
               bin.close();
            }
         } catch(IOException e) {
         }

      }

      String prefix = "";
      int sep;
      // The prefix runs from the leading underscore up to the second one; e.g. "_thumb_" plus a
      // hash gives "_thumb". Keys that do not start with '_' or lack a second '_' get the default
      // priority.
      if(key.length() > 0 && key.charAt(0) == '_' && (sep = key.indexOf('_', 1)) != -1) {
         prefix = key.substring(0, sep);
      }

      Object[] header;
      (header = new Object[2])[0] = new Long(timestamp);
      Integer priority = (Integer)PRIORITIES.get(prefix);
      if(priority == null) {
         priority = DEFAULT_PRIORITY;
      }

      header[1] = priority;
      return header;
   }

   public final int compare(byte[] rec1, byte[] rec2) {
      Object[] h1 = parseHeader(rec1);
      Object[] h2 = parseHeader(rec2);
      long r1 = ((Long)h1[0]).longValue();
      long r2 = ((Long)h2[0]).longValue();
      int p1 = ((Integer)h1[1]).intValue();
      int p2 = ((Integer)h2[1]).intValue();
      // The values -1, 1 and 0 match RecordComparator.PRECEDES, FOLLOWS and EQUIVALENT; e.g. a
      // "_photos" record (priority 0) precedes a "_mydp" record (priority 3) whatever their
      // timestamps.
      if(p1 < p2) {
         return -1;
      } else if(p1 > p2) {
         return 1;
      } else if(r1 < r2) {
         return -1;
      } else {
         return r2 < r1?1:0;
      }
   }

   static {
      PRIORITIES.put("_photos", new Integer(0));
      PRIORITIES.put("_thumb", new Integer(1));
      PRIORITIES.put("_dp", new Integer(2));
      PRIORITIES.put("_mydp", new Integer(3));
      // Unlisted prefixes share priority 2 with "_dp".
      DEFAULT_PRIORITY = new Integer(2);
   }
}
