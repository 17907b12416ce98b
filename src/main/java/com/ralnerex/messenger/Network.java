/*
 * Describes each supported messaging network as a fixed constant carrying a name, display name,
 * resource key, capability flags and a creation-order ordinal. Constructing a constant adds it to
 * the registered list unless its name is Unknown or Facebook. setEnabledNetworks filters that list
 * against a configured string into the enabled list, which elements, findNetworkByName,
 * getEnabledNetwork and getEnabledNames read. Many per-network rules are identity tests against
 * the constants rather than flags, and equality and hashing go by name only.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.Contact;
import unnamed.FieldValidator;
import unnamed.Utils;

public final class Network {
	/**
	 * The counter and lists are declared above the constants so they are initialized first. Every
	 * constant's constructor uses them; moving a constant above them would leave the lists null
	 * and reset the count afterwards.
	 */
	private static int instanceCount = 0;
	private static final Vector registered = new Vector();
	private static final Vector enabled = new Vector();

	private final String name;
	private final String key;
	private final String displayName;
	private final int ordinalValue;

	private final boolean allowsSearch;

	private final boolean supportsPresence;
	private final boolean supportsFileTransfer;
	private final boolean supportsVoice;
	private final boolean supportsVideo;
	private final boolean supportsGroups;

	private final Random random;
	private EmoticonManager session;

	private Network(String name, String displayName, String key,
			boolean allowsSearch, boolean supportsPresence,
			boolean supportsFileTransfer, boolean supportsVoice,
			boolean supportsVideo, boolean supportsGroups) {
		// Ordinals follow declaration order, from MSN at 0 and YAHOO at 1 up to UNKNOWN at 9.
		this.ordinalValue = instanceCount++;
		this.name = name;
		this.key = key;
		this.displayName = displayName;
		this.allowsSearch = allowsSearch;
		this.supportsPresence = supportsPresence;
		this.supportsFileTransfer = supportsFileTransfer;
		this.supportsVoice = supportsVoice;
		this.supportsVideo = supportsVideo;
		this.supportsGroups = supportsGroups;
		this.random = new Random();

		// FBCONNECT is registered. The two constants named Unknown and Facebook are never enabled,
		// and findNetwork only ever returns UNKNOWN as its fallback.
		if (!name.equals("Unknown") && !name.equals("Facebook")) {
			registered.addElement(this);
		}
	}

	public static Enumeration elements() {
		return enabled.elements();
	}

	public static void setEnabledNetworks(String networkList) {
		// When Utils.isNotEmpty rejects the input, the built-in default list is used.
		if (!Utils.isNotEmpty(networkList)) {
			networkList = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,HYVES";
		}

		final String networks = networkList.toUpperCase();
		enabled.removeAllElements();

		// Result order follows registration order, not the input string, and FBCONNECT is moved to
		// the front. For example, the input icq,msn,fbconnect becomes FBCONNECT, MSN, ICQ.
		for (Enumeration e = registered.elements(); e.hasMoreElements();) {
			final Network network = (Network) e.nextElement();

			if (!matchesEnabled(networks, network)) {
				continue;
			}

			if (FACEBOOK_CONNECT.equals(network) || FACEBOOK.equals(network)) {
				enabled.insertElementAt(network, 0);
			} else {
				enabled.addElement(network);
			}
		}
	}

	private static boolean matchesEnabled(String networks, Network network) {
		// A network must appear in both the configured string and the built-in list, so XMSJ can
		// never be enabled. Matching is by substring of the uppercased name.
		return containsNetwork(networks, network)
				&& containsNetwork("MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,HYVES",
						network);
	}

	private static boolean containsNetwork(String networks, Network network) {
		return networks.indexOf(network.toString().toUpperCase()) != -1;
	}

	public static boolean hasEnabledNetworks() {
		return !enabled.isEmpty();
	}

	public final int getPollDelay() {
		return this == YAHOO ? 3000 : 1000;
	}

	public static String getEnabledNames() {
		// Needs at least one enabled network, since firstElement throws on an empty Vector. Each
		// uppercased name is localized through lookup, and the results are joined with commas.
		final UiToolkit toolkit = UiToolkit.getInstance();
		String names = toolkit.lookup(((Network) enabled.firstElement())
				.toString().toUpperCase());

		for (int i = 1; i < enabled.size(); i++) {
			names = names
					+ ", "
					+ toolkit.lookup(((Network) enabled.elementAt(i))
							.toString().toUpperCase());
		}

		return names;
	}

	public static Network findNetwork(String value, boolean fromRegistered) {
		for (Enumeration e = fromRegistered ? registered.elements() : enabled
				.elements(); e.hasMoreElements();) {
			final Network n = (Network) e.nextElement();
			// Matches when the lowercased value contains the network's lowercased name, and the
			// first hit in list order wins. For example, gtalk-user finds GTALK; with no hit the
			// result is UNKNOWN.
			if (value.toLowerCase().indexOf(n.toString().toLowerCase()) != -1) {
				return n;
			}
		}

		return UNKNOWN;
	}

	public static Network findNetworkByName(String value) {
		return findNetwork(value, false);
	}

	public static Network getEnabledNetwork(int index) {
		return (Network) enabled.elementAt(index);
	}

	public static int getInstanceCount() {
		return instanceCount;
	}

	public final boolean isDefaultFor(boolean msnOrYahoo) {
		return this == MSN || this == HYVES
				|| (this == YAHOO && !msnOrYahoo);
	}

	public final boolean isPresenceSupported() {
		return this.supportsPresence;
	}

	public final boolean isFileTransferSupported() {
		return this.supportsFileTransfer;
	}

	public final boolean isVoiceSupported() {
		return this.supportsVoice;
	}

	public final boolean isVideoSupported() {
		return this.supportsVideo;
	}

	public final boolean isGroupSupported() {
		return this.supportsGroups;
	}

	public final boolean isMsnOrYahoo() {
		return this == YAHOO || this == MSN;
	}

	/**
	 * Only MSN and GTalk require a valid email address; every other network accepts any non-null
	 * value.
	 */
	public final boolean canUse(String value) {
		if (value == null) {
			return false;
		}

		return (this != MSN && this != GTALK)
				|| FieldValidator.isValidEmail(value);
	}

	public final boolean isRoomBased() {
		return this == MSN || this == GTALK || this == FACEBOOK_CONNECT
				|| this == FACEBOOK;
	}

	public final boolean allowsSearch() {
		return this.allowsSearch;
	}

	public final boolean supportsTypingMode() {
		return this != MSN;
	}

	public final boolean supportsRoomTyping() {
		return this == MSN;
	}

	public final boolean requiresAuthLogin() {
		return this == MSN;
	}

	public final boolean isMsnOnly() {
		return this == MSN;
	}

	public final boolean isNotMsnOnly() {
		return this != MSN;
	}

	public final boolean isFacebookConnect() {
		return this == FACEBOOK_CONNECT;
	}

	final boolean isFacebookAuth() {
		return this == FACEBOOK_CONNECT;
	}

	public final boolean isDisabled() {
		return this == XMS;
	}

	final boolean isSocialNetwork() {
		return this != FACEBOOK_CONNECT && this != HYVES && this != XMS;
	}

	public final boolean isFacebookConnectOnly() {
		return this == FACEBOOK_CONNECT;
	}

	public final boolean supportsLogin() {
		return this != FACEBOOK_CONNECT && this != HYVES && this != XMS;
	}

	public final String getXtraPackName() {
		// YAHOO yields yahooxtrapack.eep; UNKNOWN has none.
		return this == UNKNOWN ? null : name.toLowerCase() + "xtrapack.eep";
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getKey() {
		return this.key;
	}

	public final int getOrdinal() {
		return this.ordinalValue;
	}

	public final String getTag() {
		return "`i" + key + "`";
	}

	public final String getLabel() {
		return getTag()
				+ " "
				+ UiToolkit.getInstance().lookup(
						"%TXT_" + key.toUpperCase() + "%");
	}

	public final int compareOrdinal(Object oth) {
		// Negative when this constant was created before the other one. The argument must be a
		// Network, or the cast throws.
		return ordinalValue - ((Network) oth).ordinalValue;
	}

	public static final Network MSN = new Network("MSN", "MSN", "msn",
			true, true, true, true, true, false);
	public static final Network PRIMARY = MSN;

	public static final Network YAHOO = new Network("Yahoo", "Yahoo",
			"yahoo", true, false, false, true, false, false);
	
	private static Network AIM = new Network("AIM", "AIM", "aim",
			true, true, true, true, false, false);
	private static Network GTALK = new Network("GTalk", "GTalk",
			"gtalk", true, true, false, true, false, false);
	private static Network ICQ = new Network("ICQ", "ICQ", "icq",
			true, true, true, true, false, false);

	public static final Network FACEBOOK_CONNECT = new Network(
			"FBCONNECT", "Facebook", "facebook", false, false, false,
			false, false, true);
	private static Network HYVES = new Network("Hyves", "Hyves", "hyves",
			false, false, false, false, false, false);

	private static Network XMS = new Network("XMSJ", "XMS", "ralnerex", false,
			false, false, false, false, false);
	public static final Network FACEBOOK = new Network("Facebook",
			"Facebook", "facebook", false, false, false, false, false, false);

	public static final Network UNKNOWN = new Network("Unknown",
			"Unsupported", "unsupported_network", true, false, false, true,
			false, false);

	public final EmoticonManager getSession() {
		return session;
	}

	final void setSession(EmoticonManager session) {
		this.session = session;
	}

	public final String buildChatName(Contact item) {
		String alias = "";

		// Yahoo names join the login before its @ (the whole login if the @ is missing or first)
		// with the last ten digits of the current time. AIM and ICQ use Chat followed by eleven
		// random digits. All other networks use the contact's login name, or an empty string when
		// no contact is given.
		if (this == YAHOO && item != null) {
			final String login = item.getAccount().getUsername();
			final String userId = login.indexOf('@') > 0 ? login.substring(0,
					login.indexOf('@')) : login;
			final String suffix = String.valueOf(AppController.currentTimeMillis());
			alias = userId + "-" + suffix.substring(suffix.length() - 10);
		} else if (this == AIM || this == ICQ) {
			alias = "Chat ";
			int value = random.nextInt();

			// Digits are emitted lowest first, and Math.abs keeps them non-negative for negative
			// ints. Once the value reaches 0, the remaining digits are zeros, so 123 gives Chat
			// 32100000000.
			for (int i = 0; i < 11; i++) {
				alias += Math.abs(value % 10);
				value /= 10;
			}
		} else if (item != null) {
			alias = item.getLoginName();
		}

		return alias;
	}

	public final boolean supportsStatus(PresenceStatus status) {
		// MSN supports no status, AIM only AWAY, and Yahoo everything except INVISIBLE; all other
		// networks support every status.
		return this != MSN
				&& (this != AIM || status == PresenceStatus.AWAY)
				&& (this != YAHOO || status != PresenceStatus.INVISIBLE);
	}

	public final String formatPrefix(PresenceStatus status,
			int messageStatus, String payload) {
		String result = null;

		// Returns the bracketed status name followed by the payload, or null. The Yahoo case needs
		// a non-empty payload and a status other than INVISIBLE. BUSY applies to AIM, AWAY to
		// GTalk, and BE_RIGHT_BACK or ON_PHONE to GTalk and AIM. Every case applies only when
		// messageStatus is 2.
		if (payload != null && !payload.equals("")
				&& status != PresenceStatus.INVISIBLE && this == YAHOO
				&& messageStatus == 2) {
			result = "[" + status.getName() + "] " + payload;
		} else if (status == PresenceStatus.BUSY) {
			if (this == AIM && messageStatus == 2) {
				result = "[" + status.getName() + "] " + payload;
			}
		} else if (status == PresenceStatus.AWAY) {
			if (this == GTALK && messageStatus == 2) {
				result = "[" + status.getName() + "] " + payload;
			}
		} else if ((status == PresenceStatus.BE_RIGHT_BACK || status == PresenceStatus.ON_PHONE)
				&& (this == GTALK || this == AIM) && messageStatus == 2) {
			result = "[" + status.getName() + "] " + payload;
		}

		return result;
	}

	public static String formatStatus(Buddy buddy) {
		final String nickname = buddy.getDisplayName();
		return "`i" + buddy.getProvider().getKey() + "` " + nickname;
	}

	public final boolean isGtalk() {
		return this == GTALK;
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final Network other = (Network) obj;
		// FACEBOOK and FACEBOOK_CONNECT share their key and display name but differ in name, so
		// they are unequal.
		return (this.name == other.name || (this.name != null && this.name
				.equals(other.name)));
	}

	public final int hashCode() {
		int hash = 5;
		// The hash is 83 times 5 plus the name's hash, which keeps it consistent with the
		// name-based equals.
		hash = 83 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}

	public final String toString() {
		return name;
	}
}
