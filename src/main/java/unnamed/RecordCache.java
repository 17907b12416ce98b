/*
 * Caches byte arrays in a named MIDP record store, one record per type and key. When the store
 * grows past a byte limit, it evicts records with a low priority number first and, within a
 * priority, the least recently used ones. Each record holds the UTF key, a timestamp and the
 * length-prefixed data. KeyFilter finds records by that key, and RecordPriorityComparator orders
 * them for eviction. Every operation opens the store, creating it if needed, closes it in a
 * finally block and swallows store errors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.ralnerex.messenger.Messenger;

public final class RecordCache {
   /**
    * This limit is compared with RecordStore.getSize, so it is in bytes.
    */
   private final int capacity;
   private final String storageName;
   /**
    * Counts the puts that pass the early checks and decides when the size check runs.
    */
   private int counter;
   private static RecordPriorityComparator comparator = new RecordPriorityComparator();

   public RecordCache(int capacity, String name) {
      this.capacity = capacity;
      this.storageName = name;
   }

   private static String makeKey(String type, String rawKey) {
      // The stored key is TextUtils.digest of the raw key, prefixed by the type and an underscore
      // when a type is given. A type such as "_thumb" yields "_thumb_" plus the hash, the form
      // RecordPriorityComparator parses for priority.
      String hash = TextUtils.digest(rawKey);
      if(type != null) {
         return new StringBuffer().append(type).append("_").append(hash).toString();
      }

      return hash;
   }

   public final synchronized boolean put(String type, String key, byte[] data) {
      // nothing to do; the record is already stored or we got nothing to store
      if((key = makeKey(type, key)) == null || data == null || this.exists(key)) {
         return false;
      }

      // ensure cache is not oversized
      if(this.counter++ % 10 == 0) {
         this.ensureCapacity();
      }

      // generate the record
      try {
         data = encodeRecord(key, data, Messenger.currentTimeMillis());
      } catch(IOException e) {
         this.deleteMatching(key);
         return true;
      }

      // store the new record
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         store.addRecord(data, 0, data.length);
         return true;
      } catch(RecordStoreException e) {
         // RecordStore errors are ignored
         return true;
      } finally {
         // close the store
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }
   }

   /**
    * Retrieves a record from RMS
    * @return	The record, null if not found or there was an error
    */
   public final synchronized byte[] get(String type, String key) {
      // The result is null when the digest is null, when no record matches or when decoding fails.
      // A record that fails to decode is deleted, so later lookups simply miss.
      key = makeKey(type, key);
      byte[] value = null;

      if(key != null) {
         try {
            value = this.readRecord(key);
         } catch(IOException e) {
            this.deleteMatching(key);
         }
      }

      return value;
   }

   public final synchronized void remove(String type, String key) {
      this.deleteMatching(makeKey(type, key));
   }

   private void deleteMatching(String key) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         // Deletes every matching record, although put's exists check normally keeps at most one
         // per key.
         RecordEnumeration records = store.enumerateRecords(new KeyFilter(key), null, false);

         while(records.hasNextElement()) {
            int index = records.nextRecordId();
            store.deleteRecord(index);
         }
      } catch(RecordStoreException e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }
   }

   private synchronized boolean exists(String key) {
      boolean exists = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration records = store.enumerateRecords(new KeyFilter(key), null, false);
         // A store error leaves this false, so put goes on to add the record.
         exists = records.numRecords() > 0;
      } catch(RecordStoreException e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }

      return exists;
   }

   private long getSize2() {
      long result = 0L;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         // Gives 0 when the store cannot be opened, which skips eviction.
         result = (long)store.getSize();
      } catch(RecordStoreException e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }

      return result;
   }

   public final synchronized void clear() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         // Deletes every record but keeps the store itself.
         RecordEnumeration records = store.enumerateRecords(null, null, false);

         while(records.hasNextElement()) {
            int index = records.nextRecordId();
            store.deleteRecord(index);
         }
      } catch(RecordStoreException e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }
   }

   private byte[] readRecord(String key) throws IOException {
      RecordStore store = null;
      byte[] record = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration records = store.enumerateRecords(new KeyFilter(key), null, false);
         if(records.hasNextElement()) {
            int rid = records.nextRecordId();
            record = store.getRecord(rid);
            record = decodeRecord(record);
            // decodeRecord returns null for truncated or malformed data, and the IOException makes
            // get delete the record.
            if(record == null) {
               throw new IOException();
            }

            // refresh the record's timestamp
            try {
               // Rewriting the record with the current time marks it as recently used.
               // RecordPriorityComparator then places it later among records of equal priority, so
               // eviction spares it longer. A failed rewrite leaves the old timestamp.
               byte[] updated = encodeRecord(key, record, Messenger.currentTimeMillis());
               store.setRecord(rid, updated, 0, updated.length);
            } catch(Exception e) {
            }
         }
      } catch(RecordStoreException e) {
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch(RecordStoreException e) {
         }
      }

      return record;
   }

   private static byte[] encodeRecord(String key, byte[] data, long timestamp) throws IOException {
      ByteArrayOutputStream bout = null;
      DataOutputStream dout = null;
      byte[] result = null;

      try {
         bout = new ByteArrayOutputStream();
         dout = new DataOutputStream(bout);
         // The layout is the UTF key, an 8-byte timestamp, a 4-byte length and then the data.
         // KeyFilter reads only the key, and RecordPriorityComparator reads the key and the
         // timestamp.
         dout.writeUTF(key);
         dout.writeLong(timestamp);
         dout.writeInt(data.length);
         dout.write(data, 0, data.length);
         result = bout.toByteArray();
      } finally {
         if(dout != null) {
            try {
               dout.close();
            } catch(IOException e) {
            }
         }

         if(bout != null) {
            try {
               bout.close();
            } catch(IOException e) {
            }
         }
      }

      return result;
   }

   private static byte[] decodeRecord(byte[] data) {
      ByteArrayInputStream bin = null;
      DataInputStream din = null;
      byte[] content = null;

      try {
         bin = new ByteArrayInputStream(data);
         din = new DataInputStream(bin);
         // The key and timestamp are skipped; only the length-prefixed data is returned.
         din.readUTF();
         din.readLong();
         int len = din.readInt();
         content = new byte[len];
         din.readFully(content, 0, content.length);
      } catch(IOException e) {
         content = null;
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

      return content;
   }

   private void ensureCapacity() {
      RecordStore store = null;

      if(this.getSize2() > (long)this.capacity) {
         Messenger.log("StorageCache", "ensureCapacity called");

         try {
            store = RecordStore.openRecordStore(this.storageName, true);
            // delete 30% of the records, lowest priority and oldest first
            RecordEnumeration records = store.enumerateRecords(null, comparator, false);
            // Integer division rounds down; e.g. 7 records give 2 deletions, and fewer than 4
            // records give none, leaving the store above the limit.
            int toDelete = records.numRecords() * 30 / 100;

            while(records.hasNextElement() && toDelete > 0) {
               store.deleteRecord(records.nextRecordId());
               --toDelete;
            }
         } catch(RecordStoreException e) {
         } finally {
            try {
               if(store != null) {
                  store.closeRecordStore();
               }
            } catch(RecordStoreException e) {
            }
         }
      }

   }
}
