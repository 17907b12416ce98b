/*
 * Loads emoticon packs and keeps, for each Network, the text keys that map to emoticon images.
 * loadPack reads a pack stream made of a signature, a timestamp, key records and image records; it
 * registers each key with the manager for its network, and for each image it records only the byte
 * offset in a LazyImage, so the image bytes are read later. Static tables share AnimatedImage
 * objects and lazy entries across all networks, and getImage keeps at most one LazyImage loaded,
 * clearing the previous one. Each manager keeps its keys sorted longest first, so
 * spaceOutEmoticons matches the longest key at each position.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AnimatedImage;
import unnamed.RecordStoreUtil;
import unnamed.Utils;

public final class EmoticonManager {

    /**
     * Shares one AnimatedImage for each image id across every network's manager.
     */
    private static final Hashtable emoticonCache = new Hashtable();
    /**
     * Maps an image id to the LazyImage holding its pack offset; a later pack that uses the same
     * id replaces the earlier entry.
     */
    private static final Hashtable packEntries = new Hashtable();
    private static LazyImage currentEntry;
    private final Hashtable emoticonsByKey = new Hashtable();
    private final Vector sortedKeys = new Vector();
    private final Vector matchedEmoticons = new Vector();
    private static ActionQueue registry;
    private final Network owner;


    private EmoticonManager(Network n) {
        if (registry == null) {
            registry = ActionQueue.getInstance();
        }
        owner = n;
    }

    /**
     * Each Network holds its own manager, which is created on first request; a null network falls
     * back to the manager for Network.UNKNOWN.
     */
    public static EmoticonManager getInstance(Network n) {
        if (n != null) {
            if (n.getSession() == null) {
                n.setSession(new EmoticonManager(n));
            }
            return n.getSession();
        }
        return getInstance(Network.UNKNOWN);
    }

    /**
     * Asking again for the current key reuses the loaded image; any other key clears the previous
     * entry first. An unknown key leaves no current entry and returns null.
     */
    public static Image getImage(String key) {
        if (currentEntry != null && currentEntry == packEntries.get(key)) {
            return currentEntry.getImage();
        }
        if (currentEntry != null) {
            currentEntry.clear();
        }
        currentEntry = (LazyImage) packEntries.get(key);
        if (currentEntry != null) {
            return currentEntry.getImage();
        }
        return null;
    }

    /**
     * Returns the network's pack name only when the settings do not already have that pack, and
     * null otherwise.
     */
    public static String sanitizeName(Network n) {
        String name = n.getXtraPackName();
        if (!AppController.getInstance2().getSettings().hasEmoticonPack(name)) {
            return name;
        } else {
            return null;
        }
    }

    public final Vector getSortedKeys() {
        return sortedKeys;
    }

    public final Vector getMatchedEmoticons() {
        return matchedEmoticons;
    }

    public final AnimatedImage getEmoticon(Object key) {
        return (AnimatedImage) emoticonsByKey
                .get(key);
    }

    /**
     * Null or empty keys or ids are ignored. An emote is added to matchedEmoticons when putCached
     * returns true, and a key is inserted into sortedKeys only when it is new to this manager.
     */
    private void addEmoticon(String keys, String imageId) {
        if (keys != null && imageId != null && keys.length() != 0
                && imageId.length() != 0) {
            AnimatedImage emote = (AnimatedImage) emoticonCache.get(imageId);
            if (emote == null) {
                emote = new AnimatedImage(imageId);
                emoticonCache.put(imageId, emote);
            }
            if (emote.putCached(owner, keys)) {
                matchedEmoticons.addElement(emote);
            }
            if (emoticonsByKey.put(keys, emote) == null) {
                // keep keys ordered by descending length so longer matches win
                int low = 0;
                int mid = 0;
                int high = sortedKeys.size();
                int len = keys.length();
                if (high != 0) {
                    mid = (low + high) / 2;
                    int midLen;
                    do {
                        if (mid == 0) {
                            midLen = ((String) sortedKeys.elementAt(0)).length();
                            if (midLen >= len) {
                                mid++;
                            }
                            break;
                        }
                        // When mid equals low, the range is down to one longer element, so the new
                        // key goes right after it.
                        if (mid == low) {
                            mid++;
                            break;
                        }
                        midLen = ((String) sortedKeys.elementAt(mid)).length();
                        if (midLen == len) {
                            break;
                        }
                        if (midLen > len) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                        mid = (low + high) / 2;
                    } while (true);
                    sortedKeys.insertElementAt(keys, mid);
                } else {
                    sortedKeys.addElement(keys);
                }
            }
        }
    }

    /**
     * Enqueues only after some manager has been constructed, because registry is set lazily in the
     * constructor.
     */
    public static void register(AnimatedImage emote) {
        if (registry != null) {
            registry.enqueue(emote);
        }
    }

    public static void loadPack(String source, boolean fromStorage) {
        InputStream is = null;
        try {
            // Running byte offset into the pack; readUTF consumes a 2-byte length prefix plus the
            // encoded text, so "ralneRexEmoticonPack" counts 20.
            int length = 0;
            if (fromStorage) {
                byte[] packData = RecordStoreUtil.loadBytes(source);
                if (packData != null) {
                    is = new ByteArrayInputStream(packData);
                }
            } else {
                is = AppMIDlet.getInstance().getClass()
                        .getResourceAsStream(source);
            }
            // A missing record or resource, or a wrong signature, makes the load return silently
            // without adding anything.
            if (is == null) {
                return;
            }
            DataInputStream dis = new DataInputStream(is);
            String signature = dis.readUTF();
            length += 2 + signature.getBytes("UTF-8").length;
            if (signature.compareTo("ralneRexEmoticonPack") != 0) {
                return;
            }
            String timestamp = dis.readUTF();
            length += 2 + timestamp.getBytes("UTF-8").length;

            int emotxt_count = dis.readInt();
            length += 4;
            int image_count = dis.readInt();
            length += 4;
            for (int i = 0; i < emotxt_count; i++) {
                String networkName = dis.readUTF();
                length += 2 + networkName.getBytes("UTF-8").length;
                String keys = dis.readUTF();
                length += 2 + keys.getBytes("UTF-8").length;
                String imageID = dis.readUTF();
                length += 2 + imageID.getBytes("UTF-8").length;
                Network network = Network.findNetworkByName(networkName);
                // Records whose network name is not found are kept only for the name GENERAL,
                // which then goes to the manager that getInstance returns for the resolved
                // network.
                if (network != Network.UNKNOWN || networkName.equals("GENERAL")) {
                    EmoticonManager m = getInstance(network);
                    m.addEmoticon(keys, imageID);
                }
            }
            for (int i = 0; i < image_count; i++) {

                // The offset is taken before the id is read, so the LazyImage points at the start
                // of the image record. For example, with length 300, the id "smile" advances it to
                // 307 and the size field to 311.
                int offset = length;
                String imageID2 = dis.readUTF();
                length += 2 + imageID2.getBytes("UTF-8").length;
                int data_size = dis.readInt();
                length += 4;
                if (data_size < 0) {
                    throw new IOException("Invalid image size");
                }

                // Image bytes are read into a buffer of at most 1024 bytes and discarded, only
                // advancing the offset; a size of 2500 takes at least three reads, such as 1024,
                // 1024 and 452.
                byte[] image_data = new byte[Math.min(data_size, 1024)];
                int idx = 0;
                int bytes_read = 0;
                while (idx < data_size) {
                    bytes_read = dis.read(image_data, 0,
                            Math.min(image_data.length, data_size - idx));
                    if (bytes_read < 0) {
                        throw new EOFException();
                    }
                    length += bytes_read;
                    idx += bytes_read;
                }
                LazyImage image = new LazyImage(source, fromStorage, offset);
                packEntries.put(imageID2, image);
            }
        } catch (IOException e) {
        } finally {
            Utils.closeQuietly(is);
        }
    }

    /**
     * Puts single spaces around each emoticon found in the text; spaces in the input are copied
     * without being matched, and the result is trimmed. For example, with the key ":)",
     * "hi:)there" becomes "hi :) there". Because keys are ordered longest first, ">:)" is matched
     * before ":)".
     */
    public final String spaceOutEmoticons(String text) {
        boolean foundEmoticon = false;
        StringBuffer newText;
        int x;

        newText = new StringBuffer();
        for (x = 0; x < text.length();) {
            foundEmoticon = false;

            if (text.charAt(x) != ' ') {
                Vector emoticonStrings = getSortedKeys();

                for (int y = 0; y < emoticonStrings.size(); y++) {
                    String emote = (String) emoticonStrings.elementAt(y);
                    if (text.startsWith(emote, x)) {
                        foundEmoticon = true;
                        if ((newText.length() > 0)
                                && (newText.charAt(newText.length() - 1) != ' ')) {
                            newText.append(' ');
                        }

                        newText.append(emote);
                        x += emote.length();
                        if ((x < text.length()) && (text.charAt(x) != ' ')) {
                            newText.append(' ');
                        }

                        break;
                    }
                }
            }

            if (foundEmoticon == false) {
                newText.append(text.charAt(x));
                x++;
            }
        }

        return newText.toString().trim();
    }
}
