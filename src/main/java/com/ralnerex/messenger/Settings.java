/*
 * Holds the user's preferences, quick texts, emoticon packs and signed-in account, and stores them
 * all as one XML tree. saveSettings builds an XmlElement per setting, each holding its value in an
 * attribute, and writes the text through Account.saveChunks under "settings16". load first assigns
 * defaults, then reads "settings16" or, failing that, "settings17". Its read helpers keep the
 * default whenever an element or attribute is missing, empty or unparseable. load also hands the
 * stored session, or null, to the controller and applies the colour mode and font measurement to
 * UiTheme. linkedAccounts is the only field accessed under the object's lock.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.PlatformDetector;
import unnamed.TextUtils;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class Settings {
	/**
	 * A named null, used wherever a string setting is cleared or has no default.
	 */
	private static final String nullText = null;

	private final MessengerController2 config;
	private boolean connectionTested = false;
	private int buildNr;
	/**
	 * Defaults to 10 in load and reset, and load also uses 10 when the stored value is missing.
	 */
	private int sound;
	private boolean vibra = false;

	private boolean hideOffline = false;
	private boolean directTextInput = false;

	private int contactSort = 0;
	private int nameShow = 0;
	private boolean showDyk = true;
	private boolean showRecentChats = true;
	private boolean blockSpimMsgs = true;

	/**
	 * Set only in load, from the core's isLifestreamEnabled flag, and never written by
	 * saveSettings.
	 */
	private boolean featureEnabled = false;
	private boolean showDp = false;
	private int customColor;
	/**
	 * Stored as a byte, so readByte yields 0 when the saved text lies outside -128 to 127.
	 */
	private byte counter = 0;
	private long ageGenderTime = 0;
	private int age = 0;
	private String gender = "";
	private int rating = 0;
	private String providersName = "";

	private int leftKey;
	private int rightKey;
	private String language;

	private boolean profileLangSaved = false;
	private String defaultFileExplorerPath;

	private Vector emoPacks = new Vector();
	/**
	 * Six slots, matching getQuickTextCount; a null or empty slot makes getQuickText fall back to
	 * a localized text.
	 */
	private String[] quickTexts = new String[6];
	private String displayName;
	/**
	 * Stays null until loadLinkedAccounts runs with stored text; it is guarded by this object's
	 * lock.
	 */
	private Vector linkedAccounts;
	private String uuid;

	public Settings(MessengerController2 controller) {
		config = controller;
	}

	public final boolean isLanguageSupported() {
		// Matches the ten listed locale codes exactly; a null language gives false because equals
		// is called on the literals.
		return "en_GB".equals(language) || "da_DK".equals(language) || "de_DE".equals(language) || "es_ES".equals(language) || "et_EE".equals(language) || "fr_FR".equals(language) || "it_IT".equals(language) || "nl_NL".equals(language) || "pt_PT".equals(language) || "pt_BR".equals(language);
	}

	final void saveSettings() {
		XmlElement root = new XmlElement("settings", null, null);
		Session s;
		// The account element is written only while a session exists. A save with no session
		// writes a record without it, and the next load then passes null to getSessionStatus.
		if ((s = config.getCurrentSession()) != null) {
			XmlElement ch = new XmlElement("account", null, null);
			XmlElement el = new XmlElement("username", null, null);
			el.setAttribute("value", s.getUsername());
			ch.addChild(el);
			el = new XmlElement("password", null, null);
			el.setAttribute("value", s.getPassword());
			ch.addChild(el);
			el = new XmlElement("silent", null, null);
			el.setAttribute("value", s.getRemember() + "");
			ch.addChild(el);
			el = new XmlElement("displayname", null, null);
			String value;

			// The away message is stored under displayname. When it is null or blank, the last
			// loaded displayName is used instead, and "" when that is null too.
			if ((value = s.getAwayMessage()) == null || value.trim().length() == 0) {
				value = displayName;
			}
			el.setAttribute("value", value == null ? "" : value);
			ch.addChild(el);

			el = new XmlElement("linked_accounts", null, null);

			Vector onlineLinkedAccounts;
			// A non-empty result of getOnlineSessions(true) is stored. Otherwise the list read at
			// load is written back, so it survives a save made when that result is null or empty.
			String valueLa = serializeAccounts((onlineLinkedAccounts = config.getOnlineSessions(true)) != null && !onlineLinkedAccounts.isEmpty() ? onlineLinkedAccounts : linkedAccounts);

			el.setAttribute("value", valueLa + "");
			ch.addChild(el);

			root.addChild(ch);
		}

		XmlElement el = new XmlElement("emopacks", null, null);

		for (int i = 0; i < emoPacks.size(); i++) {
			String pack = (String) emoPacks.elementAt(i);
			XmlElement p = new XmlElement("pack", null, null);
			p.setAttribute("value", pack);
			el.addChild(p);
		}
		root.addChild(el);

		el = new XmlElement("quicktexts", null, null);
		// All six slots are written in order, so load can put them back by position.
		for (int i = 0; i < quickTexts.length; i++) {
			XmlElement qt = new XmlElement("text", null, null);
			qt.setAttribute("value", quickTexts[i]);
			el.addChild(qt);
		}
		root.addChild(el);

		el = new XmlElement("connectiontested", null, null);
		el.setAttribute("value", connectionTested + "");
		root.addChild(el);

		el = new XmlElement("buildnr", null, null);
		el.setAttribute("value", buildNr + "");
		root.addChild(el);

		el = new XmlElement("leftkey", null, null);
		el.setAttribute("value", leftKey + "");
		root.addChild(el);

		el = new XmlElement("rightkey", null, null);
		el.setAttribute("value", rightKey + "");
		root.addChild(el);

		el = new XmlElement("profilelangsaved", null, null);
		el.setAttribute("value", profileLangSaved + "");
		root.addChild(el);

		el = new XmlElement("language", null, null);
		el.setAttribute("value", language);
		root.addChild(el);

		el = new XmlElement("uuid", null, null);
		el.setAttribute("value", uuid);
		root.addChild(el);

		el = new XmlElement("contactsort", null, null);
		el.setAttribute("value", contactSort + "");
		root.addChild(el);

		el = new XmlElement("nameshow", null, null);
		el.setAttribute("value", nameShow + "");
		root.addChild(el);

		el = new XmlElement("hideoffl", null, null);
		el.setAttribute("value", hideOffline + "");
		root.addChild(el);

		el = new XmlElement("directTextInput", null, null);
		el.setAttribute("value", directTextInput + "");
		root.addChild(el);

		el = new XmlElement("blockSpimMsgs", null, null);
		el.setAttribute("value", blockSpimMsgs + "");
		root.addChild(el);

		el = new XmlElement("sound", null, null);
		el.setAttribute("value", sound + "");
		root.addChild(el);

		el = new XmlElement("vibra", null, null);

		// vibra is saved as false when the device cannot vibrate, whatever the in-memory value is.
		if (!Notifier.getInstance().isVibrateSupported()) {
			el.setAttribute("value", "false");
		} else {
			el.setAttribute("value", vibra + "");
		}
		root.addChild(el);

		el = new XmlElement("showdp", null, null);

		// showdp is saved as false whenever the core reports avatars disabled, whatever the
		// in-memory value is.
		if (!MessengerController2.getCore().isAvatarEnabled()) {
			el.setAttribute("value", "false");
		} else {
			el.setAttribute("value", showDp + "");
		}
		root.addChild(el);

		el = new XmlElement("showdyk", null, null);
		el.setAttribute("value", showDyk + "");
		root.addChild(el);

		el = new XmlElement("showrecentchats", null, null);
		el.setAttribute("value", showRecentChats + "");
		root.addChild(el);

		el = new XmlElement("customColor", null, null);
		el.setAttribute("value", customColor + "");
		root.addChild(el);

		// One element carries all five age and gender values as separate attributes, and load
		// reads them back one by one.
		el = new XmlElement("age_gender", null, null);
		el.setAttribute("time", ageGenderTime + "");
		el.setAttribute("counter", counter + "");
		el.setAttribute("age", age + "");
		el.setAttribute("gender", gender + "");
		el.setAttribute("rating", rating + "");
		root.addChild(el);

		el = new XmlElement("providers", null, null);
		el.setAttribute("providers_name", providersName);
		root.addChild(el);

		MessengerController2.getCore();
		// Written only when file connections are supported; load reads it back under the same
		// check.
		if (PlatformDetector.supportsFileConnection()) {
			el = new XmlElement("defaultFileExplorerPath", null, null);
			el.setAttribute("value", defaultFileExplorerPath);
			root.addChild(el);
		}

		// The full tree is rewritten on every save under "settings16", the first key that load
		// tries.
		Account.saveChunks("settings16", root.toString().getBytes());
	}

	public static int getQuickTextCount() {
		return 6;
	}

	final void load() {
		// Defaults are assigned before reading, so they remain in place when no record exists and
		// fill in each missing element.
		sound = 10;
		vibra = true;
		showDp = MessengerController2.getCore().isAvatarEnabled();
		featureEnabled = MessengerController2.getCore().isLifestreamEnabled();
		blockSpimMsgs = true;
		hideOffline = false;

		language = "en_GB";
		showDyk = true;
		showRecentChats = true;
		directTextInput = isMode1();

		byte data[] = Account.loadChunks("settings16");
		// "settings17" is read only when "settings16" holds nothing; saveSettings always writes
		// "settings16".
		if (data == null) {
			data = Account.loadChunks("settings17");
		}

		// With no record the method returns here, so getSessionStatus is not called and the
		// account fields stay unset.
		if (data == null) {
			return;
		}

		XmlElement root = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));

		connectionTested = readBoolean(root, "connectiontested", "value", false);
		buildNr = readInt(root, "buildnr", "value", 0);
		leftKey = readInt(root, "leftkey", "value", 0);
		rightKey = readInt(root, "rightkey", "value", 0);
		contactSort = readInt(root, "contactsort", "value", 0);
		nameShow = readInt(root, "nameshow", "value", 0);
		customColor = readInt(root, "customColor", "value", 0);
		// The colour mode is applied as soon as customColor is read.
		UiTheme.getInstance().setMode(customColor);
		sound = readInt(root, "sound", "value", 10);
		vibra = readBoolean(root, "vibra", "value", true);
		// With avatars disabled, showDp keeps the false assigned above and any stored value is
		// ignored.
		if (MessengerController2.getCore().isAvatarEnabled()) {
			showDp = readBoolean(root, "showdp", "value", true);
		}

		blockSpimMsgs = readBoolean(root, "blockSpimMsgs", "value", true);
		hideOffline = readBoolean(root, "hideoffl", "value", false);
		showDyk = readBoolean(root, "showdyk", "value", true);
		showRecentChats = readBoolean(root, "showrecentchats", "value", true);
		// language is read further down, so this check sees the value assigned at the top of load.
		if (isDirectTextInputAvailable()) {
			directTextInput = readBoolean(root, "directTextInput", "value", true);
		}

		profileLangSaved = readBoolean(root, "profilelangsaved", "value", false);
		language = readString(root, "language", "value", "en_GB");
		// Fonts are measured against the language just read, so this call must follow the language
		// read.
		UiTheme.getInstance().measureFonts(isLanguageSupported());
		uuid = readString(root, "uuid", "value", nullText);

		XmlElement ch;
		Session s;
		// The controller receives null when no account was stored; otherwise it gets a session
		// rebuilt from the saved username, password and silent flag.
		if ((ch = root.findChild("account")) == null) {
			config.getSessionStatus(null);
		} else {
			String username = readString(ch, "username", "value", null);
			String password = readString(ch, "password", "value", null);
			s = new Session(username, password);
			s.setRemember(readBoolean(ch, "silent", "value", false));
			String value;
			// An empty stored display name leaves displayName and the away message as they were.
			if ((value = readString(ch, "displayname", "value", null)) != null && value.length() > 0) {
				displayName = value;
				s.setAwayMessage(value);
			}
			loadLinkedAccounts(readString(ch, "linked_accounts", "value", null));
			config.getSessionStatus(s);
		}

		ageGenderTime = readLong(root, "age_gender", "time", 0);
		counter = readByte(root, "age_gender", "counter", (byte) 0);
		age = readInt(root, "age_gender", "age", 0);
		gender = readString(root, "age_gender", "gender", "");
		rating = readInt(root, "age_gender", "rating", 0);

		providersName = readString(root, "providers", "providers_name", "");

		XmlElement el;
		Vector val;
		// The value attribute of each pack child is appended to emoPacks in stored order.
		if ((el = root.findChild("emopacks")) != null && (val = el.getChildren()) != null) {
			for (int i = 0; i < val.size(); i++) {
				XmlElement cp = (XmlElement) val.elementAt(i);
				String value = cp.getAttributeOrEmpty("value");
				emoPacks.addElement(value);
			}
		}

		if ((el = root.findChild("quicktexts")) != null && (val = el.getChildren()) != null) {
			// At most quickTexts.length entries are copied. Extra children are ignored, and slots
			// with no matching child keep their current value.
			for (int i = 0; i < val.size() && i < quickTexts.length; i++) {
				XmlElement qt = (XmlElement) val.elementAt(i);
				String value = qt.getAttributeOrEmpty("value");
				quickTexts[i] = value;
			}
		}
		MessengerController2.getCore();
		if (PlatformDetector.supportsFileConnection()) {
			defaultFileExplorerPath = readString(root, "defaultFileExplorerPath", "value", nullText);
		}
	}

	public final void reset() {
		// Resets per-user values to their defaults and leaves language, uuid, quick texts and
		// other app-wide values for resetSettings. Neither method saves.
		displayName = nullText;
		sound = 10;
		vibra = true;
		showDp = MessengerController2.getCore().isAvatarEnabled();
		blockSpimMsgs = true;
		hideOffline = false;

		contactSort = 0;
		nameShow = 0;
		directTextInput = isMode1();
		showDyk = true;
		showRecentChats = true;
		age = 0;
		counter = 0;
		ageGenderTime = 0L;
		gender = "";

		synchronized (this) {
			// Assigned under the same lock that loadLinkedAccounts and getLinkedAccounts use.
			linkedAccounts = null;
		}
	}

	public final void resetSettings() {
		// Resets the values that reset leaves alone. New quickTexts and emoPacks containers
		// replace the old ones instead of clearing them, so a vector obtained earlier from
		// getEmoPacks keeps its contents.
		buildNr = 0;
		language = "en_GB";
		profileLangSaved = false;
		connectionTested = false;
		providersName = "";
		defaultFileExplorerPath = nullText;
		uuid = nullText;
		quickTexts = new String[6];
		emoPacks = new Vector();
	}

	public static boolean isMode1() {
		// Used as the directTextInput default in load and reset; true only when getDtiType()
		// returns 1.
		return MessengerController2.getCore().getDtiType() == 1;
	}

	public final boolean isDirectTextInputAvailable() {
		// Returns false when getDtiType() is -1 or when the language is outside the supported
		// list.
		return MessengerController2.getCore().getDtiType() != -1 && isLanguageSupported();
	}

	public final int getLeftKey() {
		return leftKey;
	}

	public final void setLeftKey(int leftKey) {
		this.leftKey = leftKey;
	}

	public final int getRightKey() {
		return rightKey;
	}

	public final void setRightKey(int rightKey) {
		this.rightKey = rightKey;
	}

	public final boolean isConnectionTested() {
		return connectionTested;
	}

	public final void setConnectionTested(boolean connectionTested) {
		this.connectionTested = connectionTested;
	}

	public final int getSound() {
		return sound;
	}

	public final void setSound(int sound) {
		this.sound = sound;
	}

	public final int getBuildNr() {
		return buildNr;
	}

	public final void setBuildNr(int buildNr) {
		this.buildNr = buildNr;
	}

	public final boolean isVibra() {
		return vibra;
	}

	public final void setVibra(boolean vibra) {
		this.vibra = vibra;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void addEmoPack(String _pack) {
		// Duplicates, compared with equals, are skipped, and a new pack is saved at once.
		if (!containsEmoPack(_pack)) {
			emoPacks.addElement(_pack);
			saveSettings();
		}
	}

	public final Vector getEmoPacks() {
		// Returns the live vector, so changes made by callers are what saveSettings writes.
		return emoPacks;
	}

	public final boolean containsEmoPack(String _pack) {
		for (int i = 0; i < emoPacks.size(); i++) {
			String pack;
			if ((pack = (String) emoPacks.elementAt(i)).equals(_pack)) {
				return true;
			}
		}
		return false;
	}

	public final String getQuickText(int i) {
		// A stored non-empty text wins; an index past the slots goes straight to the localized
		// texts.
		if (i < quickTexts.length && quickTexts[i] != null && !quickTexts[i].equals("")) {
			return quickTexts[i];
		}

		// For i = 0 the key is "%TXT_QUICKTEXT_1%". When getTextOrKey hands back the key
		// unchanged, the empty-slot text "%TXT_QT_EMPTY%" is used instead.
		String key = "%TXT_QUICKTEXT_" + (i + 1) + "%";
		String v = UiTheme.getInstance().getTextOrKey(key);
		if (v.equals(key)) {
			v = UiTheme.getInstance().getTextOrKey("%TXT_QT_EMPTY%");
		}
		return v;
	}

	public final void setQuickText(int i, String v) {
		// Indexes at or past the slot count are ignored; a stored text is saved immediately.
		if (i < quickTexts.length) {
			quickTexts[i] = v;
			saveSettings();
		}
	}

	public final boolean isHideOffline() {
		return hideOffline;
	}

	public final boolean isShowDyk() {
		return showDyk;
	}

	public final void setShowDyk(boolean showDyk) {
		this.showDyk = showDyk;
	}

	public final void setContactOptions(int contactSort, int nameShow, boolean hideOffline) {
		this.hideOffline = hideOffline;
		this.contactSort = contactSort;
		this.nameShow = nameShow;
	}

	public final int getContactSort() {
		return contactSort;
	}

	public final int getNameShow() {
		return nameShow;
	}

	public final boolean isProfileLangSaved() {
		return profileLangSaved;
	}

	public final void setProfileLangSaved(boolean profileLangSaved) {
		this.profileLangSaved = profileLangSaved;
	}

	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final boolean isDirectTextInput() {
		return directTextInput;
	}

	public final void setDirectTextInput(boolean directTextInput) {
		this.directTextInput = directTextInput;
	}

	public final void setProvidersName(String providersName) {
		this.providersName = providersName;
	}

	public final String getProvidersName() {
		return providersName;
	}

	public final int getCustomColor() {
		return customColor;
	}

	public final void setCustomColor(int customColor) {
		this.customColor = customColor;
	}

	public final boolean isShowRecentChats() {
		return showRecentChats;
	}

	public final void setShowRecentChats(boolean showRecentChats) {
		this.showRecentChats = showRecentChats;
	}

	public final void setBlockSpimMsgs(boolean blockSpimMsgs) {
		this.blockSpimMsgs = blockSpimMsgs;
	}

	public final boolean isBlockSpimMsgs() {
		return blockSpimMsgs;
	}

	public final String getDefaultFileExplorerPath() {
		return defaultFileExplorerPath;
	}

	public final void setDefaultFileExplorerPath(String defaultFileExplorerPath) {
		this.defaultFileExplorerPath = defaultFileExplorerPath;
	}

	public final boolean isFeatureEnabled() {
		return featureEnabled;
	}

	public final long getAgeGenderTime() {
		return ageGenderTime;
	}

	public final void setAgeGenderTime(long ageGenderTime) {
		this.ageGenderTime = ageGenderTime;
	}

	public final byte getCounter() {
		return counter;
	}

	public final void setCounter(byte counter) {
		this.counter = counter;
	}

	public final int getAge() {
		return age;
	}

	public final void setAge(int age) {
		this.age = age;
	}

	public final String getGender() {
		return gender;
	}

	public final void setGender(String gender) {
		this.gender = gender;
	}

	public final int getRating() {
		return rating;
	}

	public final void setRating(int rating) {
		this.rating = rating;
	}

	public final boolean isShowDp() {
		return showDp;
	}

	protected final void setShowDp(boolean showDp) {
		this.showDp = showDp;
	}

	private void loadLinkedAccounts(String stored) {
		Vector la = null;
		// Null input leaves linkedAccounts null, while any non-null text gives a vector, even if
		// no entry survives.
		if (stored != null) {
			la = new Vector();
			String[] p = TextUtils.split(stored, ",");

			for (int i = 0; i < p.length; i++) {
				String str;
				int idx;
				// Each entry is split at its first '_': "n1_user_2" gives network "n1" and screen
				// name "user_2". Entries without a '_', or naming a network that findNetwork
				// cannot resolve, are dropped.
				if ((idx = (str = p[i]).indexOf('_')) != -1) {
					String nw = str.substring(0, idx);
					String sn = str.substring(idx + 1);
					Network n;
					if ((n = Network.findNetwork(nw, true)) != null) {
						la.addElement(new Buddy(n, sn));
					}
				}
			}
		}

		synchronized (this) {
			linkedAccounts = la;
		}
	}

	public final Vector getLinkedAccounts() {
		// Returns a copy made under the lock, empty when no list is loaded, so callers can iterate
		// while loadLinkedAccounts or reset replace the list.
		Vector vector = new Vector();
		synchronized (this) {
			if (linkedAccounts != null) {
				Enumeration enumeration = linkedAccounts.elements();

				while (enumeration.hasMoreElements()) {
					vector.addElement(enumeration.nextElement());
				}
			}
		}

		return vector;
	}

	private static String serializeAccounts(Vector accounts) {
		StringBuffer buffer = new StringBuffer();
		if (accounts != null) {
			Enumeration enumeration = accounts.elements();

			while (enumeration.hasMoreElements()) {
				// append(Object) writes each Buddy's toString. Commas go only between entries, so
				// null or empty input gives "".
				buffer.append((Buddy) enumeration.nextElement());
				if (enumeration.hasMoreElements()) {
					buffer.append(',');
				}
			}
		}

		return buffer.toString();
	}

	private static String readString(XmlElement root, String headName, String attrName, String defaultValue) {
		String defaultStringValue = defaultValue;
		if (root != null) {
			String stringValue = readValue(root, headName, attrName);
			try {
				// An empty value is treated like a missing one and keeps the default.
				if (stringValue != null && stringValue.length() > 0) {
					defaultStringValue = stringValue;
				}
			} catch (Exception e) {
			}
		}
		return defaultStringValue;
	}

	private static boolean readBoolean(XmlElement root, String headName, String attrName, boolean defaultValue) {
		boolean defaultBooleanValue = defaultValue;
		if (root != null) {
			String stringValue = readValue(root, headName, attrName);
			try {
				if (stringValue != null && stringValue.length() > 0) {
					// Only "true" or "1" give true; any other non-empty text, such as "yes", gives
					// false rather than the default.
					defaultBooleanValue = "true".equals(stringValue) || "1".equals(stringValue);
				}
			} catch (Exception e) {
			}
		}
		return defaultBooleanValue;
	}

	private static int readInt(XmlElement root, String headName, String attrName, int defaultValue) {
		int defaultIntValue = defaultValue;
		if (root != null) {
			String stringValue = readValue(root, headName, attrName);
			try {
				if (stringValue != null && stringValue.length() > 0) {
					// Unparseable text such as "abc" throws NumberFormatException, which is
					// caught, so the default is returned.
					defaultIntValue = Integer.parseInt(stringValue);
				}
			} catch (Exception e) {
			}
		}
		return defaultIntValue;
	}

	private static long readLong(XmlElement root, String headName, String attrName, long defaultValue) {
		// Starts from 0, so 0 is returned for a missing or unparseable value; the callers here
		// pass 0.
		long defaultLongValue = 0;
		if (root != null) {
			String stringValue = readValue(root, headName, attrName);
			try {
				if (stringValue != null && stringValue.length() > 0) {
					defaultLongValue = Long.parseLong(stringValue);
				}
			} catch (Exception e) {
			}
		}
		return defaultLongValue;
	}

	private static byte readByte(XmlElement root, String headName, String attrName, byte defaultValue) {
		byte defaultByteValue = 0;
		if (root != null) {
			String byteValue = readValue(root, headName, attrName);
			try {
				if (byteValue != null && byteValue.length() > 0) {
					// Text outside -128 to 127, such as "200", throws an exception and yields 0.
					defaultByteValue = Byte.parseByte(byteValue);
				}
			} catch (Exception e) {
			}
		}
		return defaultByteValue;
	}

	private static String readValue(XmlElement root, String headName, String attrName) {
		XmlElement head;
		// A missing element gives "", which every read helper treats as absent.
		if ((head = root.findChild(headName)) == null) {
			return "";
		}

		return head.getAttributeOrEmpty(attrName);
	}
}
