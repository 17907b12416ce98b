/*
 * Static helpers for text and network handling on a MIDP-style platform, built on lcdui Font and
 * the Generic Connection Framework. They cover random base-36 tokens and string splitting, plus
 * URL encoding and decoding in which the decoders rebuild percent-escaped UTF-8 byte sequences.
 * They also unescape XML entities, flatten an XmlElement tree into nested Hashtables and Vectors,
 * and wrap text by pixel width. Finally they produce a hex digest, download over HTTP with 302/303
 * redirects followed, parse name=value; lists, and close streams and connections quietly. The
 * methods work independently of each other: parseQuery decodes through urlDecode, urlEncode writes
 * through appendHexEscape, and urlDecodeBytes re-encodes through writeUtf8. The only shared state
 * is one Random instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

public final class TextUtils {
    /**
     * One generator shared by every randomToken call.
     */
    private static final Random random = new Random();
    private static final int limit = 36 * 36 * 36 * 36;

    public static String randomToken() {
        // Draws an int in [0, 58786560) and prints it in base 36 (Character.MAX_RADIX) with
        // lowercase letters and no padding, so token length varies.
        return Integer.toString(random.nextInt(58786560), Character.MAX_RADIX);
    }

    /**
     * Returns false when either argument is null; an empty s2 matches any non-null s1.
     */
    public static boolean contains(final String s1, final String s2) {
        if (s1 != null && s2 != null && s1.indexOf(s2) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the five fields only when exactly four ':' were seen; fewer or more give null. A
     * field with no ':' after it takes the rest of the text, and a field that starts at the end of
     * the text gets nullValue. For example, "a:b::d:e" gives a, b, an empty string, d, e, and
     * "a:b:c:d:" gives nullValue as its fifth field.
     */
    public static String[] splitFields(StringBuffer str, char separator, String nullValue, int numItems) {
        // Always splits on ':' into five fields; separator and numItems are not consulted.
        String[] result = new String[5];

        int start = 0;
        int separators = 0;
        StringBuffer item = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            int s;
            for (s = start; s < str.length(); s++) {
                char ch = str.charAt(s);
                if (ch == ':') {
                    separators++;
                    result[i] = item.toString();
                    start = s + 1;
                    break;
                }
                item.append(ch);
            }
            // The scan ran out without finding a ':'; start < length tells whether any text was
            // left for this field.
            if (s == str.length()) {
                if (start < str.length()) {
                    result[i] = item.toString();
                } else {
                    result[i] = nullValue;
                }
                // Moving start to the end makes every later field take nullValue.
                start = str.length();
            }
            // Emptied so the next field starts fresh.
            item.delete(0, item.length());
        }

        if (separators == 4)
            return result;

        return null;
    }

    /**
     * Trims the whole text first, then cuts at each occurrence of the delimiter. Empty pieces
     * between adjacent delimiters are kept, but an empty trailing piece is not: split("a,,b,",
     * ",") gives "a", "", "b". Text that trims to empty gives a zero-length array.
     */
    public static final String[] split(String text, String delimiter) {
        Vector tempVector = new Vector();
        text = text.trim();
        int pos = text.indexOf(delimiter);
        while (pos != -1) {
            tempVector.addElement(text.substring(0, pos));
            text = text.substring(pos + delimiter.length());
            pos = text.indexOf(delimiter);
        }
        if (text.length() > 0) {
            tempVector.addElement(text);
        }
        String[] items = new String[tempVector.size()];

        if (tempVector.size() > 0) {
            for (int i = 0; i < tempVector.size(); i++) {
                items[i] = (String) tempVector.elementAt(i);
            }
        }
        return items;
    }

    /**
     * Turns '+' into a space and %XX into a byte value, then feeds each value through a UTF-8
     * state machine. A lead byte sets how many continuation bytes follow (bytes) and starts the
     * code point in utf. Each continuation shifts in six bits, and the char is emitted when the
     * count reaches zero. For example, in "%C3%A9" 0xC3 starts a two-byte sequence with utf 3, and
     * 0xA9 adds its low six bits to give 0xE9, so 'é' is appended.
     */
    public static final String urlDecode(String input) {
        StringBuffer result = new StringBuffer();

        int i = 0, n = input.length();
        int bytes = 0, utf = 0;
        for (i = 0; i < n; i++) {
            char ch = input.charAt(i);
            int b;
            switch (ch) {
                case '+':
                    b = ' ';
                    break;
                case '%': {
                    // Non-hex digits are not rejected; each digit is masked to four bits.
                    if (i + 2 >= n) {
                        b = ch;
                        break;
                    }
                    char hexC1 = input.charAt(++i);
                    char hexC2 = input.charAt(++i);
                    b = (Character.isDigit(hexC1) ? (hexC1 - '0') : 10 + (Character.toLowerCase(hexC1) - 'a')) & 0x0F;
                    b <<= 4;
                    b |= (Character.isDigit(hexC2) ? (hexC2 - '0') : 10 + (Character.toLowerCase(hexC2) - 'a')) & 0x0F;
                    break;
                }
                default:
                    // Unescaped characters are taken by their char value and go through the same
                    // byte tests.
                    b = ch;
            }
            // Check for UTF handling..
            if ((b & 0xC0) == 0x80) {// check for 10xxxxxx
                // Intermediate byte
                utf = (utf << 6) | (b & 0x3F);
                bytes--;
                if (bytes == 0) {
                    // End of the sequence...
                    if (utf > 0xFFFF) {
                        utf -= 0x10000;
                        result.append((char) (0xD800 | (utf >> 10)));
                        result.append((char) (0xDC00 | (utf & 0x3FF)));
                    } else {
                        result.append((char) utf);
                    }
                }
            } else if ((b & 0x80) == 0) {
                // Otherwise, this must be an ASCII char (0xxxxxxx)
                result.append((char) b);
            } else if ((b & 0xE0) == 0xC0) { // check for 110xxxxx
                // Start of the sequence : 1 byte more
                bytes = 1;
                utf = (b & 0x1F);
            } else if ((b & 0xF0) == 0xE0) { // check for 1110xxxx
                // Start of the sequence : 2 byte more
                bytes = 2;
                utf = (b & 0x0F);
            } else if ((b & 0xF8) == 0xF0) { // check for 11110xxx
                // Start of the sequence : 3 byte more
                bytes = 3;
                utf = (b & 0x07);
            } else if ((b & 0xFC) == 0xF8) { // check for 111110xx
                // Start of the sequence : 4 byte more
                bytes = 4;
                utf = (b & 0x03);
            } else {
                // Start of the sequence : 5 byte more
                bytes = 5;
                utf = (b & 0x01);
            }
        }
        return result.toString();
    }

    /**
     * Same decoding over raw bytes, but each completed code point is written back as UTF-8 by
     * writeUtf8, so the result is the unescaped UTF-8 bytes rather than chars. Bytes are signed,
     * so values from 0x80 up become negative ints in b. Every test masks the low bits, so the sign
     * extension does not change which branch is taken.
     */
    public static final byte[] urlDecodeBytes(byte[] input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);

        int i = 0, n = input.length;
        int bytes = 0, utf = 0;
        for (i = 0; i < n; i++) {
            byte ch = input[i];
            int b;
            switch (ch) {
                case '+':
                    b = ' ';
                    break;
                case '%': {
                    // Non-hex digits are not rejected; each digit is masked to four bits.
                    if (i + 2 >= n) {
                        b = ch;
                        break;
                    }
                    byte hexC1 = input[++i];
                    byte hexC2 = input[++i];
                    b = (Character.isDigit((char) hexC1) ? (hexC1 - '0') : 10 + (Character.toLowerCase((char) hexC1) - 'a')) & 0x0F;
                    b <<= 4;
                    b |= (Character.isDigit((char) hexC2) ? (hexC2 - '0') : 10 + (Character.toLowerCase((char) hexC2) - 'a')) & 0x0F;
                    break;
                }
                default:
                    b = ch;
            }
            // Check for UTF handling..
            if ((b & 0xC0) == 0x80) {// check for 10xxxxxx
                // Intermediate byte
                utf = (utf << 6) | (b & 0x3F);
                bytes--;
                if (bytes == 0) {
                    // End of the sequence...
                    writeUtf8(baos, utf);
                }
            } else if ((b & 0x80) == 0) {
                // Otherwise, this must be an ASCII byte (0xxxxxxx)
                baos.write((byte) b);
            } else if ((b & 0xE0) == 0xC0) { // check for 110xxxxx
                // Start of the sequence : 1 byte more
                bytes = 1;
                utf = (b & 0x1F);
            } else if ((b & 0xF0) == 0xE0) { // check for 1110xxxx
                // Start of the sequence : 2 byte more
                bytes = 2;
                utf = (b & 0x0F);
            } else if ((b & 0xF8) == 0xF0) { // check for 11110xxx
                // Start of the sequence : 3 byte more
                bytes = 3;
                utf = (b & 0x07);
            } else if ((b & 0xFC) == 0xF8) { // check for 111110xx
                // Start of the sequence : 4 byte more
                bytes = 4;
                utf = (b & 0x03);
            } else {
                // Start of the sequence : 5 byte more
                bytes = 5;
                utf = (b & 0x01);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Writes one code point as 1 to 4 UTF-8 bytes, chosen by range; 0xE9 writes 0xC3 then 0xA9.
     * Larger values take the four-byte form with the lead byte masked to three bits.
     * ByteArrayOutputStream.write(int) keeps only the low eight bits of each value.
     */
    private static void writeUtf8(ByteArrayOutputStream out, int cp) {
        if (cp < 0x80) {
            out.write(cp);
        } else if (cp < 0x800) {
            out.write(0xC0 | (cp >> 6));
            out.write(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out.write(0xE0 | (cp >> 12));
            out.write(0x80 | ((cp >> 6) & 0x3F));
            out.write(0x80 | (cp & 0x3F));
        } else {
            out.write(0xF0 | ((cp >> 18) & 0x07));
            out.write(0x80 | ((cp >> 12) & 0x3F));
            out.write(0x80 | ((cp >> 6) & 0x3F));
            out.write(0x80 | (cp & 0x3F));
        }
    }

    /**
     * Replaces the named entities quot, amp, lt, gt and apos, each only when closed by ';'.
     * Indices come from the unchanged input string while edits go to a copy, so position counts
     * the characters already deleted and maps an input index into the copy. For example, in
     * "a&lt;b&amp;c" the "&lt;" at 1 becomes '<' and three characters go. Then "&amp;" at input
     * index 6 maps to copy index 3 and becomes '&', giving "a<b&c".
     */
    public static final String unescapeXml(String string) {
        StringBuffer result = new StringBuffer(string);

        int position = 0;
        int start = 0;
        int end = 0;
        while ((start = string.indexOf('&', end)) != -1) {
            end = string.indexOf(';', start);
            // With no ';' after an '&', the rest of the text is left as it is.
            if (end == -1) {
                break;
            }
            String escape = string.substring(start, end);

            if (escape.equals("&quot")) {
                result.setCharAt(start - position, '\"');
            } else if (escape.equals("&amp")) {
                result.setCharAt(start - position, '&');
            } else if (escape.equals("&lt")) {
                result.setCharAt(start - position, '<');
            } else if (escape.equals("&gt")) {
                result.setCharAt(start - position, '>');
            } else if (escape.equals("&apos")) {
                result.setCharAt(start - position, '\'');
            } else {
                // Other names, such as numeric references, stay untouched, and the search resumes
                // just after this '&'.
                end = start + 1;
                continue;
            }
            // The replacement character sits where the '&' was; the entity name and its ';' after
            // it are deleted.
            result.delete(start + 1 - position, end + 1 - position);
            position += end - start;
        }
        return result.toString();
    }

    /**
     * Letters, digits and - _ . ! ~ * ' ( ) pass through, a space becomes '+', and every other
     * char is percent-escaped as its UTF-8 bytes in uppercase hex. Each char is encoded alone, so
     * a surrogate pair yields two three-byte sequences. For 'é' (0xE9), 0xC0 | 3 and 0x80 | 0x29
     * give "%C3%A9", which urlDecode turns back into 'é'.
     */
    public static final String urlEncode(String input) {
        StringBuffer result = new StringBuffer();
        int i = 0, n = input.length();
        for (i = 0; i < n; i++) {
            char ch = input.charAt(i);
            if ('A' <= ch && ch <= 'Z') {        // 'A'..'Z'
                result.append(ch);
            } else if ('a' <= ch && ch <= 'z') { // 'a'..'z'
                result.append(ch);
            } else if ('0' <= ch && ch <= '9') { // '0'..'9'
                result.append(ch);
            } else if (ch == ' ') { // space
                result.append('+');
            } else if (ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')') {        // unreserved
                result.append(ch);
            } else if (ch <= 127) {      // other ASCII
                appendHexEscape(result, ch);
            } else if (ch <= 0x07FF) {   // non-ASCII <= 0x7FF
                appendHexEscape(result, 0xc0 | ((ch >> 6)));
                appendHexEscape(result, 0x80 | (ch & 0x3F));
            } else {                    // 0x7FF < ch <= 0xFFFF
                appendHexEscape(result, 0xe0 | ((ch >> 12)));
                appendHexEscape(result, 0x80 | ((ch >> 6) & 0x3F));
                appendHexEscape(result, 0x80 | (ch & 0x3F));
            }
        }
        return result.toString();
    }

    /**
     * Writes '%' and two uppercase hex digits for the low byte of ch; 0xA9 gives "%A9" because 'A'
     * - 10 + 10 is 'A'.
     */
    private static void appendHexEscape(StringBuffer buffer, int ch) {
        buffer.append('%');
        int hex = (ch >> 4) & 0x0F;
        buffer.append((char) (hex < 10 ? '0' + hex : 'A' - 10 + hex));
        hex = ch & 0x0F;
        buffer.append((char) (hex < 10 ? '0' + hex : 'A' - 10 + hex));
    }

    /**
     * Turns an element's children into a table keyed by tag name. A child with no children maps to
     * its text. A child with children maps to a recursive table, into which its attributes are
     * then put, so an attribute replaces a same-named grandchild entry. Attributes of childless
     * children are not kept.
     */
    public static Hashtable toTable(final XmlElement element) {
        Hashtable table = new Hashtable();
        Vector children = element.getChildren();
        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                XmlElement child = (XmlElement) e.nextElement();
                String name = child.getTagName();
                Object value;
                Vector grandChildren = child.getChildren();
                if (grandChildren == null || grandChildren.isEmpty()) {
                    value = child.getText();
                } else {
                    value = toTable(child);
                    Hashtable attributes = child.getAttributes();
                    if (attributes != null) {
                        Enumeration attrKeys = attributes.keys();
                        while (attrKeys.hasMoreElements()) {
                            String key = (String) attrKeys.nextElement();
                            String val = (String) attributes.get(key);
                            ((Hashtable) value).put(key, val);
                        }
                    }
                }
                // Values are a String or a Hashtable until a name repeats, so an existing Vector
                // here can only come from an earlier repeat.
                Object oldValue = table.get(name);
                if (oldValue != null) {
                    // repeated name: the values are collected in a Vector
                    if (oldValue instanceof Vector) {
                        ((Vector) oldValue).addElement(value);
                    } else {
                        Vector v = new Vector(5);
                        v.addElement(oldValue);
                        v.addElement(value);
                        table.put(name, v);
                    }
                } else {
                    table.put(name, value);
                }
            }
        }
        return table;
    }

    /**
     * Greedy word wrap. From each line start sx, ex grows one word or one space at a time until
     * the text up to ex measures wider than width, then the last step sp is taken back. Pieces are
     * cut without trimming, so spaces stay in them. Wrapping stops once the line count passes
     * height / font.getHeight(), and that overflow line is dropped; with height 50 and a 12-pixel
     * font at most four lines come back.
     */
    public static Vector wrapText(String text, int width, int height, Font font) {
        Vector lines = new Vector();

        int sx = 0;
        int ex = 0;
        int line = 0;
        int sp = 0;
        do {
            ex = 0;
            while (sx + ex < text.length()) {
                if (font.stringWidth(text.substring(sx, sx + ex)) > width) {
                    ex -= sp;
                    break;
                }
                sp = 0;
                // Counts characters up to the next space. At the end of the text it backs off by
                // one, so charAt never reads past the last index.
                while (text.charAt(sx + ex + sp) != ' ') {
                    sp++;
                    if (sx + ex + sp == text.length()) {
                        sp--;
                        break;
                    }
                }
                // A step of zero, as at a space, is raised to one so the scan always advances.
                if (sp == 0) {
                    sp = 1;
                }
                ex += sp;
            }
            lines.addElement(text.substring(sx, sx + ex));
            sx += ex;
            line++;
            if (line > (height / font.getHeight())) {
                lines.removeElementAt(lines.size() - 1);
                return lines;
            }
        } while (sx < text.length());
        return lines;
    }

    /**
     * Delegates to Md5Digest built from the string and returns its hex form.
     */
    public static String digest(String data) {
        byte[] b = data.getBytes();
        Md5Digest md = new Md5Digest(data);
        return md.digestHex();
    }

    public static byte[] downloadBytes(String url, boolean emulator)
            throws IOException {
        ByteArrayOutputStream os = null;
        InputStream is = null;
        HttpConnection hc = null;
        byte[] data = null;
        String redirect = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            // Only 302 and 303 are treated as redirects; any other status, errors included, has
            // its body read as the data.
            switch (hc.getResponseCode()) {
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                    redirect = hc.getHeaderField("Location");
                    break;
                default:
                    os = new ByteArrayOutputStream();
                    is = hc.openInputStream();
                    // The emulator flag selects 2048-byte block reads; otherwise the stream is
                    // read one byte at a time.
                    if (emulator) {
                        byte[] buf = new byte[2048];
                        int r = 0;
                        while ((r = is.read(buf, 0, buf.length)) != -1) {
                            os.write(buf, 0, r);
                        }
                    } else {
                        int b;
                        while ((b = is.read()) != -1) {
                            os.write(b);
                        }
                    }
                    data = os.toByteArray();
                    break;
            }
        } finally {
            // Output, input and connection are closed before any redirect is followed, so only one
            // connection is open at a time.
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
        if (redirect != null) {
            // The redirect target is fetched by a recursive call with the same flag.
            data = downloadBytes(redirect, emulator);
        }
        // Reached when a redirect response had no Location header, which leaves data null.
        if (data == null) {
            throw new IOException("No data downloaded for url: " + url);
        }
        return data;
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isNotEmpty(String s) {
        if (s == null || "".equals(s)) {
            return false;
        }
        return true;
    }

    /**
     * Reads pairs of the form name=value, each ended by ';', into a table.
     */
    public static Hashtable parseQuery(String query) {
        Hashtable result = new Hashtable();
        int i = 0;
        int length = query.length();
        while (i < length) {
            // The character at i is skipped: either the ';' that ended the previous pair or the
            // first character of the string.
            int startNameIndex = i + 1;
            while (i < length && query.charAt(i) != '=') {
                i++;
            }
            int endNameIndex = i;
            int startValueIndex = i + 1;
            while (i < length && query.charAt(i) != ';') {
                i++;
            }
            int endValueIndex = i;
            // A pair is kept only when a ';' follows its value, and reaching the end stops
            // parsing. So ";a=1;b=2" keeps only a, while ";a=1;b=2;" keeps both.
            if (startNameIndex >= length || endNameIndex >= length
                    || startValueIndex >= length || endValueIndex >= length) {
                break;
            }
            String key = query.substring(startNameIndex, endNameIndex);
            String value = query.substring(startValueIndex, endValueIndex);
            // Values are URL-decoded and then every backquote becomes an apostrophe; keys are
            // stored as they are.
            value = urlDecode(value);
            result.put(key, value.replace('`', '\''));
        }
        return result;
    }

    /**
     * Any exception from close is swallowed, and a null reader is accepted.
     */
    public static void closeQuietly(InputStreamReader reader) {
        // avoid NPE if close(null)
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same quiet close for a Generic Connection Framework Connection.
     */
    public static void closeQuietly(Connection connection) {
        // avoid NPE if close(null)
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same quiet close for an InputStream.
     */
    public static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
    }

}
