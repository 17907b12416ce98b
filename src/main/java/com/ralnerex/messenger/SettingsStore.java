/*
 * Keeps the messenger's user settings in memory and persists them as one XML document in the
 * record named "settings11". save() builds an XmlNode tree from the fields, the controller's login
 * credentials and two controls of the settings panel in services[2], then stores its bytes. load()
 * applies defaults, parses that record back into the fields and credentials, and then pushes the
 * values into the settings panel, the quick-text container and the contact list. reset() restores
 * the defaults in memory. Of the setters, only addEmoPack and setQuickText save at once.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.CheckboxItem;
import unnamed.ChoiceItem;
import unnamed.GaugeItem;
import unnamed.ItemContainer;
import unnamed.PanelHolder;
import unnamed.SettingsPanel;
import unnamed.TextItem;
import unnamed.XmlNode;
import unnamed.XmlParser;

/**
 * Handles all available settings, synchronization from memory into records, and the other way round.
 */
public final class SettingsStore {

    /**
     * Only index 2 is used here; its content must be a SettingsPanel holding the sound, vibra,
     * hideoffline, directTextInput, sortby and showby items.
     */
    private PanelHolder[] services;
    private AppController app;

    private boolean connectionTested = false;
    private int buildNr;
    private int soundLevel;
    private boolean vibraOn = false;
    private boolean hideOffline = false;
    private boolean directTextInput = false;
    /**
     * Selected index of the "sortby" choice item; load() also passes it to the contact list.
     */
    private int contactSort = 0;
    /**
     * Selected index of the "showby" choice item; load() also passes it to the contact list.
     */
    private int nameShow = 0;
    /**
     * Locale code such as "en_GB"; isDirectTextDefault() reads it to decide whether direct text
     * input may be chosen.
     */
    private String language;
    private boolean profileLangSaved = false;
    /**
     * Installed emo pack names in insertion order; addEmoPack keeps them free of duplicates.
     */
    private Vector emoPacks = new Vector();
    /**
     * Six quick-text slots; a null or empty slot shows a translated default in refreshQuickTexts.
     */
    private String[] quickTexts = new String[6];

    public SettingsStore(AppController ca, PanelHolder[] services) {
        this.app = ca;
        this.services = services;
    }

    /**
     * Rebuilds the whole document and overwrites the record, so any value not written here falls
     * back to its default on the next load().
     */
    public final void save() {
        XmlNode root = new XmlNode("settings", null, null);

        // Store the login credentials
        LoginCredentials creds = app.getCredentials();
        // Without credentials no account element is written, and load() then sets the controller's
        // credentials to null.
        if (creds != null) {
            XmlNode accountNode = new XmlNode("account", null, null);
            XmlNode usernameNode = new XmlNode("username", null, null);
            usernameNode.setAttribute("value", creds.getUsername());
            accountNode.addChild(usernameNode);
            XmlNode passwordNode = new XmlNode("password", null, null);
            // The password is kept only when remember is set; otherwise an empty value is stored,
            // so a later load() yields credentials with an empty password.
            if (creds.isRemember()) {
                passwordNode.setAttribute("value", creds.getPassword());
            } else
                passwordNode.setAttribute("value", "");
            accountNode.addChild(passwordNode);

            XmlNode silentNode = new XmlNode("silent", null, null);
            silentNode.setAttribute("value", "" + creds.isSilent());
            accountNode.addChild(silentNode);

            XmlNode rememberNode = new XmlNode("remember", null, null);
            rememberNode.setAttribute("value", "" + creds.isRemember());
            accountNode.addChild(rememberNode);

            root.addChild(accountNode);
        }

        // Store info about installed emo packs
        XmlNode emopacksNode = new XmlNode("emopacks", null, null);
        for (int i = 0; i < emoPacks.size(); ++i) {
            String packName = (String)(emoPacks.elementAt(i));
            XmlNode pack = new XmlNode("pack", null, null);
            pack.setAttribute("value", packName);
            emopacksNode.addChild(pack);
        }
        root.addChild(emopacksNode);

        // Store quick texts
        XmlNode qtNode = new XmlNode("quicktexts", null, null);
        // All six slots are written in order, because load() maps the n-th text element back to
        // slot n.
        for (int i = 0; i < quickTexts.length; ++i) {
            XmlNode qtTextNode = new XmlNode("text", null, null);
            qtTextNode.setAttribute("value", quickTexts[i]);

            qtNode.addChild(qtTextNode);
        }
        root.addChild(qtNode);

        // Store other settings
        XmlNode cNode3 = new XmlNode("connectiontested", null, null);
        cNode3.setAttribute("value", "" + connectionTested);
        root.addChild(cNode3);

        XmlNode cNode5 = new XmlNode("buildnr", null, null);
        cNode5.setAttribute("value", "" + buildNr);
        root.addChild(cNode5);

        XmlNode cNode6 = new XmlNode("profilelangsaved", null, null);
        cNode6.setAttribute("value", "" + profileLangSaved);
        root.addChild(cNode6);

        XmlNode cNode7 = new XmlNode("language", null, null);
        cNode7.setAttribute("value", language);
        root.addChild(cNode7);

        // Sound and vibra are taken from this panel's controls, not from the soundLevel and
        // vibraOn fields.
        SettingsPanel container = (SettingsPanel) services[2].getContent();

        XmlNode cNode10 = new XmlNode("contactsort", null, null);
        cNode10.setAttribute("value", "" + this.contactSort);
        root.addChild(cNode10);

        XmlNode cNode116 = new XmlNode("nameshow", null, null);
        cNode116.setAttribute("value", "" + this.nameShow);
        root.addChild(cNode116);

        XmlNode cNode11 = new XmlNode("hideoffl", null, null);
        cNode11.setAttribute("value", "" + hideOffline);
        root.addChild(cNode11);
        XmlNode cNode110 = new XmlNode("directTextInput", null, null);
        cNode110.setAttribute("value", "" + directTextInput);
        root.addChild(cNode110);

        XmlNode cNode12 = new XmlNode("sound", null, null);
        cNode12.setAttribute("value",
                  "" + ((GaugeItem)
                      container.getItem("sound")).getValue());
        root.addChild(cNode12);

        XmlNode cNode13 = new XmlNode("vibra", null, null);

        // If the phone doesn't support vibration then we always store 'false' for that setting.
        if (!DeviceInfo.getInstance().hasVibration()) {
            cNode13.setAttribute("value", "" + false);
        } else {
            cNode13.setAttribute("value",
                      "" + ((CheckboxItem)
                          container.getItem("vibra")).isChecked());
        }
        root.addChild(cNode13);

        // getBytes() uses the platform default charset, and load() reads the bytes back through an
        // InputStreamReader with the default charset, so both sides use the same encoding.
        UiResources.getInstance().saveRecords("settings11",
                                              root.toString().getBytes());
    }

    /** Returns the given attribute of the named child, if present, else "" */
    private static String readChildValue(XmlNode parent, String name,
                                         String childName) {
        // A missing child gives "", which callers read as false for flags and as a default for
        // numbers.
        XmlNode child = parent.getChild(name);
        if (child == null) {
            return "";
        }
        return child.getAttribute(childName);
    }

    /** Parses the given value as an integer, or returns 0 if it is empty */
    private static int parseIntValue(String value) {
        // Example: "" gives 0, "3" gives 3, while a non-numeric value such as "x" makes
        // Integer.parseInt throw NumberFormatException.
        return value.length() != 0 ? Integer.parseInt(value) : 0;
    }

    /** Loads settings from the record store; defaults are kept if nothing is stored. */
    public final void load() {
        SettingsPanel container = (SettingsPanel) services[2]
                                          .getContent();

        // Set default values for those settings that might not be contained in the saved record
        soundLevel = 10;
        vibraOn = true;
        hideOffline = false;
        language = "en_GB";
        // Direct text input starts on only when the "qwerty" setting is exactly "1".
        directTextInput = isQwertyEnabled();

        byte[] rms = UiResources.getInstance().loadRecords("settings11");
        // With no stored record, only these defaults reach the UI below; the remaining fields keep
        // their current values and refreshQuickTexts is not run.
        if (rms != null) {
            InputStreamReader r = new InputStreamReader(new ByteArrayInputStream(rms));

            XmlNode settingsNode = XmlParser.parse(r);

            // Flags are true only for the exact text "true"; a missing element reads as "" and
            // gives false.
            connectionTested = readChildValue(settingsNode, "connectiontested",
                                              "value").equals("true");
            buildNr = parseIntValue(readChildValue(settingsNode, "buildnr",
                                                      "value"));
            contactSort = parseIntValue(readChildValue(settingsNode,
                                                          "contactsort",
                                                          "value"));
            nameShow = parseIntValue(readChildValue(settingsNode,
                                                       "nameshow",
                                                       "value"));
            String sound = readChildValue(settingsNode, "sound", "value");
            // Unlike parseIntValue, an empty sound value falls back to 10, the same default set
            // above.
            soundLevel = sound.length() != 0 ?
                                         Integer.parseInt(sound) :
                                         10;
            vibraOn = readChildValue(settingsNode, "vibra", "value").equals("true");
            hideOffline = readChildValue(settingsNode, "hideoffl",
                                         "value").equals("true");
            // Must be read before the directTextInput check, since isDirectTextDefault() tests
            // this.language; a missing element leaves "", which matches none of its codes.
            language = readChildValue(settingsNode, "language", "value");

            // When this is false, the default from isQwertyEnabled() stays and the stored value is
            // not used.
            if (isDirectTextDefault()) {
                // Use the stored setting only where direct text input is available
                directTextInput = readChildValue(settingsNode, "directTextInput",
                                                 "value").equals("true");
            }
            
            profileLangSaved = readChildValue(settingsNode, "profilelangsaved",
                                              "value").equals("true");

            // Read account info (if contained) and store in controller
            XmlNode accountNode = settingsNode.getChild("account");
            // An existing record without an account element clears any credentials the controller
            // holds.
            if (accountNode == null) {
                app.setCredentials(null);
            } else {
                String username = readChildValue(accountNode, "username",
                                                 "value");
                String password = readChildValue(accountNode, "password",
                                                 "value");
                String silent = readChildValue(accountNode, "silent", "value");
                // Example: an account saved with remember false has an empty password value, so
                // these credentials carry the username, an empty password and remember false.
                LoginCredentials creds = new LoginCredentials(username,
                                                   password);
                creds.setSilent(silent.equals("true"));

                String remember = readChildValue(accountNode, "remember",
                                                 "value");
                creds.setRemember(remember.equals("true"));

                app.setCredentials(creds);
            }

            // Read the installed emo packs
            XmlNode emopacksNode = settingsNode.getChild("emopacks");
            if (emopacksNode != null) {
                // Every child of emopacks is taken as a pack, and its "value" attribute is used as
                // the name.
                Vector packs = emopacksNode.getChildren();
                if (packs != null) {
                    for (int i = 0; i < packs.size(); ++i) {
                        XmlNode packNode = (XmlNode)(packs.elementAt(i));
                        String packName = packNode.getAttribute("value");
                        emoPacks.addElement(packName);
                    }
                }
            }

            // Read quick texts
            XmlNode qtsNode = settingsNode.getChild("quicktexts");
            if (qtsNode != null) {
                Vector texts = qtsNode.getChildren();
                if (texts != null) {
                    // Text elements past the sixth are skipped, and slots without a stored element
                    // keep their current text.
                    for (int i = 0; i < texts.size() && i < quickTexts.length;
                         ++i) {
                        XmlNode textNode = (XmlNode)(texts.elementAt(i));
                        String text = textNode.getAttribute("value");
                        quickTexts[i] = text;
                    }
                }
            }
            // Rebuilds the visible quick-text list from the slots just read.
            refreshQuickTexts();
        }

        // Set UI elements accordingly
        ((GaugeItem)
         container.getItem("sound")).setValue(soundLevel);
        // The vibra checkbox is set only on devices with vibration, which matches save() storing
        // false otherwise.
        if (DeviceInfo.getInstance().hasVibration()) {
            ((CheckboxItem)
             container.getItem("vibra")).setChecked(vibraOn);
        }
        DeviceInfo.getInstance();
        DeviceInfo.getInstance();
        ((CheckboxItem)
         container.getItem("hideoffline")).setChecked(hideOffline);
        CheckboxItem directTIEntry =
                (CheckboxItem)
                container.getItem("directTextInput");
        directTIEntry.setChecked(directTextInput);
        // The checkbox can be changed only when isDirectTextDefault() holds for the loaded
        // language and qwerty setting.
        directTIEntry.setEnabled(isDirectTextDefault());
        ((ChoiceItem)
         container.getItem("sortby")).setSelectedIndex(this.contactSort);
        ((ChoiceItem)
         container.getItem("showby")).setSelectedIndex(this.nameShow);

        // Sort order, name display and offline filtering reach the contact list only when a screen
        // host and its contact list both exist.
        if ((app.getScreenHost() != null) &&
            (app.getScreenHost().getContactList() != null)) {
            app.getScreenHost().getContactList().setDisplayOptions(this.contactSort,
                                     this.nameShow, hideOffline);
        }
    }

    /**
     * Resets all the settings to their defaults.
     */
    public final void reset() {
        // Reset controller stored data
        app.setCredentials(null);

        // Reset local data
        connectionTested = false;
        // These match the defaults load() uses; credentials are cleared in the controller, but
        // nothing is written until save() runs.
        buildNr = 0;
        soundLevel = 10;
        vibraOn = true;
        hideOffline = false;
        profileLangSaved = false;
        language = "en_GB";
        contactSort = 0;
        nameShow = 0;

        // Same rule as in load(): on only when "qwerty" is exactly "1".
        directTextInput = isQwertyEnabled();

        // A fresh array of six nulls, so refreshQuickTexts shows the translated defaults in every
        // slot.
        quickTexts = new String[6];
        refreshQuickTexts();

        // A new Vector; a caller still holding the one returned by getEmoPacks keeps the old list.
        emoPacks = new Vector();
    }

    /**
     * Returns whether the "qwerty" setting is set to "1".
     */
    private static boolean isQwertyEnabled() {
        String qwerty = UiResources.getInstance()
                        .getSetting("qwerty");
        return qwerty != null && qwerty.equals("1");
    }

    /**
     * True when the "qwerty" setting exists and is not "-1", and the current language is one of
     * the ten listed codes; e.g. qwerty "0" with "de_DE" gives true, while qwerty "-1", or "ru_RU"
     * as the language, gives false.
     */
    private boolean isDirectTextDefault() {
        String qwertyPref = UiResources.getInstance().getSetting("qwerty");
        return qwertyPref != null && !qwertyPref.equals("-1") &&
               ("en_GB".equals(this.language) ||
                "da_DK".equals(this.language) ||
                "de_DE".equals(this.language) ||
                "es_ES".equals(this.language) ||
                "et_EE".equals(this.language) ||
                "fr_FR".equals(this.language) ||
                "it_IT".equals(this.language) ||
                "nl_NL".equals(this.language) ||
                "pt_PT".equals(this.language) ||
                "pt_BR".equals(this.language));
    }

    public final boolean isConnectionTested() {
        return connectionTested;
    }

    public final void markConnectionTested(boolean b) {
        connectionTested = true;
    }

    public final void setSoundLevel(int lvl) {
        soundLevel = lvl;
    }

    public final int getBuildNr() {
        return buildNr;
    }

    public final void setBuildNr(int buildNr) {
        this.buildNr = buildNr;
    }

    public final boolean isVibraOn() {
        return vibraOn;
    }

    public final void setVibraOn(boolean vibraOn) {
        this.vibraOn = vibraOn;
    }

    /**
     * Saves at once, but only when the name is new; a repeated name leaves both the list and the
     * record untouched.
     */
    public final void addEmoPack(String packName) {
        if (!hasEmoPack(packName)) {
            emoPacks.addElement(packName);
            save();
        }
    }

    /**
     * Returns the internal Vector itself, so changes made by the caller reach the next save().
     */
    public final Vector getEmoPacks() {
        return emoPacks;
    }

    /**
     * Linear search with equals, so names match case-sensitively.
     */
    public final boolean hasEmoPack(String packName) {
        for (int i = 0; i < emoPacks.size(); ++i) {
            String name = (String)(emoPacks.elementAt(i));
            if (name.equals(packName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexes 6 and above are ignored, a negative index throws ArrayIndexOutOfBoundsException, and
     * a stored text is saved right away.
     */
    public final void setQuickText(int index, String text) {
        if (index < quickTexts.length) {
            quickTexts[index] = text;
            save();
        }
    }

    /**
     * Clears the screen host's "quicktexts" container and adds one read-only TextItem per slot,
     * with ids "qt1" to "qt6"; getScreenHost() must not be null here.
     */
    private void refreshQuickTexts() {
        // Add standard quick texts options
        ItemContainer quickTexts = app.getScreenHost()
                                   .getContainer("quicktexts");
        quickTexts.removeAll();
        String qt =
                UiResources.getInstance().translate("%TXT_QUICKTEXT%");
        for (int i = 0; i < this.quickTexts.length; ++i) {
            String id = "qt" + (i + 1);
            String text;
            if (i < this.quickTexts.length && this.quickTexts[i] != null &&
                !this.quickTexts[i].equals("")) {
                text = this.quickTexts[i];
            } else {
                // Example for the second slot: the marker is "%TXT_QUICKTEXT_2%"; if translate
                // returns it unchanged, the %TXT_QT_EMPTY% translation is shown instead.
                String marker = "%TXT_QUICKTEXT_" + (i + 1) + "%";
                text = UiResources.getInstance().translate(marker);
                if (text.equals(marker)) {
                    text = UiResources.getInstance().translate("%TXT_QT_EMPTY%");
                }
            }
            // The label is the translated quick-text word plus the slot number, e.g. the word
            // followed by " 3" for the third slot.
            TextItem item = new TextItem(id, i, qt + " " + (i + 1), text,
                                                 app.getItemListener(),
                                                 Level.DEFAULT);
            item.setEditable(false);
            quickTexts.addItem(item);
        }
    }

    public final boolean isHideOffline() {
        return this.hideOffline;
    }

    /**
     * Only stores the values; unlike load(), this does not update the contact list, and nothing is
     * written until save().
     */
    public final void setContactOptions(int contactSort, int nameShow,
                                        boolean hideOffline) {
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

    public final void markProfileLangSaved(boolean b) {
        profileLangSaved = true;
    }

    public final String getLanguage() {
        return language;
    }

    /**
     * Also changes the result of isDirectTextDefault(), which reads this field whenever it is
     * called.
     */
    public final void setLanguage(String language) {
        this.language = language;
    }

    public final boolean isDirectTextInput() {
        return directTextInput;
    }

    public final void setDirectTextInput(boolean directTextInput) {
        this.directTextInput = directTextInput;
    }
}
