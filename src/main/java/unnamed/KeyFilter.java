/*
 * Selects RMS records whose leading UTF string equals the given key, which is the key that
 * RecordCache.encodeRecord writes first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class KeyFilter implements RecordFilter {
   private final String key;

   KeyFilter(String key) {
      this.key = key;
   }

   public final boolean matches(byte[] data) {
      String recordKey = null;
      ByteArrayInputStream bin = null;
      DataInputStream din = null;

      try {
         bin = new ByteArrayInputStream(data);
         din = new DataInputStream(bin);
         // If the data is too short or is not valid modified UTF-8, recordKey stays null and
         // equals returns false, so an unreadable record never matches.
         recordKey = din.readUTF();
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

      return this.key.equals(recordKey);
   }
}
