package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Data too large for one store is split across the store id and chunk stores id_1, id_2 and so on,
 * one record each.
 */
public final class RecordStoreUtil {

    private static final int RMS_HEADER_SIZE = 8;
    private static final String TMP_TEST_RECORDSTORE = "temp_test";

    public static boolean saveBytes(String id, byte[] data) {
        // Removes the old store and all its chunks first, so leftovers from a longer earlier save
        // are not joined onto this one by loadBytes.
        deleteStore(id);
        RecordStore recordStore = null;
        try {
            int numStores = 1;
            int recordOffset = 0;
            int recordLength = 0;
            recordStore = RecordStore.openRecordStore(id, true);
            // While the rest does not fit, fills this store with as much as is available less the
            // record header and moves on to the next chunk store.
            while (data.length - recordOffset > recordStore.getSizeAvailable() - RMS_HEADER_SIZE) {

                //not enough space in record store. Use next chunk
                recordLength = recordStore.getSizeAvailable() - RMS_HEADER_SIZE;

                // Once the available size is below the record header size, throws instead of
                // opening more and more stores.
                if (recordLength < 0) {
                    //sanity check to avoid massive recursion
                    throw new RecordStoreException("Size < " + RMS_HEADER_SIZE);
                }
                recordStore.addRecord(data, recordOffset, recordLength);
                recordOffset += recordLength;

                //continue writing to multiple record stores
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore(id + "_" + numStores++, true);
            }

            // record the remainder
            recordStore.addRecord(data, recordOffset, data.length - recordOffset);
            return true;

        } catch (RecordStoreException e) {
        } finally {
            closeStore(recordStore);
        }

        // On any RecordStoreException it returns false, leaving whatever chunks were already
        // written.
        return false;
    }

    public static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opens without creating, so checking never makes the store exist.
     */
    public static boolean storeExists(String name) {
        RecordStore tmp = null;
        try {
            tmp = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreException e) {
            return false;
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(tmp);
        }
        return true;
    }

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            // remove also all chunk stores (id_1, id_2, ...)
            int numStores = 1;
            // Stops at the first missing index, so chunk numbers must run without gaps.
            while (storeExists(storeName + "_" + numStores)) {
                RecordStore.deleteRecordStore(storeName + "_" + numStores++);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Only the first record of each store is read. Any number of chunk stores is read.
     */
    public static byte[] loadBytes(String id) {
        byte[][] chunks = new byte[10][];
        int count = 0;
        int recordStoreIndex = 1;
        int resultLength = 0;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(id, false);

            // Enumerate the records of the first recordStore to get its first record
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {

                //copy the bytes and continue
                chunks[count++] = recordStore.getRecord(recordEnum.nextRecordId());
                resultLength += chunks[count - 1].length;
            }

            //see if there are more recordStore which were needed to take all the information
            while (storeExists(id + "_" + recordStoreIndex)) {
                // Only one store is kept open at a time.
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore(id + "_" + recordStoreIndex++, false);

                // Enumerate the records of this recordStore to get its first record
                recordEnum = recordStore.enumerateRecords(null, null, false);
                if (recordEnum.hasNextElement()) {

                    if (count == chunks.length) {
                        byte[][] bigger = new byte[count * 2][];
                        System.arraycopy(chunks, 0, bigger, 0, count);
                        chunks = bigger;
                    }
                    // copy the bytes. We only get the first record, since each chunk store holds only this one
                    chunks[count++] = recordStore.getRecord(recordEnum.nextRecordId());
                    resultLength += chunks[count - 1].length;
                }
            }

        } catch (RecordStoreException e) {
            return null;
        } finally {
            // if recordStore is not null, then it must be closed
            closeStore(recordStore);
        }

        // With zero or one chunk, returns it directly, which is null when nothing was read.
        if (count < 2) {
            //most cases, only 1 chunk
            return chunks[0];
        }

        byte[] result = new byte[resultLength];
        int resultPos = 0;
        for (int j = 0; j < count; j++) {
            System.arraycopy(chunks[j], 0, result, resultPos, chunks[j].length);
            resultPos += chunks[j].length;
        }

        return result;
    }

    /**
     * Measures free space by creating and then deleting a temporary store. Returns -1 on failure.
     */
    public static int availableSpace() {
        int availableSpace = -1;
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(TMP_TEST_RECORDSTORE, true);
            availableSpace = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(TMP_TEST_RECORDSTORE);
        } catch (RecordStoreException e) {
            // Intentionally ignore errors
        }
        return availableSpace;
    }

    /**
     * Deletes every store listed, skipping any that fail.
     */
    public static void deleteAllStores() {
        String stores[] = RecordStore.listRecordStores();
        if (stores == null) {
            return;
        }
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (RecordStoreException e) {
            }
        }
    }

    public static Vector listStores() {
        Vector stores = new Vector();
        String[] storeArray = RecordStore.listRecordStores();
        if (storeArray != null) {
            for (int i = 0; i < storeArray.length; i++) {
                stores.addElement(storeArray[i]);
            }
        }
        return stores;
    }

    public static void deleteIfExists(String storeName) {
        if (storeExists(storeName)) {
            deleteStore(storeName);
        }
    }

}
