/*
 * Saves a settings table as XML through RecordStoreUtil under an id and loads it back. Saving
 * turns nested Hashtables into nested elements, Vectors into repeated item children, and other
 * values into a value attribute holding String.valueOf text. Loading parses the stored bytes and
 * rebuilds the table from the root's children. A childless element becomes its value attribute,
 * and item children or repeated tags become Vectors, so scalars come back as their attribute text
 * rather than as the objects saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsStore {

    public static synchronized ConfigTable loadSettings(String id) {
        ConfigTable result = new ConfigTable();

        byte[] data = readBytes(id);
        // A missing or unreadable store makes loadBytes return null, which leaves the returned
        // table empty.
        if (data != null) {
            // Decodes with the platform default encoding, which matches the default-encoding
            // getBytes used by writeBytes when saving.
            XmlElement node = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));
            fillHashtable(node, result);
        }
        return result;
    }

    private static byte[] readBytes(String id) {
        return RecordStoreUtil.loadBytes(id);
    }

    private static void fillHashtable(XmlElement node, Hashtable hash) {
        Vector nodes = node.getChildren();
        if (nodes == null) {
            return;
        }
        Object hashEntry = null;
        for (int i = 0; i < nodes.size(); i++) {
            XmlElement xmlEntry = (XmlElement) nodes.elementAt(i);
            Vector children = xmlEntry.getChildren();
            String xmlEntryName = xmlEntry.getTagName();
            // A childless element is a leaf and maps to its value attribute.
            if (children == null || children.isEmpty()) {
                hashEntry = xmlEntry.getAttributeOrEmpty("value");
            } else {
                Hashtable hashEntries = new Hashtable();
                fillHashtable(xmlEntry, hashEntries);
                // An element whose children are item elements was saved from a Vector. The
                // recursive call gathers those items into a Vector under "item", and that Vector
                // replaces the wrapping table, so a saved list loads back as a Vector.
                Object object = hashEntries.get("item");
                if (object instanceof Vector) {
                    hashEntry = object;
                } else {
                    hashEntry = hashEntries;
                }
            }

            // Two cases turn the entry into a Vector. A tag already seen is one: two color
            // siblings give [first, second]. Any item tag is the other, and it becomes a Vector
            // even when it occurs once, so a one-element list keeps its list form.
            Object curHashEntry = hash.get(xmlEntryName);
            // adds all values if there are duplicated values for the same item
            if (curHashEntry != null || "item".equals(xmlEntryName)) {
                Object newHashEntry;
                if (curHashEntry instanceof Vector) {
                    ((Vector) curHashEntry).addElement(hashEntry);
                    newHashEntry = curHashEntry;
                } else {
                    newHashEntry = new Vector();
                    if (curHashEntry != null) {
                        ((Vector) newHashEntry).addElement(curHashEntry);
                    }
                    ((Vector) newHashEntry).addElement(hashEntry);
                }
                hashEntry = newHashEntry;
            }
            hash.put(xmlEntryName, hashEntry);
        }
    }

    public static synchronized void saveSettings(ConfigTable settings, String id) {
        String xmlData = toXmlString(settings, id);
        writeBytes(xmlData, id);
    }

    public static String toXmlString(ConfigTable settings, String rootName) {
        // The id serves as both the root tag name and its id attribute. Loading ignores the root
        // and reads only its children.
        XmlElement xml = new XmlElement(rootName, null, null);
        xml.setAttribute("id", rootName);
        fillXmlNode(settings, xml);
        return xml.toString();
    }

    private static void writeBytes(String xmlData, String id) {
        RecordStoreUtil.saveBytes(id, xmlData.getBytes());
    }

    private static void fillXmlNode(Hashtable hash, XmlElement node) {
        Enumeration keys = hash.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object settingsContent = hash.get(key);
            XmlElement xmlEntry = new XmlElement(key, null, null);
            if (settingsContent instanceof Vector) {
                Vector v = (Vector) settingsContent;
                for (int i = 0; i < v.size(); i++) {
                    Object tmp = v.elementAt(i);
                    // A Hashtable inside a Vector becomes an item element with nested children.
                    // This matches loading, which turns item children into a Vector of Hashtables.
                    if (tmp instanceof Hashtable) {
                        Hashtable subHash = (Hashtable) v.elementAt(i);
                        XmlElement xmlSubEntry = new XmlElement("item", null, null);
                        fillXmlNode(subHash, xmlSubEntry);
                        xmlEntry.addChild(xmlSubEntry);
                    } else {
                        String value = String.valueOf(tmp);
                        XmlElement xmlSubEntry = new XmlElement("item", null, null);
                        xmlSubEntry.setAttribute("value", value);
                        xmlEntry.addChild(xmlSubEntry);
                    }
                }
            } else if (settingsContent instanceof Hashtable) {
                fillXmlNode((Hashtable) settingsContent, xmlEntry);
            } else {
                // Other values are written as text. For example, an Integer 5 is saved as
                // value="5" and loads back as that attribute text.
                xmlEntry.setAttribute("value", String.valueOf(settingsContent));
            }
            node.addChild(xmlEntry);
        }
    }

    public static boolean exists(String id) {
        return RecordStoreUtil.storeExists(id);
    }

}
