package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.FrameImage;
import unnamed.TextUtils;

public final class Emoticons {

    private static final Hashtable emoticonPool = new Hashtable(); // emoticonName to Emoticon (FrameImage)
    private static final Hashtable imageCache = new Hashtable(); // key emoticon filename - value is an EmoticonImage
    private static EmoticonImage lastImage; // only the most recently used image is kept in memory
    private final Hashtable emoticonsByKey = new Hashtable(); // code to emoticon FrameImage
    private final Vector sortedKeys = new Vector(); // key list for matching sorted from longest to shortest
    private final Vector emoticonList = new Vector(); // loaded emoticons
    private static AdSource tracker = null;
    private final Network owner;

    private Emoticons(final Network owner) {
        if (Emoticons.tracker == null) {
            Emoticons.tracker = AdSource.getInstance();
        }
        this.owner = owner;
    }

    // Look up (or lazily create) the emoticon manager for the given network, creating and registering it on demand.
    public static Emoticons forOwner(Network owner) {
        if (owner == null) {
            owner = Network.unknown;
        }
        if (owner.getManager() == null) {
            owner.setManager(new Emoticons(owner));
        }
        return owner.getManager();
    }

    // Return a cached image for the given file key, only keeping the most recently used (lastImage cache) image in memory.
    public static Image getCachedImage(final String fileName) {

        if (Emoticons.lastImage != null && Emoticons.lastImage == Emoticons.imageCache.get(fileName)) {
            return Emoticons.lastImage.getImage();
        }

        if (Emoticons.lastImage != null) {
            Emoticons.lastImage.clear();
        }

        Emoticons.lastImage = (EmoticonImage) Emoticons.imageCache.get(fileName);

        return (Emoticons.lastImage != null) ? Emoticons.lastImage.getImage() : null;
    }

    public static String displayName(final Network net) {
        final String fname = net.getExtraPackFile();
        return MessengerController2.getInstance2().getSettings().isDisabled(fname) ? null : fname;
    }

    public final Vector getSortedKeys() {
        return sortedKeys;
    }

    public final Vector getEmoticonList() {
        return emoticonList;
    }

    public final FrameImage findEmoticon(final Object key) {
        return (FrameImage) emoticonsByKey.get(key);
    }

    // Register an emoticon code with its image name and insert the code into the key list sorted by length, used for tokenizing.
    private void register(final String fileName, final String key) {

        if (fileName == null || key == null || 0 == fileName.length() || 0 == key.length()) {
            return;
        }

        FrameImage emoticon = (FrameImage) emoticonPool.get(key);

        if (emoticon == null) {
            emoticon = new FrameImage(key);
            emoticonPool.put(key, emoticon);
        }

        if (emoticon.cacheIfAbsent(owner, fileName)) {
            emoticonList.addElement(emoticon);
        }

        if (emoticonsByKey.put(fileName, emoticon) == null) { // sort keys because later we'll need to try to find longest matches.

            int sz = sortedKeys.size(), keyLen = fileName.length();

            if (sz == 0) {
                sortedKeys.addElement(fileName);
            }
            else {
                int top = sz, bottom = 0, i = (bottom + top) / 2, li;

                while (true) {
                    if (i == 0) {
                        if (((String) sortedKeys.elementAt(0)).length() >= keyLen) {
                            i++; // first key is at least as long - insert after it
                        }
                        break; // otherwise insert before it
                    }
                    else if (i == bottom) {
                        i++; // range narrowed down - insert after the lower bound
                        break;
                    }
                    else if ((li = ((String) sortedKeys.elementAt(i)).length()) == keyLen) {
                        break; // same key length found - insert here
                    }
                    else if (li > keyLen) { // narrow the search range and loop for next cycle
                        bottom = i;
                    }
                    else {
                        top = i;
                    }
                    i = (bottom + top) / 2;
                }

                sortedKeys.insertElementAt(fileName, i);
            }
        }
    }

    public static void trackUsage(final FrameImage emoticon) {

        if (Emoticons.tracker != null) {
            Emoticons.tracker.track(emoticon);
        }
    }

    // Load an emoticon pack (bundled resource or stored copy), register its emoticon codes per network and index the offset of every image it contains.
    public static void loadPack(final String pkFile, final boolean download) {

        DataInputStream dis = null;
        InputStream is = null;
        int packLen = -1;

        try {

            if (download) {
                final byte[] b = Account.loadChunks(pkFile);
                if (b != null) {
                    is = new ByteArrayInputStream(b);
                    packLen = b.length;
                }
            }
            else {
                is = AppMIDlet.getInstance().getClass().getResourceAsStream(pkFile);
            }

            if (is != null) {
                dis = new DataInputStream(is);

                String key;
                int i, of = 0;

                key = dis.readUTF();
                of += 2 + key.getBytes("UTF-8").length; // EMOT FORMAT

                if (key.compareTo("ralneRexEmoticonPack") == 0) {
                    key = dis.readUTF();
                    of += 2 + key.getBytes("UTF-8").length; // EMOT FORMAT

                    final int num_emoticonsblocks = dis.readInt();
                    of += 4; // EMOT FORMAT
                    final int num_images = dis.readInt();
                    of += 4; // EMOT FORMAT
                    String net_id, emot_code, emot;
                    Network network;

                    for (i = 0; i < num_emoticonsblocks; i++) {
                        net_id = dis.readUTF();
                        of += 2 + net_id.getBytes("UTF-8").length; // EMOT FORMAT
                        emot_code = dis.readUTF();
                        of += 2 + emot_code.getBytes("UTF-8").length; // EMOT FORMAT
                        emot = dis.readUTF();
                        of += 2 + emot.getBytes("UTF-8").length; // EMOT FORMAT

                        network = Network.findNetwork(net_id);
                        if (network != Network.unknown || net_id.equals("GENERAL")) {
                            Emoticons.forOwner(network).register(emot_code, emot);
                        }
                    }

                    int remainingLen;
                    byte[] rawByte;
                    int blockStart;

                    for (i = 0; i < num_images; i++) {

                        blockStart = of; // the image is read back later from the start of its block

                        key = dis.readUTF();

                        remainingLen = key.getBytes("UTF-8").length;
                        of += 2 + remainingLen; // EMOT FORMAT


                        int fileLen = dis.readInt();

                        of += 4; // EMOT FORMAT -- size of file

                        if (fileLen < 0 || (packLen >= 0 && fileLen > packLen - of)) {
                            throw new IOException("Invalid image length: " + fileLen);
                        }

                        // read past the image bytes
                        rawByte = new byte[fileLen];

                        dis.readFully(rawByte);
                        of += fileLen;

                        final EmoticonImage emot_img = new EmoticonImage(pkFile, download, blockStart);
                        imageCache.put(key, emot_img);
                    }
                }
            }
        }
        catch (final IOException e) {
        }
        finally {
            TextUtils.closeQuietly(is);
        }
    }

    // Surround the emoticon codes found in the text with spaces, trying the longest codes first.
    public final String tokenize(final String contents) {

        final StringBuffer output = new StringBuffer();

        Vector keys = sortedKeys;
        int c, i, len, ilen;
        String key;
        boolean canceled;

        for (c = 0, len = contents.length(); c < len; /*increment is done inside of loop*/) {
            canceled = false;
            if (contents.charAt(c) != ' ') {
                for (i = 0, ilen = keys.size(); i < ilen; i++) {

                    key = (String) keys.elementAt(i);
                    if (contents.startsWith(key, c)) {

                        canceled = true;
                        if (output.length() > 0 && output.charAt(output.length() - 1) != ' ') {
                            output.append(' ');
                        }

                        output.append(key);

                        if (c + key.length() < contents.length() && contents.charAt(c + key.length()) != ' ') { // separate the emoticon from the following text
                            output.append(' ');
                        }
                        c += key.length(); //input text contains a valid emoticon...insert spaces before and after.

                        break;
                    }
                }
            }

            if (!canceled) {
                output.append(contents.charAt(c));
                c++;
            }
        }
        return output.toString().trim();
    }
}
