/*
 * Ties a chat room id and an account to a chat tab screen, and keeps the screen's labels and
 * banner ad current. The constructor finds the room's contact, fetches any ad for a location keyed
 * by roomHash(), and may add a feed item. It then wraps the screen in one ScrollArea tab and sets
 * the labels. Participant changes and setTitle each end in refreshTitle, and the ad callbacks edit
 * the screen's children while holding the controller lock.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AdListener;
import unnamed.AdLocation;
import unnamed.AdModel;
import unnamed.Buddy;
import unnamed.ChatTab;
import unnamed.Contact;
import unnamed.FeedItem;
import unnamed.ScrollArea;
import unnamed.TabItem;
import unnamed.TextAdScreen;
import unnamed.UiComponent;

public final class Room implements AdListener {

	private String subtitle;
	private final String jid;
	private final Contact roomModel;
	/**
	 * Holds each id once, since addParticipant skips ids already present; its size picks the label
	 * format in refreshTitle.
	 */
	private final Vector participants; // participant ids
	private final TabItem chatScreen;
	private final Buddy account;
	private String title;
	private UiComponent adView;
	/**
	 * Taken from chatScreen.getChildren() only after the ad view and feed item were added.
	 */
	private final Vector history; // children of the chat screen
	private final Vector tabs; // holds the tab wrapping the chat screen
	private boolean initialized; // set once a participant has been added

	public Room(final String jid, final Buddy active, final String title) {
		this.jid = jid;
		account = active;
		this.title = title;

		roomModel = MessengerController2.getInstance2()
				.getContactList().a(jid, active);
		subtitle = null;

		participants = new Vector();
		chatScreen = new ChatTab(jid);
		chatScreen.setUserData(this);

		// The same location object is used both to register this room and to ask for the ad
		// already held for it.
		final AdLocation bannerLocation = new AdLocation(2, roomHash());
		MessengerController2.getInstance2().getLayout().a(this,
				bannerLocation);
		// Get the room's ad
		final AdModel adModel = MessengerController2.getInstance2().getLayout()
				.a(bannerLocation);
		// Create the ad view
		if (adModel != null) {
			adView = new TextAdScreen(adModel);
			chatScreen.b(adView);
		}

		// add the room's feed item, if enabled in the settings
		FeedItem fi;
		// The feed item is added only when the room contact was found, the aa() setting is true
		// and findByRoom returns an item; fi is assigned inside the condition.
		if (this.roomModel != null
				&& MessengerController2.getInstance2().getSettings()
						.aa()
				&& (fi = MessengerController2.getInstance2()
						.getProtocolClient().findByRoom(this.roomModel)) != null) {
			chatScreen.b(MessengerController2.getInstance2()
					.getProtocolClient()
					.getRefresher()
					.a(
							fi,
							MessengerController2.getInstance2()
									.getNavigator(), false,
							2));
		}

		history = chatScreen.getChildren();

		tabs = new Vector();
		final ScrollArea tab = new ScrollArea("", "", null);
		tab.a(chatScreen);
		tabs.addElement(tab);

		refreshTitle();
	}

	/**
	 * Falls back to the jid's hash when the contact list had no entry, so the ad location key is
	 * always defined.
	 */
	public final int roomHash() {
		if (this.roomModel != null) {
			return this.roomModel.hashCode();
		} else {
			return jid.hashCode();
		}
	}

	private void refreshTitle() {
		final String fullTitle;
		final String fastSwitcherTitle;
		// With two or more participants the labels show a count, e.g. three give "`i"+key+"``c0`
		// (3)" and "`c0`(3)". Otherwise the title is cut to 5 and 3 characters, so "Weekend" gives
		// "Weeke" and "Wee"; title must not be null.
		if (participants.size() > 1) {
			fullTitle = new StringBuffer(8).append("`i")
					.append(account.getProvider().getProtocolKey())
					.append("``c0` (").append(participants.size()).append(")")
					.toString();
			fastSwitcherTitle = new StringBuffer(4)
					.append("`c0`(")
					.append(participants.size()).append(")").toString();
		} else {
			final String participants = title.length() < 5 ? title : title
					.substring(0, 5);
			fullTitle = new StringBuffer(8).append("`i")
					.append(account.getProvider().getProtocolKey())
					.append("``c0` ").append(participants).toString();

			// fast switcher only shows bold heading
			final String fastSwitcher = title.length() < 3 ? title : title
					.substring(0, 3);
			fastSwitcherTitle = new StringBuffer(3)
					.append("`c0`").append(fastSwitcher).toString();
		}
		chatScreen.setLabels(fullTitle, fastSwitcherTitle);
	}

	/**
	 * Add a participant if one does not exist.
	 * 
	 * @param jid
	 *            provider-specific ID of participant to add
	 * @param subtitle
	 *            null to leave unchanged
	 * @return true if this was a new participant
	 */
	public final boolean addParticipant(final String jid, final String subtitle) {
		boolean isNewParticipant = false;

		// Set even when the id is already present, so any call marks the room as initialized.
		initialized = true;

		if (!participants.contains(jid)) {
			participants.addElement(jid);
			isNewParticipant = true;
		}

		if (subtitle != null) {
			this.subtitle = subtitle;
		}

		refreshTitle();

		return isNewParticipant;
	}

	public final void removeParticipant(final String jid) {
		participants.removeElement(jid);

		// When exactly one participant is left, the title becomes its contact nickname, or the raw
		// id if the contact list has none; with zero or several left the title stays.
		if (participants.size() == 1) {
			final String theOnlyOne = (String) (participants.firstElement());
			final Contact theOnlyOneC = MessengerController2
					.getInstance2().getContactList()
					.a(theOnlyOne, account);
			title = theOnlyOneC != null ? theOnlyOneC.getNickname()
					: theOnlyOne;
		}

		refreshTitle();
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final String getJid() {
		return jid;
	}

	/**
	 * Returns the field itself, so changes made through it skip refreshTitle.
	 */
	public final Vector getParticipants() {
		return participants;
	}

	public final TabItem getChatScreen() {
		return chatScreen;
	}

	public final Buddy getAccount() {
		return account;
	}

	public final void setTitle(final String title) {
		this.title = title;
		refreshTitle();
	}

	public final Vector getHistory() {
		return history;
	}

	public final Vector getTabs() {
		return tabs;
	}

	public final Contact getRoomModel() {
		return roomModel;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * We've got one ad, let's display it.
	 * 
	 * @param adModel
	 *            - the ad model
	 */
	public final void onAdLoaded(final AdModel adModel) {
		MessengerController2.logInfo(new StringBuffer(14)
				.append("Room :: adLoaded :: adModel == ").append(adModel)
				.toString());

		synchronized (MessengerController2.getLock()) {
			// Create the ad view
			if (adModel != null) {
				// Only type 0 ads replace the view; a null model or another type just lays the
				// screen out again.
				if (adModel.getType() == 0) {
					if (adView != null) {
						// The old view is removed before the new one goes in at index 0, keeping a
						// single ad view at the top.
						chatScreen.removeChild(adView);
					}

					adView = new TextAdScreen(adModel);
					chatScreen.insertChild(adView, 0);
				}
			}
			chatScreen.layoutChildren();
		}
	}

	/**
	 * Removes the ad view when the ad is hidden.
	 */
	public final void setAdVisible(final boolean isVisible) {
		// A true value does nothing, and adView is not cleared after removal.
		if (!isVisible) {
			synchronized (MessengerController2.getLock()) {
				// Remove banner from screen
				if (adView != null) {
					chatScreen.removeChild(adView);
					chatScreen.layoutChildren();
				}
			}
		}
	}
}
