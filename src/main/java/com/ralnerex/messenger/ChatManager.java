/*
 * Tracks chat history and recent chats for contacts and saves them when changed. Adding a message
 * or removing a chat sets a dirty flag under this object's monitor. autoSave clears the flag and,
 * if it was set, runs a ChatInfoPersister inline or on a new thread. A class-wide lock guards
 * one-time loading of the history and the table of contacts whose chat was already restored, and
 * static accessors let helper classes reach the private fields.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;

import unnamed.Contact;
import unnamed.FeedEntry;

public final class ChatManager {

    /**
     * One lock shared by every instance, also handed out through getLock.
     */
    private static final Object lock = new byte[0];

    private RecentChats chatState;
    private final MessageCallback storage;
    private final AppController engine;
    private final SettingsFiles settings;
    private final ContactXmlCodec history;
    /**
     * Contacts whose chat has been restored, each stored as both key and value.
     */
    private final Hashtable registered;
    private final ChatHistory persister;
    private volatile boolean dirty;
    /**
     * initialized is read outside any lock in markChanged and initialize, hence volatile.
     */
    private volatile boolean initialized;


    public ChatManager(AppController context, MessageCallback callback, RecentChats recentChats, SettingsFiles settingsFiles, ContactXmlCodec contactHistry) {
        dirty = false;
        initialized = false;
        engine = context;
        history = contactHistry;
        storage = callback;
        chatState = recentChats;
        settings = settingsFiles;
        registered = new Hashtable();
        persister = new ChatHistory(this);
    }

    /**
     * The flag is read and cleared in one synchronized step, so a change marked during the save
     * sets it again and is saved on a later call. With blocking true the save runs on the calling
     * thread.
     */
    public final void autoSave(boolean blocking) {
        boolean dirty2;
        synchronized (this) {
          dirty2 = dirty;
          dirty = false;
        }
        if (dirty2) {
            saveInBackground(blocking);
        }
    }

    /**
     * The history is loaded on first use and the message is recorded under this monitor. The
     * recent-chats update then happens outside the lock.
     */
    public final void markChanged(Contact contact, FeedEntry feedEntry) {
        if (!initialized) {
            initialize();
        }
        synchronized (this) {
            persister.addMessage(this, contact, feedEntry);
            dirty = true;
        }
        // the contact moves to the top of the recent chats
        getChatState().addRecentChat(contact);
    }

    /**
     * Removes the contact's chat from history and marks the state for saving.
     */
    public final void noteRegistration(Contact contact) {
        synchronized (this) {
            ChatHistory.removeChatFrom(persister, this, contact);
            dirty = true;
        }
    }

    private void initializePersister() {
        persister.load();
    }

    public final void register(Contact contact) {
        // Only unregistered contacts have their chat restored, once.
        synchronized (lock) {
            if (registered.containsKey(contact)) {
                return;
            } else {
                persister.restoreChat(contact);
                addRegistered(contact);
                return;
            }
        }
    }

    /**
     * After removal, a later register call restores the contact's chat again.
     */
    public final void unregister(Contact contact) {
        synchronized (lock) {
            registered.remove(contact);
            return;
        }
    }

    /**
     * Created lazily with a fresh codec when the constructor was given null.
     */
    public final RecentChats getChatState() {
        if (chatState == null) {
            chatState = new RecentChats(engine, UiToolkit.getInstance(), new ContactXmlCodec());
        }
        return chatState;
    }

    /**
     * ChatInfoPersister synchronizes on this manager, so a blocking save waits for any markChanged
     * or noteRegistration in progress.
     */
    private void saveInBackground(boolean blocking) {
        Runnable runnable = new ChatInfoPersister(this);
        if (blocking) {
            runnable.run();
        } else {
            new Thread(runnable).start();
        }
    }

    private void addRegistered(Contact contact) {
        registered.put(contact, contact);
    }

    /**
     * Double-checked loading: the unlocked test skips the lock once loaded, and the second test
     * inside the lock stops two threads that both saw false from loading twice. initialized is set
     * only after load returns, so a failing load leaves it false.
     */
    final void initialize() {
        if (initialized) {
            return;
        }
        synchronized (lock) {
            if (initialized) {
                return;
            }
            initializePersister();
            initialized = true;
        }
    }

    /**
     * Static accessors let classes such as ChatInfoPersister reach this manager's private fields.
     */
    static ChatHistory getPersister(ChatManager chatManager) {
        return chatManager.persister;
    }

    static ContactXmlCodec getHistory(ChatManager chatManager) {
        return chatManager.history;
    }

    static SettingsFiles getSettings(ChatManager chatManager) {
        return chatManager.settings;
    }

    static AppController getEngine(ChatManager chatManager) {
        return chatManager.engine;
    }

    static Object getLock() {
        return lock;
    }

    static MessageCallback getStorage(ChatManager chatManager) {
        return chatManager.storage;
    }

    static void addRegisteredTo(ChatManager chatManager, Contact contact) {
        chatManager.addRegistered(contact);
    }

}
