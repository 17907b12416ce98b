package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import unnamed.AppCanvas;
import unnamed.CheckBoxItem;
import unnamed.DropDown;
import unnamed.UiComponent;
import unnamed.Drawable;
import unnamed.UiEventListener;
import unnamed.Refreshable;
import unnamed.DateField;
import unnamed.LabeledTextField;
import unnamed.EmoticonPicker;
import unnamed.ImageItem;
import unnamed.TextItem;
import unnamed.TabPanel;
import unnamed.TitledForm;
import unnamed.DigitEntryField;
import unnamed.BaseAdView;
import unnamed.ChangeableItem;
import unnamed.ImageItem2;
import unnamed.TextFieldItem;
import unnamed.RadioGroup;
import unnamed.RatingItem;
import unnamed.ScrollArea;
import unnamed.StripedBackground;
import unnamed.LevelSlider;
import unnamed.LoadingPanel;
import unnamed.StatusPanel;
import unnamed.ImageSprite;
import unnamed.TabBar2;
import unnamed.TabItem;
import unnamed.CallsForm;
import unnamed.ListHost;
import unnamed.PlatformDetector;
import unnamed.JpegEncoder;
import unnamed.TextUtils;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 *
 * <p>This class loads all the Resources for the UI, such as Strings, Layout,
 * and Images</p>
 *
 *
 */
public final class UiTheme {
    /**
     * Color palettes, indexed by the current theme mode
     */
    public static final int[] bluePalette = {0xb8e6f7, 0xf76eb3, 0xb7d26f,
        0xc46ef7, 0xf7726e, 0xffc871, 0x595959};
    public static final int[] whitePalette = {0xffffff, 0xffffff, 0xffffff,
        0xffffff, 0xffffff, 0xffffff, 0xffffff};
    public static final int[] defaultPalette = {0x72d2f7, 0xf76eb3, 0xb7d26f,
        0xc46ef7, 0xf7726e, 0xffc871, 0x595959};
    public static final int[] softPalette = {0xdef1f7, 0xf9bbda, 0xd6e5ae,
        0xddb6f4, 0xf5b3b1, 0xf7dcb1, 0xc0c0c0};
    public static final int[] darkPalette = {0x60b0cf, 0xcf6098, 0x9ab161,
        0xa560cf, 0xcf6360, 0xffb43e, 0x4c4c4c};
    public static final int[] deepPalette = {0x30b5f2, 0xf2318c, 0x9cc93b,
        0xb02ef2, 0xf23a2e, 0xffb531, 0x484848};
    public static final int[] classicPalette = {0x72d2f7, 0xf76eb3, 0xb7d26f,
        0xc46ef7, 0xf7726e, 0xffc871, 0x595959};
    public static final int[] nightPalette = {0x03a2ef, 0xef036f, 0x8ac318,
        0xa203ef, 0xef1503, 0xffa905, 0x3d3d3d};
    public static final int[] altPalette = {0xb8e6f7, 0xf9bbda, 0xd6e5ae,
        0xddb6f4, 0xf5b3b1, 0xf7dcb1, 0xc0c0c0};
    /**
     * Font objects used for drawing text
     */
    private Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
    /**
     * Font metrics for correct text rendering
     * 
     */
    private int baseOffset, baseHeight, boldHeight, smallHeight;
    private int boldOffset, smallOffset;
    /**
     * Used to track font metric requirements acros multiple invocations
     */
    private final int[] fontState = {0, 0, 0};
    /**
     * Current theme mode, default = 0
     */
    private int mode;
    /**
     * Default text color
     */
    private int textColor;
    /**
     * Cache for all images used on the GUI
     */
    private Hashtable imageCache;
    /**
     * XML element containing the layout definition
     */
    private XmlElement layoutDoc;
    /**
     * Strings loaded in memory, by key
     */
    private final Hashtable strings = new Hashtable();
    /**
     * List of all the refresh-able listeners
     */
    private final Vector listeners;
    public static Object[] defaultLayout;
    public static int[] metrics = new int[4];
    private Object lastValue;
    private static final UiTheme instance = new UiTheme();

    private UiTheme() {
        this.baseHeight = baseFont.getHeight();
        this.boldHeight = boldFont.getHeight();
        this.smallHeight = smallFont.getHeight();
        listeners = new Vector();
        if (defaultLayout == null) {
            MarkupParser parser = new MarkupParser("...", null);
            defaultLayout = parser.parseAll(false);
            metrics[0] = totalWidth(defaultLayout, 0);
            metrics[1] = totalWidth(defaultLayout, 1);
            metrics[2] = totalWidth(defaultLayout, 2);
            metrics[3] = totalWidth(defaultLayout, 3);
        }
    }

    /**
     * Get instance of the singleton
     * @return the theme object
     */
    public static UiTheme getInstance() {
        return instance;
    }

    /**
     * Add a listener to be notified in case of a mode change
     * @param listener Refrshable listener
     */
    public final void addListener(final Refreshable listener) {
        listeners.addElement(listener);
    }

    /**
     * Compute the width of the drawable generic object
     * @param item Drawable object
     * @param font Font used on the item
     * @return Meased width
     */
    public final int measureWidth(final Object item, final int font) {
        if (item instanceof Drawable) {
            return ((Drawable) item).getWidth();
        }
        if (item instanceof Integer) {
            return 0;
        }
        if (item instanceof String) {
            switch (font) {
                case 0:
                    return baseFont.stringWidth((String) item);
                case 1:
                    return boldFont.stringWidth((String) item);
                case 2:
                    return smallFont.stringWidth((String) item);
                case 3:
                    return underlinedFont.stringWidth((String) item);
            }
        }
        return 0;
    }

    /**
     * Load layout definition and resources for the GUI
     */
    public final void init() {
        if (!loadImages()) {
            return;
        }
        InputStream input = null;
        try {
            input = getClass().getResourceAsStream("/layout.xml");
            layoutDoc = XmlParser.parse(new InputStreamReader(input));
        } finally {
            TextUtils.closeQuietly(input);
        }
        // initialize fonts
        int scale = 0;
        switch (MessengerController2.getCore().getFontSize()) {
            case 1:
                scale = Font.SIZE_SMALL;
                break;
            case 2:
                scale = Font.SIZE_MEDIUM;
                break;
            case 3:
                scale = Font.SIZE_LARGE;
                break;
        }
        this.baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                scale);
        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                scale);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontState[0] = fontState[1] = fontState[2] = 0;
        measureFonts(true);
    }

    /**
     * Load images from resource
     * @return False if the image archive is missing or has a wrong format, true otherwise
     */
    private boolean loadImages() {
        imageCache = new Hashtable();
        InputStream input = null;
        try {
            input = AppMIDlet.getInstance().getClass().getResourceAsStream(
                    "/images.bin");
            if (input == null) {
                return false;
            }
            // check file format
            DataInputStream dataInput = new DataInputStream(input);
            String format = dataInput.readUTF();
            if (format.compareTo("IBIB") != 0) {
                return false;
            }
            // skip unused header value
            dataInput.readUnsignedShort();
            // read number of records
            int count = dataInput.readUnsignedShort();
            // extract each image
            for (int ctr = 0; ctr < count; ctr++) {
                // read header
                String imageName = dataInput.readUTF();
                int imageLength = dataInput.readInt();
                byte[] imageData = new byte[imageLength];
                // read image data
                int offset = 0;
                while (imageLength > 0) {
                    int read = dataInput.read(imageData, offset, imageLength);
                    imageLength -= read;
                    offset += read;
                }
                Image image = Image.createImage(imageData, 0, imageData.length);
                imageCache.put(imageName, image);
            }
        } catch (IOException ioe) {
            // images read so far stay in the cache
        } finally {
            TextUtils.closeQuietly(input);
        }
        return true;
    }

    /**
     * Check if the current font used is big font
     * @return True if big font is loaded, false otherwise
     */
    public final boolean isBigFont() {
        return baseFont != null && baseFont.getSize() == Font.SIZE_LARGE;
    }

    /**
     * Load strings specified from jar
     * @param file Name of file to load
     * @param archive True if the file is in archive zip file, fale if it's in the classpath
     * @return True if file is loaded successfully, false otherwise
     */
    public final boolean loadStrings(final String file, final boolean archive) {
        InputStream input = null;
        boolean success = false;
        if (archive) {
            byte[] buffer = Account.loadChunks(file);
            if (buffer != null) {
                input = new ByteArrayInputStream(buffer);
            }
        } else {
            input = getClass().getResourceAsStream("/" + file);
        }
        try {
            if (input != null) {
                parseProperties(input, strings);
                success = true;
            }
        } catch (IOException ioe) {
            success = false;
        } finally {
            TextUtils.closeQuietly(input);
        }
        return success;
    }

    /**
     * Discard memory used by the layout definition
     */
    public final void releaseLayout() {
        layoutDoc = null;
    }

    /**
     * Resolve text for the attribute, search for any name delimited by %
     * and replace it with the value from the strings
     * @param item XmlElement containing the passed attribute
     * @param atribute Name of attribute whose value we should resolve
     * @return Resolved value of the attribute
     */
    public final String resolveText(final XmlElement item,
            final String atribute) {

        String text = item.getAttributeOrEmpty(atribute);
        if (strings != null) {
            int position = 0;
            while (position < text.length()) {
                int start = text.indexOf("%TXT_", position);
                if (start < 0) {
                    break;
                }
                int end = text.indexOf('%', start + 4);
                if (end <= 0) {
                    break;
                }
                // replace label
                String label = text.substring(start, end + 1);
                String translation = (String) strings.get(label);
                if (translation == null) {
                    translation = text.substring(start + 1, end);
                }
                text = text.substring(0, start) + translation
                        + text.substring(end + 1);
                position = start + translation.length();
            }
        }
        return text;
    }

    /**
     * Get the current locale
     * @return Current locale
     */
    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() <= 2) {
            locale = "en_GB";
        }
        return locale.replace('-', '_');
    }

    /**
     * Get a string from the cache with a default
     * @param key String id
     * @param defaultValue default string value
     * @return the value of the string whose id is key, defaultValue if the string value is not found
     */
    public final String getString(final String key, final String defaultValue) {
        String text = (String) strings.get(key);
        return (text != null) ? text : defaultValue;
    }

    /**
     * Get a string from the cache with the default key
     * @param key The key string value
     * @return The value of the string whose id is key, the defaultValue is the same as the key which means it returns the key
     */
    public final String getTextOrKey(final String key) {
        return getString(key, key);
    }

    /**
     * Get appropriate font height based on the font passed
     * @param font Index of the font to use
     * @return Font height to use
     */
    public final int getLineHeight(final int font) {
        switch (font) {
            case 0:
                return this.baseHeight;
            case 1:
                return this.boldHeight;
            case 2:
                return this.smallHeight;
        }
        return this.baseHeight;
    }

    /**
     * Get appropriate font based on the font passed
     * @param font Index of the font to use
     * @return Font to use
     */
    public final Font getFont(final int font) {
        switch (font) {
            case 0:
                return baseFont;
            case 1:
                return boldFont;
            case 2:
                return smallFont;
            case 3:
                return underlinedFont;
        }
        return baseFont;
    }

    /**
     * Load properties from the input stream in property file format
     * @param input Input stream used to load data
     * @param table Resulting Hashtable
     * @throws IOException Thrown thuring IO operations
     */
    private static void parseProperties(final InputStream input,
            final Hashtable table) throws IOException {

        final String[] encodings = {"UTF-8", "utf-8", "UTF8", "utf8"};
        InputStreamReader reader = null;
        try {
            // Try to construct UTF-8 InputStreamReader using various
            // encoding strings that widely used by different Java implementations
            for (int index = 0; index < encodings.length; index++) {
                try {
                    reader = new InputStreamReader(input, encodings[index]);
                    break;
                } catch (UnsupportedEncodingException uee) {
                }
            }
            if (reader == null) {
                // In case of all attempts to construct InputStreamReader
                // with UTF-8 encoding had failed we just creating reader
                // that will use default encoding.
                reader = new InputStreamReader(input);
            }
            StringBuffer buffer = new StringBuffer();
            int code;
            do {
                code = reader.read();
                if (code != '\n' && code != '\r' && code != -1) {
                    buffer.append((char) code);
                } else {
                    String line = buffer.toString();
                    int pos = line.indexOf('=');
                    if (pos >= 0) {
                        String key = line.substring(0, pos);
                        String value = line.substring(pos + 1);
                        table.put(key.trim(), value.trim());
                    }
                    buffer.delete(0, buffer.length());
                }
            } while (code != -1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Clear images from the in-memory cache
     */
    public final void clearImages() {
        imageCache.clear();
    }

    /**
     * Get image with the passed name
     * @param name Name of the image to load
     * @return Image if found. null otherwise
     */
    public final Image getImage(final String name) {
        Image image = null;
        if (name.startsWith("/")) {
            // absolute path specified
            try {
                image = Image.createImage(name + (name.endsWith(".png") ? "" : ".png"));
            } catch (IOException ioe) {
            }
        } else {
            image = (Image) imageCache.get(name);
        }
        return image;
    }

    /**
     * Tile the image horizontally given the x, y, width of the rectangle to fill in
     * @param image Image to use to fill
     * @param x Start x
     * @param y Start y
     * @param width Width
     * @param graphics Graphcis context
     */
    public static void tileHorizontally(final Image image, final int x,
            final int y, final int width, final Graphics graphics) {
        final int oldClipX = graphics.getClipX();
        final int oldClipY = graphics.getClipY();
        final int oldClipWidth = graphics.getClipWidth();
        final int oldClipHeight = graphics.getClipHeight();
        graphics.clipRect(x, oldClipY, width, oldClipHeight);
        for (int nx = x; nx < x + width + image.getWidth(); nx += image.getWidth()) {
            graphics.drawImage(image, nx, y, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Tile the image vertically given the x, y, height of the rectangle to fill in
     * @param image Image to use to fill
     * @param x Start x
     * @param y Start y
     * @param height Height
     * @param graphics Graphics context
     */
    public static void tileVertically(final Image image, final int x,
            final int y, final int height, final Graphics graphics) {
        final int oldClipX = graphics.getClipX();
        final int oldClipY = graphics.getClipY();
        final int oldClipWidth = graphics.getClipWidth();
        final int oldClipHeight = graphics.getClipHeight();
        graphics.clipRect(oldClipX, y, oldClipWidth, height);
        for (int ny = y; ny < y + height + image.getHeight(); ny += image.getHeight()) {
            graphics.drawImage(image, x, ny, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Create an image with the specified width and height and fill with a gradient of colors
     * @param width Width of the image
     * @param height Height of the image
     * @param topColor Start color
     * @param bottomColor End color
     * @return Generated image containing the gradient info
     */
    public static Image createGradientImage(final int width, final int height,
            final int topColor, final int bottomColor) {
        return createGradientImage(width, height, topColor, bottomColor, -1);
    }

    /**
     * Create an image with the specified width and height and fill with a gradient of colors
     * @param width Width of the image
     * @param height Height of the image
     * @param topColor Start color
     * @param bottomColor End color
     * @param borderColor Border color
     * @return Generated image containing the gradient info
     */
    public static Image createGradientImage(int width, final int height,
            final int topColor, final int bottomColor, final int borderColor) {
        width = (width > 0) ? width : 1;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        drawGradientLines(graphics, 0, 0, width, height, topColor, bottomColor, borderColor);
        return image;
    }

    /**
     * Draw a gradient given the x, y, width and height
     * @param graphics Graphics context
     * @param x Start x
     * @param y Start y
     * @param width Width to fill in
     * @param height Height to fill in
     * @param topColor Start color
     * @param bottomColor End color
     */
    public static void drawGradient(final Graphics graphics, final int x,
            final int y, final int width, final int height,
            final int topColor, final int bottomColor) {
        drawGradientLines(graphics, x, y, width, height, topColor, bottomColor, -1);
    }

    /**
     * Draw a border and fill it with a gradient of colors
     * @param graphics Graphics context
     * @param x Start x
     * @param y Start y Base
     * @param width Width to fill in
     * @param height height to fill in
     * @param topColor Start color
     * @param bottomColor End color
     * @param borderColor Border color
     */
    private static void drawGradientLines(final Graphics graphics,
            final int x, final int y, final int width, final int height,
            final int topColor, final int bottomColor, final int borderColor) {
        if (height == 0) {
            return;
        }

        // split start (top) color
        int srRed = (topColor & 0x00ff0000);
        int srGreen = (topColor & 0x0000ff00) << 8;
        int srBlue = (topColor & 0x000000ff) << 16;
        // split end (bottom) color
        int endRed = (bottomColor & 0x00ff0000);
        int endGreen = (bottomColor & 0x0000ff00) << 8;
        int endBlue = (bottomColor & 0x000000ff) << 16;
        int stepRed = (endRed - srRed) / height;
        int stepGreen = (endGreen - srGreen) / height;
        int stepBlue = (endBlue - srBlue) / height;
        int rectX = 0;
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            graphics.drawLine(x, y, x + width, y);
            rectX++;
        }
        for (int term = rectX; term < height; term++) {
            graphics.setColor(
                    srRed >> 16, srGreen >> 16, srBlue >> 16);
            int yTerm = y + term;
            if (yTerm >= 0) {
                graphics.drawLine(x, y + term, x + width, y + term);
            }
            srRed += stepRed;
            srGreen += stepGreen;
            srBlue += stepBlue;
        }
    }

    /**
     * Locate an XML element by the id
     * @param id Id of the node
     * @param node Parent XML element, the layout definition if null
     * @return The located XML element
     */
    public final XmlElement findNodeById(final String id,
            XmlElement node) {
        if (node == null) {
            node = layoutDoc;
        }
        String value = node.getAttributeOrEmpty("id");
        if (value.equals(id)) {
            return node;
        }
        Vector children = node.getChildren();
        if (children != null) {
            Enumeration items = children.elements();
            while (items.hasMoreElements()) {
                XmlElement element = (XmlElement) items.nextElement();
                element = findNodeById(id, element);
                if (element != null) {
                    return element;
                }
            }

        }
        return null;
    }

    /**
     * Create a visual component based on the template description
     * @param descriptor XmlElement relating to the current visual component
     * @param listener Event listener
     * @return Current visual Component
     */
    public final UiComponent createComponent(final XmlElement descriptor,
            final UiEventListener listener) {

        UiComponent item = null;
        boolean childrenDoneCreated = false;
        String name = descriptor.getTagName();
        String itemId = descriptor.getAttributeOrEmpty("id");
        String title = resolveText(descriptor, "title");
        String text = resolveText(descriptor, "text");
        boolean visible = !"false".equals(
                descriptor.getAttributeOrEmpty("visibility"));

        /**
         * Perform a rudimentary replacement of </br> codes set in the layout though the use of `n`
         */
        int position = 0;
        while ((position = text.indexOf("`n`")) >= 0) {
            text = text.substring(0, position) + "\n"
                    + text.substring(position + 3);
        }
        // create corresponding visual item
        if (name.equals("chatline")) {
            TextItem label;
            item = label = new TextItem(itemId, text, listener,
                    TextStyle.CHAT_LINE);
            label.setPrefix(
                    descriptor.getAttributeOrEmpty("pre"));
        } else if (name.equals("checkbox")) {
            CheckBoxItem checkBox = new CheckBoxItem(itemId, text, listener);
            if (descriptor.hasAttribute("info")) {
                checkBox.setInfo(
                        resolveText(descriptor, "info"));
            }
            String titleFontColor = descriptor.getAttributeOrEmpty(
                    "titlefontcolor");
            if (TextUtils.isNotEmpty(titleFontColor)) {
                checkBox.setTitleFontColor(
                        Integer.parseInt(titleFontColor));
            }
            String titleShadowColor = descriptor.getAttributeOrEmpty(
                    "titleshadowcolor");
            if (TextUtils.isNotEmpty(titleShadowColor)) {
                checkBox.setTitleShadowColor(
                        Integer.parseInt(titleShadowColor));
            }
            item = checkBox;
        } else if (name.equals("combobox")) {
            Vector nodes = descriptor.getChildren();
            String[] options = null;
            if (nodes != null) {
                options = new String[nodes.size()];
                int index = 0;
                Enumeration items = nodes.elements();
                while (items.hasMoreElements()) {
                    XmlElement node = (XmlElement) items.nextElement();
                    options[index++] = resolveText(node, "text");
                }
            }
            DropDown dropDown = new DropDown(itemId, title, options, listener);
            String titleFontColor = descriptor.getAttributeOrEmpty(
                    "titlefontcolor");
            if (TextUtils.isNotEmpty(titleFontColor)) {
                dropDown.setTitleFontColor(
                        Integer.parseInt(titleFontColor));
            }
            String titleShadowColor = descriptor.getAttributeOrEmpty(
                    "titleshadowcolor");
            if (TextUtils.isNotEmpty(titleShadowColor)) {
                dropDown.setTitleShadowColor(
                        Integer.parseInt(titleShadowColor));
            }
            item = dropDown;
            childrenDoneCreated = true;
        } else if (name.equals("radiobutton")) {
            Vector nodes = descriptor.getChildren();
            RadioGroup group = new RadioGroup(itemId, title, listener);
            String titleFontColor = descriptor.getAttributeOrEmpty(
                    "titlefontcolor");
            if (TextUtils.isNotEmpty(titleFontColor)) {
                group.setTitleFontColor(
                        Integer.parseInt(titleFontColor));
            }
            String titleShadowColor = descriptor.getAttributeOrEmpty(
                    "titleshadowcolor");
            if (TextUtils.isNotEmpty(titleShadowColor)) {
                group.setTitleShadowColor(
                        Integer.parseInt(titleShadowColor));
            }
            if (nodes != null) {
                Enumeration nodesEnum = nodes.elements();
                while (nodesEnum.hasMoreElements()) {
                    XmlElement node = (XmlElement) nodesEnum.nextElement();
                    group.addOption(resolveText(node, "text"),
                            resolveText(node, "value"));
                }
            }
            item = group;
            childrenDoneCreated = true;
        } else if (name.equals("editbox")) {
            LabeledTextField field = new LabeledTextField(itemId, title, text,
                    listener);
            if (descriptor.getAttributeOrEmpty("type").equals("password")) {
                field.setPassword(true);
            }
            String titleFontColor = descriptor.getAttributeOrEmpty(
                    "titlefontcolor");
            if (TextUtils.isNotEmpty(titleFontColor)) {
                field.setTitleFontColor(
                        Integer.parseInt(titleFontColor));
            }
            String titleShadowColor = descriptor.getAttributeOrEmpty(
                    "titleshadowcolor");
            if (TextUtils.isNotEmpty(titleShadowColor)) {
                field.setTitleShadowColor(
                        Integer.parseInt(titleShadowColor));
            }
            if (descriptor.hasAttribute("default")) {
                field.setDefaultText(
                        resolveText(descriptor, "default"));
            }
            if (descriptor.hasAttribute("length")
                    && MessengerController2.getCore().isInputLengthLimited()) {
                field.setMaxLength(
                        Integer.parseInt(descriptor.getAttribute("length")));
            }
            if (descriptor.hasAttribute("editable")) {
                field.setEditable(
                        descriptor.getAttributeOrEmpty("editable").equals("true"));
            }
            if (descriptor.hasAttribute("constraints")) {
                String constraints = descriptor.getAttributeOrEmpty(
                        "constraints");
                // TextField.NUMERIC and TextField.PHONENUMBER
                if ("NUMERIC".equals(constraints)) {
                    field.setConstraints(2);
                } else {
                    if ("PHONENUMBER".equals(constraints)) {
                        field.setConstraints(3);
                    }
                }
            }
            item = field;
        } else if (name.equals("emoticonselector")) {
            item = new EmoticonPicker(itemId, listener);
        } else if (name.equals("label") || name.equals("button")
                || name.equals("bluebutton")) {
            TextItem label;
            item = label = new TextItem(itemId, text, listener);
            label.setFocusable("true".equals(
                    descriptor.getAttributeOrEmpty("canfocus")));
            label.setSingleLine(
                    descriptor.getAttributeOrEmpty("singleline").equals("true"));
            label.setCentered(
                    descriptor.getAttributeOrEmpty("center").equals("true"));
            label.setPrefix(
                    descriptor.getAttributeOrEmpty("pre"));
            String shadowColor = descriptor.getAttributeOrEmpty("shadowcolor");
            if (TextUtils.isNotEmpty(shadowColor)) {
                label.setShadowColor(
                        Integer.parseInt(shadowColor));
            }
            String style = descriptor.getAttributeOrEmpty("style");
            if (style.equals("none")) {
                label.setBackgroundStyle(11);
            }
            String fontType = descriptor.getAttributeOrEmpty("fonttype");
            int font = 0;
            if (fontType.equals("bold")) {
                font = 1;
            } else {
                if (fontType.equals("small")) {
                    font = 2;
                }
            }
            label.setFontIndex(font);
            String fontColor = descriptor.getAttributeOrEmpty("fontcolor");
            if (TextUtils.isNotEmpty(fontColor)) {
                label.setFontColor(Integer.parseInt(fontColor));
            }
            label.setOpaque(
                    descriptor.getAttributeOrEmpty("transparent").equals("false"));
            label.setHideFocusColors(
                    descriptor.getAttributeOrEmpty("hideFocusColors").equals("true"));
            String cposx = descriptor.getAttributeOrEmpty("cposx");
            if (!cposx.equals("")) {
                label.setContentPosX(
                        Integer.parseInt(cposx));
            }
            if (name.equals("button")) {
                label.setBackgroundStyle(5);
                label.setFocusable(true);
            } else if (name.equals("bluebutton")) {
                label.setBackgroundStyle(6);
                label.setFontColor(0xffffff);
                label.setFontIndex(1);
                label.setFocusable(true);
            }
        } else if (name.equals("panel")) {
            BaseAdView panel = new BaseAdView(itemId, listener);
            String layout;
            if (descriptor.hasAttribute("layout") && (layout =
                    descriptor.getAttribute("layout")).equals("center")) {
                panel.setAlignment(2);
            }
            String style = descriptor.getAttributeOrEmpty("style");
            if (style.equals("none")) {
                panel.setBackgroundStyle(11);
            } else {
                if (style.equals("gradient")) {
                    panel.setBackgroundStyle(9);
                }
            }
            panel.setInnerPanel(
                    descriptor.getAttributeOrEmpty("innerpanel").equals("true"));
            panel.setOpaque(
                    descriptor.getAttributeOrEmpty("transparent").equals("false"));
            item = panel;
        } else if (name.equals("multipanel")) {
            TitledForm panel;
            item = panel = new TitledForm(itemId, listener, title);
            String layout;
            if (descriptor.hasAttribute("layout") && (layout =
                    descriptor.getAttribute("layout")).equals("center")) {
                panel.setAlignment(2);
            }
        } else if (name.equals("picturebox")) {
            ImageItem2 item2 = new ImageItem2(itemId,
                    descriptor.getAttributeOrEmpty("image"), listener);
            if (descriptor.getAttributeOrEmpty("border").equals("none")) {
                item2.setBackgroundStyle(1);
            }
            item = item2;
        } else if (name.equals("separator")) {
            StripedBackground separator = new StripedBackground(itemId, listener);
            item = separator;
        } else if (name.equals("slider")) {
            LevelSlider slider = new LevelSlider(itemId, title, listener);
            item = slider;
        } else if (name.equals("tabcontrol")) {
            item = new TabBar2(itemId, listener);
        } else if (name.equals("progressbar")) {
            TextFieldItem bar = new TextFieldItem(itemId, title, listener);
            item = bar;
        } else if (name.equals("splash")) {
            boolean indeterminate = false;
            Vector subItems = descriptor.getChildren();
            if (subItems != null && !subItems.isEmpty()) {
                indeterminate = true;
            }
            StatusPanel progress = new StatusPanel(text, indeterminate, listener);
            String style = descriptor.getAttributeOrEmpty("style");
            if (style.equals("gradient")) {
                progress.setBackgroundStyle(9);
            }
            if (descriptor.hasAttribute("text")) {
                progress.setText(resolveText(descriptor, "text"));
            }
            if (descriptor.hasAttribute("progresstext")) {
                progress.getProgressBar().setText(resolveText(descriptor,
                        "progresstext"));
                progress.showProgress(true);
            }
            item = progress;
        } else if (name.equals("multitab")) {
            String shortTitle = title;
            if (descriptor.hasAttribute("shorttitle")) {
                shortTitle = descriptor.getAttribute("shorttitle");
            }
            TabPanel tabpanel = new TabPanel(itemId, title, shortTitle,
                    listener);
            item = tabpanel;
        } else if (name.equals("tabpage")) {
            String shortTitle = title;
            if (descriptor.hasAttribute("shorttitle")) {
                shortTitle = descriptor.getAttribute("shorttitle");
            }
            TabItem tabItem = new TabItem(itemId, title, shortTitle, listener);
            item = tabItem;
        } else if (name.equals("textscroll")) {
            item = new ScrollArea(itemId, text, listener);
            ((ScrollArea) item).setCentered(
                    descriptor.getAttributeOrEmpty("center").equals("true"));
        } else if (name.equals("numberfield")) {
            Vector v = new Vector();
            String digitsValue = null;
            for (int i = 0; (digitsValue = descriptor.getAttribute("digits_" + i))
                    != null; i++) {
                v.addElement(digitsValue);
            }
            int[] digits = new int[v.size()];
            int i = 0;
            for (Enumeration e = v.elements(); e.hasMoreElements(); i++) {
                digits[i] = Integer.parseInt((String) e.nextElement());
            }
            String initialContent = descriptor.getAttributeOrEmpty(
                    "initialcontent");
            item = new DigitEntryField(itemId, title, listener, digits,
                    initialContent);
        } else if (name.equals("datefield")) {
            Vector v = new Vector();
            String digitsValue = null;
            for (int index = 0;
                    (digitsValue = descriptor.getAttribute("digits_" + index))
                    != null; index++) {
                v.addElement(digitsValue);
            }
            int[] digits = new int[v.size()];
            int i = 0;
            for (Enumeration e = v.elements(); e.hasMoreElements(); i++) {
                digits[i] = Integer.parseInt((String) e.nextElement());
            }
            String initialContent = descriptor.getAttributeOrEmpty(
                    "initialcontent");
            item = new DateField(itemId, title, listener, initialContent);
        } else if (name.equals("picturelabel")) {
            int size;
            String sizeStr = descriptor.getAttributeOrEmpty("size");
            size = (sizeStr != null && sizeStr.length() > 0) ? Integer.parseInt(
                    sizeStr) : -1;
            boolean visibleTitle = (text != null && text.length() > 0);
            ChangeableItem item2 = new ChangeableItem(itemId, text, listener,
                    size);
            item2.setTitleVisible(visibleTitle);
            MessengerController2.getCore();
            boolean canEdit = PlatformDetector.supportsFileConnection()
                    || MessengerController2.getCore().supportsVideoCapture();
            // figure out if item can be editable
            if (!canEdit) {
                item2.setEditable(false);
            } else {
                String tmp =
                        descriptor.getAttributeOrEmpty("editable");
                if (tmp != null && tmp.length() > 0) {
                    item2.setEditable("true".equals(tmp));
                } else {
                    item2.setEditable(canEdit);
                }
            }
            // center picture flag
            item2.setCentered(
                    descriptor.getAttributeOrEmpty("center").equals("true"));
            item = item2;
        } else if (name.equals("ratings")) {
            String maxRatingsStr = descriptor.getAttributeOrEmpty("maxratings");
            String initialRatingsStr =
                    descriptor.getAttributeOrEmpty("initialrating");
            title = getTextOrKey(descriptor.getAttributeOrEmpty("title"));
            int maxRatings = (maxRatingsStr != null && maxRatingsStr.length() > 0) ? Integer.parseInt(
                    maxRatingsStr) : -1;
            int initialRatings = (initialRatingsStr == null || initialRatingsStr.equals(
                    "")) ? 0 : Integer.parseInt(initialRatingsStr);
            item = new RatingItem(itemId, title, maxRatings, listener,
                    initialRatings);
        } else if (name.equals("spinner")) {
            int size = Integer.parseInt(descriptor.getAttributeOrEmpty("size"));
            item = new LoadingPanel(itemId, text, listener);
        } else if (name.equals("viewfinderpanel")) {
            if (!MessengerController2.getCore().isViewfinderDisabled()) {
                CallsForm viewfinder = new CallsForm(itemId, listener);
                String layout;
                if (descriptor.hasAttribute("layout") && (layout =
                        descriptor.getAttribute("layout")).equals("center")) {
                    viewfinder.setAlignment(2);
                }
                if (descriptor.hasAttribute("width") && descriptor.hasAttribute(
                        "height")) {
                    int panelWidth, panelHeight;
                    panelWidth =
                            Integer.parseInt(descriptor.getAttributeOrEmpty(
                            "width"));
                    panelHeight =
                            Integer.parseInt(descriptor.getAttributeOrEmpty(
                            "height"));
                    viewfinder.setViewSize(panelWidth,
                            panelHeight);
                }
                item = viewfinder;
            }
        } else if (name.equals("image")) {
            ImageItem imageboxItem;
            item = imageboxItem = new ImageItem(itemId, listener, 15);
            imageboxItem.setImage(getImage(
                    descriptor.getAttributeOrEmpty("src")));
            imageboxItem.setCentered(
                    descriptor.getAttributeOrEmpty("center").equals("true"));
        }
        if (item != null) {
            item.setVisible(visible);
        }
        if (item != null && item instanceof ListHost) {
            ((ListHost) item).setValidationEnabled("true".equals(
                    descriptor.getAttributeOrEmpty("validate")));
        }
        // create children items
        if (item != null && !childrenDoneCreated) {
            Vector nodes = descriptor.getChildren();
            if (nodes != null) {
                Enumeration items = nodes.elements();
                while (items.hasMoreElements()) {
                    XmlElement child = (XmlElement) items.nextElement();
                    UiComponent childItem = createComponent(child, listener);
                    if (childItem != null) {
                        if (childItem instanceof TabItem
                                && item instanceof TabBar2) {
                            ((TabBar2) item).addTab((TabItem) childItem);
                        } else {
                            item.addChild(childItem);
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Compute maximum height of a drawable object
     * @param item Array of drawable tokens
     * @param font Font index
     * @return maximum height
     */
    public final int maxHeight(final Object[] item, final int font) {
        int value = getLineHeight(font);
        int lineHeight = 0;
        for (int index = 0; index < item.length; index++) {
            Object current = item[index];
            if (current instanceof Drawable) {
                lineHeight = ((Drawable) current).getHeight();
                if (current instanceof ImageSprite) {
                    lineHeight += ((ImageSprite) current).getBorderStyle();
                }
            }
            if (lineHeight > value) {
                value = lineHeight;
            }
        }
        return value;
    }

    /**
     * Get total width of an array of items used by measueWidth
     * @param item Array of items to measure
     * @param font Index of the font to use
     * @return Total width
     */
    public final int totalWidth(final Object[] item, final int font) {
        return sumWidth(item, 0, item.length, font);
    }

    /**
     * Sum text width given an array of objects
     * @param item Array of objects composing the text
     * @param startIndex Starting index
     * @param endIndex End index
     * @param font Font index to use
     * @return Sum total width
     */
    public final int sumWidth(final Object[] item, final int startIndex,
            int endIndex, final int font) {
        endIndex = (endIndex == -1) ?
            (item.length) : endIndex;
        int measuredWidth = 0;
        for (int index = startIndex; index < endIndex; index++) {
            measuredWidth += measureWidth(item[index], font);
        }
        return measuredWidth;
    }

    /**
     * Measure width of the passed text, given the text's font
     * @param text Text to measure
     * @param font TextStyle to use.
     * @param fontIndex Index of the font to use.
     * @return Text's width
     */
    public final int measureText(final String text, final TextStyle font,
            final int fontIndex) {
        MarkupParser parser = new MarkupParser(text, font);
        Object[] items = parser.parseAll(false);
        return totalWidth(items, fontIndex);
    }

    /**
     * Draw an array of objects
     * @param g Graphics context
     * @param item Array of objects to be drawn
     * @param x Start x
     * @param y Start y;
     * @param centerX True if X is the center of the text centerY allows the use of center Y, false otherwise
     * @param centerY True if Y is the center of the text. Only possible when centerX is set to true.
     * @param font Font to use.
     * @return Line height
     */
    public final int drawItems(final Graphics g, final Object[] item,
            final int x, final int y, final boolean centerX,
            final boolean centerY, final int font) {
        return drawItemsInRange(
                g, item, 0,
                (item == null) ?
                0 :
                (item.length), x, y, centerX, centerY, font);
    }

    /**
     * Draw an array of objects in the specified range
     * @param g Graphics context
     * @param item Array of objects to be drawn
     * @param startIndex Start index
     * @param endIndex End index
     * @param x Start x
     * @param y Start y;
     * @param centerX True if X is the center of the text centerY allows the use of center Y, false otherwise
     * @param centerY True if Y is the center of the text. Only possible when centerX is set to true.
     * @param font Font to use.
     * @return Line height
     */
    public final int drawItemsInRange(final Graphics g, final Object[] item,
            final int startIndex, int endIndex, int x, final int y,
            final boolean centerX, final boolean centerY, final int font) {
        endIndex = (endIndex == -1) ?
            (item.length) : endIndex;
        int lineHeight = getLineHeight(font);
        if (item == null) {
            return lineHeight;
        }
        // if center flag is set compute text width
        if (centerX) {
            int tw = sumWidth(item, startIndex, endIndex, font);
            x -= tw / 2;
        }
        // prepare drawing context
        g.setFont(getFont(font));
        g.setColor(textColor);
        // check for images height
        for (int index = startIndex; index < endIndex; index++) {
            Object current = item[index];
            if (current instanceof Drawable) {
                int itemHeight = ((Drawable) current).getHeight();
                if (itemHeight > lineHeight) {
                    lineHeight = itemHeight;
                }
            }
        }
        // draw items
        for (int index = startIndex; index < endIndex; index++) {
            // get current item
            Object current = item[index];
            if (current instanceof Integer) {
                textColor = ((Integer) current).intValue();
                g.setColor(textColor);
            } else if (current instanceof Drawable) {
                // drawable object
                Drawable drawable = (Drawable) current;
                int itemHeight = drawable.getHeight();
                int itemWidth = drawable.getWidth();
                int itemY = centerY ? (y - (itemHeight >> 1)) : (itemHeight
                        == lineHeight) ? y : (y + (lineHeight - itemHeight) / 2);
                boolean selected = lastValue instanceof Boolean && ((Boolean) lastValue).booleanValue();
                if (drawable instanceof ImageSprite) {
                    ((ImageSprite) drawable).setSelected(
                            selected);
                }
                drawable.draw(g, x, itemY, Graphics.LEFT | Graphics.TOP);
                x += itemWidth;
            } else if (current instanceof String) {
                int lineH = getLineHeight(font);
                int sw = getFont(font).stringWidth((String) current);
                int itemY =
                        centerY ? (y - (lineH >> 1)) : ((lineH == lineHeight) ? y : (y + (lineHeight - lineH) / 2));
                int offset;
                switch (font) {
                    case 1:
                        offset = this.boldOffset;
                        break;
                    case 2:
                        offset = this.smallOffset;
                        break;
                    default:
                        offset = this.baseOffset;
                        break;
                }
                g.drawString((String) current, x, itemY - offset, Graphics.LEFT | Graphics.TOP);
                x += sw;
            } else if (current instanceof Boolean && ((Boolean) current).booleanValue()) {
                // a true flag marks the next drawable as selected
                lastValue = current;
                continue;
            }
            lastValue = null;
        }
        return lineHeight;
    }

    /**
     * Draw a text with style enabled
     * @param g Graphics context
     * @param text Text to be drawn
     * @param x Start x
     * @param y Start y
     * @param centerX True if x is the center of the text centerY allows the use of center Y, false otherwise
     * @param centerY True if y is the cetner of the text, valid only when centerX is true
     * @param style Style to use
     * @return Total height
     */
    public final int drawText(final Graphics g, final String text, final int x,
            final int y, final boolean centerX, final boolean centerY,
            final TextStyle style) {
        // parse text and draw items
        MarkupParser parser = new MarkupParser(text, style);
        Object[] item = parser.parseAll(false);
        return drawItems(g, item, x, y, centerX, centerY, 0);
    }

    /**
     * Draw a single char given the graphics, x, y coordinate to draw for
     * @param g Graphics context
     * @param c Character to use
     * @param x Start x
     * @param y Start y
     * @return Line height
     */
    public final int drawChar(final Graphics g, final char c, final int x,
            final int y) {
        final int font = 0;
        g.setFont(getFont(font));
        g.setColor(textColor);
        g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
        return getLineHeight(font);
    }

    /**
     * Generate an array of strings given the width passed, the style and the font
     * @param text Text to wrap.
     * @param width Width
     * @param style Style of text
     * @param font Font to use
     * @return An array of strings representing the passed text
     */
    public final String[] wrapText(final String text, final int width,
            final TextStyle style, final int font) {
        return wrapTextLines(text, width, style, font, true);
    }

    /**
     * Generate an array of strings given the width passed, the style and the font
     * @param text Text to wrap.
     * @param width Width
     * @param style Style of text
     * @param font Font to use
     * @param wrap If true parse the markup of the text, otherwise keep the text as a single token
     * @return An array of strings representing the passed text
     */
    public final String[] wrapTextLines(final String text, final int width,
            final TextStyle style, final int font, final boolean wrap) {
        if (text == null || text.length() == 0 || width <= 0) {
            return new String[]{""};
        }
        // parse text into markup structure
        MarkupParser parser = new MarkupParser(text, style, true);
        Object[] item = wrap ? parser.parseAll(false) : new Object[]{
                new TextToken(text, text, (byte) 0)};
        int endIndex = item.length;
        endIndex = (endIndex == -1) ?
            (item.length) : endIndex;
        int currentWidth = 0;
        Vector lines = new Vector();
        {
            TextToken token;
            StringBuffer linebuff = new StringBuffer();
            // for each object in markup structure
            for (int index = 0; index < endIndex; index++) {
                // get text and add to a new line
                token = (TextToken) item[index];
                String text1 = token.text;

                // compute measure of the text
                if (token.value instanceof Drawable) {
                    int sw = measureWidth(token.value, font);
                    // insert linebreak if width is exceeded
                    if (currentWidth + sw < width) {
                        linebuff.append(text1);
                        currentWidth += sw;
                    } else if (sw <= width) {
                        // save old line
                        lines.addElement(linebuff.toString());
                        linebuff.delete(0, linebuff.length());
                        linebuff.append(text1);
                        currentWidth = sw;
                    }
                } else if (!(token.value instanceof String)) {
                    // markup without width
                    linebuff.append(text1);
                } else {
                    int whitespacePos = 0;
                    // handle word wrapping
                    int whitespaceOffset = 0;
                    int linebuffLen = linebuff.length();
                    int pos = 0;
                    int oldWidth = currentWidth;
                    while (pos < text1.length()) {
                        // no linefeed encountered, measure characters
                        char c = text1.charAt(pos);
                        int charLen = getFont(font).charWidth(c);
                        if (c == '\r' || c == '\n') {
                            // linefeed break to a newline
                            lines.addElement(linebuff.toString());
                            linebuff.delete(0, linebuff.length());
                            if (pos + 1 < text1.length()) {
                                if (c == '\r' && text1.charAt(pos + 1) == '\n') {
                                    pos++;
                                }
                            }
                            pos++;
                            whitespaceOffset = pos;
                            whitespacePos = pos;
                            oldWidth = 0;
                            currentWidth = 0;
                            linebuffLen = 0;
                        } else {
                            if (c == ' ') {
                                // keep track of the latest whitespace pos
                                if (linebuffLen == 0 && currentWidth == 0) {
                                    pos++;
                                    whitespaceOffset = pos;
                                    whitespacePos = pos;
                                    continue;
                                }
                                whitespacePos = pos;
                                oldWidth = currentWidth;
                            }
                            // check if chars width exceed width
                            if (currentWidth + charLen > width) {
                                if (whitespacePos == whitespaceOffset
                                        && linebuffLen <= 0) {
                                    // deal with very long words
                                    if (linebuffLen == 0) {
                                        whitespaceOffset = pos;
                                        whitespacePos = pos;
                                        lines.addElement(linebuff.toString());
                                        linebuff.delete(0, linebuff.length());
                                        oldWidth = 0;
                                        currentWidth = 0;
                                        linebuffLen = 0;
                                    }
                                    continue;
                                }
                                // append line up to the latest whitespace
                                lines.addElement(linebuff.toString().substring(0,
                                        linebuffLen + whitespacePos - whitespaceOffset));
                                if (text1.charAt(whitespacePos) == ' ') {
                                    // erase whitespace at line end
                                    linebuff.delete(0,
                                            linebuffLen + whitespacePos - whitespaceOffset + 1);
                                    // skip whitespace in parser
                                    whitespacePos++;
                                    whitespaceOffset = whitespacePos;
                                } else {
                                    linebuff.delete(0,
                                            linebuffLen + whitespacePos - whitespaceOffset);
                                    whitespaceOffset = whitespacePos;
                                }
                                // reset line buffer lenght and current width
                                linebuffLen = 0;
                                currentWidth -= oldWidth;
                            } else {
                                // append char to line
                                currentWidth += charLen;
                                linebuff.append(c);
                                pos++;
                            }
                        } // end if linefeed
                    } // end while
                }
            } // all lines from the paragraph have been completed
            if (currentWidth > 0) {
                // append current line to the vector
                lines.addElement(linebuff.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Scale the image to the screen half size (a quadrant)
     * @param source Source image
     * @return Scaled image
     */
    public static Image scaleToScreenHalf(Image source) {
        int maxarea = AppCanvas.getScreenWidth() / 2;
        if (source.getWidth() > maxarea) {
            source = scaleImage(source, maxarea, maxarea
                    * source.getHeight() / source.getWidth());
        }
        return source;
    }

    /**
     * Scale the source image to the specified width and height
     * @param source Source image
     * @param width New width
     * @param height New Height
     * @return Scaled image
     */
    public static Image scaleImage(final Image source, final int width,
            final int height) {
        if (source.getWidth() == width && source.getHeight() == height) {
            return source;
        }
        int[] part1 = new int[width * height];
        int[] part2 = new int[source.getWidth() * source.getHeight()];
        source.getRGB(part2, 0, source.getWidth(), 0, 0, source.getWidth(),
                source.getHeight());
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int dx = j * source.getWidth() / width
                        + source.getWidth() / (2 * width);
                int dy = i * source.getHeight() / height
                        + source.getHeight() / (2 * height);
                int offset1 = i * width + j;
                int offset2 = dy * source.getWidth() + dx;
                part1[offset1] = part2[offset2];
            }
        }
        return Image.createRGBImage(part1, width, height, false);
    }

    /**
     * Encode the resized jpeg
     * @param sourceArray Source bytes
     * @param width New Width
     * @param height New Height
     * @return Bytes resized
     */
    public static byte[] encodeResizedJpeg(final byte[] sourceArray,
            final int width, final int height) {
        Image image = Image.createImage(sourceArray, 0, sourceArray.length);
        image = scaleImage(image, width, height);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] result = sourceArray;
        try {
            JpegEncoder encoder = new JpegEncoder(image, 70, output);
            encoder.encode();
            result = output.toByteArray();
        } catch (Exception exe) {
        } finally {
            try {
                output.close();
            } catch (IOException ioe) {
            }
        }
        return result;
    }

    /**
     * Measure the visible bounds of the fonts
     * @param advancedCheck If true measure with latin glyphs only, otherwise include CJK glyphs
     */
    public final void measureFonts(final boolean advancedCheck) {
        int[] metrics;
        if ((metrics = measureFontBounds(0, advancedCheck)) != null) {
            baseOffset = metrics[0];
            baseHeight = metrics[1];
        }
        if ((metrics = measureFontBounds(1, advancedCheck)) != null) {
            boldOffset = metrics[0];
            boldHeight = metrics[1];
        }
        if ((metrics = measureFontBounds(2, advancedCheck)) != null) {
            smallOffset = metrics[0];
            smallHeight = metrics[1];
        }
    }

    /**
     * Render sample glyphs and find their top and bottom rows
     * @return {offset, height}, null if the font was already measured this way
     */
    private int[] measureFontBounds(final int fdx, final boolean advanced) {
        if (fontState[fdx] != 0 && (fontState[fdx] == 1) == advanced) {
            return null;
        }
        fontState[fdx] = (advanced) ? 1 : 2;
        final int imageWidth = 150;
        final int pad1 = 5;
        final Font font = getFont(fdx);
        Image image =
                Image.createImage(imageWidth,
                (font.getHeight() << 1) + pad1);

        int imageHeight = image.getHeight();
        int width = image.getWidth();

        String markup = "abdfgAGQ013&@!#%'";
        if (!advanced) {
            markup = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";
        }
        Graphics g = image.getGraphics();
        g.setColor(0x00);
        g.setFont(getFont(fdx));

        g.drawString(markup, 0, pad1, Graphics.LEFT | Graphics.TOP);
        int[] buffer = new int[width * imageHeight];
        image.getRGB(buffer, 0, width, 0, 0, width, imageHeight);

        int backgroundColor = buffer[0];
        boolean found = false;

        int lineTop = 0;
        for (int y = 0; y < imageHeight && !found; y++) {
            for (int x = 0; x < width; x++) {
                if (buffer[y * width + x] != backgroundColor) {
                    found = true;
                    lineTop = y;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        found = false;
        int lineBottom = 0;
        for (int y = imageHeight - 1; y >= 0 && !found; y--) {
            for (int x = 0; x < width; x++) {
                if (buffer[y * width + x] != backgroundColor) {
                    found = true;
                    lineBottom = y;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        return new int[]{lineTop - 2 - pad1, lineBottom - (lineTop - 2) + 2};
    }

    /**
     * Set text color
     * @param color Color to use
     */
    public final void setTextColor(final int color) {
        this.textColor = color;
    }

    /**
     * Get current mode
     * @return Current theme mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Set current theme mode
     * @param mode Theme mode to use
     */
    public final void setMode(final int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            final UiTheme current = this;
            for (int i = 0; i < current.listeners.size(); i++) {
                Refreshable obj = (Refreshable) current.listeners.elementAt(i);
                obj.refresh();
            }
        }
    }

    /**
     * Pick a color from the array based of the current theme mode
     * @param palette List of colors for the current theme
     * @return Color to use in the current theme
     */
    public final int pickByMode(final int[] palette) {
        return palette[mode];
    }
}
