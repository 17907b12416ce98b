/*
 * Loads and serves the UI's resources: images from a packed images.bin container, a layout tree
 * and settings from XML, and localized strings read as key=value text from a bundled resource or
 * from record stores. load() must run first, because the image map, the layout root and the font
 * settings are only filled there. createComponent walks a layout element (found with
 * findComponent) and builds the matching widget tree, putting %TXT_...% string keys into its
 * texts. The measuring, drawing and wrapping methods share the chosen font, the current color and
 * the measured ink metrics. saveRecords and loadRecords split a byte array across a chain of
 * record stores and put it back together.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only the single private instance exists, so the font, color, strings and settings set through
 * one caller are seen by every other caller.
 */
public final class ResourceManager {
    private static final ResourceManager instance = new ResourceManager();
    /**
     * Proportional face, plain style, medium size until load() picks a size from the "fontsize"
     * setting.
     */
    private Font font = Font.getFont(64, 0, 0);
    /**
     * Distance from the string anchor to the first ink row, less a 2-pixel margin; drawItems
     * subtracts it so the ink starts 2 pixels below the requested y.
     */
    private int topOffset;
    /**
     * Stays 0 until measureFontMetrics runs; computeLineHeight falls back to the font height while
     * it is 0.
     */
    private int lineHeight;
    /**
     * Current text color; drawItems overwrites it whenever it meets an Integer item, and the new
     * value carries over into later calls.
     */
    public int color;
    /**
     * Image name to Image from the container; it is null until load() runs, so getImage and
     * clearImages need load() first.
     */
    private Hashtable images;
    private XmlElement layout;
    /**
     * Keys are stored exactly as written in the properties text; resolveText looks them up with
     * both percent signs, e.g. "%TXT_OK%".
     */
    private Hashtable strings;
    private Hashtable settings = new Hashtable();

    public static ResourceManager getInstance() {
        return instance;
    }

    private ResourceManager() {
        this.strings = new Hashtable();
    }

    /**
     * Reads the container as a UTF magic, an ignored unsigned short, an entry count, then for each
     * entry a UTF name, an int length and that many image bytes. A missing container or a wrong
     * magic returns before the layout and settings are read. An IOException keeps the images
     * decoded so far and goes on to the XML files.
     */
    public final void load() {
        this.images = new Hashtable();
        String string = "";
        InputStream inputStream = null;
        try {
            inputStream = AppMIDlet.getInstance().getClass().getResourceAsStream("/images.bin");
            if (inputStream == null) {
                System.out.println("Unable to find the images container.");
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            if (dataInputStream.readUTF().compareTo("IBIB") != 0) {
                System.out.println("This file doesn't contain images!");
                return;
            }
            // Read only to move past it; its value is not used.
            dataInputStream.readUnsignedShort();
            final int unsignedShort = dataInputStream.readUnsignedShort();
            for (int n = 0; n < unsignedShort; ++n) {
                string = dataInputStream.readUTF();
                final byte[] array = new byte[dataInputStream.readInt()];
                int n2 = array.length;
                int n3 = 0;
                // One read may return fewer bytes than asked for, so it repeats until the whole
                // image is in the array.
                while (n2 > 0) {
                    int read;
                    n2 -= (read = dataInputStream.read(array, n3, n2));
                    n3 += read;
                }
                // A repeated name replaces the image stored earlier under it.
                this.images.put(string, Image.createImage(array, 0, array.length));
            }
        } catch (IOException ex) {
            // string still holds the name of the entry being read, so the message names the image
            // that failed.
            System.out.println("Error loading images. " + ex.getMessage() + " (" + string + ")");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex3) {
                }
            }
        }
        InputStream resourceAsStream = null;
        try {
            // No catch here: a parse failure leaves load() without reading the settings.
            resourceAsStream = this.getClass().getResourceAsStream("/layout.xml");
            this.layout = XmlParser.parse(new InputStreamReader(new DataInputStream(resourceAsStream)));
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException ex4) {
                }
            }
        }
        final XmlElement settingsXml;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/settings.xml");
            settingsXml = XmlParser.parse(new InputStreamReader(new DataInputStream(resourceAsStream)));
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException ex5) {
                }
            }
        }
        // Each child of <settings> adds one id to value pair; a repeated id keeps the last value.
        final Enumeration elements = settingsXml.findChild("settings").children.elements();
        while (elements.hasMoreElements()) {
            final XmlElement xmlElement = (XmlElement) elements.nextElement();
            this.settings.put(xmlElement.getAttribute("id"), xmlElement.getAttribute("value"));
        }
        int consoleSize = 0;
        // Setting 1 gives a small font (8), 2 medium (0), 3 large (16); any other number keeps 0,
        // medium. A missing setting makes parseInt throw.
        switch (Integer.parseInt((String) this.settings.get("fontsize"))) {
            case 1:
                consoleSize = 8;
                break;
            case 2:
                consoleSize = 0;
                break;
            case 3:
                consoleSize = 16;
                break;
        }
        this.font = Font.getFont(64, 0, consoleSize);
        // The ink metrics depend on the font, so they are measured again after each font change.
        this.measureFontMetrics();
    }

    /**
     * When b is true the bytes come from the record store chain named s (written by saveRecords);
     * otherwise from the resource "/"+s. Entries are merged into the existing table, overwriting
     * equal keys without clearing others. Returns true only when a source was found and read
     * without an IOException.
     */
    public final boolean loadStrings(final String s, final boolean b) {
        InputStream inputStream = null;
        if (b) {
            final byte[] loadRecords;
            if ((loadRecords = this.loadRecords(s)) != null) {
                inputStream = new ByteArrayInputStream(loadRecords);
            }
        } else {
            inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
        }
        boolean loaded = false;
        try {
            if (inputStream != null) {
                readProperties(inputStream, this.strings);
                loaded = true;
            }
        } catch (IOException ex) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex3) {
                }
            }
        }
        return loaded;
    }

    /**
     * Replaces each token that starts with "%TXT_" and ends at the next '%' with its strings
     * entry, keyed by the whole token. Example: "Hi %TXT_NAME%!" with "%TXT_NAME%"="Bob" gives "Hi
     * Bob!". Unknown tokens are removed.
     */
    public final String resolveText(final XmlElement xmlElement, final String s) {
        String attributeOrEmpty = xmlElement.getAttributeOrEmpty(s);
        if (this.strings != null) {
            int i = 0;
            while (i < attributeOrEmpty.length()) {
                final int index = attributeOrEmpty.indexOf("%TXT_", i);
                int n;
                // The closing '%' is searched from the '_' onward, so the opening '%' is never
                // matched; a token with no closing '%' ends the scan and stays as written.
                if (index < 0 || (n = attributeOrEmpty.indexOf('%', index + 4)) <= 0) {
                    break;
                }
                String string;
                if ((string = (String) this.strings.get(attributeOrEmpty.substring(index, n + 1))) == null) {
                    string = "";
                }
                attributeOrEmpty = attributeOrEmpty.substring(0, index) + string + attributeOrEmpty.substring(n + 1);
                // Scanning resumes after the inserted text, so tokens inside a replacement are not
                // expanded.
                i = index + string.length();
            }
        }
        return attributeOrEmpty;
    }

    /**
     * Falls back to "en_GB" when the platform locale is missing or shorter than two characters;
     * "de-DE" becomes "de_DE".
     */
    public static String getLocale() {
        String systemProperty;
        if ((systemProperty = System.getProperty("microedition.locale")) == null || systemProperty.length() < 2) {
            systemProperty = "en_GB";
        }
        return systemProperty.replace('-', '_');
    }

    /**
     * An unknown key is returned unchanged, so the caller gets its own key back rather than null.
     */
    public final String getString(final String s) {
        String s2;
        if ((s2 = (String) this.strings.get(s)) == null) {
            s2 = s;
        }
        return s2;
    }

    /**
     * Tries each UTF-8 spelling until the reader accepts one, else uses the platform default. Each
     * line is split at its first '='; key and value are trimmed, and lines without '=' are
     * skipped. Example: " %TXT_OK% = Okay " stores "%TXT_OK%" to "Okay". There is no comment or
     * escape handling.
     */
    private static void readProperties(final InputStream in, final Hashtable hashtable) throws IOException {
        final String[] array = {"UTF-8", "utf-8", "UTF8", "utf8"};
        InputStreamReader inputStreamReader = null;
        for (int i = 0; i < array.length; ++i) {
            try {
                inputStreamReader = new InputStreamReader(in, array[i]);
            } catch (UnsupportedEncodingException ex) {
                continue;
            }
            break;
        }
        if (inputStreamReader == null) {
            inputStreamReader = new InputStreamReader(in);
        }
        final StringBuffer sb = new StringBuffer();
        int read;
        do {
            read = inputStreamReader.read();
            // End of stream also closes a line, so a last line without a newline is still stored;
            // a CR LF pair yields an empty line in between, which has no '=' and is skipped.
            if (read == 10 || read == 13 || read == -1) {
                final String string = sb.toString();
                final int index = string.indexOf('=');
                if (index >= 0) {
                    hashtable.put(string.substring(0, index).trim(), string.substring(index + 1).trim());
                }
                sb.delete(0, sb.length());
            } else {
                sb.append((char) read);
            }
        } while (read != -1);
    }

    /**
     * Returns null for an id that settings.xml did not define.
     */
    public final String getSetting(final String s) {
        return (String) this.settings.get(s);
    }

    /**
     * Later container lookups in getImage return null until load() fills the map again.
     */
    public final void clearImages() {
        this.images.clear();
    }

    /**
     * A name starting with "/" is loaded from the application resources with ".png" added, on
     * every call and without caching, and gives null on an IOException. Other names are looked up
     * in the container map.
     */
    public final Image getImage(final String s) {
        Image image = null;
        if (s.startsWith("/")) {
            try {
                image = Image.createImage(new StringBuffer().append(s).append(".png").toString());
            } catch (IOException ex) {
            }
        } else {
            image = (Image) this.images.get(s);
        }
        return image;
    }

    /**
     * Depth-first search in document order that returns the first element whose id equals s, or
     * null. A null root searches the whole layout read by load().
     */
    public final XmlElement findComponent(final String s, XmlElement layout) {
        if (layout == null) {
            layout = this.layout;
        }
        if (layout.getAttributeOrEmpty("id").equals(s)) {
            return layout;
        }
        final Vector children;
        if ((children = layout.children) != null) {
            final Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                final XmlElement component;
                if ((component = this.findComponent(s, (XmlElement) elements.nextElement())) != null) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * Builds one widget for the element's tag from its id, title and text attributes, then builds
     * its children the same way and attaches them. An unknown tag is printed and yields null; its
     * children are not built, and the parent skips it.
     */
    public final Widget createComponent(final XmlElement xmlElement, final EventListener eventListener) {
        final String tagName = xmlElement.tagName;
        final String attributeOrEmpty = xmlElement.getAttributeOrEmpty("id");
        final String resolveText = this.resolveText(xmlElement, "title");
        String resolveText2 = this.resolveText(xmlElement, "text");
        // Set for a combobox so its children are not built again as child widgets.
        boolean b = false;
        int index;
        // The escape `n` becomes a newline, including an occurrence at the very start of the
        // text.
        while ((index = resolveText2.indexOf("`n`")) >= 0) {
            resolveText2 = resolveText2.substring(0, index) + "\n" + resolveText2.substring(index + 3);
        }
        Widget widget = null;
        if (tagName.equals("chatline")) {
            ((ClockItem) (widget = new ClockItem(attributeOrEmpty, resolveText2, eventListener))).pre = xmlElement.getAttributeOrEmpty("pre");
        } else if (tagName.equals("checkbox")) {
            widget = new CheckItem(attributeOrEmpty, resolveText2, eventListener);
            if (xmlElement.hasAttribute("focuscolor")) {
                ((CheckItem) widget).focusColor = Integer.parseInt(xmlElement.getAttribute("focuscolor"), 16);
            }
        } else if (tagName.equals("combobox")) {
            final Vector children;
            String[] array;
            if ((children = xmlElement.children) != null) {
                // Each option text comes from the child's "text" attribute, with string tokens
                // resolved.
                array = new String[children.size()];
                int n = 0;
                final Enumeration elements = children.elements();
                while (elements.hasMoreElements()) {
                    array[n++] = this.resolveText((XmlElement) elements.nextElement(), "text");
                }
            } else {
                // A combobox without children gets a null option array.
                array = null;
            }
            widget = new DropDown(attributeOrEmpty, resolveText, array, eventListener);
            // combobox children are its options, not child components
            b = true;
        } else if (tagName.equals("editbox")) {
            widget = new TextFieldItem(attributeOrEmpty, resolveText, resolveText2, eventListener);
            if (xmlElement.getAttributeOrEmpty("type").equals("password")) {
                ((TextFieldItem) widget).setPasswordMode(true);
            }
            if (xmlElement.hasAttribute("length")) {
                ((TextFieldItem) widget).maxLength = Integer.parseInt(xmlElement.getAttribute("length"));
            }
        } else if (tagName.equals("emoticonselector")) {
            widget = new EmoticonSelector(attributeOrEmpty, eventListener);
        } else if (tagName.equals("label")) {
            (widget = new Label(attributeOrEmpty, resolveText2, eventListener)).canFocus = xmlElement.getAttributeOrEmpty("canfocus").equals("true");
            ((Label) widget).singleLine = xmlElement.getAttributeOrEmpty("singleline").equals("true");
            ((Label) widget).center = xmlElement.getAttributeOrEmpty("center").equals("true");
            ((Label) widget).pre = xmlElement.getAttributeOrEmpty("pre");
        } else if (tagName.equals("panel")) {
            widget = new BaseItem(attributeOrEmpty, eventListener);
            String layoutName;
            // Only the value "center" changes the alignment; any other value leaves the default.
            if (xmlElement.hasAttribute("layout") && (layoutName = xmlElement.getAttribute("layout")).equals("center")) {
                widget.alignment = 2;
            }
        } else if (tagName.equals("picturebox")) {
            widget = new ImageItem(attributeOrEmpty, xmlElement.getAttributeOrEmpty("image"), eventListener);
            if (xmlElement.getAttributeOrEmpty("border").equals("none")) {
                ((ImageItem) widget).setBorderStyle(1);
                ((ImageItem) widget).gradientEnabled = false;
            }
        } else if (tagName.equals("separator")) {
            widget = new StripedItem(attributeOrEmpty, eventListener);
        } else if (tagName.equals("slider")) {
            widget = new Slider(attributeOrEmpty, resolveText, eventListener);
        } else if (tagName.equals("tabcontrol")) {
            widget = new Form(attributeOrEmpty, eventListener);
        } else if (tagName.equals("tabpage")) {
            // The short title falls back to the full title when the attribute is absent.
            String s = resolveText;
            if (xmlElement.hasAttribute("shorttitle")) {
                s = xmlElement.getAttribute("shorttitle");
            }
            widget = new TextItem(attributeOrEmpty, resolveText, s, eventListener);
        } else if (tagName.equals("textscroll")) {
            ((ScrollItem) (widget = new ScrollItem(attributeOrEmpty, resolveText2, eventListener))).center = xmlElement.getAttributeOrEmpty("center").equals("true");
        } else {
            System.out.println("Unknown component type (" + tagName + ")");
        }
        final Vector children2;
        // Children are built only for a widget that was created and is not a combobox.
        if (widget != null && !b && (children2 = xmlElement.children) != null) {
            final Enumeration elements2 = children2.elements();
            while (elements2.hasMoreElements()) {
                final Widget component;
                if ((component = this.createComponent((XmlElement) elements2.nextElement(), eventListener)) != null) {
                    // A tabpage directly inside a tabcontrol becomes a tab; every other pair is
                    // attached with addChild.
                    if (component instanceof TextItem && widget instanceof Form) {
                        ((Form) widget).addTab((TextItem) component, false);
                    } else {
                        widget.addChild(component);
                    }
                }
            }
        }
        return widget;
    }

    public final int getLineHeight() {
        return this.computeLineHeight();
    }

    /**
     * Height of a row: the text line height or the tallest Drawable, whichever is larger.
     */
    public final int maxLineHeight(final Object[] array) {
        int n = this.computeLineHeight();
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            final Object o;
            if ((o = array[i]) instanceof Drawable) {
                n2 = ((Drawable) o).height;
            }
            if (n2 > n) {
                n = n2;
            }
        }
        return n;
    }

    /**
     * Sums Drawable widths and string widths in the current font; Integer color items and nulls
     * add no width.
     */
    public final int measureWidth(final Object[] array) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final Object o;
            if ((o = array[i]) instanceof Drawable) {
                n += ((Drawable) o).width;
            } else if (!(o instanceof Integer) && o != null) {
                n += this.font.stringWidth((String) o);
            }
        }
        return n;
    }

    public final int measureStringWidth(final String s) {
        return this.measureWidth(new RichTextParser(s).parse(false));
    }

    /**
     * Draws one row of items from x=n, with n2 as the row top, or as the vertical center when b2
     * is true. When b is true the row is centered on n. Returns the row height, which is the line
     * height alone when array is null and nothing is drawn.
     */
    public final int drawItems(final Graphics graphics, final Object[] array, int n, int n2, final boolean b, final boolean b2) {
        final int computeLineHeight = this.computeLineHeight();
        if (array == null) {
            return computeLineHeight;
        }
        int width = n;
        if (b) {
            // Example: x=120 with a total width of 80 starts drawing at 80.
            width = n - this.measureWidth(array) / 2;
        }
        graphics.setFont(this.font);
        // The color left by the previous call is used until an Integer item changes it.
        graphics.setColor(this.color);
        int max = computeLineHeight;
        for (int i = 0; i < array.length; ++i) {
            final Object o;
            // n is reused as a scratch value here and below; the x origin was already copied into
            // width.
            if ((o = array[i]) instanceof Drawable && (n = ((Drawable) o).height) > max) {
                max = n;
            }
        }
        int n3 = width;
        for (int j = 0; j < array.length; ++j) {
            final Object o2;
            if ((o2 = array[j]) instanceof Integer) {
                this.color = ((Integer) o2).intValue();
                graphics.setColor(this.color);
            } else if (o2 instanceof Drawable) {
                final int height = ((Drawable) o2).height;
                if (b2) {
                    n = n2 - (height >> 1);
                } else if (height == max) {
                    n = n2;
                } else {
                    // Shorter items are centered in the row: row 20, item 14, top 100 gives 103.
                    n = n2 + (max - height) / 2;
                }
                ((Drawable) o2).draw(graphics, n3, n, 20);
                n3 += ((Drawable) o2).width;
            } else if (o2 != null) {
                // Strings are aligned by the measured line height, not by the font's own height.
                final int n4 = computeLineHeight();
                if (b2) {
                    n = n2 - (n4 >> 1);
                } else if (n4 == max) {
                    n = n2;
                } else {
                    n = n2 + (max - n4) / 2;
                }
                graphics.drawString((String) o2, n3, n - this.topOffset, 20);
                n3 += this.font.stringWidth((String) o2);
            }
        }
        return max;
    }

    /**
     * Parses the string into styled items first, so color and other markup apply while drawing.
     */
    public final int drawText(final Graphics graphics, final String s, final int n, final int n2, final boolean b, final boolean b2) {
        return this.drawItems(graphics, new RichTextParser(s).parse(false), n, n2, b, b2);
    }

    /**
     * Splits s into lines narrower than n pixels, breaking at newlines or at spaces and never
     * inside a backtick span. Null or empty text, or a non-positive width, gives one empty line.
     */
    public final String[] wrapText(final String s, final int n) {
        if (s != null && s.length() != 0 && n > 0) {
            final int measureStringWidth;
            // Text that fits and has no line breaks comes back as a single line without scanning.
            if ((measureStringWidth = this.measureStringWidth(s)) <= n && s.indexOf(10) == -1 && s.indexOf(13) == -1) {
                return new String[]{s};
            }
            final char[] charArray = s.toCharArray();
            final Vector vector = new Vector();
            // b is false while inside a backtick-delimited span, which is never split
            boolean b = true;
            int lastIndex = -1;
            int lastBreak = -1;
            int lineStart = -1;
            outer:
            for (int i = 0; i < charArray.length; i++) {
                final char c;
                if ((c = charArray[i]) == '`') {
                    b = !b;
                    lastIndex = i;
                }
                // Break candidates are CR, LF, the last character, and a space that follows
                // neither a backtick nor another space, so runs of spaces offer only their first.
                if (c == '\n' || c == '\r' || (c == ' ' && i > 0 && charArray[i - 1] != '`' && charArray[i - 1] != ' ') || i == charArray.length - 1) {
                    final int measureStringWidth2 = this.measureStringWidth(s.substring(lineStart + 1, i));
                    // The width up to this candidate fits, so it becomes the last usable break;
                    // only line ends and the final character emit a line here.
                    if (measureStringWidth2 < n) {
                        if (c == '\n') {
                            if (i != 0 && charArray[i - 1] == '\r') {
                                // The second character of a CR LF pair emits no extra line; it is
                                // overwritten with the first, and the next character's check reads
                                // it that way.
                                charArray[i] = '\r';
                            } else {
                                vector.addElement(s.substring(lineStart + 1, i));
                            }
                            lineStart = i;
                        } else if (c == '\r') {
                            if (i != 0 && charArray[i - 1] == '\n') {
                                charArray[i] = '\n';
                            } else {
                                vector.addElement(s.substring(lineStart + 1, i));
                            }
                            lineStart = i;
                        } else if (i == charArray.length - 1) {
                            // The last character is included by ending the substring at i + 1.
                            vector.addElement(s.substring(lineStart + 1, i + 1));
                        }
                        lastBreak = i;
                    } else {
                        // No break point fits on this line yet, so a split position is searched
                        // backwards from i, one character at a time.
                        if (lineStart == lastBreak) {
                            // no break point on this line yet: search backwards for a position that fits
                            final int start = i;
                            int j = i;
                            while (true) {
                                if (j < lineStart + 1) {
                                    // Walked back past the line start without finding a fit:
                                    // scanning goes on after i.
                                    continue outer;
                                }
                                if (charArray[j] == '`') {
                                    final int n5 = lastIndex;
                                    lastIndex = s.lastIndexOf(96, j - 1);
                                    // The span opens right at the line start, so no earlier split
                                    // exists; the line start and last break move to just before
                                    // start and scanning resumes after it.
                                    if (b && lastIndex == lineStart + 1) {
                                        lastIndex = n5;
                                        i = start;
                                        lineStart = start - 1;
                                        lastBreak = i - 1;
                                        continue outer;
                                    }
                                    b = !b;
                                }
                                if (!b) {
                                    // Inside a span the split jumps back to its opening backtick,
                                    // keeping the span whole.
                                    j = lastIndex;
                                }
                                final int measureStringWidth3 = this.measureStringWidth(s.substring(lineStart + 1, j));
                                if (measureStringWidth3 < n) {
                                    vector.addElement(s.substring(lineStart + 1, j));
                                    // The next line starts at j; setting i to j - 1 lets the
                                    // loop's increment resume there, outside any span.
                                    lineStart = j - 1;
                                    lastBreak = j - 1;
                                    i = j - 1;
                                    b = true;
                                    lastIndex = s.lastIndexOf(96, j - 1);
                                    continue outer;
                                }
                                --j;
                            }
                        }
                        // Ends the line at the last usable space, which is dropped; setting i to
                        // lastBreak resumes scanning just after it.
                        vector.addElement(s.substring(lineStart + 1, lastBreak));
                        lineStart = lastBreak;
                        i = lastBreak;
                    }
                }
            }
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            return array;
        }
        return new String[]{""};
    }

    // Renders sample glyphs off-screen to find the real ink top and bottom of the font.
    private void measureFontMetrics() {
        // A scratch image a little taller than two lines, with a 5-pixel margin above the sample
        // text.
        final Image image = Image.createImage(150, this.font.getHeight() * 2 + 5);
        final int height = image.getHeight();
        final int width = image.getWidth();
        // Sample characters with ascenders, descenders, digits and symbols, to catch the font's
        // full vertical extent.
        final String s = "abdfgAGQ013&@!#%'";
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.setFont(this.font);
        graphics.drawString(s, 0, 5, 20);
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        // Pixel (0,0) lies in the top margin, so it gives the background color the scans compare
        // against.
        final int n = array[0];
        int n3 = 0;
        boolean b = false;
        for (int y = 0; y < height; ++y) {
            for (int i = 0; i < width; ++i) {
                if (array[y * width + i] != n) {
                    b = true;
                    n3 = y;
                    break;
                }
            }
            if (b) {
                break;
            }
        }
        int n4 = 0;
        boolean b2 = false;
        for (int n5 = height - 1; n5 >= 0; --n5) {
            for (int j = 0; j < width; ++j) {
                if (array[n5 * width + j] != n) {
                    b2 = true;
                    n4 = n5;
                    break;
                }
            }
            if (b2) {
                break;
            }
        }
        // The text was drawn at y=5, so topOffset is the ink start below the anchor less 2; first
        // ink 9 gives 2.
        this.topOffset = n3 - 2 - 5;
        // Ink height plus 2 pixels above and below: ink rows 9 to 21 give 17.
        this.lineHeight = n4 - (n3 - 2) + 2;
    }

    /**
     * Before measurement, or if it gave 0, the font's own height is used.
     */
    private int computeLineHeight() {
        if (this.lineHeight != 0) {
            return this.lineHeight;
        }
        return this.font.getHeight();
    }

    // Data larger than one record store spills over into stores named name_1, name_2, ...
    public final boolean saveRecords(final String s, final byte[] array) {
        // Removing the old chain first keeps loadRecords from appending stores left over from an
        // earlier, longer save.
        this.deleteRecordStores(s);
        RecordStore recordStore = null;
        try {
            int n = 0;
            int n2 = 1;
            recordStore = RecordStore.openRecordStore(s, true);
            // Each store takes one record of as many bytes as fit; the rest goes to name_1, name_2
            // and so on. Example: 10000 bytes with 4008 free per store gives 4000, 4000, then
            // 2000.
            while (array.length - n > recordStore.getSizeAvailable() - 8) {
                final int sizeAvailable;
                // 8 bytes are left for the record's own overhead. Fewer than 8 free bytes is
                // treated as full, which prevents writing endless tiny chunks.
                if ((sizeAvailable = recordStore.getSizeAvailable() - 8) < 0) {
                    throw new RecordStoreException("Size < 8");
                }
                recordStore.addRecord(array, n, sizeAvailable);
                n += sizeAvailable;
                recordStore.closeRecordStore();
                // The post-increment names the first overflow store "_1".
                recordStore = RecordStore.openRecordStore(new StringBuffer().append(s).append("_").append(n2++).toString(), true);
            }
            // The last chunk holds whatever remains and is empty when the array is empty.
            recordStore.addRecord(array, n, array.length - n);
            return true;
        } catch (RecordStoreException ex) {
            // Stores written before the failure stay in place; the caller only learns that the
            // save failed.
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex3) {
            }
        }
    }

    /**
     * Opens without creating; any RecordStoreException counts as absent.
     */
    private static boolean recordStoreExists(final String s) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(s, false);
            return true;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex3) {
            }
        }
    }

    /**
     * Deletes the base store, then name_1, name_2 and so on up to the first missing index. If the
     * base store is missing, deleteRecordStore throws and no overflow store is deleted.
     */
    private void deleteRecordStores(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
            for (int i = 1; recordStoreExists(new StringBuffer().append(s).append("_").append(i).toString()); ++i) {
                RecordStore.deleteRecordStore(new StringBuffer().append(s).append("_").append(i).toString());
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Reads the first record of the base store and of each consecutive overflow store, then joins
     * them in order. Returns null when the base store cannot be opened or any read fails, and null
     * also when the base store holds no record and no overflow store exists.
     */
    public final byte[] loadRecords(final String s) {
        // Starts with room for ten stores (the base plus nine overflow stores) and grows when
        // more follow.
        byte[][] array = new byte[10][];
        int n = 0;
        int i = 1;
        int n2 = 0;
        RecordStore recordStore = null;
        try {
            final RecordEnumeration enumerateRecords;
            // Only the first enumerated record is read, matching the single record saveRecords
            // writes into each store.
            if ((enumerateRecords = (recordStore = RecordStore.openRecordStore(s, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                array[n++] = recordStore.getRecord(enumerateRecords.nextRecordId());
                n2 = 0 + array[0].length;
            }
            while (recordStoreExists(new StringBuffer().append(s).append("_").append(i).toString())) {
                recordStore.closeRecordStore();
                RecordEnumeration enumerateRecords2;
                if ((enumerateRecords2 = (recordStore = RecordStore.openRecordStore(new StringBuffer().append(s).append("_").append(i++).toString(), false)).enumerateRecords(null, null, false)).hasNextElement()) {
                    // Doubles the chunk array when it is full, e.g. 10 slots grow to 20 for the
                    // eleventh chunk.
                    if (n == array.length) {
                        final byte[][] array3 = new byte[n * 2][];
                        System.arraycopy(array, 0, array3, 0, n);
                        array = array3;
                    }
                    array[n++] = recordStore.getRecord(enumerateRecords2.nextRecordId());
                    n2 += array[n - 1].length;
                }
            }
        } catch (RecordStoreException ex0) {
            return null;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex3) {
            }
        }
        // With zero or one chunk, that chunk (or null) is returned directly, without copying.
        if (n < 2) {
            return array[0];
        }
        // n2 is the total of all chunk lengths, so the joined array matches them exactly.
        final byte[] array2 = new byte[n2];
        int n3 = 0;
        for (int j = 0; j < n; ++j) {
            System.arraycopy(array[j], 0, array2, n3, array[j].length);
            n3 += array[j].length;
        }
        return array2;
    }
}
