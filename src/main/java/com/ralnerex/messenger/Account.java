package com.ralnerex.messenger;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Contact;

/**
 * Represents an account with a login name and a password,
 * together with contact comparison and record store helpers.
 */
public class Account {
  /** Login name of the account. */
  private String username;

  /** Password to the account. */
  private String password;

  /**
   * Public constructor. Leaves the password null.
   * @param username Login name to the account.
   */
  public Account(String username) {
    this(username, null);
  }

  /**
   * A more general constructor, allows to specify the password.
   * @param username Login name to the account.
   * @param password Password to the account, may be null.
   */
  public Account(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * Returns the username.
   * @return Login name of the account
   */
  public final String getUsername() {
    return username;
  }

  /**
   * Sets the username.
   * @param username to set (non-null)
   */
  protected void setUsername(String username) {
    if (username == null) {
      throw new NullPointerException("username is null");
    }
    this.username = username;
  }

  /**
   * Returns the password.
   * @return Password to the account
   */
  public final synchronized String getPassword() {
    return password;
  }

  /**
   * Sets the new password.
   * @param password cannot be null.
   * @return True if the password was changed, false otherwise.
   */
  public final synchronized boolean setPassword(String password) {
    if (password == null) {
      throw new NullPointerException("password null");
    }
    if (!password.equals(this.password)) {
      this.password = password;
      return true;
    }
    return false;
  }

  /**
   * Compares the contacts by the UI controllers of their owners.
   * @param c1 One contact
   * @param c2 Another contact
   * @return Negative value if c1 precedes c2,
   * positive if c1 follows c2,
   * and 0 if these contacts are equally sorted.
   */
  public static int compareByAlias(Contact c1, Contact c2) {
    return c1.getAccount().getProvider().compareOrdinal(c2.getAccount().getProvider());
  }

  /**
   * Sort the contacts by their nicknames, ignoring case.
   * @param c1 One contact
   * @param c2 Another contact
   * @return Negative value if c1 precedes c2,
   * positive if c1 follows c2,
   * and 0 if these contacts are equally sorted.
   */
  public static int compareByLabel(Contact c1, Contact c2) {
    return c1.getNickname().toLowerCase().compareTo(c2.getNickname().toLowerCase());
  }

  /**
   * Sort the contacts by their labels, ignoring case.
   * @param c1 One contact
   * @param c2 Another contact
   * @return Negative value if c1 precedes c2,
   * positive if c1 follows c2,
   * and 0 if these contacts are equally sorted.
   */
  public static int compareByTitle(Contact c1, Contact c2) {
    return c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase());
  }

  /**
   * Saves data as one or more record stores
   * @param name Record store name
   * @param data Data to be saved
   * @return True if the data was successfully saved, false otherwise
   */
  public static boolean saveChunks(String name, byte[] data) {
    // clear out any existing stores
    deleteRecordStores(name);

    RecordStore rs = null;
    try {
      int count = 1, offset = 0;
      StringBuffer sb = new StringBuffer();

      // open the first record store
      rs = RecordStore.openRecordStore(name, true);

      // while the remaining data does not fit into the current store
      while (data.length - offset > rs.getSizeAvailable() - 8) {
        // check we still have space, leaving 8 bytes for the record's own overhead
        int space = rs.getSizeAvailable() - 8;
        if (space < 0) throw new RecordStoreException("Size < 8");

        // fill the current store
        rs.addRecord(data, offset, space);

        // keep track of the offset
        offset += space;

        // close the exhausted store
        rs.closeRecordStore();

        // open the next store in the chain (name_1, name_2, ...)
        sb.setLength(0);
        sb.append(name).append("_").append(count++);
        rs = RecordStore.openRecordStore(sb.toString(), true);
      }

      // finally write all remaining data out
      rs.addRecord(data, offset, data.length - offset);
    } catch (RecordStoreException e) {
      return false;
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
    }

    return true;
  }

  /**
   * Checks for the presence of a named record store
   * @param name Record store name
   * @return True if the record store exists and false otherwise
   */
  private static boolean recordStoreExists(String name) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, false);
    } catch (RecordStoreException e) {
      return false;
    } finally {
      try {
        if (rs != null)
        rs.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
    }

    return true;
  }

  /**
   * Deletes all the record stores with a specified root name
   * @param name Record store name
   */
  public static void deleteRecordStores(String name) {
    try {
      StringBuffer sb = new StringBuffer();

      // while there are matching record stores delete them
      RecordStore.deleteRecordStore(name);
      for (int i = 1; recordStoreExists(sb.append(name).append("_").append(i).toString()); i++) {
        RecordStore.deleteRecordStore(sb.toString());
        sb.setLength(0);
      }
    } catch (RecordStoreException e) {
    }
  }

  /**
   * Loads the data from one or more named record stores
   * @param name Record store name
   * @return The data which was stored in the named record stores
   */
  public static byte[] loadChunks(String name) {
    // load the data into a set of byte arrays - there is no way to know how many records
    // we are going to retrieve so use a large array and set the length out of the loop
    byte[][] data = new byte[10][];
    int numberOfElements = 0, total = 0;

    RecordStore rs = null;
    try {
      int count = 1;
      StringBuffer sb = new StringBuffer();

      // open the record store
      rs = RecordStore.openRecordStore(name, false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);

      // extract any elements from the record store
      if (re.hasNextElement()) {
        data[numberOfElements++] = rs.getRecord(re.nextRecordId());
        total += data[numberOfElements - 1].length;
      }

      // there are more record stores to load
      while (recordStoreExists(sb.append(name).append("_").append(count).toString())) {
        rs.closeRecordStore();
        rs = RecordStore.openRecordStore(sb.toString(), false);
        re = rs.enumerateRecords(null, null, false);

        // grow the array when it is full
        if (numberOfElements == data.length) {
          byte[][] grown = new byte[data.length * 2][];
          System.arraycopy(data, 0, grown, 0, numberOfElements);
          data = grown;
        }

        // extract any elements from the record store
        if (re.hasNextElement()) {
          data[numberOfElements++] = rs.getRecord(re.nextRecordId());
          total += data[numberOfElements - 1].length;
        }

        count++;
        sb.setLength(0);
      }
    } catch (RecordStoreException e) {
      return null;
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
    }

    // return early if there are no extra chunks to join
    if (numberOfElements < 2) return data[0];

    // merge the data array into one big byte array
    byte bigData[] = new byte[total];
    int offset = 0;

    for (int i = 0; i < numberOfElements; i++) {
      System.arraycopy(data[i], 0, bigData, offset, data[i].length);
      offset += data[i].length;
    }

    return bigData;
  }

  /**
   * Measures the available record store space by opening a temporary record store.
   * @return The available space, or -1 if it could not be measured
   */
  public static int measureFreeSpace() {
    /* create a temporary store, read its free space and delete it again */
    String recStore = "temp_test";
    try {
      RecordStore rs = RecordStore.openRecordStore(recStore, true);
      int freeSpace = rs.getSizeAvailable();
      rs.closeRecordStore();
      RecordStore.deleteRecordStore(recStore);
      return freeSpace;
    } catch (RecordStoreException e) {
    }

    // the free space could not be measured
    return -1;
  }

  /**
   * Deletes all the record stores on the device
   */
  public static void deleteAllRecordStores() {
    String storeNames[] = RecordStore.listRecordStores();
    if (storeNames == null) return;

    for (int i = 0; i < storeNames.length; i++) {
      try {
        RecordStore.deleteRecordStore(storeNames[i]);
      } catch (RecordStoreException e) {
      }
    }
  }
}
