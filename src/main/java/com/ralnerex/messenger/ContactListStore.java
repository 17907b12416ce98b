/*
 * Persists the contact list and the account settings in record stores. Contacts are serialized to
 * text under "contact_list" and parsed back with the AppController. saveAccount first wipes the
 * chat, account and contact stores when the stored username differs from the account's, then
 * merges the new "acc" table into "acc_info" and writes it back.
 */
package com.ralnerex.messenger;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import unnamed.ConfigTable;
import unnamed.RecordStoreUtil;

public final class ContactListStore {
  private final ContactXmlCodec codec;
  private final SettingsFiles storage;

  public ContactListStore(ContactXmlCodec codec, SettingsFiles storage) {
    this.codec = codec;
    this.storage = storage;
  }

  public final void saveContacts(Vector contacts) {
    String data = ContactXmlCodec.serializeContacts(contacts);
    SettingsFiles.saveText(data, "contact_list");
  }

  public final Vector loadContacts(AppController appController) {
    String str;
    // Returns null when nothing is stored. The bytes are decoded as UTF-8, falling back to the
    // platform default encoding.
    byte[] data = RecordStoreUtil.loadBytes("contact_list");
    if (data == null) {
      return null;
    }
    try {
      str = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      str = new String(data);
    }

    return ContactXmlCodec.parseContacts(str, appController);
  }

  private synchronized void clearStorage() {
    RecordStoreUtil.deleteIfExists("chats_info");
    RecordStoreUtil.deleteIfExists("acc_info");
    RecordStoreUtil.deleteIfExists("contact_list");
  }

  public final synchronized void saveAccount(MasterAccount masterAccount, Vector vector) {
    if (masterAccount != null) {
      clearIfAccountChanged(masterAccount);
      ConfigTable accountProps = ContactXmlCodec.buildAccountRequest(masterAccount, vector);
      ConfigTable accountStore = SettingsFiles.readSettings("acc_info");
      accountStore.putTable("acc", accountProps.getTable("acc"));
      SettingsFiles.writeSettings(accountStore, "acc_info");
    }
  }

  private void clearIfAccountChanged(MasterAccount masterAccount) {
    ConfigTable stored = SettingsFiles.readSettings("acc_info");
    // An absent username reads as "", so the first save with a non-empty username also clears all
    // three stores.
    String currentLoginName = stored.getString("acc.usrnm", "");
    if (!currentLoginName.equals(masterAccount.getUsername())) {
      clearStorage();
    }
  }

}
