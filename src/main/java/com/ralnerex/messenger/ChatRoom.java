/*
 * Represents one chat conversation. It builds a ChatForm tab for a room id and protocol, looks up
 * or creates the matching contact, and keeps the participant ids, the last status text and the
 * title that drive the tab's header. An ad view is placed on the tab at construction and is later
 * replaced or removed through onAdReceived and onVisibilityChanged, which take AppController's
 * lock while changing the tab. Every participant or title change recomputes the header through
 * updateTitle. Several getters are aliases that return the same room id, tab or protocol object.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AdListener;
import unnamed.AdLocation;
import unnamed.AdModel;
import unnamed.Buddy;
import unnamed.ChatForm;
import unnamed.Contact;
import unnamed.GraphObject;
import unnamed.ScrollControl;
import unnamed.TabItem;
import unnamed.TextAdItem;
import unnamed.UiComponent;

public final class ChatRoom implements AdListener {
	private String lastStatus;
	private final String roomId;
	private final Contact contact;
	private final Vector participants;
	private final TabItem model;
	private final Buddy protocol;
	private String title;
	private UiComponent adView;
	private final Vector messageList;
	private final Vector viewItems;
	private boolean hasMessages;

	public ChatRoom(String roomId, Buddy protocol, String title) {
		this.roomId = roomId;
		this.protocol = protocol;
		this.title = title;
		// Contact and model must be set before setupAds and addPresenceLine run, because both read
		// the contact and add children to the model.
		this.contact = AppController.getInstance2().getItemList()
				.getOrCreate(roomId, protocol, true);
		this.lastStatus = null;
		this.participants = new Vector();
		this.model = new ChatForm(roomId, UiToolkit.getInstance());
		this.model.setDefaultAttribute(this);

		this.setupAds();
		this.addPresenceLine();

		// This is read only after the ad and presence children have been added to the tab.
		this.messageList = model.getChildren();
		this.viewItems = new Vector();
		// A single empty scroll control, parented to the tab, is the only entry placed in
		// viewItems.
		final UiComponent view = new ScrollControl("", "", null);
		view.setParent(model);
		viewItems.addElement(view);
		this.updateTitle();
	}

	private void setupAds() {
		// The ad slot is keyed by type 2 and this room's hash. An ad that is already available is
		// appended now; later ones arrive through onAdReceived.
		final AdLocation location = new AdLocation(2, this.getRoomHash());
		AppController.getInstance2().getLayout().registerAdListener(this,
				location);
		final AdModel adModel = AppController.getInstance2().getLayout()
				.getAdModel(location);
		if (adModel != null) {
			this.adView = new TextAdItem(adModel, UiToolkit.getInstance());
			model.addChild(adView);
		}
	}

	public final int getRoomHash() {
		// Uses the contact's hash when a contact exists, and falls back to the room id's hash
		// otherwise.
		return contact != null ? contact.hashCode() : roomId.hashCode();
	}

	private void addPresenceLine() {
		// The presence line is added only when a contact exists, the settings flag allows it, and
		// the notifier already holds an entry for that contact.
		if (contact != null && AppController.getInstance2().getSettings().isDpAllowed()) {
			final GraphObject statusItem = AppController.getInstance2()
					.getNotifier().findByKey(contact);
			if (statusItem != null) {
				model.addChild(AppController.getInstance2()
						.getNotifier()
						.getStatusNotifier()
						.createView(statusItem,
								AppController.getInstance2().getUiManager(),
								false, 2));
			}
		}
	}

	private void updateTitle() {
		final String headerText;
		final String bodyText;

		// With more than one participant, both texts show only the count, and the header also
		// carries the provider key. Otherwise the title is cut to five characters for the header
		// and three for the body, so a title of Alexander yields Alexa and Ale.
		if (participants.size() > 1) {
			headerText = "`i" + protocol.getProvider().getKey()
					+ "``c0` (" + participants.size() + ")";
			bodyText = "`c0`(" + participants.size() + ")";
		} else {
			final String shortTitle = title.length() < 5
					? title
					: title.substring(0, 5);
			headerText = "`i" + protocol.getProvider().getKey()
					+ "``c0` " + shortTitle;
			final String abbreviatedTitle = title.length() < 3
					? title
					: title.substring(0, 3);
			bodyText = "`c0`" + abbreviatedTitle;
		}

		model.setText(headerText, bodyText);
	}

	public final boolean addParticipant(String participantId, String status) {
		// This is set even when the id is already present, so any call makes hasMessages return
		// true.
		hasMessages = true;
		boolean added = false;

		if (!participants.contains(participantId)) {
			participants.addElement(participantId);
			added = true;
		}

		// A null status keeps the previous one.
		if (status != null) {
			this.lastStatus = status;
		}

		updateTitle();
		return added;
	}

	public final void removeParticipant(String participantId) {
		participants.removeElement(participantId);

		// When exactly one participant is left, the title switches to that participant's nickname.
		// If no contact is found for the id on this protocol, the raw id is used instead.
		if (participants.size() == 1) {
			final String otherId = (String) participants.firstElement();
			final Contact buddy = AppController.getInstance2()
					.getItemList().find(otherId, protocol);
			title = buddy != null ? buddy.getNickname() : otherId;
		}

		updateTitle();
	}

	public final String getStatusText() {
		return this.lastStatus;
	}

	public final String getRoomId() {
		return this.roomId;
	}

	public final Vector getParticipants() {
		return this.participants;
	}

	public final TabItem getModel() {
		return this.model;
	}

	public final Contact getContact() {
		return this.contact;
	}

	public final Buddy getAccount() {
		return this.protocol;
	}

	/**
	 * Returns the same protocol object as getAccount. Likewise, getTab mirrors getModel, and
	 * getRoomId, getPeerId and getId all return roomId.
	 */
	public final Buddy getSession() {
		return this.protocol;
	}

	public final TabItem getTab() {
		return this.model;
	}

	/**
	 * The id the room was opened with: the peer's login, or the room's own id.
	 */
	public final String getPeerId() {
		return this.roomId;
	}

	public final String getId() {
		return this.roomId;
	}

	public final void setTitle(String name) {
		this.title = name;
		this.updateTitle();
	}

	public final Vector getMessages() {
		return this.messageList;
	}

	public final Vector getParticipantItems() {
		return this.viewItems;
	}

	public final boolean hasMessages() {
		return this.hasMessages;
	}

	public final void onAdReceived(AdModel adModel) {
		synchronized (AppController.getLock()) {
			// Only ads of type 0 replace the current view. The new view is inserted at index 0,
			// whereas setupAds appends it. The layout pass runs even when the ad is ignored.
			if (adModel != null && adModel.getType() == 0) {
				if (this.adView != null) {
					model.removeChild(adView);
				}

				this.adView = new TextAdItem(adModel, UiToolkit.getInstance());
				model.insertChild(adView, 0);
			}
			model.layoutChildren();
		}
	}

	public final void onVisibilityChanged(boolean visible) {
		// Only hiding is handled. The ad view leaves the tab, but the field keeps its reference.
		if (!visible) {
			synchronized (AppController.getLock()) {
				if (this.adView != null) {
					model.removeChild(adView);
					model.layoutChildren();
				}
			}
		}
	}
}
