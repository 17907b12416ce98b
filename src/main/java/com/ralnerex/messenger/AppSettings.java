/*
 * Keeps the messenger's user preferences, profile counters and small lists in memory and saves
 * them as one XML record in the record store. saveSettings builds an element tree through
 * buildSettingsTree and writes it as UTF-8 bytes. loadSettings first applies defaults, then reads
 * the record back, and the typed get*Setting helpers fall back to a default for each field that is
 * missing or unreadable. Loading also restores the master account and passes values on to the chat
 * screen, so AppController and ChatScreen must already exist when it runs.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import unnamed.DeviceProfile;
import unnamed.RecordStoreUtil;
import unnamed.Utils;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class AppSettings {
    /**
     * Value that resetUserData gives defaultFileExplorerPath, so a reset leaves the path unset.
     */
    private static final String emptyDefault = null;
    /**
     * Default push timeout index, used by the constructor, by resetPreferences and as the fallback
     * when the stored pushtimeout is absent or not a number.
     */
    private static final int defaultPushTimeout = unnamed.PushTimeout.LONG.getIndex();
    private boolean connectionTested = false;
    private int buildNumber;
    private int soundVolume;
    private boolean vibraEnabled = false;
    private boolean hideOfflineContacts = false;
    private boolean directTextInput = false;
    private int contactSort = 0;
    private int nameShow = 0;
    private boolean showDykTips = true;
    private boolean showRecentChats = true;
    private boolean blockSpimMessages = true;
    private boolean dpAllowed = false;
    private boolean showDp = false;
    private boolean pushEnabled = true;
    private int pushTimeout;
    private int customColor;
    /**
     * counter, time, age, gender and rating are stored together as attributes of a single
     * age_gender element instead of each having its own element.
     */
    private byte counter;
    private long time;
    private int age;
    private String gender;
    private int rating;
    private String providersName;
    private boolean firstTimeLogin;
    private int leftKey;
    private int rightKey;
    private String language;
    private boolean profileLangSaved;
    private String defaultFileExplorerPath;
    /**
     * Holds String pack names in insertion order; buildSettingsTree writes one pack element per
     * entry in that order.
     */
    private Vector emoticonPacks;
    /**
     * Its length is fixed at getQuickTextCount(); a null or empty slot makes getQuickText fall
     * back to a localized default.
     */
    private String[] quickTexts;
    private String uuid;
    private String userAgent;

    /**
     * language is still null after construction, so isSupportedLanguage returns false until
     * loadSettings or resetUserData sets a language.
     */
    public AppSettings() {
        this.pushTimeout = AppSettings.defaultPushTimeout;
        this.counter = 0;
        this.time = 0L;
        this.age = 0;
        this.gender = "";
        this.rating = 0;
        this.providersName = "";
        this.firstTimeLogin = true;
        this.profileLangSaved = false;
        this.emoticonPacks = new Vector();
        this.quickTexts = new String[getQuickTextCount()];
    }

    /**
     * Needs an exact, case-sensitive match against the listed locale codes; a null language
     * matches none of them and gives false.
     */
    public final boolean isSupportedLanguage() {
        return "en_GB".equals(this.language) || "da_DK".equals(this.language) || "de_DE".equals(this.language)
                || "es_ES".equals(this.language) || "et_EE".equals(this.language) || "fr_FR".equals(this.language)
                || "it_IT".equals(this.language) || "nl_NL".equals(this.language) || "pt_PT".equals(this.language)
                || "pt_BR".equals(this.language);
    }

    /**
     * Rebuilds the whole tree on every call and overwrites the "settings16" record; loadSettings
     * reads "settings17" only when "settings16" is absent.
     */
    final void saveSettings() {
        final XmlElement settings = this.buildSettingsTree();
        RecordStoreUtil.saveBytes("settings16", encodeSettings(settings));
    }

    /**
     * Falls back to the platform default charset when UTF-8 is not available, which is the same
     * fallback openUtf8Reader uses when reading.
     */
    private static byte[] encodeSettings(final XmlElement settings) {
        final String xml = settings.toString();
        try {
            return xml.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return xml.getBytes();
        }
    }

    /**
     * Each scalar setting becomes a child element holding its text in a "value" attribute, for
     * example buildNumber 12 gives a buildnr child with value "12", and loadSettings reads it back
     * through getSettingValue using that same group name and attribute.
     */
    private XmlElement buildSettingsTree() {
        final XmlElement settings = new XmlElement("settings", null, null);
        final XmlElement emoPacks = new XmlElement("emopacks", null, null);
        for (int i = 0; i < this.emoticonPacks.size(); ++i) {
            addStringNode(emoPacks, "pack", (String)this.emoticonPacks.elementAt(i));
        }
        settings.addChild(emoPacks);
        final XmlElement quickTexts = new XmlElement("quicktexts", null, null);
        // Every slot is written, null ones included, so the quicktexts element always has
        // getQuickTextCount() children.
        for (int i = 0; i < this.quickTexts.length; ++i) {
            addStringNode(quickTexts, "text", this.quickTexts[i]);
        }
        settings.addChild(quickTexts);
        addBooleanNode(settings, "connectiontested", this.connectionTested);
        addBooleanNode(settings, "firsttimelogin", this.firstTimeLogin);
        addIntNode(settings, "buildnr", this.buildNumber);
        addIntNode(settings, "leftkey", this.leftKey);
        addIntNode(settings, "rightkey", this.rightKey);
        addBooleanNode(settings, "profilelangsaved", this.profileLangSaved);
        addStringNode(settings, "language", this.getLanguage());
        addStringNode(settings, "uuid", this.uuid);
        addIntNode(settings, "contactsort", this.contactSort);
        addIntNode(settings, "nameshow", this.nameShow);
        addBooleanNode(settings, "hideoffl", this.hideOfflineContacts);
        addBooleanNode(settings, "directTextInput", this.directTextInput);
        addBooleanNode(settings, "blockSpimMsgs", this.blockSpimMessages);
        // The volume is saved as decimal text and parsed back by getIntSetting, which uses 10 if
        // the text is missing or not a number.
        addStringNode(settings, "sound", "" + this.soundVolume);
        // When the device cannot vibrate, "false" is stored whatever the in-memory flag holds.
        addStringNode(settings, "vibra", SoundManager.getInstance().canVibrate() ? String.valueOf(this.vibraEnabled) : "false");
        // When the avatar feature is off, "false" is stored; on load, showdp is read only when the
        // feature is on.
        addStringNode(settings, "showdp", AppController.getDeviceInfo()
                .isAvatarFeatureEnabled() ? String.valueOf(this.showDp) : "false");
        addBooleanNode(settings, "showdyk", this.showDykTips);
        addBooleanNode(settings, "showrecentchats", this.isShowRecentChats());
        addIntNode(settings, "customColor", this.customColor);
        addBooleanNode(settings, "pushenabled", this.pushEnabled);
        addIntNode(settings, "pushtimeout", this.pushTimeout);
        // Groups the five profile values as attributes of one element, which the loaders address
        // as group "age_gender" with the attribute name as subnode.
        final XmlElement ageGender = new XmlElement("age_gender", null, null);
        ageGender.setAttribute("time", "" + this.time);
        ageGender.setAttribute("counter", "" + this.counter);
        ageGender.setAttribute("age", "" + this.age);
        ageGender.setAttribute("gender", "" + this.gender);
        ageGender.setAttribute("rating", "" + this.rating);
        settings.addChild(ageGender);
        final XmlElement providers = new XmlElement("providers", null, null);
        providers.setAttribute("providers_name", this.providersName);
        settings.addChild(providers);
        AppController.getDeviceInfo();
        // The explorer path is written only on devices that support the file API, and loadSettings
        // reads it back under the same check.
        if (DeviceProfile.supportsFileApi()) {
            addStringNode(settings, "defaultFileExplorerPath", this.defaultFileExplorerPath);
        }
        // The user_agent element is added only when a value is set, so a missing element loads
        // back as null.
        if (this.userAgent != null) {
            final XmlElement userAgent = new XmlElement("user_agent", null, null);
            userAgent.setAttribute("user_agent_value", this.userAgent);
            settings.addChild(userAgent);
        }
        return settings;
    }

    /**
     * Every setting element carries its text in an attribute called "value"; int and boolean nodes
     * convert to text first and then come through here.
     */
    private static void addStringNode(final XmlElement parent, final String name, final String value) {
        final XmlElement node = new XmlElement(name, null, null);
        node.setAttribute("value", value);
        parent.addChild(node);
    }

    private static void addIntNode(final XmlElement parent, final String name, final int value) {
        addStringNode(parent, name, String.valueOf(value));
    }

    private static void addBooleanNode(final XmlElement parent, final String name, final boolean value) {
        addStringNode(parent, name, String.valueOf(value));
    }

    /**
     * Fixed number of quick-text slots, which sets the length of the quickTexts array and caps how
     * many stored texts are loaded.
     */
    public static int getQuickTextCount() {
        return 5;
    }

    /**
     * Default values are assigned first, so when neither record exists every field keeps them;
     * when a record exists, each field is then overwritten from it, and a missing or bad entry
     * gets that field's own default.
     */
    final void loadSettings(final AppController appContext, final ContactListStore session, final ChatScreen chatScreen) {
        this.soundVolume = 10;
        this.vibraEnabled = true;
        this.showDp = AppController.getDeviceInfo().isAvatarFeatureEnabled();
        this.dpAllowed = AppController.getDeviceInfo().isLifestreamEnabled();
        this.blockSpimMessages = true;
        this.hideOfflineContacts = false;
        this.setLanguage("en_GB");
        this.showDykTips = true;
        this.setShowRecentChats(true);
        this.directTextInput = isDirectTextInputSupported();
        // The primary record is "settings16"; "settings17" is tried only when the first one is
        // absent.
        byte[] persisted = RecordStoreUtil.loadBytes("settings16");
        if (persisted == null) {
            persisted = RecordStoreUtil.loadBytes("settings17");
        }
        if (persisted != null) {
            // Decodes the stored bytes as UTF-8 so that they match how encodeSettings wrote them.
            final XmlElement root = XmlParser.parse(openUtf8Reader(persisted));
            // The account is restored before any preferences are read; this has no effect unless
            // the stored tree has an account child, which buildSettingsTree does not write.
            loadAccount(root, appContext, session);
            this.connectionTested = getBooleanSetting(root, "connectiontested", "value", false);
            this.firstTimeLogin = getBooleanSetting(root, "firsttimelogin", "value", true);
            this.buildNumber = getIntSetting(root, "buildnr", "value", 0);
            this.leftKey = getIntSetting(root, "leftkey", "value", 0);
            this.rightKey = getIntSetting(root, "rightkey", "value", 0);
            this.contactSort = getIntSetting(root, "contactsort", "value", 0);
            this.nameShow = getIntSetting(root, "nameshow", "value", 0);
            this.pushEnabled = getBooleanSetting(root, "pushenabled", "value", true);
            this.pushTimeout = getIntSetting(root, "pushtimeout", "value", AppSettings.defaultPushTimeout);
            this.customColor = getIntSetting(root, "customColor", "value", 0);
            // The chat screen receives the colour variant as soon as it is read, using 0 when none
            // was stored.
            chatScreen.setVariant(this.customColor);
            this.soundVolume = getIntSetting(root, "sound", "value", 10);
            this.vibraEnabled = getBooleanSetting(root, "vibra", "value", true);
            // Without the avatar feature, showDp keeps the value set at the top of this method
            // from isAvatarFeatureEnabled, which is false.
            if (AppController.getDeviceInfo().isAvatarFeatureEnabled()) {
                this.showDp = getBooleanSetting(root, "showdp", "value", true);
            }
            this.blockSpimMessages = getBooleanSetting(root, "blockSpimMsgs", "value", true);
            this.hideOfflineContacts = getBooleanSetting(root, "hideoffl", "value", false);
            this.showDykTips = getBooleanSetting(root, "showdyk", "value", true);
            this.setShowRecentChats(getBooleanSetting(root, "showrecentchats", "value", true));
            // When direct input cannot be used, the field keeps its default from
            // isDirectTextInputSupported rather than the stored choice.
            if (this.canUseDirectInput()) {
                this.directTextInput = getBooleanSetting(root, "directTextInput", "value", true);
            }
            this.profileLangSaved = getBooleanSetting(root, "profilelangsaved", "value", false);
            // The language must be set before loadMetrics, because isSupportedLanguage reads it;
            // an empty or missing stored language becomes "en_GB".
            this.setLanguage(getStringSetting(root, "language", "value", "en_GB"));
            chatScreen.loadMetrics(this.isSupportedLanguage());
            this.uuid = getStringSetting(root, "uuid", "value", null);
            this.time = getLongSetting(root, "age_gender", "time", 0);
            this.counter = getByteSetting(root, "age_gender", "counter", (byte)0);
            this.age = getIntSetting(root, "age_gender", "age", 0);
            this.gender = getStringSetting(root, "age_gender", "gender", "");
            this.rating = getIntSetting(root, "age_gender", "rating", 0);
            this.providersName = getStringSetting(root, "providers", "providers_name", "");
            // Stored pack names are added to the existing vector without clearing it first.
            final XmlElement emoPacks = root.getChild("emopacks");
            if (emoPacks != null) {
                final Vector emoPacksList = emoPacks.getChildren();
                if (emoPacksList != null) {
                    for (int i = 0; i < emoPacksList.size(); ++i) {
                        final XmlElement childNode = (XmlElement)emoPacksList.elementAt(i);
                        this.emoticonPacks.addElement(childNode.getAttributeOrEmpty("value"));
                    }
                }
            }
            final XmlElement quickTexts = root.getChild("quicktexts");
            if (quickTexts != null) {
                final Vector quickTextsList = quickTexts.getChildren();
                if (quickTextsList != null) {
                    // Reads at most quickTexts.length entries; any stored texts past that are
                    // ignored.
                    for (int i = 0; i < quickTextsList.size()
                            && i < this.quickTexts.length; ++i) {
                        final XmlElement childNode = (XmlElement)quickTextsList.elementAt(i);
                        this.quickTexts[i] = childNode.getAttributeOrEmpty("value");
                    }
                }
            }
            AppController.getDeviceInfo();
            if (DeviceProfile.supportsFileApi()) {
                this.defaultFileExplorerPath = getStringSetting(root, "defaultFileExplorerPath", "value", null);
            }
            this.userAgent = getStringSetting(root, "user_agent", "user_agent_value", null);
        }
    }    private static InputStreamReader openUtf8Reader(byte[] data) {
        // Reader counterpart of encodeSettings: it decodes as UTF-8 and falls back to the platform
        // default charset when UTF-8 is not supported.
        try {
            return new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new InputStreamReader(new ByteArrayInputStream(data));
        }
    }

    /**
     * Rebuilds the master account from the account element's children, registers every linked IM
     * account with the controller, then sets the account and saves it together with the
     * controller's session list.
     */
    private static void loadAccount(final XmlElement root, final AppController appContext, final ContactListStore session) {
        final XmlElement account = root.getChild("account");
        if (account != null) {
            final String username = getStringSetting(account, "username", "value", null);
            final String password = getStringSetting(account, "password", "value", null);
            final MasterAccount masterAccount = new MasterAccount(username, password);
            final String displayName = getStringSetting(account, "displayname", "value", null);
            // An empty display name counts as absent, so the account keeps whatever display name
            // its constructor gave it.
            if (displayName != null && displayName.length() > 0) {
                masterAccount.setDisplayName(displayName);
            }
            masterAccount.setHash(getStringSetting(account, "master_hash", "value", null));
            masterAccount.setClientHash(getStringSetting(account, "client_hash", "value", null));
            // Linked accounts are registered before setAccount, so the session list already holds
            // them when saveAccount runs just below.
            final Vector linkedAccounts = parseLinkedAccounts(getStringSetting(account, "linked_accounts", "value", null));
            if (linkedAccounts != null && !linkedAccounts.isEmpty()) {
                for (int i = 0; i < linkedAccounts.size(); ++i) {
                    appContext.addSessionNotify((unnamed.Buddy)linkedAccounts.elementAt(i), true);
                }
            }
            appContext.setAccount(masterAccount);
            session.saveAccount(appContext.getAccount(), appContext.getSessionList());
        }
    }

    /**
     * Restores the same preference defaults that loadSettings applies, and also clears sort, name
     * display, push timeout and the age/gender values; rating, customColor, pushEnabled and
     * providersName stay as they are, and nothing is saved until saveSettings is called.
     */
    public final void resetPreferences() {
        this.soundVolume = 10;
        this.vibraEnabled = true;
        this.showDp = AppController.getDeviceInfo().isAvatarFeatureEnabled();
        this.blockSpimMessages = true;
        this.hideOfflineContacts = false;
        this.contactSort = 0;
        this.nameShow = 0;
        this.directTextInput = isDirectTextInputSupported();
        this.showDykTips = true;
        this.pushTimeout = AppSettings.defaultPushTimeout;
        this.setShowRecentChats(true);
        this.age = 0;
        this.counter = 0;
        this.time = 0L;
        this.gender = "";
    }

    /**
     * Clears stored user data such as language, identity, explorer path, quick texts and emoticon
     * packs by giving them fresh empty containers; like resetPreferences it does not save.
     */
    public final void resetUserData() {
        this.buildNumber = 0;
        this.setLanguage("en_GB");
        this.profileLangSaved = false;
        this.connectionTested = false;
        this.providersName = "";
        this.defaultFileExplorerPath = AppSettings.emptyDefault;
        this.uuid = null;
        this.quickTexts = new String[getQuickTextCount()];
        this.emoticonPacks = new Vector();
    }

    /**
     * True only when the device reports keyboard type 1; loadSettings and resetPreferences use it
     * as the default for directTextInput.
     */
    public static boolean isDirectTextInputSupported() {
        return AppController.getDeviceInfo().getKeyboardType() == 1;
    }

    /**
     * Needs a keyboard type other than -1 and a language from the supported list; loadSettings
     * reads the stored directTextInput only when this returns true.
     */
    public final boolean canUseDirectInput() {
        return AppController.getDeviceInfo().getKeyboardType() != -1 && this.isSupportedLanguage();
    }

    public final int getLeftSoftKey() {
        return this.leftKey;
    }

    public final void setLeftSoftKey(final int leftKey) {
        this.leftKey = leftKey;
    }

    public final int getRightSoftKey() {
        return this.rightKey;
    }

    public final void setRightSoftKey(final int rightKey) {
        this.rightKey = rightKey;
    }

    public final boolean isConnectionTested() {
        return this.connectionTested;
    }

    public final void setConnectionTested(final boolean connectionTested) {
        this.connectionTested = connectionTested;
    }

    public final int getSoundVolume() {
        return this.soundVolume;
    }

    public final void setSoundVolume(final int soundVolume) {
        this.soundVolume = soundVolume;
    }

    public final int getBuildNumber() {
        return this.buildNumber;
    }

    public final void setBuildNumber(final int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public final boolean isVibraEnabled() {
        return this.vibraEnabled;
    }

    public final void setVibraEnabled(final boolean vibraEnabled) {
        this.vibraEnabled = vibraEnabled;
    }

    public final void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public final String getUuid() {
        return this.uuid;
    }

    /**
     * Duplicate names are ignored; a newly added pack is saved straight away, unlike most setters,
     * which only change memory.
     */
    public final void addEmoticonPack(final String emoticonPack) {
        if (!this.hasEmoticonPack(emoticonPack)) {
            this.emoticonPacks.addElement(emoticonPack);
            this.saveSettings();
        }
    }

    /**
     * Returns the internal Vector itself, so any change a caller makes to it is written out by the
     * next saveSettings.
     */
    public final Vector getEmoticonPacks() {
        return this.emoticonPacks;
    }

    public final boolean hasEmoticonPack(final String emoticonPack) {
        for (int i = 0; i < this.emoticonPacks.size(); ++i) {
            if (((String)this.emoticonPacks.elementAt(i)).equals(emoticonPack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored non-empty text wins; otherwise the key is built from the 1-based slot, for example
     * slot 0 gives "%TXT_QUICKTEXT_1%", and that key is looked up.
     */
    public final String getQuickText(final int quickTextNumber) {
        if (quickTextNumber < this.quickTexts.length && this.quickTexts[quickTextNumber] != null && !this.quickTexts[quickTextNumber].equals("")) {
            return this.quickTexts[quickTextNumber];
        }
        final String defaultText = "%TXT_QUICKTEXT_" + (quickTextNumber + 1) + "%";
        final String lookup = UiToolkit.getInstance().lookup(defaultText);
        // A lookup that returns the key unchanged counts as having no translation, so the generic
        // empty-text label is used in its place.
        if (lookup.equals(defaultText)) {
            return UiToolkit.getInstance().lookup("%TXT_QT_EMPTY%");
        }
        return lookup;
    }

    /**
     * An index at or past the array length is ignored without saving; a valid index is stored and
     * saved straight away.
     */
    public final void setQuickText(final int i, final String quickText) {
        if (i < this.quickTexts.length) {
            this.quickTexts[i] = quickText;
            this.saveSettings();
        }
    }

    public final boolean isHideOfflineContacts() {
        return this.hideOfflineContacts;
    }

    public final boolean isShowDykTips() {
        return this.showDykTips;
    }

    public final void setShowDykTips(final boolean showDykTips) {
        this.showDykTips = showDykTips;
    }

    /**
     * Sets all three contact-list options in one call; they are not saved until saveSettings runs.
     */
    public final void setContactViewOptions(final int contactSort, final int nameShow, final boolean hideOfflineContacts) {
        this.hideOfflineContacts = hideOfflineContacts;
        this.contactSort = contactSort;
        this.nameShow = nameShow;
    }

    public final int getContactSort() {
        return this.contactSort;
    }

    public final int getNameShow() {
        return this.nameShow;
    }

    public final boolean isProfileLangSaved() {
        return this.profileLangSaved;
    }

    public final void setProfileLangSaved(final boolean profileLangSaved) {
        this.profileLangSaved = profileLangSaved;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final void setLanguage(final String language) {
        this.language = language;
    }

    public final boolean isDirectTextInput() {
        return this.directTextInput;
    }

    public final void setDirectTextInput(final boolean directTextInput) {
        this.directTextInput = directTextInput;
    }

    public final void setProvidersName(final String providersName) {
        this.providersName = providersName;
    }

    public final String getProvidersName() {
        return this.providersName;
    }

    public final boolean isPushEnabled() {
        return this.pushEnabled;
    }

    public final void setPushEnabled(final boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public final int getPushTimeout() {
        return this.pushTimeout;
    }

    public final void setPushTimeout(final int pushTimeout) {
        this.pushTimeout = pushTimeout;
    }

    public final int getCustomColor() {
        return this.customColor;
    }

    public final void setCustomColor(final int customColor) {
        this.customColor = customColor;
    }

    public final boolean isShowRecentChats() {
        return this.showRecentChats;
    }

    public final void setShowRecentChats(final boolean showRecentChats) {
        this.showRecentChats = showRecentChats;
    }

    public final boolean isBlockSpimMessages() {
        return this.blockSpimMessages;
    }

    public final void setBlockSpimMessages(final boolean blockSpimMessages) {
        this.blockSpimMessages = blockSpimMessages;
    }

    public final String getDefaultFileExplorerPath() {
        return this.defaultFileExplorerPath;
    }

    public final void setDefaultFileExplorerPath(final String defaultFileExplorerPath) {
        this.defaultFileExplorerPath = defaultFileExplorerPath;
    }

    public final boolean isDpAllowed() {
        return this.dpAllowed;
    }

    public final long getTime() {
        return this.time;
    }

    public final void setTime(final long time) {
        this.time = time;
    }

    public final byte getCounter() {
        return this.counter;
    }

    public final void setCounter(final byte counter) {
        this.counter = counter;
    }

    public final int getAge() {
        return this.age;
    }

    public final void setAge(final int age) {
        this.age = age;
    }

    public final String getGender() {
        return this.gender;
    }

    public final void setGender(final String gender) {
        this.gender = gender;
    }

    public final int getRating() {
        return this.rating;
    }

    public final void setRating(final int rating) {
        this.rating = rating;
    }

    public final boolean isShowDp() {
        return this.showDp;
    }

    protected final void setShowDp(final boolean showDp) {
        this.showDp = showDp;
    }

    /**
     * A volume of 0 or below counts as sound off.
     */
    public final boolean isSoundOn() {
        return this.soundVolume > 0;
    }

    /**
     * Splits a comma-separated list into Buddy objects; returns null for null input, and skips any
     * entry that has no separator or names an unknown network.
     */
    private static Vector parseLinkedAccounts(final String linkedAccounts) {
        Vector accounts = null;
        if (linkedAccounts != null) {
            accounts = new Vector();
            final String[] accountsArray = Utils.split(linkedAccounts, ",");
            for (int i = 0; i < accountsArray.length; ++i) {
                final String accountString = accountsArray[i];
                // entries have the form network_username
                final int pos = accountString.indexOf(95);
                if (pos != -1) {
                    final Network network = Network.findNetwork(accountString.substring(0, pos), true);
                    if (network != null) {
                        accounts.addElement(new unnamed.Buddy(network, accountString.substring(pos + 1), true));
                    }
                }
            }
        }
        return accounts;
    }

    /**
     * A missing group or attribute gives "" from getSettingValue, which is treated the same as
     * absent, so a string stored as empty also loads as defaultValue.
     */
    private static String getStringSetting(final XmlElement root, final String group, final String subnode, final String defaultValue) {
        String strVal = defaultValue;
        if (root != null) {
            final String value = getSettingValue(root, group, subnode);
            try {
                if (value != null && value.length() > 0) {
                    strVal = value;
                }
            }
            catch (Exception ex) {
            }
        }
        return strVal;
    }

    /**
     * Only "true" or "1" give true; any other non-empty text, such as "yes", gives false, and
     * empty text keeps defaultValue.
     */
    private static boolean getBooleanSetting(final XmlElement root, final String group, final String subnode, final boolean defaultValue) {
        boolean boolVal = defaultValue;
        if (root != null) {
            final String value = getSettingValue(root, group, subnode);
            try {
                if (value != null && value.length() > 0) {
                    boolVal = ("true".equals(value) || "1".equals(value));
                }
            }
            catch (Exception ex) {
            }
        }
        return boolVal;
    }

    /**
     * Text that is not a valid long makes parseLong throw; the exception is caught and
     * defaultValue is returned.
     */
    private static long getLongSetting(final XmlElement root, final String group, final String subnode, final int defaultValue) {
        long longVal = defaultValue;
        if (root != null) {
            final String value = getSettingValue(root, group, subnode);
            try {
                if (value != null && value.length() > 0) {
                    longVal = Long.parseLong(value);
                }
            }
            catch (Exception ex) {
            }
        }
        return longVal;
    }

    /**
     * Text that is not a number, such as "abc", or is out of int range, makes parseInt throw, and
     * defaultValue is kept.
     */
    private static int getIntSetting(final XmlElement root, final String group, final String subnode, final int defaultValue) {
        int intVal = defaultValue;
        if (root != null) {
            final String value = getSettingValue(root, group, subnode);
            try {
                if (value != null && value.length() > 0) {
                    intVal = Integer.parseInt(value);
                }
            }
            catch (Exception ex) {
            }
        }
        return intVal;
    }

    /**
     * Values outside -128..127, such as "200", make parseByte throw, and defaultValue is kept.
     */
    private static byte getByteSetting(final XmlElement root, final String group, final String subnode, final byte defaultValue) {
        byte byteVal = defaultValue;
        if (root != null) {
            final String value = getSettingValue(root, group, subnode);
            try {
                if (value != null && value.length() > 0) {
                    byteVal = Byte.parseByte(value);
                }
            }
            catch (Exception ex) {
            }
        }
        return byteVal;
    }

    /**
     * Returns "" rather than null when the group element is missing, which the typed getters read
     * as "use the default".
     */
    private static String getSettingValue(final XmlElement root, final String group, final String subnode) {
        final XmlElement element = root.getChild(group);
        if (element == null) {
            return "";
        }
        return element.getAttributeOrEmpty(subnode);
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
}
