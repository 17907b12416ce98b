package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.FrameImage;

/**
 * Parses text and detects emoticons and other avatar/networks links.
 * This allows connector order the "special" items in the text or wrap the text
 * correctly.
 */
public final class TextParser implements Enumeration {

    /**
     * Text to parse.
     */
    private String text;
    /**
     * Current parsing position.
     */
    private int position;
    /**
     * Text length.
     */
    private int length;
    /**
     * If set, avatars used on the parsed text are returned also in the pack method.
     */
    private EmoticonManager table;

    /**
     * Trivial constructor.
     * @param text text to format
     */
    public TextParser(String text) {
        this(text, null);
    }

    /**
     * Trivial constructor.
     * @param text text to format
     * @param avatarOwner network owning the emoticon table
     */
    public TextParser(String text, Network avatarOwner) {
        this.text = text;
        this.table = EmoticonManager.getInstance(avatarOwner);

        position = 0;

        if (text != null) {
            length = text.length();
        } else {
            length = -1;
        }
    }

    /**
     * Returns true if not yet at end of string.
     * @return true if not yet at end of string.
     */
    public final boolean hasMoreElements() {
        if (position < length) {
            return true;
        } else {
          return false;
        }
    }

    /**
     * Trivial NextElement.
     * @return String or linked avatar
     */
    public final Object nextElement() {
        if (position < length) {

            Vector emoticons = table.getSortedTexts();
            
            // check if we are parsing an emotion
            for (int i = 0; i < emoticons.size(); ++i) {
                if (text.startsWith((String) emoticons.elementAt(i), position)) {
                    // yep, remember it
                    position = position + ((String) emoticons.elementAt(i)).length();
                    return table.getNode(emoticons.elementAt(i));
                }
            }

            // check if we are parsing a command
            if (text.startsWith("`", position)) {
                int tend;
                if ((tend = text.indexOf('`', position + 1)) < 0) {
                    tend = length;
                }
                if (position + 1 >= length) {
                    position = length;
                    return "";
                }
                if (text.charAt(position + 1) == 'c') {
                    String contents = text.substring(position + 2, tend);
                    position = tend + 1;
                    try {
                        return Integer.valueOf(contents, 16);
                    } catch (NumberFormatException e) {
                        return "";
                    }
                } else if (text.charAt(position + 1) == 'v') {
                    position = tend + 1;
                    return MessengerCore.getInstance2().getVersion();
                } else if (text.charAt(position + 1) == 'n') {
                    position = tend + 1;
                    return "\n";
                } else if (text.charAt(position + 1) == 'i') {
                    String contents = text.substring(position + 2, tend);
                    int nrFrames = 1;
                    boolean animation = false;
                    int nrFrame = 0;
                    int sepFPS;
                    if ((sepFPS = contents.indexOf('.')) >= 0) {
                        int fpsEnd = sepFPS + 1;
                        while (fpsEnd < contents.length() && contents.charAt(fpsEnd) >= '0' && contents.charAt(fpsEnd) <= '9') {
                            ++fpsEnd;
                        }
                        if (fpsEnd > sepFPS + 1) {
                            Integer fps = Integer.parseInt(contents.substring(sepFPS + 1, fpsEnd));
                            nrFrames = fps.intValue();
                        }
                        int sepStaticFrame = contents.indexOf('/', fpsEnd);
                        if (sepStaticFrame >= 0) {
                            animation = false;
                            fpsEnd = sepStaticFrame + 1;
                            while (fpsEnd < contents.length() && contents.charAt(fpsEnd) >= '0' && contents.charAt(fpsEnd) <= '9') {
                                ++fpsEnd;
                            }
                            Integer sstatic = Integer.parseInt(contents.substring(sepStaticFrame + 1, fpsEnd));
                            nrFrame = sstatic.intValue();
                        } else {
                            animation = true;
                        }
                        contents = contents.substring(0, sepFPS) + contents.substring(fpsEnd);
                    }
                    FrameImage fr;
                    fr = new FrameImage(contents, nrFrames);
                    fr.setAnimating(animation);
                    fr.setFrame(nrFrame);
                    position = tend + 1;
                    return fr;
                } else {
                    position = tend + 1;
                    return "";
                }
            }

            // look for next special index or return tail
            int specialIdx = text.indexOf('`', position);
            int nIdx = -1;
            for (int i = 0; i < emoticons.size(); ++i) {
                int fEMO = text.indexOf((String) emoticons.elementAt(i), position);
                if (fEMO >= 0 && (fEMO < nIdx || nIdx == -1)) {
                    nIdx = fEMO;
                }
            }
            if (nIdx < 0) {
                nIdx = specialIdx;    // no need to check -1 for next because of next check
            }

            int nextIdx;
            if ((nIdx < 0) || (specialIdx < 0)) {
                nextIdx = ((specialIdx >= 0) ? specialIdx : nIdx);
            } else {
                nextIdx = (nIdx < specialIdx ? nIdx : specialIdx);
            }

            if (nextIdx < 0) {
                int pos = position;
                position = length;
                return text.substring(pos);
            } else {
                int pos = position;
                position = nextIdx;
                return text.substring(pos, position);
            }
        } else {
            throw new NoSuchElementException("StringParser");
        }
    }
    
    /**
     * Returns parsed tokens by this text parser.
     * @param trimEnd true to drop whitespace-only strings at the end
     * @return parsed tokens by this text parser.
     */
    public final Object[] getTokens(boolean trimEnd) {
    	Vector data = new Vector();
    	
    	int curPos = position;
    	position = 0;
    	
    	while (hasMoreElements()) {
    		data.addElement(nextElement());
    	}
    	
    	// copy all data to an array
    	Object[] result = new Object[data.size()];
        data.copyInto(result);
        position = curPos;
        
        while (trimEnd && result.length > 0 && result[result.length - 1] instanceof String && ((String)result[result.length - 1]).trim().length() == 0) {
        	// drop whitespace-only strings at the end of the line
        	Object[] data2 = new Object[result.length - 1];
        	System.arraycopy(result, 0, data2, 0, data2.length);
        	result = data2;
        }
        
        return result;
    }
    
    /**
     * Pack formatted text.
     * @param fontId font to measure with
     * @param uim UI manager used for measuring
     * @param width maximum number of pixels per line
     * @param r text to parse and wrap
     * @param owner avatars owner
     * @return list of packed content items (string, images, etc)
     */
    public static Object[] wrapText(int fontId, UiManager uim, int width, String r, Network owner) {
        r = r.replace('\n', ' ');
        r = r.replace('\r', ' ');
            
        // emotions must be substituted
        TextParser parser = new TextParser(r, owner);
        Object[] data = parser.getTokens(true);

        // find if there is need to wrap text
        int dataWidth = uim.measureItemsWidth(data, fontId) + /* right margin */UiManager.loadingSizes[fontId] - width;
        if (data.length > 0 && dataWidth > UiManager.loadingSizes[fontId]) {
            int toRemove = 0;
            for (int i = data.length - 1; i >= 0 && dataWidth >= 1; --i) {
                Object o = data[i];
                int szO = uim.measureItemWidth(o, fontId);
                if (dataWidth > szO || !(o instanceof String)) {
                    toRemove++;
                    dataWidth -= szO;
                } else {
                    // 1st letter too big, cut it
                    String s = (String) o;
                    Font fnt = uim.getFont(fontId);
                    for (int olen = s.length() - 1; olen > 0; olen--) {
                        if (szO - dataWidth > fnt.substringWidth(s, 0, olen)) {
                            data[i] = s.substring(0, olen);
                            dataWidth = -1;
                            break;
                        }
                    }
                }
            }
            if (toRemove != UiManager.loadingText.length) {
                // some of the string will be cut off
                Object[] data2 = new Object[data.length - toRemove + UiManager.loadingText.length];
                System.arraycopy(data, 0, data2, 0, data.length - toRemove);
                data = data2;
            }
            // append the truncation marker
            System.arraycopy(UiManager.loadingText, 0, data, data.length - UiManager.loadingText.length, UiManager.loadingText.length);
        }
        return data;
    }
}
