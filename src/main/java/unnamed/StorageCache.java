package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.ralnerex.messenger.AppController;

/**
 * Byte cache in a single record store. Each record is [UTF name][long last-access time][int
 * length][data]. When the store exceeds maxSize, the lowest-priority, least recently read records
 * are evicted first.
 */
public final class StorageCache {

    private static RecordKeyComparator comparator = new RecordKeyComparator();
    private final String storageName;
    private final int maxSize;
    private int writeCount;

    public StorageCache(int maxSize, String storageName) {
        this.maxSize = maxSize;
        this.storageName = storageName;
    }

    /**
     * With an id of "_photos", the name "_photos_x" gets that prefix's eviction priority in
     * RecordKeyComparator.
     */
    private static String buildKey(String id, String key) {
        String fileName = Utils.transform(key);
        if (id != null) {
            fileName = id + "_" + fileName;
        }
        return fileName;
    }

    /**
     * Never overwrites: returns false for a null name or value, or an existing name. Otherwise
     * returns true even when the write failed and the record was erased.
     */
    public synchronized boolean put2(String id, String key, byte[] value) {
        // it should not override keys
        String fileName = buildKey(id, key);
        if (fileName == null || value == null || exists(fileName)) {
            return false;
        }

        try {
            // Capacity is checked only on writes 0, 10, 20 and so on, so the store can grow past
            // maxSize in between.
            if (writeCount++ % 10 == 0) {
                ensureCapacity2();
            }
            writeData2(fileName, value);
        } catch (IOException e) {
            // if we could not save the data, we make sure the file is
            // erased
            deleteRecords(fileName);
        }
        return true;
    }

    /**
     * Returns null when the name is absent. A successful read also refreshes the record's
     * timestamp.
     */
    public synchronized byte[] load(String recordName, String key) {
        String fileName = buildKey(recordName, key);

        byte[] result = null;

        if (fileName != null) {
            try {
                result = readData2(fileName);
            } catch (IOException e) {
                // if we could not read the data, we make sure the file is
                // erased
                deleteRecords(fileName);

            }
        }
        return result;
    }

	public synchronized void remove(String recordName, String key) {
		String fileName = buildKey(recordName, key);
		deleteRecords(fileName);
	}

    /**
     * Opening with create set to true means the first call creates the store.
     */
    private synchronized boolean exists(String fileName) {
        RecordStore recordStore = null;
        try {
            boolean result = false;
            recordStore = RecordStore.openRecordStore(storageName, true);
            // Create a filter that will search for the specified filename,
            // which identifies the files stored in this recordStore
            RecordFilter recFilter = new FileNameRecordFilter(fileName);
            // Get all records that match the filter.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(recFilter, null, false);
            if (recordEnum.numRecords() > 0) {
                result = true;
            }
            return result;
        } catch (Exception e) {
            return false;
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
    }

    /**
     * Deletes 30% of the records in comparator order, lowest priority first and oldest first
     * within a priority. For example, 25 records * 30 / 100 = 7 deleted.
     */
    private void ensureCapacity2() {
        RecordStore recordStore = null;
        if (dirSize2() > maxSize) {
            try {
                recordStore = RecordStore.openRecordStore(storageName, true);
                // When the total size of the record storage exceeds
                // maxSize, we make space by deleting 30% of the records.
                RecordEnumeration recordEnum = recordStore.enumerateRecords(null, comparator, false);
                int amountToDelete = recordEnum.numRecords() * 30 / 100;
                new StringBuffer().append("StorageCache :: ensureCapacity...recordStore.getSize() BEFORE --> ").append(recordStore.getSize()).toString();
                while (recordEnum.hasNextElement() && amountToDelete > 0) {
                    recordStore.deleteRecord(recordEnum.nextRecordId());
                    amountToDelete--;
                }
                new StringBuffer().append("StorageCache :: ensureCapacity...recordStore.getSize() AFTER --> ").append(recordStore.getSize()).toString();
            } catch (RecordStoreException re) {
            } finally {
                // if recordStore is not null, then it must be closed
                RecordStoreUtil.closeStore(recordStore);
            }
        }
    }

    private long dirSize2() {
        RecordStore recordStore = null;
        long result = 0;
        try {
            // Estimate the recordStore size
            recordStore = RecordStore.openRecordStore(storageName, true);
            result = recordStore.getSize();
        } catch (RecordStoreException re) {
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
        return result;
    }

    /**
     * Removes all records but keeps the store itself.
     */
    public synchronized void clear() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storageName, true);
            // Enumerate all the records and delete them
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
        } catch (RecordStoreException re) {
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
    }

    /**
     * Removes every record carrying this name, not just the first.
     */
    private void deleteRecords(String fileName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storageName, true);
            // Create a filter that will get the records stored under this file name
            RecordFilter recFilter = new FileNameRecordFilter(fileName);
            // Get all records that match the filter.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(recFilter, null, false);
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
        } catch (Exception e) {
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
    }

    private byte[] readData2(String fileName) throws IOException {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(storageName, true);

            // Create a filter that will get the records stored under this file name
            RecordFilter recFilter = new FileNameRecordFilter(fileName);
            // Get all records that match the filter.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(recFilter, null, false);
            if (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                byte[] data = recordStore.getRecord(recordId);

                // now save the new timestamp
                result = deserialize(data);
                if (result == null) {
                    throw new IOException();
                }
                try {
                    data = serialize(fileName, result, AppController.currentTimeMillis());
                    recordStore.setRecord(recordId, data, 0, data.length);
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreException re) {
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
        return result;
    }

    private void writeData2(String fileName, byte[] data) throws IOException {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storageName, true);

            byte[] serializedData = serialize(fileName, data, AppController.currentTimeMillis());
            recordStore.addRecord(serializedData, 0, serializedData.length);
        } catch (RecordStoreException re) {
        } finally {
            // if recordStore is not null, then it must be closed
            RecordStoreUtil.closeStore(recordStore);
        }
    }

    /**
     * The name and timestamp fields must stay first and in this order, because
     * FileNameRecordFilter and RecordKeyComparator read them.
     */
    private static byte[] serialize(String filename, byte[] data, long time) throws IOException {
        DataOutputStream output = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeUTF(filename);
            output.writeLong(time);
            output.writeInt(data.length);
            output.write(data, 0, data.length);

            return bytes.toByteArray();
        } finally {
            Utils.closeQuietly(output);
        }
    }

    /**
     * Returns null if the header, length or data cannot be read.
     */
    private static byte[] deserialize(byte[] dataWithHeader) {
        DataInputStream input = null;
        byte[] data = null;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(dataWithHeader);
            input = new DataInputStream(bytes);
            input.readUTF();
            input.readLong();
            data = new byte[input.readInt()];
            input.readFully(data, 0, data.length);
        } catch (IOException e) {
            data = null;

        } finally {
            Utils.closeQuietly(input);
        }
        return data;
    }
}
