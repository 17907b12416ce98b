/*
 * Static helpers for a Java ME program: fixed and free string splitting and replacement, URL
 * encoding and decoding through UTF-8, XML entity unescaping, turning an XmlElement tree into
 * nested Hashtables, HTTP download with redirects, sorted insertion into a Vector, random base-36
 * ids and quiet closing of readers, streams and connections. parseQuery decodes its values with
 * urlDecode. The only shared state is the Random used for ids. download reports every failure
 * unchecked through sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Utils
{
  private static final Random random = new Random();
  private static final int ID_SPACE = 1296 * 1296;

  public static boolean classExists(String classname)
  {
    try
    {
      Class.forName(classname);
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  public static String randomId()
  {
    // ID_SPACE is 36 to the fourth power, so space is 35 * 1,679,616 = 58,786,560, below 36^5: ids
    // have at most five base-36 digits and a five-digit id never starts with 'z'. Small values are
    // not padded; 35 gives "z".
    int space = ID_SPACE * 35;
    int r = random.nextInt(space);
    return Integer.toString(r, 36);
  }

  public static boolean containsSubstring(String s1, String s2)
  {
    if (s1 == null || s2 == null)
    {
      return false;
    }
    return (s1.indexOf(s2) != -1);
  }

  /**
   * Reads exactly length fields and returns null unless exactly length - 1 separators were
   * consumed. With ',' and length 3, "a,b," gives {"a", "b", blank}, "a,,c" gives an empty middle
   * field rather than blank, and both "a,b" and "a,b,c,d" give null.
   */
  public static String[] splitFixed(StringBuffer s1, char separator, String blank, int length)
  {
    int found = 0;
    StringBuffer buffer = new StringBuffer();
    String[] strings = new String[length];
    int prev = 0;
    for (int k = 0; k < strings.length; k++)
    {
      int i = prev;
      for (; i < s1.length(); i++)
      {
        char ch = s1.charAt(i);
        if (ch == separator)
        {
          found++;
          strings[k] = buffer.toString();
          prev = i + 1;
          break;
        }
        buffer.append(ch);
      }
      // No separator ended this field; once prev reaches the end, every later field takes blank.
      if (i == s1.length())
      {
        if (prev < s1.length())
        {
          strings[k] = buffer.toString();
        }
        else
        {
          strings[k] = blank;
        }
        prev = s1.length();
      }
      buffer.delete(0, buffer.length());
    }
    return (found == strings.length - 1) ? strings : null;
  }

  /**
   * The input is trimmed, and empty pieces between delimiters are kept while a trailing empty
   * piece is dropped, so "a,,b," gives {"a", "", "b"}.
   */
  public static final String[] split(String value, String delimiter)
  {
    Vector vector = new Vector();
    String current = value.trim();
    int index = current.indexOf(delimiter);
    while (index != -1)
    {
      vector.addElement(current.substring(0, index));
      current = current.substring(index + delimiter.length());
      index = current.indexOf(delimiter);
    }
    if (current.length() > 0)
    {
      vector.addElement(current);
    }
    String[] strings = new String[vector.size()];
    if (vector.size() > 0)
    {
      for (int i = 0; i < vector.size(); i++)
      {
        strings[i] = (String) vector.elementAt(i);
      }
    }
    return strings;
  }

  /**
   * Turns '+' into a space and %XX into a byte, then joins UTF-8 bytes into chars. For "%C3%A9",
   * 0xC3 starts a two-byte sequence with xerox = 3, and 0xA9 completes it: (3 << 6) | 0x29 = 0xE9,
   * emitted as 'é'.
   */
  public static final String urlDecode(String s)
  {
    final StringBuffer buf = new StringBuffer(s.length());
    int xerox = 0;
    int _32bit = -1; // continuation bytes still expected for the current character
    for (int i = 0, end = s.length(); i < end; i++)
    {
      int c;
      switch (c = (int) s.charAt(i))
      {
      case '%':
        // A '%' followed by fewer than two characters is kept literally.
        if (i + 2 >= end)
        {
          break;
        }
        char c1 = s.charAt(++i);
        final int hi = (Character.isDigit(c1) ? c1 - '0' : 10 + Character.toLowerCase(c1) - 'a') & 0x0f;
        char c2 = s.charAt(++i);
        final int lo = (Character.isDigit(c2) ? c2 - '0' : 10 + Character.toLowerCase(c2) - 'a') & 0x0f;
        c = (hi << 4) | lo;
        break;
      case '+':
        c = 32;
        break;
      }
      // Stray continuation bytes count _32bit down past zero without reaching it, so they emit
      // nothing.
      if ((c & 0xC0) == 0x80) // 10xxxxxx continuation byte
      {
        xerox = (xerox << 6) | (c & 0x3F);
        if (--_32bit == 0)
        {
          if (xerox > 0xFFFF)
          {
            xerox -= 0x10000;
            // Code point 0x1F600 becomes 0xF600 after subtraction, giving 0xD800 | 0x3D and 0xDC00
            // | 0x200.
            buf.append((char) (0xD800 | (xerox >> 10)));
            buf.append((char) (0xDC00 | (xerox & 0x3FF)));
          }
          else
          {
            buf.append((char) xerox);
          }
        }
      }
      else if ((c & 0x80) == 0x00)
      // 0x00 = 0xxxxxxx mask
      {
        buf.append((char) c);
      }
      else if ((c & 0xE0) == 0xC0)
      // 0xE0 = 11100000 mask, 0xC0 = 110xxxxx
      {
        xerox = (c & 0x1F); // 0x1F = 00011111 mask.
        _32bit = 1;
      }
      else if ((c & 0xF0) == 0xE0)
      // 0xF0 = 11110000 mask, 0xE0 = 1110xxxx
      {
        xerox = (c & 0x0F); // 0x0F = 00001111 mask.
        _32bit = 2;
      }
      else if ((c & 0xF8) == 0xF0)
      // 0xF8 = 11111000 mask, 0xF0 = 11110xxx
      {
        xerox = (c & 0x07); // 0x07 = 00000111 mask.
        _32bit = 3;
      }
      else if ((c & 0xFC) == 0xF8)
      // 0xFC = 11111100 mask, 0xF8 = 111110xx
      {
        xerox = (c & 0x03); // 0x03 = 00000011 mask.
        _32bit = 4;
      }
      else
      {
        xerox = (c & 0x01); // 0x01 = 00000001 mask.
        _32bit = 5;
      }
    }
    return buf.toString();
  }

  /**
   * Replaces the five predefined entities in place. decremental counts the characters already
   * deleted, so indexes into s map to buffer. "a&amp;b": the '&' at 1 is kept and buffer positions
   * 2..5 are deleted, giving "a&b" and decremental 4.
   */
  public static final String unescapeXml(String s)
  {
    StringBuffer buffer = new StringBuffer(s);
    int decremental = 0;
    int end = 0;
    int start;
    while ((start = s.indexOf('&', end)) != -1 && (end = s.indexOf(';', start)) != -1)
    {
      final String token = s.substring(start, end);
      if (token.equals("&quot"))
      {
        buffer.setCharAt(start - decremental, '"');
      }
      else if (token.equals("&amp"))
      {
        buffer.setCharAt(start - decremental, '&');
      }
      else if (token.equals("&lt"))
      {
        buffer.setCharAt(start - decremental, '<');
      }
      else if (token.equals("&gt"))
      {
        buffer.setCharAt(start - decremental, '>');
      }
      else if (token.equals("&apos"))
      {
        buffer.setCharAt(start - decremental, '\'');
      }
      else
      {
        // An unknown name such as "&nbsp;" stays as is, and the search resumes just past its '&'.
        end = start + 1;
        continue;
      }
      buffer.delete(start + 1 - decremental, end + 1 - decremental);
      decremental += (end - start);
    }
    return buffer.toString();
  }

  /**
   * Each char is encoded on its own as UTF-8 bytes, so 'é' (0xE9) gives 0xC0 | 3 and 0x80 | 0x29,
   * written as "%C3%A9".
   */
  public static final String urlEncode(String unencodedString)
  {
    final StringBuffer buf = new StringBuffer();
    for (int i = 0, end = unencodedString.length(); i < end; i++)
    {
      final char ch = unencodedString.charAt(i);
      if ('A' <= ch && ch <= 'Z') // 'A'..'Z'
      {
        buf.append(ch);
      }
      else if ('a' <= ch && ch <= 'z') // 'a'..'z'
      {
        buf.append(ch);
      }
      else if ('0' <= ch && ch <= '9') // '0'..'9'
      {
        buf.append(ch);
      }
      else if (ch == ' ') // space
      {
        buf.append('+');
      }
      else if (ch == '-' || ch == '_' // unreserved
          || ch == '.' || ch == '!' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')')
      {
        buf.append(ch);
      }
      else if (ch <= 0x007f)
      {
        // other ASCII
        appendPercentByte(buf, ch);
      }
      else if (ch <= 0x07FF)
      {
        // non-ASCII <= 0x7FF
        appendPercentByte(buf, 0xc0 | (ch >> 6));
        appendPercentByte(buf, 0x80 | (ch & 0x3F));
      }
      else
      {
        // 0x7FF < ch <= 0xFFFF
        appendPercentByte(buf, 0xe0 | (ch >> 12));
        appendPercentByte(buf, 0x80 | ((ch >> 6) & 0x3F));
        appendPercentByte(buf, 0x80 | (ch & 0x3F));
      }
    }
    return buf.toString();
  }

  private static void appendPercentByte(final StringBuffer buf, final int b)
  {
    buf.append('%');
    int b2 = (b >> 4) & 0x0f;
    // 55 is 'A' - 10, so nibbles 10 to 15 print as uppercase 'A' to 'F'.
    buf.append((char) (b2 < 10 ? b2 + '0' : b2 + 55));
    b2 = b & 0x0f;
    buf.append((char) (b2 < 10 ? b2 + '0' : b2 + 55));
  }

  /**
   * A child with no children maps to its text; any other maps to a nested table of its own
   * children plus its attributes, and an attribute replaces a same-named child entry. Leaf
   * attributes are not kept. Repeated tag names gather into a Vector in document order, so
   * <r><a>1</a><a>2</a></r> gives {a=[1, 2]}.
   */
  public static Hashtable toHashtable(XmlElement root)
  {
    final Hashtable table = new Hashtable();
    final Vector children = root.getChildren();
    if (children != null)
    {
      final Enumeration elements = children.elements();
      while (elements.hasMoreElements())
      {
        final XmlElement child = (XmlElement) elements.nextElement();
        final String name = child.getTagName();
        final Vector values = child.getChildren();
        Object value;
        if (values == null || values.isEmpty())
        {
          value = child.getText();
        }
        else
        {
          value = toHashtable(child);
          final Hashtable attributes = child.getAttributes();
          if (attributes != null)
          {
            final Enumeration names = attributes.keys();
            while (names.hasMoreElements())
            {
              final String attName = (String) names.nextElement();
              final String attValue = (String) attributes.get(attName);
              ((Hashtable) value).put(attName, attValue);
            }
          }
        }
        final Object holder = table.get(name);
        if (holder != null)
        {
          if (holder instanceof Vector)
          {
            ((Vector) holder).addElement(value);
          }
          else
          {
            final Vector multiple = new Vector(5);
            multiple.addElement(holder);
            multiple.addElement(value);
            table.put(name, multiple);
          }
        }
        else
        {
          table.put(name, value);
        }
      }
    }
    return table;
  }

  /**
   * Replaces non-overlapping matches left to right, so ("aaa", "aa", "b") gives "ba".
   */
  public static String replace2(String s, String fixed, String variable)
  {
    int start = 0;
    int end = 0;
    StringBuffer buffer = new StringBuffer();
    while ((end = s.indexOf(fixed, start)) != -1)
    {
      buffer.append(s.substring(start, end)).append(variable);
      start = end + fixed.length();
    }
    buffer.append(s.substring(start));
    return buffer.toString();
  }

  public static String transform(String source)
  {
    return new Md5Digest(source).digestHex();
  }

  /**
   * A 302 or 303 is followed to its Location header. Any other status, errors included, has its
   * body read, in 2048-byte chunks when buffered or byte by byte otherwise. The finally block
   * closes everything before a redirect is followed, and a redirect without Location ends in an
   * IOException.
   */
  public static byte[] download(final String url, final boolean buffered)
  {
    ByteArrayOutputStream baos = null;
    InputStream is = null;
    byte[] data = null;
    HttpConnection http = null;
    String redirect = null;
    try
    {
      try
      {
        http = (HttpConnection) Connector.open(url);
        switch (http.getResponseCode())
        {
        case 302:
        case 303:
          redirect = http.getHeaderField("Location");
          break;
        default:
          baos = new ByteArrayOutputStream();
          is = http.openInputStream();
          int n;
          if (buffered)
          {
            final byte[] buf = new byte[2048];
            while ((n = is.read(buf, 0, buf.length)) != -1)
            {
              baos.write(buf, 0, n);
            }
          }
          else
          {
            while ((n = is.read()) != -1)
            {
              baos.write(n);
            }
          }
          data = baos.toByteArray();
        }
      }
      finally
      {
        if (baos != null)
        {
          baos.close();
        }
        if (is != null)
        {
          is.close();
        }
        if (http != null)
        {
          http.close();
        }
      }
      if (redirect != null)
      {
        data = download(redirect, buffered);
      }
      if (data == null)
      {
        throw new IOException("No data downloaded for url: " + url);
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
    return data;
  }

  public static boolean isNotEmpty(String s)
  {
    return !(s == null || "".equals(s));
  }

  /**
   * Reads name=value pairs, each ended by ';', and skips the character before every name, so the
   * input needs a leading separator: ";a=1;b=x%20y;" gives {a=1, b=x y}. A pair without a closing
   * ';' is dropped and ends parsing.
   */
  public static Hashtable parseQuery(final String s)
  {
    final Hashtable table = new Hashtable();
    int pos = 0;
    final int end = s.length();
    while (pos < end)
    {
      final int str = pos + 1;
      while (pos < end && s.charAt(pos) != '=')
      {
        ++pos;
      }
      final int equals = pos;
      final int valueStart = pos + 1;
      while (pos < end && s.charAt(pos) != ';')
      {
        ++pos;
      }
      final int scolon = pos;
      if (str >= end || equals >= end || valueStart >= end || scolon >= end)
      {
        break;
      }
      final String name = s.substring(str, equals);
      final String value = urlDecode(s.substring(valueStart, scolon));
      table.put(name, value.replace('`', '\''));
    }
    return table;
  }

  /** Inserts the element into the sorted vector, after any elements comparing equal to it. */
  public static void insertSorted(final Vector v, final Comparer comparer, final Object element)
  {
    // The vector must already be sorted. Larger elements shift one slot right behind a null
    // placeholder: [1, 3] with 2 becomes [1, 3, null], then [1, 3, 3], then [1, 2, 3].
    int i = v.size() - 1;
    v.addElement(null);
    while (i > -1)
    {
      final Object existing = v.elementAt(i);
      if (comparer.compare(element, existing) >= 0)
      {
        v.setElementAt(element, i + 1);
        break;
      }
      v.setElementAt(existing, i + 1);
      i--;
    }
    // Every element was greater, or the vector was empty, so the element goes first.
    if (i == -1)
    {
      v.setElementAt(element, 0);
    }
  }

  /**
   * Close errors are ignored, as in the overloads below.
   */
  public static void closeQuietly(final Reader reader)
  {
    if (reader != null)
    {
      try
      {
        reader.close();
      }
      catch (final Exception e)
      {
        // empty
      }
    }
  }

  public static void closeQuietly(final Connection c)
  {
    if (c != null)
    {
      try
      {
        c.close();
      }
      catch (final Exception e)
      {
        // empty
      }
    }
  }

  public static void closeQuietly(final InputStream in)
  {
    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (final Exception e)
      {
        // empty
      }
    }
  }

  public static void closeQuietly(final OutputStream os)
  {
    if (os != null)
    {
      try
      {
        os.close();
      }
      catch (final Exception e)
      {
        // empty
      }
    }
  }

  public static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }

  /**
   * Deletes the first two backquotes and all text between them, so "a`x`b`y`" gives "ab`y`"; with
   * fewer than two, the text is unchanged.
   */
  public static String removeFirstMarker(final String s)
  {
    if (!isNotEmpty(s))
    {
      return s;
    }
    final StringBuffer b = new StringBuffer(s);
    int first = -1;
    int last = -1;
    for (int i = 0; i < b.length(); i++)
    {
      final int ch = b.charAt(i);
      if (ch == '`')
      {
        if (first != -1)
        {
          last = i;
          b.delete(first, last + 1);
          break;
        }
        else
        {
          first = i;
        }
      }
    }
    return b.toString();
  }

  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at run time, so the original throwable leaves unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
