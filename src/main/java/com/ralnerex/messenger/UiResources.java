package com.ralnerex.messenger;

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

import unnamed.RadioGroup;
import unnamed.ListHost;
import unnamed.LoadingPanel;
import unnamed.Drawable;
import unnamed.MultiTab;
import unnamed.XmlElement;
import unnamed.Style;
import unnamed.Item;
import unnamed.ProgressItem;
import unnamed.ComboBox;
import unnamed.XmlParser;
import unnamed.Slider;
import unnamed.CheckBox;
import unnamed.ItemContainer;
import unnamed.EmoticonSelector;
import unnamed.DateInputField;
import unnamed.SnapshotItem;
import unnamed.NumberField;
import unnamed.Panel;
import unnamed.Label;
import unnamed.EditBox;
import unnamed.MultiPanel;
import unnamed.PictureBox;
import unnamed.Separator;
import unnamed.TabControl;
import unnamed.TextScroll;

/**
 * Provides access to global UI resources such as images, localized strings,
 * settings and fonts. Also takes care of loading them from the application
 * resources and the record stores.
 */
public final class UiResources {
    
    /**
     * Created when the class loads, so the default fonts and their cached heights are fixed then.
     */
    private static final UiResources instance = new UiResources();
    
    /** The plain font to use for the UI. */
    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0);
    
    /** The bold font to use for the UI. */
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
    
    /** The smaller font to use for the UI. */
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /** The plain font height. */
    private int plainFontHeight;
    
    /** The bold font height. */
    private int boldFontHeight;
    
    /** The small font height. */
    private int smallFontHeight;

    /** The current text color. */
    private int textColor;
    
    /** An hashtable of all images in the system. */
    private Hashtable images;
    
    /** The parsed layout document. */
    private XmlElement layout;

    /** The strings in the current locale. */
    private Hashtable strings;
    
    /** All settings. */
    private Hashtable settings = new Hashtable();

    /** Sample values for measures. It contains regular text, bold text and small text. */
    public static Object[] measureSample;
    /**
     * Indexed by anchor: 0 is plain, 1 is bold and 2 is small.
     */
    public static int[] measureSampleWidths = new int[3];
    
    // Singleton implementation.
    private UiResources() {
        // Created here so that getString works before any strings are loaded.
        this.strings = new Hashtable();
        
        this.plainFontHeight = this.plainFont.getHeight();
        this.boldFontHeight = this.boldFont.getHeight();
        this.smallFontHeight = this.smallFont.getHeight();        
    }
    public static UiResources getInstance() {
        return instance;
    }
    
    /**
     * Returns the item dimension for single items. It takes into account the style 
     * @param item
     * @param anchor
     * @return the item width or height for a drawable item
     */
    public final int itemWidth(Object item, int anchor) {
        // A Drawable advances the line by getHeight(). drawItemsInRange moves x by the same value
        // and uses getWidth() as the vertical extent, so these must change together.
        if (item instanceof Drawable) {
            return ((Drawable)item).getHeight();
        } else if (item instanceof Integer) {
            // Integer items are colour changes and take no width.
            return 0;
        } else if (item instanceof String) {
            switch (anchor) {
            case 0:
                return this.plainFont.stringWidth((String)item);
            case 1:
                return this.boldFont.stringWidth((String)item);
            case 2:
                return this.smallFont.stringWidth((String)item);
            }
        }
        // A String with an anchor other than 0-2 measures 0, whereas getFont and getLineHeight
        // fall back to plain.
        return 0;
    }    
    
    // Loads images, layout and settings.
    public final void loadResources() {
        
        // Each call starts a fresh image table, so images from an earlier load are dropped.
        this.images = new Hashtable();
        
        // Load the images.
        String imageId = ""; // id holder used for error trace below
        InputStream is = null;
        try {
            is = AppMIDlet.getInstance().getClass().getResourceAsStream("/images.bin");
            // A missing image container, or a wrong magic string below, returns before the layout,
            // settings and fonts are loaded.
            if (is == null) {
                System.out.println("Unable to find the images container.");
                return;
            }
            DataInputStream dis = new DataInputStream(is);
            // check that this is the right format
            if (dis.readUTF().compareTo("IBIB") != 0) {
                System.out.println("This file doesn't contain images!");
                return;
            }
            dis.readUnsignedShort(); // unused header value
            int count = dis.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                imageId = dis.readUTF(); // image id
                byte[] imageBytes = new byte[dis.readInt()]; // image size
                final int imageBytesLength = imageBytes.length;
                // read image content
                int in = imageBytesLength;
                // read may return fewer bytes than requested, so it is called again until the
                // whole image is in the buffer.
                while (in > 0) {
                    int len = dis.read(imageBytes, imageBytesLength - in, in);
                    in -= len;
                }
                // add the image
                Image img = Image.createImage(imageBytes, 0, imageBytes.length);
                this.images.put(imageId, img);
            }
        } catch (IOException ex) {
            // Images loaded before the failure stay in the table. imageId names the image being
            // read when it failed.
            System.out.println("Error loading images. " + ex.getMessage() + " (" + imageId + ")");
        } finally {
            if (is != null) {
                try {
                    is.close(); // cleanup
                } catch (IOException ex) {
                }
            }
        }
        
        // Load the layout.
        InputStream fs = null;
        try {
            fs = getClass().getResourceAsStream("/layout.xml");
            this.layout = XmlParser.parse(new InputStreamReader(new DataInputStream(fs)));
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ex) {
                }
            }
        }

        // Load the settings.
        try {
            fs = getClass().getResourceAsStream("/settings.xml");
            XmlElement settings = XmlParser.parse(new InputStreamReader(new DataInputStream(fs)));

            XmlElement settingsNode = settings.getChild("settings");
            Vector settingEntries = settingsNode.getChildren();
            for (Enumeration e = settingEntries.elements(); e.hasMoreElements(); ) {
                XmlElement entry = (XmlElement)e.nextElement();
                String id = entry.findAttribute("id");
                String value = entry.findAttribute("value");
                // Hashtable rejects null, so every settings entry needs both an id and a value
                // attribute. A duplicate id keeps the last value.
                this.settings.put(id, value);
            }
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ex) {
                }
            }
        }
        
        
        // Determine the size of the fonts based on the settings
        int sizeDiff = 0;
        // settings.xml must supply "fontsize" as a decimal number. 1 gives small, 3 gives large,
        // and 2 or any other number gives size 0 (medium).
        switch (Integer.parseInt((String)settings.get("fontsize"))) {
            case 1: sizeDiff = Font.SIZE_SMALL; break;
            case 2: sizeDiff = 0; break;
            case 3: sizeDiff = Font.SIZE_LARGE; break;
        }
        this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizeDiff);
        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sizeDiff);
        // The small font stays small whatever the fontsize setting is.
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
        this.plainFontHeight = this.plainFont.getHeight();
        this.boldFontHeight = this.boldFont.getHeight();
        this.smallFontHeight = this.smallFont.getHeight();
        
        
        // The sample widths are measured once per run, with the fonts just set. Later calls reuse
        // them even if the fonts change.
        if (UiResources.measureSample == null) {
            UiResources.measureSample = new TextParser("...").toItems(false);
            UiResources.measureSampleWidths[0] = totalItemWidth(measureSample, 0);
            UiResources.measureSampleWidths[1] = totalItemWidth(measureSample, 1);
            UiResources.measureSampleWidths[2] = totalItemWidth(measureSample, 2);
        }
    }
        
    /**
     * Loads the string table from the specified resource file or, if
     * fromRecords is set, from the record stores with that name.
     * @param fileName
     * @param fromRecords
     * @return true if it loads something
     */
    public final boolean loadStrings(String fileName, boolean fromRecords) {
        boolean ret = false;        
        InputStream fs = null;
        // A record store that is missing or empty yields no stream, and the method returns false.
        if (fromRecords) {
            byte[] data = loadRecords(fileName);
            if (data != null) {
                fs = new ByteArrayInputStream(data);
            }
        } else {
            fs = getClass().getResourceAsStream("/" + fileName);
        }
        try {
            if (fs != null) {
                // Strings merge into the current table rather than replacing it, so keys from
                // earlier loads remain unless overwritten.
                readStringTable(fs, this.strings);
                ret = true;
            }
        } catch (IOException ex) {
            ret = false;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ex) {
                }
            }
        }
        return ret;
    }

    /**
     * Clears the layout.
     */
    public final void clearLayout() {
        // After this, findElement with a null start needs the layout to be loaded again.
        this.layout = null;
    }
    
    /**
     * Returns the text attribute for the specified element. It takes care about
     * handling text referred in the string table in the form "%TXT_xxxx%" and,
     * in case, substitutes the value of the current language.
     * If the string needs to be localized via the current language, but the
     * relative string in the string table is not present, the text
     * in between the % characters is used as the text for the item.
     *
     * @param element
     * @param name
     * @return the string represented in the XML document
     */
    public final String resolveText(XmlElement element, String name) {
        String value = element.getAttribute(name);
        if (strings != null) {
            String codeId;
            for (int pos = 0; pos < value.length();) {
                // String table keys include the % delimiters. For example, "Hi %TXT_NAME%!" with
                // "%TXT_NAME%"=Bob gives "Hi Bob!", and without that entry gives "Hi TXT_NAME!".
                int startToken = value.indexOf("%TXT_", pos);
                if (startToken < 0) break;
                int endToken;
                // An unterminated token stops localisation, and the rest of value is kept
                // verbatim.
                if ((endToken = value.indexOf('%', startToken + 4)) <= 0) break;
                // Localize it.
                codeId = value.substring(startToken, endToken + 1);
                String replace = (String) strings.get(codeId);
                if (replace == null) {
                    // No "replace with" item, but this is surely a token: the
                    // item is used as the text (so we drop the "%" delimiters)
                    replace = value.substring(startToken + 1, endToken);
                }
                value = value.substring(0, startToken) +
                        replace +
                        value.substring(endToken + 1);
                // Scanning resumes after the inserted text, so a replacement that itself contains
                // "%TXT_" is not expanded again.
                pos = startToken + replace.length();
            }
        }
        return value;
    }
    
    /**
     * The locale of the application, that is the language_country code.
     * @return the locale
     */
    public static String getLocale() {
        // Retrieve the locale.
        String locale = System.getProperty("microedition.locale");
        // A missing locale, or one shorter than 2 characters, falls back to "en_GB".
        if (locale == null || locale.length() < 2) {
            locale = "en_GB";
        }
        // "en-US" becomes "en_US".
        return locale.replace('-', '_');
    }
    
    /**
     * Returns the string with the specified key, or the given default if the
     * key is not present.
     * @param key
     * @param deflt
     * @return the value
     */
    public final String getString(String key, String deflt) {
        String s = (String) strings.get(key);
        if (s == null) {
            s = deflt;
        }
        return s;
    }

    /**
     * Returns the string with the key with the specified name. If it can't be
     * found the key name is returned.
     *
     * @param key
     * @return the value
     */
    public final String getString(final String key) {
        // A missing key is returned as its own text.
        return getString(key, key);
    }

    /**
     * Returns the line height according to the anchor point. It doesn't consider the image heights.
     * @param anchor
     * @return the font dimension
     */
    public final int getLineHeight(int anchor) {
        switch (anchor) {
        case 0:
            return this.plainFontHeight;
        case 1:
            return this.boldFontHeight;
        case 2:
            return this.smallFontHeight;
        default:
            return this.plainFontHeight;
        }
    }
    
    public final Font getFont(int anchor) {
        switch (anchor) {
        case 0:
            return this.plainFont;
        case 1:
            return this.boldFont;
        case 2:
            return this.smallFont;
        default:
            return this.plainFont;
        }
    }

    /**
     * Attempts reading a key=value string table from the passed input
     * stream. The result of the operation is put in the passed table.
     * @param dis
     * @param table use this table as a parameter
     */

    private static void readStringTable(InputStream dis, Hashtable table) throws IOException {
        InputStreamReader isr = null;
        try {
            // The encoding spellings are tried in order, and the first one the platform accepts is
            // used. If none is accepted, the platform default encoding is used.
            String[] encodings = {
                "UTF-8", "utf-8", "UTF8", "utf8"
            };
            // Try with the encodings one by one.
            for (int i = 0; i < encodings.length; i++) {
                try {
                    isr = new InputStreamReader(dis, encodings[i]);
                } catch (UnsupportedEncodingException ex) {
                    // Just try with the next.
                    continue;
                }
                break;
            }

            // If it couldn't find a reader with the right encoding...
            if (isr == null) {
                isr = new InputStreamReader(dis);
            }

            StringBuffer buffer = new StringBuffer();
            while (true) {
                int data = isr.read();
                // A line ends at '\n', '\r' or end of stream, so a final line without a newline is
                // still stored. The empty line between "\r\n" has no '=' and is ignored.
                if (data == '\n' || data == '\r' || data == -1) {
                    String line = buffer.toString();
                    int eq = line.indexOf('=');
                    if (eq >= 0) {
                        // The line is split at the first '=' and both sides are trimmed, so "A =
                        // b=c" stores "b=c" under "A". Entries merge into the passed table, and
                        // later keys override earlier ones.
                        table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    } // if there's an equal sign
                    buffer.delete(0, buffer.length());
                } else {
                    buffer.append((char) data);
                }
                if (data == -1) {
                    break;
                }
            }

        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                }
            } // if there's something to close
        }
    }

    /**
     * Returns the value of the specified setting.
     * @param key
     * @return the setting value
     */
    public final String getSetting(String key) {
        return (String)settings.get(key);
    }

    public final void clearImages() {
        this.images.clear();
    }
    
    /**
     * Returns the image with the corresponding ID. Keys starting with '/' are
     * loaded as PNG resources; other keys are looked up among the loaded
     * images.
     * @param key
     * @return the associated image
     */
    public final Image getImage(String key) {
        Image img = null;
        // Path keys are loaded anew on each call and not cached. ".png" is appended when missing,
        // so "/a/b" loads "/a/b.png", and a failure returns null.
        if (key.startsWith("/")) {
            try {
                img = Image.createImage(key + (key.endsWith(".png") ? "" : ".png"));
            } catch (IOException ex) {
            }
        } else {
            // Plain ids need loadResources to have run first, so that images exists.
            img = (Image) images.get(key);
        }
        return img;
    }

    /**
     * Paints an image on an horizontally repeating pattern.
     * @param image the image to paint
     * @param x where to start painting
     * @param y where to paint
     * @param width how wide is the area to paint
     * @param g where to paint to
     */
    public static void tileHorizontal(Image image, int x, int y, int width, Graphics g) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        // clipRect intersects with the current clip, so nothing is drawn outside the caller's
        // clip.
        g.clipRect(x, oy, width, oh);
        // The bound lets one more tile start past the area. Clipping hides the overflow, so a
        // width of 50 with 16-pixel tiles draws 5 tiles.
        for (int xx = x; xx < x + width + image.getWidth(); xx += image.getWidth()) {
            g.drawImage(image, xx, y, Graphics.TOP | Graphics.LEFT);
        }
        // The caller's original clip is restored.
        g.setClip(ox, oy, ow, oh);
    }
    
    /**
     * Paints an image on an vertically repeating pattern.
     * @param image the image to paint
     * @param x where to start painting
     * @param y where to paint
     * @param height how tall is the area to paint
     * @param g where to paint to
     */
    public static void tileVertical(Image image, int x, int y, int height, Graphics g) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        
        // The caller's horizontal clip is kept, and the area is limited vertically to y through y
        // + height.
        g.clipRect(ox, y, ow, height);
        for (int yy = y; yy < y + height + image.getHeight(); yy += image.getHeight()) {
            g.drawImage(image, x, yy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Creates a cross-fading gradient image.
     * @param width how wide should the result be
     * @param height how tall should the result be
     * @param top the RGB color to start the gradient with (at the top of the image)
     * @param bottom the RGB color to end the gradient with (at the bottom of the image)
     * @return Image the image created
     */
    public static Image createGradientImage(final int width, final int height, int top, int bottom) {
        int nw = width;
        // Image.createImage needs positive dimensions, so the width is raised to 1. The height is
        // passed unchanged and must be positive.
        if (nw < 1) {
            nw = 1;
        }

        Image img = Image.createImage(nw, height);
        Graphics g = img.getGraphics();
        drawGradient(g, 0, 0, nw, height, top, bottom);

        return img;
    }

    /**
     * Paints a cross-fading rectangle.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        // A height of zero would divide by zero in the step computation below.
        if (height == 0) {
            return;
        }

        // Each channel is kept in 16.16 fixed point, so the channel value sits in bits 16-23. Red
        // is already there; green and blue are shifted up to it.
        int red = top & 0xff0000;
        int green = (top & 0xff00) << 8;
        int blue = (top & 0xff) << 16;
        int eRed = bottom & 0xff0000;
        int eGreen = (bottom & 0xff00) << 8;
        int eBlue = (bottom & 0xff) << 16;
        // Per-row step in 16.16. Red 0x00 to 0xFF over 100 rows gives 0xFF0000 / 100 = 167116, and
        // row 99 draws red 99 * 167116 >> 16 = 252. Division truncates toward zero, so values
        // never pass the end colour and stay non-negative for >> 16.
        int iR = (eRed - red) / height;
        int iG = (eGreen - green) / height;
        int iB = (eBlue - blue) / height;

        int cRed = red;
        int cGreen = green;
        int cBlue = blue;
        for (int i = 0; i < height; i++) {
            int curY = y + i;

            g.setColor(cRed >> 16, cGreen >> 16, cBlue >> 16);

            // Rows above the top edge are not drawn.
            if (curY >= 0) {
                // The line runs from x to x + width inclusive, one pixel wider than width.
                g.drawLine(x, curY, x + width, curY);
            }

            cRed += iR;
            cGreen += iG;
            cBlue += iB;
        }
    }
    
    /**
     * Finds the first XML node that has an ID, 'id', starting from the current one and
     * then by going deeper into the XML hierarchy. It uses a depth-first
     * strategy. The first match wins.
     *
     * @param id
     * @param from   Where to start walk the tree; if null, this is the top
     * @return the found node (if any)
     */
    public final XmlElement findElement(String id, XmlElement from) {
        // If no search element starter given, take the top one
        if (from == null) {
            // With no start node, the layout must have been loaded and not cleared since.
            from = layout;
        }        
        
        // Is this the one?
        if (from.getAttribute("id").equals(id)) {
            return from;
        } else {
            // No, look into sub elements.
            Vector childrenElements = from.getChildren();
            if (childrenElements != null) {
                // Depth-first and preorder: a node is matched before its children, and earlier
                // siblings are searched before later ones.
                for (Enumeration e = childrenElements.elements(); e.hasMoreElements();) {
                    XmlElement element = findElement(id, (XmlElement)e.nextElement());
                    if (element != null) {
                        // Only the first one counts.
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates the UI element (and injects it with the relevant data, be it text or
     * images) according to the specified element. Recursively calls itself if
     * there are children elements of the current one.
     *
     * @param compElement
     * @param parentStyle
     * @return the component created
     */
    public final Item createComponent(
            XmlElement compElement,
            Style parentStyle) {

        // Set by combobox and radiobutton, whose child elements become options rather than
        // components.
        boolean parentsFace       = false;    // children already consumed as options
        Item ret             = null;     // the result

        String type = compElement.getName();
        String id = compElement.getAttribute("id");
        String title = resolveText(compElement, "title");
        String text = resolveText(compElement, "text");

        // use a "`n`" to separate lines in text
        int c = 0;
        int n = 0;
        // The marker is expanded before the type switch, so every component type gets the
        // newlines.
        while ((n = text.indexOf("`n`")) >= 0) {
            text = text.substring(0, n) + "\n" + text.substring(n + 3);
        }

        // a chat line
        if (type.equals("chatline")) {
            ret = new Label(id, text, parentStyle, TextFormat.defaultFormat);

            ((Label) ret).setPrefix(compElement.getAttribute("pre"));

            // a check box
        } else if (type.equals("checkbox")) {
            ret = new CheckBox(id, text, parentStyle);

            if (compElement.hasAttribute("info")) {
                ((CheckBox) ret).setInfo(resolveText(compElement, "info"));
            }

            // a combobox with its items
        } else if (type.equals("combobox")) {
            Vector subs = compElement.getChildren();
            String[] items = null;
            if (subs != null) {
                items = new String[subs.size()];
                int i = 0;
                for (Enumeration e = subs.elements(); e.hasMoreElements();) {
                    XmlElement subElement = (XmlElement) e.nextElement();
                    items[i++] = resolveText(subElement, "text");
                }
            }
            ret = new ComboBox(id, title, items, parentStyle);
            // The item count equals the number of child elements, each contributing its text.
            parentsFace = true;         // children are its options
            // a group of radio buttons
        } else if (type.equals("radiobutton")) {
            // loads the sub items
            Vector subs = compElement.getChildren();
            ret = new RadioGroup(id, title, parentStyle);
            if (subs != null) {
                for (Enumeration e = subs.elements(); e.hasMoreElements();) {
                    XmlElement subElement = (XmlElement) e.nextElement();
                    ((RadioGroup) ret).addOption(
                            resolveText(subElement, "text"),// the text
                            resolveText(subElement, "value"));// the relative value
                }
            }
            parentsFace = true;         // children are its options

            // an edit box
        } else if (type.equals("editbox")) {
            ret = new EditBox(id, title, text, parentStyle);
            // is this a password?
            if (compElement.getAttribute("type").equals("password")) {
                ((EditBox) ret).setPassword(true);
            }
            // has got a default value?
            if (compElement.hasAttribute("default")) {
                ((EditBox) ret).setDefaultText(resolveText(compElement, "default"));
            }
            // is there a max length?
            if (compElement.hasAttribute("length")) {
                ((EditBox) ret).setMaxLength(Integer.parseInt(compElement.findAttribute("length")));
            }
            // is this editable?
            if (compElement.hasAttribute("editable")) {
                ((EditBox) ret).setEditable(compElement.getAttribute("editable").equals("true"));
            }

            // an emoticon selector
        } else if (type.equals("emoticonselector")) {
            ret = new EmoticonSelector(id, parentStyle);

            // labels and buttons are the same; buttons get a different style
        } else if (type.equals("label") ||
                   type.equals("button") ||
                   type.equals("bluebutton")) {
            ret = new Label(id, text, parentStyle);
            // can this take focus
            ((Label) ret).setFocusable(
                    compElement.getAttribute("canfocus")
                    .equals("true"));
            // it's a single line label
            ((Label) ret).setSingleLine(
                    compElement.getAttribute("singleline")
                    .equals("true"));
            ((Label) ret).setCentered(
                    compElement.getAttribute("center")// must it be centered
                    .equals("true"));

            ((Label) ret).setPrefix(
                    compElement.getAttribute("pre"));// the prefix

            // The style?
            String bkStyle = compElement.getAttribute("style");
            // "button" and "bluebutton" apply their own style, font and focus at the end of this
            // branch. These override any style, fonttype, fontcolor or canfocus attributes.
            if (bkStyle.equals("none")) {
                ((Label) ret).setStyle(10);
            }

            // This bold, small or plain?
            String font = compElement.getAttribute("fonttype");
            int f = 0;
            if (font.equals("bold")) {
                f = 1;
            } else if (font.equals("small")) {
                f = 2;
            }
            ((Label) ret).setFontType(f);

            // was a specific color specified?
            String fcol = compElement.getAttribute("fontcolor");
            // The colour is parsed as a decimal integer, so a hex literal like "0xffffff" throws
            // NumberFormatException.
            if (!("".equals(fcol))) {
                ((Label) ret).setFontColor(Integer.parseInt(fcol));
            }

            // is this opaque?
            ((Label)ret).setOpaque(compElement.getAttribute("transparent").equals("false"));

            // are focus colors to take into account?
            ((Label)ret).setHideFocusColors(compElement.getAttribute("hideFocusColors").equals("true"));

            // is there a position?
            String cpos = compElement.getAttribute("cposx");
            if (!cpos.equals("")) {
                ((Label) ret).setPositionX(Integer.parseInt(cpos));
            }

            // let's decide if this has been
            // a button in the meanwhile
            if (type.equals("button")) {
                ((Label) ret).setStyle(5);
                ((Label) ret).setFocusable(true);
            } else if (type.equals("bluebutton")) {
                ((Label) ret).setStyle(6);
                ((Label) ret).setFontColor(0xffffff);
                ((Label) ret).setFontType(1);
                ((Label) ret).setFocusable(true);
            }
            
            // a panel
        } else if (type.equals("panel")) {
            ret = new ItemContainer(id, parentStyle);
            // are the items to be centered?
            if (compElement.hasAttribute("layout")) {
                String layout = compElement.findAttribute("layout");
                if (layout.equals("center")) {
                    ret.setLayout(2);
                }
            }
            // does this have a special style?
            String bkStyle = compElement.getAttribute("style");
            if (bkStyle.equals("none")) {
                ((ItemContainer) ret).setStyle(10);
            } else if (bkStyle.equals("gradient")) {
                ((ItemContainer) ret).setStyle(9);
            }
            // Is this an inner panel of another panel?
            ((ItemContainer) ret).setInnerPanel(compElement.getAttribute("innerpanel").equals("true"));
            // is it opaque or transparent?
            ((ItemContainer) ret).setOpaque(compElement.getAttribute("transparent").equals("false"));
        
            // An panel with tabs
        } else if (type.equals("multipanel")) {
            ret = new MultiPanel(id, parentStyle, title);
            // are the items to be centered?
            if (compElement.hasAttribute("layout")) {
                String layout = compElement.findAttribute("layout");
                if (layout.equals("center")) {
                    ret.setLayout(2);
                }
            }
            // a picture
        } else if (type.equals("picturebox")) {
            ret = new PictureBox(id, compElement.getAttribute("image"), parentStyle);
            // does this have a border or not
            if (compElement.getAttribute("border").equals("none")) {
                ((PictureBox) ret).setStyle(1);
            }
            
            // a separator
        } else if (type.equals("separator")) {
            ret = new Separator(id, parentStyle);
            
            // a slider
        } else if (type.equals("slider")) {
            ret = new Slider(id, title, parentStyle);
            
            // panel with tabs
        } else if (type.equals("tabcontrol")) {
            ret = new TabControl(id, parentStyle);
            // it can have children
            
            // a progress bar
        } else if (type.equals("progressbar")) {
            ret = new ProgressItem(id, title, parentStyle);
            
            // a panel with a splash screen
        } else if (type.equals("splash")) {
            // could there be a group of icons?
            Vector children = compElement.getChildren();
            boolean icons = children != null &&
                             !children.isEmpty();
            // retrieves the splash
            ret = new LoadingPanel(icons, text, parentStyle);
            String bkStyle = compElement.getAttribute("style");
            if (bkStyle.equals("gradient")) {
                ((ItemContainer) ret).setStyle(9);
            }
            // is there a progress text?
            if (compElement.hasAttribute("progresstext")) {
                ((LoadingPanel) ret).getProgressBar().setText(resolveText(compElement, "progresstext"));
                ((LoadingPanel) ret).setProgressVisible(true);
            }

            // a tab of a multipanel
        } else if (type.equals("multitab")) {
            // let's look for a short title
            String st = title;
            if (compElement.hasAttribute("shorttitle")) {
                st = compElement.findAttribute("shorttitle");
            }
            ret = new MultiTab(id, title, st, parentStyle);
            // what items should be drawn under the tab
        } else if (type.equals("tabpage")) {
            // let's look for a short title
            String st = title;
            if (compElement.hasAttribute("shorttitle")) {
                st = compElement.findAttribute("shorttitle");
            }
            ret = new Panel(id, title, st, parentStyle);
            
        } else if (type.equals("textscroll")) {
            ret = new TextScroll(id, text, parentStyle);
            ((TextScroll) ret).setCentered(
                    compElement.getAttribute("center")// must it be centered
                    .equals("true"));
            
        } else if (type.equals("numberfield")) {
            Vector sDigits = new Vector();
            String digit;
            // digits_0, digits_1 and so on are read until the first missing index. digits_0="2"
            // and digits_1="4" give {2, 4}.
            for (int i = 0; (digit = compElement.findAttribute("digits_" + i)) != null; i++) {
                sDigits.addElement(digit);
            }
            int[] digits = new int[sDigits.size()];
            int j = 0;
            for (Enumeration e = sDigits.elements(); e.hasMoreElements();) {
                digits[j++] = Integer.parseInt((String) e.nextElement());
            }

            String initialContent = compElement.getAttribute("initialcontent");
            ret = new NumberField(id, title, parentStyle, digits, initialContent);
            
        } else if (type.equals("datefield")) {
            Vector sDigits = new Vector();
            String digit;
            for (int i = 0; (digit = compElement.findAttribute("digits_" + i)) != null; i++) {
                sDigits.addElement(digit);
            }
            int[] digits = new int[sDigits.size()];
            int j = 0;
            for (Enumeration e = sDigits.elements(); e.hasMoreElements();) {
                digits[j++] = Integer.parseInt((String) e.nextElement());
            }

            String initialContent = compElement.getAttribute("initialcontent");
            ret = new DateInputField(id, title, parentStyle, initialContent);
        } else if (type.equals("picturelabel")) {
            // "size" must be a decimal number, or parseInt throws.
            int size = Integer.parseInt(compElement.getAttribute("size"));
            ret = new SnapshotItem(id, text, parentStyle, size);
        } else if (type.equals("viewfinderpanel")) {
            // no component is created for this type
            ret = null;
        } else {
            // Unknown component types are reported; the null return will
            // ignore the item
            System.out.println("Unknown component type (" + type + ")" );
        }
        
        // If set in the layout, the item validates its content
        if (ret != null && ret instanceof ListHost) {
            ((ListHost)ret).setActive("true".equals(compElement.getAttribute("validate")));
        }

        // Are there any subcomponent?
        Vector children = compElement.getChildren();
        // All children get the parent's parentStyle, not the style of the item just created.
        // Children of a null result, such as an unknown type, are never built.
        if (ret != null && !parentsFace && children != null) {
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                Item child = createComponent(
                    (XmlElement) e.nextElement(),
                    parentStyle);

                // Null children are skipped. Under a TabControl, Panel children (from "tabpage")
                // become pages and any other child is added as an item.
                if (child != null) {
                    if (child instanceof Panel && ret instanceof TabControl) {
                        ((TabControl) ret).addPage((Panel)child, false);
                    } else {
                        ret.add(child);
                    }
                }
            }
        }
        return ret;
    }
    
   /**
     * Returns the maximal height of the items considering the items' height.
     * @param items
     * @param anchor
     * @return the maximum height
     */
    public final int maxItemHeight(Object[] items, int anchor) {
        // The result is never below the font line height, even for an empty array.
        int maxHeight = getLineHeight(anchor);
        int h;
        for (int i = 0; i < items.length; i++) {
            h = 0;
            Object item = items[i];
            if (item instanceof Drawable) {
                h = ((Drawable)item).getWidth();
            }
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        return maxHeight;
    }
    
    /**
     * Returns the width that is needed to host the whole string on one line
     * including custom images and eventual blank spaces. The height would be
     * that of the font in use if no images.
     * @param items
     * @param anchor
     * @return the calculated width in pixels
     */
    public final int totalItemWidth(Object[] items, int anchor) {
        return totalItemWidthInRange(items, 0, items.length, anchor);
    }
 
    /**
     * Returns the width that is needed to host a range of the items array.
     * @param items
     * @param from the initial position in the array
     * @param to the final position in the array, if it's -1, it is taken as items.length
     * @param anchor
     * @return the sum of the widths
     */
    public final int totalItemWidthInRange(Object[] items, int from, int to, int anchor) {
        // from is inclusive and to is exclusive.
        if (to == -1) {
            to = items.length;
        }
        int w = 0;
        for (int i = from; i < to; i++) {
            w += itemWidth(items[i], anchor);
        }
        return w;
    }
    
    /**
     * Returns the width of a one-line string.
     * @param s
     * @param font
     * @param anchor
     * @return the width in pixels
     */
    public final int textWidth(String s, TextFormat font, int anchor) {
        TextParser converted = new TextParser(s, font);
        Object[] items = converted.toItems(false);
        return totalItemWidth(items, anchor);
    }
    
    /**
     * Renders a list of items on a line starting at the specified position.
     * @param g
     * @param items
     * @param x
     * @param y
     * @param centerX the item is in the center in the x range
     * @param centerY the item is in the center in the y range
     * @param anchor
     * @return the line height
     */
    public final int drawItems(Graphics g, Object[] items, int x, int y, boolean centerX, boolean centerY, int anchor) {
        return drawItemsInRange(g, items, 0, (items == null) ? 0 : items.length, x, y, centerX, centerY, anchor);
    }
    
    /**
     * Renders a set of items on a line starting at a specific point. It lets specify the range of items used.
     * @param g
     * @param items
     * @param from
     * @param to         -1 means items.length
     * @param x
     * @param y
     * @param centerX
     * @param centerY
     * @param anchor
     * @return the line height
     */
    public final int drawItemsInRange(
            Graphics g,
            Object[] items,
            int from,
            int to,
            int x,
            int y,
            boolean centerX,
            boolean centerY,
            int anchor) {
                
        if (to == -1) {
            to = items.length;
        }
        int lineHeight = getLineHeight(anchor);
        if (items == null) {
            return lineHeight;
        }
        
        // If it is to be centered, the position is corrected
        if (centerX) {
            // With centerX, x is the centre of the line, so drawing starts half the line width to
            // its left.
            x -= totalItemWidthInRange(items, from, to, anchor) / 2;
        }
        
        // Draw the items...
        g.setFont(getFont(anchor));
        // Drawing starts with the colour left by the last setColor or by the last Integer item
        // drawn.
        g.setColor(this.textColor);
        int h;
        // Calculate the line height according to the items' height
        for (int i = from; i < to; i++) {
            // First pass: the line height is the largest of the font height and every Drawable in
            // the range, so that items can be aligned in the second pass.
            Object item = items[i];
            if (item instanceof Drawable) {
                h = ((Drawable)item).getWidth();
                if (h > lineHeight) {
                    lineHeight = h;
                }
            }
        }

        for (int i = from; i < to; i++) {
            Object item = items[i];
            if (item instanceof Integer) {
                int textColor = ((Integer)item).intValue();
                // The colour change persists in textColor beyond this call.
                g.setColor(this.textColor = textColor);
            } else if (item instanceof Drawable) {
                h = ((Drawable)item).getWidth();
                // With centerY, y is the vertical centre. Otherwise shorter items are centred in
                // the line below y, so lineHeight 20 and h 14 give y + 3.
                int my = centerY ? y - (h >> 1) : (h == lineHeight ? y : y + (int) ((lineHeight - h) / 2));
                ((Drawable)item).paint(g, x, my, Graphics.TOP | Graphics.LEFT);
                x += ((Drawable)item).getHeight();
            } else if (item instanceof String) {
                h = getLineHeight(anchor);
                int my = centerY ? y - (h >> 1) : (h == lineHeight ? y : y + (int) ((lineHeight - h) / 2));
                int up = 0;
                switch (anchor) {
                    case 1: up = 0; break;
                    case 2: up = 0; break;
                }
                g.drawString((String)item, x, my - up, Graphics.TOP | Graphics.LEFT);
                x += getFont(anchor).stringWidth((String)item);
            }
        }
        return lineHeight;
    }
    
    
    /**
     * Draws a string on the specified graphics context.
     *
     * @param g
     * @param text
     * @param x
     * @param y
     * @param centerX
     * @param centerY not used
     * @param font
     * @return the line height
     */
    public final int drawText(Graphics g, String text, int x, int y, boolean centerX, boolean centerY, TextFormat font) {
        TextParser temp = new TextParser(text, font);
        Object[] items = temp.toItems(false);
        // The centerY argument is ignored, and the text is always measured and drawn with anchor
        // 0.
        return drawItems(g, items, x, y, centerX, false, 0);
    }
    
    /**
     * Draws a single character with the plain font.
     * @param g
     * @param c
     * @param x
     * @param y
     */
    public final int drawChar(Graphics g, char c, int x, int y) {
        int anchor = 0;
        int lineHeight = getLineHeight(anchor);
        g.setFont(getFont(anchor));

        // Uses the colour left by setColor or by the last drawItems call.
        g.setColor(this.textColor);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        return lineHeight;
    }
    
    /**
     * Returns a broken version of the string, so that each line fits in the
     * given row width.
     * @param text
     * @param rowWidth
     * @param font
     * @param anchor
     * @return the list of line to use for the text (including custom code for images)
     */
    public final String[] wrapText(String text, int rowWidth, TextFormat font, int anchor) {
        
        // Null or empty text, or a row width of zero or less, always yields one empty row, never
        // an empty array.
        if (text == null || text.length() == 0 || rowWidth <= 0) {
            return new String[] {""};
        }
        
        // Is this smaller than the row size or have we got newlines?
        int textWidth = textWidth(text, font, anchor);
        // This single-row shortcut uses <=, but the cutting loop below uses <. Text exactly
        // rowWidth wide therefore stays on one row only when it also has no newlines.
        if (textWidth <= rowWidth &&
            text.indexOf('\n') == -1 &&
            text.indexOf('\r') == -1) {
            return new String[] { text };
        }
        
        // Let's start the cut.
        
        String[] ret = null;
        char[] chars = text.toCharArray();
        char c;
        Vector rows = new Vector();

        // if true this is not a code
        boolean text_mode = true;
        // if is a code, this points to the starting '`' char
        int codeStart = -1;
        int lastWhiteSpace = -1;
        int currentStart = -1;
        
        // I have to walk the full text even if I am in a code
        // to count its size in characters.
        for (int i = 0; i < chars.length; i++) {
            c = chars[i];
            
            // Used to toggle the begin and the end of a code.
            if (c == '`') {
                // Backticks open and close inline codes. text_mode is false inside a code, and
                // codeStart holds the index of the last backtick seen. The cutting logic below
                // must never split a code.
                text_mode = !text_mode;
                codeStart = i;
            }
            
            // Here something could be cut.
            if (c == '\n' ||
                c == '\r' ||
                (c == ' ' && i > 0 && chars[i - 1] != '`' && chars[i - 1] != ' ') ||
                i == chars.length - 1) {

                // A row may end here: at a newline, at a space that does not follow a backtick or
                // another space, or at the last character. Rows are built from text, not chars, so
                // rewriting chars below never changes the output text.
                String substring = text.substring(currentStart + 1, i);
                if (i == chars.length - 1 &&
                    textWidth(
                        text.substring(currentStart + 1),
                        font,
                        anchor) < rowWidth) {
                    // The last character was reached and the remainder fits, so the rest becomes
                    // the final row. A trailing newline is excluded from that row and adds an
                    // empty row after it, so "ab\n" gives {"ab", ""}.
                    int min = i + 1;
                    if (c == '\n' || c == '\r') {
                        min = i;
                    }
                    rows.addElement(text.substring(currentStart + 1, min));
                    lastWhiteSpace = i;
                    if (c == '\n' || c == '\r') {
                        rows.addElement("");
                    }
                } else if (textWidth(
                        substring,
                        font,
                        anchor) < rowWidth &&
                        i != chars.length - 1) {
                    // this must go on with the next one
                    if (c == '\n') {
                        // For a "\r\n" pair, the '\n' is rewritten to '\r' so it adds no second
                        // row. A third newline then sees '\r' before it and adds an empty row.
                        // "\n\r" is handled the same way below.
                        if (i != 0 && chars[i - 1] == '\r') {
                            chars[i] = '\r';
                        } else {
                            rows.addElement(
                                    text.substring(
                                    currentStart + 1,
                                    i));
                        }
                        currentStart = i;
                    } else if (c == '\r') {
                        if (i != 0 && chars[i - 1] == '\n') {
                            chars[i] = '\n';
                        } else {
                            rows.addElement(
                                    text.substring(
                                    currentStart + 1,
                                    i));
                        }
                        currentStart = i;
                    }
                    lastWhiteSpace = i;
                    continue;
                } else {
                    // this must be cut at the last white space
                    // which was before the beginning of the first word
                    // larger than the row
                    if (currentStart == lastWhiteSpace) {
                        // this has not moved, cut here
                        int min_i = i;
                        // No break point was passed since the row start, so a cut is searched
                        // backwards from i. The first prefix that fits wins, and the scan jumps to
                        // the start of any code it steps into.
                        for (int j = min_i; j >= (currentStart + 1); j--) {
                            if (chars[j] == '`') {
                                int ff = codeStart;
                                codeStart = text.lastIndexOf(
                                        '`',
                                        j - 1);
                                // A code that starts exactly at the row start is not cut in front
                                // of. The row start moves to min_i instead.
                                if (text_mode && codeStart == (currentStart + 1)) {
                                    // don't cut the code at its beginning
                                    codeStart = ff;
                                    i = min_i;
                                    currentStart = min_i - 1;
                                    lastWhiteSpace = i - 1;
                                    break;
                                }
                                text_mode = !text_mode;
                            }
                            // inside a code, go back to its beginning
                            if (!text_mode) {
                                // Inside a code, the candidate cut moves to the code's opening
                                // backtick.
                                j = codeStart;
                            }
                            substring = text.substring(
                                    currentStart + 1,
                                    j);

                            if (textWidth(
                                    substring,
                                    font,
                                    anchor) < rowWidth) {
                                rows.addElement(
                                        text.substring(
                                        currentStart + 1,
                                        j));
                                
                                currentStart = j - 1;
                                lastWhiteSpace = j - 1;
                                i = j - 1;
                                // the new start is a text
                                text_mode = true;
                                // so this points to the code potentially begun before
                                codeStart = text.lastIndexOf('`', j - 1);
                                break;
                            }
                        }
                    } else {
                        // The row ends at the last break point. That space is dropped, because the
                        // next row starts one character after it.
                        rows.addElement(
                                text.substring(
                                currentStart + 1,
                                lastWhiteSpace));
                        currentStart = lastWhiteSpace;
                        // The loop's i++ resumes scanning just after the cut, so the words after
                        // it are measured again for the new row.
                        i = lastWhiteSpace;
                    }
                }
            }
        }
        ret = new String[rows.size()];
        rows.copyInto(ret);
        return ret;
    }    
    
    public static Image asImage(Image img) {
        return img;
    }
    
    /**
     * Saves the specified data to the record store using the prefix passed
     * (recordStoreName). If the data doesn't fit within the same record
     * store, further stores named recordStoreName_n are created. Any stores
     * previously saved with this prefix are deleted first.
     * @param data
     * @param recordStoreName
     * @return true if all data is saved
     */
    public final boolean saveRecords(String recordStoreName, byte[] data) {
        // Stores left over from an earlier save under this prefix are removed first. Otherwise
        // loadRecords would append their stale numbered parts.
        deleteRecords(recordStoreName);
        RecordStore rs = null;
        try {
            int storeNumber = 1;
            int offset = 0;
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // Data is split over stores named name, name_1, name_2, and so on, each holding one
            // record that fills its free space less 8 bytes of record overhead. For 10000 bytes
            // with 4008 free in each store, that is 4000, 4000 and 2000 bytes.
            while (data.length - offset > rs.getSizeAvailable() - 8) {
                int toSave = rs.getSizeAvailable() - 8;
                // A store reporting fewer than 8 free bytes ends the save with false. Chunks
                // already written stay in their stores.
                if (toSave < 0) {
                    throw new RecordStoreException("Size < 8");
                }
                rs.addRecord(data, offset, toSave);
                offset += toSave;
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(recordStoreName + "_" + (storeNumber++), true);
            }
            // The last, or only, chunk goes into the store opened last. The loop keeps at most one
            // store open at a time.
            rs.addRecord(data, offset, data.length - offset);
        } catch (RecordStoreException rse) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return true;
    }

    /**
     * Checks whether the record store with the given name exists.
     */
    private static boolean recordStoreExists(String name) {
        // Open the record store.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            // If successfully opened, close it.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
        return true;
    }
    
    /**
     * Deletes all record stores starting with the specified prefix.
     * @param recordStoreName
     */
    public final void deleteRecords(String recordStoreName) {
        // Delete files created till a number is found not to be used.
        try {
            RecordStore.deleteRecordStore(recordStoreName);
            int numRecords = 1;
            // Numbered stores are deleted from _1 upward, stopping at the first missing number.
            // Stores after a gap in the numbering are kept.
            while (recordStoreExists(recordStoreName + "_" + numRecords)) {
                RecordStore.deleteRecordStore(recordStoreName + "_" + (numRecords++));
            }
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Loads the data previously saved to the specified record store.
     * @param recordStoreName
     * @return the data represented in the string (no matter if in multiple records stores)
     */
    public final byte[] loadRecords(String recordStoreName) {
        byte[][] ret = new byte[10][];// will most likely be small
        int rr = 0;
        int recordNumber = 1;
        int len = 0;// the total length
        RecordStore rs = null;
        // puts all together reading all the data of the record store with a
        // certain prefix; further stores are suffixed with
        // "_" and a progressive number, e.g., engine_state,
        // engine_state_1, engine_state_2
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // takes the first one and then tries with the other stores
            // if any
            if (re.hasNextElement()) {
                // Only the first record of each store is read, which matches saveRecords writing
                // exactly one record per store.
                ret[rr++] = rs.getRecord(re.nextRecordId());
                len += ret[rr - 1].length;
            }
            // Numbered stores are chained until the first missing number, in the same order
            // saveRecords wrote them.
            while (recordStoreExists(recordStoreName + "_" + recordNumber)) {
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(recordStoreName + "_" + (recordNumber++), false);
                re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    if (rr == ret.length) {
                        byte[][] grown = new byte[rr * 2][];
                        System.arraycopy(ret, 0, grown, 0, rr);
                        ret = grown;
                    }
                    ret[rr++] = rs.getRecord(re.nextRecordId());
                    len += ret[rr - 1].length;
                }
            }
        } catch (RecordStoreException rse) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        // put all together
        if (rr < 2) {
            // There's only one.
            return ret[0];
        }
        // Reached only with two or more pieces. With fewer, ret[0] was returned as is: null when
        // the base store is missing or empty, or else the single record uncopied.
        byte[] result = new byte[len];
        for (int i = 0, pos = 0; i < rr; i++) {
            System.arraycopy(ret[i], 0, result, pos, ret[i].length);
            pos += ret[i].length;
        }
        return result;
    }
    
    /**
     * Returns the size in bytes available for storing records, as reported
     * by a temporary record store.
     * @return -1 if unknown
     */
    public static int probeStorageSize() {
        try {
            // A store actually named "temp_test" is opened and then deleted as well.
            RecordStore rsTest = RecordStore.openRecordStore("temp_test", true);
            int rsSize;
            rsSize = rsTest.getSizeAvailable();
            rsTest.closeRecordStore();
            RecordStore.deleteRecordStore("temp_test");
            return rsSize;
        } catch (RecordStoreException rse) {
            return -1;
        }
    }
    
    /**
     * Deletes all record stores.
     */
    public static void deleteAllRecordStores() {
        String[] rs = null;
        // listRecordStores returns null when the MIDlet owns no stores. A store that fails to
        // delete is skipped and the rest are still attempted.
        if ((rs = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < rs.length; i++) {
                try {
                    RecordStore.deleteRecordStore(rs[i]);
                } catch (RecordStoreException rse) {
                }
            }
        }
    }

    /**
     * Sets the colour for the next drawItems or drawChar. An Integer item drawn later replaces it.
     */
    public final void setColor(int color) {
        this.textColor = color;
    }
}
