/*
 * Converts contacts and feed entries to and from colon-separated text lines, and builds the
 * account table sent as a request. A contact line has the form network:accountUser:login:nickname
 * with the last three fields URL-encoded; serializeContacts wraps such lines in fixed XML text,
 * which parseContacts strips off again by position. Parsing a contact needs the AppController to
 * resolve the owning account, and when it cannot, null is returned.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ConfigTable;
import unnamed.FeedEntry;
import unnamed.FileMessageLine;
import unnamed.SettingsStore;
import unnamed.Utils;

public final class ContactXmlCodec {
    /**
     * Returns a two-element array with a Contact for the owning account's own username first and
     * then the parsed contact, or null when parseContact fails.
     */
    public static unnamed.Contact[] parseContactWithAccount(String serialized, AppController appContext) {
        unnamed.Contact contact = parseContact(serialized, appContext);
        if (contact == null) {
            return null;
        }
        unnamed.Buddy account = contact.getAccount();
        unnamed.Contact accountContact = new unnamed.Contact(account, account.getUsername());
        return new unnamed.Contact[] { accountContact, contact };
    }

    /**
     * Example: provider "abc", account "me", login "bob" and nickname "Bob K" give "abc:me:bob:"
     * followed by the URL-encoded nickname; encoding keeps any ':' inside the user fields from
     * being read as a separator.
     */
    public static String serializeContact(unnamed.Contact contact) {
        StringBuffer sb = new StringBuffer(48);
        unnamed.Buddy account = contact.getAccount();
        String network = account.getProvider().toString();
        String login = contact.getLoginName();
        String nick = contact.getNickname();
        sb.append(network).append(":")
                .append(Utils.urlEncode(account.getUsername())).append(":")
                .append(Utils.urlEncode(login)).append(":")
                .append(Utils.urlEncode(nick));
        return sb.toString();
    }

    /**
     * File lines are checked first, so a FileMessageLine gives "p" even if it is also commentable.
     */
    private static String contactTypeCode(FeedEntry entry) {
        if (entry instanceof FileMessageLine) {
            return "p";
        }
        if (entry.isCommentable()) {
            return "b";
        }
        return "n";
    }

    /**
     * Builds direction:type:timestamp:text:updateTime, with "s" for a liked entry and "r"
     * otherwise; file entries store a file marker built from the display name instead of their
     * text.
     */
    public static String serializeMessage(FeedEntry entry) {
        String direction = "r";
        if (entry.isLiked()) {
            direction = "s";
        }
        String type = contactTypeCode(entry);
        long timestamp = entry.getTimestamp();
        long updated = entry.getUpdateTime();
        StringBuffer sb = new StringBuffer(128);
        sb.append(direction).append(":").append(type).append(":").append(timestamp);
        String text = "p".equals(type) ? FileMessageLine.makeFileMarker(((FileMessageLine) entry).getDisplayName()) : entry.getText();
        sb.append(":").append(Utils.urlEncode(text));
        sb.append(":").append(updated);
        return sb.toString();
    }

    /**
     * Each contact line is placed in an item element's value attribute between a fixed prolog and
     * epilog, and parseContacts depends on that exact text.
     */
    public static String serializeContacts(Vector contacts) {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><contacts>");
        if (!contacts.isEmpty()) {
            Enumeration enumer = contacts.elements();
            while (enumer.hasMoreElements()) {
                String encoded = serializeContact((unnamed.Contact) enumer.nextElement());
                sb.append("<item value=\"");
                sb.append(encoded);
                sb.append("\"></item>");
            }
        }
        sb.append("</contacts>");
        return sb.toString();
    }

    /**
     * Field 0 selects the network, field 1 the account username and field 2 the login name; the
     * nickname in field 3 is optional, and without it the nickname is "".
     */
    public static unnamed.Contact parseContact(String serialized, AppController appContext) {
        String[] elements = Utils.split(serialized, ":");
        unnamed.Buddy account = findAccount(elements, parseNetwork(elements), appContext);
        if (account == null) {
            return null;
        }
        String loginName = Utils.urlDecode(elements[2]);
        String nickname = "";
        if (elements.length - 1 >= 3) {
            nickname = Utils.urlDecode(elements[3]);
        }
        // Contacts are placed in the account's group with the empty key, which is created with the
        // %TXT_OCON% label the first time it is needed.
        unnamed.KeyNamePair group = account.findResource("");
        if (group == null) {
            UiToolkit uiToolkit = UiToolkit.getInstance();
            group = new unnamed.KeyNamePair("", uiToolkit.lookup("%TXT_OCON%"));
            account.addResource(group);
        }
        return buildContact(loginName, nickname, group, account);
    }

    /**
     * Looks up the owning session by decoded username and network; a null result makes
     * parseContact return null.
     */
    private static unnamed.Buddy findAccount(String[] elements, Network network, AppController appContext) {
        unnamed.Buddy account = appContext.findSession(Utils.urlDecode(elements[1]), network, true);
        return account == null ? null : account;
    }

    private static Network parseNetwork(String[] elements) {
        return Network.findNetwork(elements[0], true);
    }

    private static unnamed.Contact buildContact(String loginName, String nickname, unnamed.KeyNamePair group, unnamed.Buddy account) {
        unnamed.Contact contact = new unnamed.Contact(account, loginName);
        contact.setNickname(nickname);
        contact.setGroup(group);
        return contact;
    }

    /**
     * Returns an empty Vector when no items are present, and contacts whose account cannot be
     * resolved are left out.
     */
    public static Vector parseContacts(String serialized, AppController appContext) {
        Vector contacts = new Vector();
        StringBuffer buffer = new StringBuffer(serialized);
        String prolog = "<?xml version=\"1.0\"?><contacts>";
        String epilog = "</contacts>";
        String prefix = "<item value=\"";
        String suffix = "\"></item>";
        // The prolog and epilog are removed by length without checking their text, so the input
        // must start and end exactly as serializeContacts wrote it.
        buffer.delete(0, prolog.length());
        buffer.delete(buffer.length() - epilog.length(), buffer.length());
        while (buffer.length() > 0) {
            buffer.delete(0, prefix.length());
            // Each item's value ends at the next suffix, and the value plus suffix are then
            // removed before the next pass.
            int stop = buffer.toString().indexOf(suffix);
            if (stop <= -1) {
                continue;
            }
            String select = buffer.toString().substring(0, stop);
            buffer.delete(0, stop + suffix.length());
            unnamed.Contact contact = parseContact(select, appContext);
            if (contact != null) {
                contacts.addElement(contact);
            }
        }
        return contacts;
    }

    /**
     * Turns the given table into its XML string under the "chats_info" name by passing it to
     * SettingsStore.toXmlString.
     */
    public static String getChatsInfoKey(ConfigTable settings) {
        return SettingsStore.toXmlString(settings, "chats_info");
    }

    /**
     * Puts everything under an "acc" table: credentials, paid flag, optional hashes and display
     * name, the limit level, the low-data flag, and an "im" Vector with one table per account.
     */
    public static ConfigTable buildAccountRequest(MasterAccount account, Vector activeImAccounts) {
        ConfigTable settings = new ConfigTable();
        Hashtable accountTable = new Hashtable();
        accountTable.put("usrnm", account.getUsername());
        accountTable.put("pwd", account.getPassword());
        accountTable.put("paid", String.valueOf(account.isPaid()));
        if (account.getHash() != null) {
            accountTable.put("master_hash", account.getHash());
        }
        if (account.getClientHash() != null) {
            accountTable.put("client_hash", account.getClientHash());
        }
        if (account.getDisplayName() != null) {
            accountTable.put(SettingKeys.displayName, account.getDisplayName());
        }
        accountTable.put(SettingKeys.lfsLimit, String.valueOf(MasterAccount.getLimitLevel()));
        accountTable.put(SettingKeys.lowData, MasterAccount.isLowDataMode() ? "true" : "false");
        Vector imVector = new Vector();
        // Accounts for which isValid() is false are left out of the im list.
        for (int i = 0; i < activeImAccounts.size(); i++) {
            unnamed.Buddy buddyAccount = (unnamed.Buddy) activeImAccounts.elementAt(i);
            if (buddyAccount.isValid()) {
                Hashtable accountInfo = new Hashtable();
                accountInfo.put("ntwk", buddyAccount.getProvider().toString());
                accountInfo.put("usrnm", buddyAccount.getUsername());
                accountInfo.put(SettingKeys.lfsEnabled, buddyAccount.isSyncReady() ? "true" : "false");
                imVector.addElement(accountInfo);
            }
        }
        accountTable.put("im", imVector);
        settings.putTable("acc", accountTable);
        return settings;
    }
}
