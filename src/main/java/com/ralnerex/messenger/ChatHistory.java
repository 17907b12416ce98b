/*
 * Keeps per-contact chat logs in a ConfigTable whose "chats" list holds one Hashtable per chat,
 * with a serialized contact under "name" and a Vector of colon-separated message strings under
 * "msgs". load reads the table from the "chats_info" settings, passes it to the chat state and
 * replays every stored chat into the message storage. restoreChat replays only the chats whose key
 * equals a given contact. addMessage finds or creates a contact's chat, inserts the serialized
 * entry in timestamp order and trims the list.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.Comparer;
import unnamed.Contact;
import unnamed.ConfigTable;
import unnamed.FeedEntry;
import unnamed.Utils;

final class ChatHistory {

  private final ChatManager owner;
  private final Comparer sorter;
  /**
   * load replaces the whole table rather than changing it, and volatile makes the new reference
   * visible to other threads.
   */
  private volatile ConfigTable store;


  ChatHistory(ChatManager owner) {
    this.owner = owner;
    sorter = new TimestampComparator();
    store = new ConfigTable();
  }

  public final void load() {
    // load the config
    ChatManager.getSettings(owner);
    // This replaces the table built in the constructor, so chats added before load are no longer
    // in the store.
    store = SettingsFiles.readSettings("chats_info");

    owner.getChatState().loadFrom(store);

    // read chats
    Vector chatVector = store.getList("chats");
    // With no "chats" list nothing is replayed, though the chat state has already been loaded from
    // the table.
    if (chatVector == null) {
      return;
    }
    synchronized (AppController.getLock()) {

      // An exception skips only the chat being read; later chats are still restored.
      // read contact+messages from each chat
      Enumeration en = chatVector.elements();
      while (en.hasMoreElements()) {
        try {
          Hashtable chat = (Hashtable) en.nextElement();

          // read Contact
          String name = (String) chat.get("name");
          ChatManager.getHistory(owner);
          Contact contact = ContactXmlCodec.parseContact(name, ChatManager.getEngine(owner));

          // read/restore messages
          if (contact != null) {
            // The key is rebuilt from the contact's account and username. A contact without an
            // account gives a null key, which is passed on unchanged.
            Contact key = keyOf(contact);
            restoreMessages(chat, contact, key);
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Uses the same scan as load, but under the ChatManager lock, and replays only chats whose key
   * equals contact; every matching entry is replayed, not just the first.
   */
  public final void restoreChat(Contact contact) {
    Vector chatVector = store.getList("chats");
    if (chatVector == null) {
      return;
    }
    synchronized (ChatManager.getLock()) {

      // read contact+messages from each chat
      Enumeration en = chatVector.elements();
      while (en.hasMoreElements()) {
        try {
          Hashtable chat = (Hashtable) en.nextElement();

          // read Contact
          String contactName = (String) chat.get("name");
          ChatManager.getHistory(owner);
          Contact contact2 = ContactXmlCodec.parseContact(contactName, ChatManager.getEngine(owner));
          Contact key = (contact2 != null ? keyOf(contact2) : null);

          // read/restore messages
          if (contact2 != null) {
            if (contact.equals(key)) {
              restoreMessages(chat, contact2, key);
            }
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Returns a new Contact made from the account and its username, or null when the contact has no
   * account.
   */
  private static Contact keyOf(Contact contact) {
    Buddy buddy = contact.getAccount();
    if (buddy == null) {
      return null;
    } else {
      return new Contact(buddy, buddy.getUsername());
    }
  }

  /**
   * Replays each String entry of msgs through the storage's onMessage and skips other entries.
   * Returns true once any entry was replayed. A missing msgs list throws here, and the callers'
   * per-chat catch absorbs it.
   */
  private boolean restoreMessages(Hashtable chat, Contact contact, Contact key) {
    boolean restored = false;
    ChatManager.getEngine(owner);
    synchronized (AppController.getLock()) {
      if (chat != null) {
        Vector msgVector = (Vector) chat.get("msgs");
        Enumeration en2 = msgVector.elements();
        while (en2.hasMoreElements()) {
          Object value = en2.nextElement();
          if (value instanceof String) {
            // tokens[0] and tokens[1] pick the sender, tokens[2] is the login time, tokens[3] the
            // URL-encoded text and an optional tokens[4] the server time. For example,
            // "r:x:1000:hi" gives sender contact, text "hi" and both times 1000.
            String[] tokens = Utils.split((String) value, ":");
            Object from = contact.getAccount();
            // A "b" in the second field takes precedence and gives no sender. Otherwise "r" in the
            // first field makes the contact the sender, and anything else keeps the contact's
            // account.
            if("b".equals(tokens[1])) {
              from = null;
            }else if("r".equals(tokens[0])) {
              from = contact;
            }

            String text = Utils.urlDecode(tokens[3]);

            long tLogIn = Long.parseLong(tokens[2]);
            long tSrv;
            if (tokens.length > 4) {
              tSrv = Long.parseLong(tokens[4]);
            } else {
              tSrv = tLogIn;
            }

            ChatManager.getStorage(owner).onMessage(contact, text, from, tLogIn, tSrv);
            // The chat is registered with the manager once, on its first replayed message.
            if (!restored) {
              ChatManager.addRegisteredTo(owner, key);
              restored = true;
            }
          }
        }
      }
    }
    return restored;
  }

  /**
   * The contact is matched the way findChat does it, against the account-bearing contact parsed
   * from each stored name.
   */
  public final void addMessage(ChatManager chatManager, Contact contact,
      FeedEntry entry) {
    Hashtable chat = findOrCreateChat(chatManager, contact);
    Vector messages = storeMessages(chatManager, entry, chat);
    trimHistory(messages);
  }

  private Hashtable findOrCreateChat(ChatManager chatManager, Contact contact) {
    Hashtable chat = findChat(chatManager, contact);
    if (chat == null) {
      chat = newChat(chatManager, contact, new Vector(10));
      addChat(chat);
    }
    return chat;
  }

  private void addChat(Hashtable chat) {
    Vector chatVector = store.getList("chats");
    if (chatVector == null) {
      chatVector = new Vector(10);
      store.put("chats", chatVector);
    }
    chatVector.addElement(chat);
  }

  /**
   * Drops only the first element, and only when there are more than ten. Each addMessage inserts
   * one entry, so a list of 10 grows to 11 and is cut back to 10.
   */
  private static void trimHistory(Vector messages) {
    if (messages.size() > 10) {
      messages.removeElement(messages.firstElement());
    }
  }

  private void removeChat(ChatManager chatManager, Contact contact) {
    Vector chatVector = store.getList("chats");
    Hashtable chat = findChat(chatManager, contact);
    if (chat != null) {
      chatVector.removeElement(chat);
    }
  }

  /**
   * Scans every chat without stopping, so when several names match, the last one found is
   * returned. Returns null when the table or list is missing or nothing matches.
   */
  private Hashtable findChat(ChatManager chatManager, Contact contact) {
    Hashtable chat = null;
    Vector chatVector = (store != null ? store.getList("chats") : null);
    if (chatVector != null) {
      Enumeration en = chatVector.elements();
      while (en.hasMoreElements()) {
        Hashtable current = (Hashtable) en.nextElement();
        String encoded = (String) current.get("name");
        ChatManager.getHistory(chatManager);
        Contact[] localContacts = ContactXmlCodec.parseContactWithAccount(encoded, ChatManager.getEngine(owner));
        if (localContacts != null) {
          if (localContacts[1] != null) {
            // Matches on the second contact parsed from the stored name, not on the first.
            if (localContacts[1].equals(contact)) {
              chat = current;
            }
          }
        }
      }
    }
    return chat;
  }

  /**
   * The messages Vector is put into the table by reference, so storeMessages later fills it in
   * place.
   */
  private static Hashtable newChat(ChatManager chatManager, Contact contact,
      Vector messages) {
    Hashtable chat = new Hashtable(2);
    ChatManager.getHistory(chatManager);
    chat.put("name", ContactXmlCodec.serializeContact(contact));
    chat.put("msgs", messages);
    return chat;
  }

  /**
   * Inserts into the chat's own msgs Vector, so the stored table changes in place. The comparator
   * orders entries by their fifth colon-separated field.
   */
  private Vector storeMessages(ChatManager chatManager, FeedEntry entry,
      Hashtable chat) {
    Vector messages = (Vector) chat.get("msgs");
    ChatManager.getHistory(chatManager);
    Utils.insertSorted(messages, sorter, ContactXmlCodec.serializeMessage(entry));
    return messages;
  }

  /**
   * Counts the stored chats, or 0 when no list exists yet.
   */
  final int chatCount() {
    Vector chatVector = store.getList("chats");
    return (chatVector == null ? 0 : chatVector.size());
  }

  /**
   * The byte argument is ignored; this builds the same history as the one-argument constructor.
   */
  ChatHistory(ChatManager owner, byte unused) {
    this(owner);
  }

  /**
   * These static entry points reach the private removeChat method and the store field.
   */
  static void removeChatFrom(ChatHistory history, ChatManager chatManager, Contact contact) {
    history.removeChat(chatManager, contact);
  }

  static ConfigTable getStore(ChatHistory history) {
    return history.store;
  }

}
