/*
 * Tracks recently used chats by contact. A red-black tree set ordered by RecentFirstComparator
 * holds every recorded contact, and a Hashtable per account records which contacts belong to that
 * account. Recording a chat raises the contact's last-update time and re-sorts it in the set; when
 * asked, it also rebuilds the shown GroupNode with at most five qualifying rows. saveState and
 * loadFrom persist up to five chats per account under recent_chats as name and tstmp records. The
 * constructor registers the instance as a listener, so an account going offline drops its map.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.ChatForm;
import unnamed.ConfigTable;
import unnamed.Contact;
import unnamed.GroupNode;
import unnamed.RecentFirstComparator;
import unnamed.RedBlackTreeSet;
import unnamed.TabBar;
import unnamed.TabItem;

public final class RecentChats
		implements
			ContactStatusListener {
	private final GroupNode screenModel;
	private final RedBlackTreeSet messages;
	private final Hashtable sessionsByAccount = new Hashtable();
	private long lastTimestamp;
	private final AppController appContext;
	private final ContactXmlCodec formatter;

	public RecentChats(AppController appController, Localizer localizer,
			ContactXmlCodec contactFormatter) {
		this.appContext = appController;
		this.formatter = contactFormatter;
		this.messages = new RedBlackTreeSet(new RecentFirstComparator());
		this.screenModel = new GroupNode(localizer
				.lookup("%TXT_MOST_RECENT_CHATS%"), localizer
				.lookup("%TXT_EMPTY_RECENT_CHAT_LIST%"));
		appController.addListener(this);
	}

	public final GroupNode getScreenModel() {
		return screenModel;
	}

	public final void addRecentChat(Contact item) {
		if (item == null) {
			return;
		}

		this.storeChatTime(item, AppController.currentTimeMillis());
		refreshList();
	}

	public final synchronized void refreshList() {
		int rowCount = 0;
		// Notifications are held back while the rows are rebuilt, so listeners get a single
		// fireInfoUpdated at the end.
		screenModel.setSuppressNotify(true);
		screenModel.clear();

		for (Contact item = (Contact) messages.firstElement(); item != null
				&& rowCount < 5; item = (Contact) messages.successor(item)) {
			// This is set for every visited contact, including skipped ones, so afterwards it
			// holds the update time of the last one examined. recordChat compares against that
			// value.
			this.lastTimestamp = item.getLastUpdate();
			// A row is shown only if the contact has a parent, a positive update time and an
			// account whose status is 2.
			if (item.getParent() != null
					&& item.getLastUpdate() > 0L
					&& item.getAccount().getStatus() == 2) {
				screenModel.addItem(item);
				++rowCount;
			}
		}

		screenModel.setSuppressNotify(false);
		screenModel.fireInfoUpdated();
	}

	public final void setLoading(boolean suppress) {
		screenModel.setSuppressNotify(suppress);
	}

	private synchronized void touchChat(Contact item) {
		final long proposed = item.getLastUpdate();
		long previous = 0L;
		// If the account's map already holds an equal contact, that contact's time also counts,
		// and the map's value becomes this object.
		final Hashtable accountSet = (Hashtable) sessionsByAccount.get(item
				.getAccount());
		if (accountSet != null) {
			final Contact existing = (Contact) accountSet.get(item);
			if (existing != null) {
				previous = existing.getLastUpdate();
				accountSet.put(item, item);
			}
		}

		this.storeChatTime(item, Math.max(proposed, previous));
	}

	private synchronized void storeChatTime(Contact item, long time) {
		// Times never go backwards: a contact at 500 given 300 stays at 500. A result of 0 or less
		// records nothing in the set or the maps.
		final long effective = Math.max(item.getLastUpdate(), time);
		item.setLastUpdate(effective);
		if (effective > 0L) {
			final Buddy account = item.getAccount();
			Hashtable accountSet = (Hashtable) sessionsByAccount
					.get(account);
			if (accountSet == null) {
				accountSet = new Hashtable();
				sessionsByAccount.put(account, accountSet);
			}

			accountSet.put(item, item);
			// The contact is removed before being re-added, so the ordered set places it afresh
			// after its update time changed.
			this.messages.remove(item);
			this.messages.add(item);
		}
	}

	public final synchronized void markChatActive(Contact item) {
		this.recordChat(item, true);
	}

	public final synchronized void recordChat(Contact item, boolean refresh) {
		if (item == null) {
			return;
		}

		this.touchChat(item);
		// The list is rebuilt only when this chat is at least as recent as the last entry the
		// previous rebuild examined.
		if (item.getLastUpdate() >= this.lastTimestamp && refresh) {
			refreshList();
		}
	}

	public final void refreshChats() {
		refreshList();
	}

	/**
	 * Forgets every chat and empties the shown list.
	 */
	public final synchronized void clear() {
		messages.clear();
		sessionsByAccount.clear();
		lastTimestamp = 0L;
		refreshList();
	}

	public final synchronized void removeChat(Contact item) {
		this.removeChatEntry(item, true);
	}

	public final synchronized void removeChatEntry(Contact item,
			boolean refresh) {
		messages.remove(item);
		if (refresh) {
			this.refreshList();
		}
	}

	public final void onContactOnline(Buddy item) {
	}

	public final synchronized void onContactOffline(Buddy item) {
		sessionsByAccount.remove(item);
	}

	public final synchronized void saveState(ConfigTable state) {
		final Vector serialized = new Vector();

		for (Enumeration accounts = sessionsByAccount.keys(); accounts
				.hasMoreElements(); /* empty */) {
			final Buddy account = (Buddy) accounts.nextElement();
			final RedBlackTreeSet accountChats = this.chatsFor(account);
			if (accountChats != null) {
				int rowCount = 0;
				// The rowCount check runs after hasMoreElements, so at most five chats per account
				// are written. The first chat without a positive time ends that account's list.
				for (Enumeration iter = accountChats.elements(); iter
						.hasMoreElements()
						&& rowCount++ < 5; /* empty */) {
					final Contact chat = (Contact) iter.nextElement();
					if (chat.getLastUpdate() <= 0L) {
						break;
					}

					final Hashtable chatRecord = new Hashtable(2);
					chatRecord.put("name", ContactXmlCodec.serializeContact(chat));
					chatRecord.put("tstmp", String.valueOf(chat
							.getLastUpdate()));
					serialized.addElement(chatRecord);
				}
			}
		}
		state.putList("recent_chats", serialized);
	}

	/**
	 * Builds a fresh set, ordered the same way as the main set, from the keys of the account's
	 * map. Returns null when the account has no map.
	 */
	private RedBlackTreeSet chatsFor(Buddy account) {
		RedBlackTreeSet result = null;
		final Hashtable accountMap = (Hashtable) sessionsByAccount
				.get(account);
		if (accountMap != null) {
			final Enumeration keys = accountMap.keys();
			result = new RedBlackTreeSet(new RecentFirstComparator());

			while (keys.hasMoreElements()) {
				result.add((Contact) keys.nextElement());
			}
		}

		return result;
	}

	public final void loadFrom(ConfigTable state) {
		final Vector serialized = state.getList("recent_chats");
		if (serialized != null) {
			synchronized (this) {
				for (int i = 0; i < serialized.size(); ++i) {
					try {
						final Hashtable record = (Hashtable) serialized
								.elementAt(i);
						final String contactRecord = (String) record
								.get("name");
						final Contact[] parsed = ContactXmlCodec
								.parseContactWithAccount(contactRecord,
										appContext);
						if (parsed != null) {
							final long timestamp = Long.parseLong((String) record
									.get("tstmp"));
							this.storeChatTime(parsed[1], timestamp);
							// This ends up as the smallest loaded time, so records at 900 then 400
							// leave 400. A record that fails to parse or convert is skipped by the
							// catch.
							lastTimestamp = lastTimestamp == 0L
									? parsed[1].getLastUpdate()
									: Math.min(lastTimestamp, parsed[1]
											.getLastUpdate());
						}
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	public final void refreshFromScreen() {
		final TabBar tabs = appContext.getViewManager().getRootTree();
		if (tabs == null) {
			return;
		}

		final Enumeration tabItems = tabs.getTabs().elements();
		while (tabItems.hasMoreElements()) {
			final TabItem control = (TabItem) tabItems.nextElement();
			// Clears the typing flag on every chat tab. Rooms whose tab has message items have
			// their contact added to the list at the current time.
			if (control instanceof ChatForm) {
				final ChatForm form = (ChatForm) control;
				if (form.isTyping()) {
					form.setTyping(false);
				}

				if (form.hasMessageItems()) {
					final Object payload = control.getPayload();
					if (payload instanceof ChatRoom) {
						final Contact item = ((ChatRoom) payload)
								.getContact();
						if (item != null) {
							this.addRecentChat(item);
						}
					}
				}
			}
		}
	}

}
