/*
 * Provides the messenger's shared UI services: fonts and their pixel-measured metrics, a merged
 * table of translated strings, bundled images, colour palettes, gradient and image helpers,
 * drawing of mixed token arrays, and building component trees from an XML layout. reload() sets
 * the load order: translations first, then the images archive, and then the layout, fonts and font
 * metrics, unless the archive is missing or has a bad header. Width queries go through a
 * WidthMeasurer and fills go through a Painter, both chosen in the constructor. Token arrays mix
 * Strings, Drawables, colour Integers and Boolean flags; totalWidth and maxHeight measure them and
 * drawFlowAt draws them. The strings table, image table, current colour, palette variant and
 * per-font metrics are shared state that these methods change in place.
 */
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
import unnamed.CacheStats;
import unnamed.CachedStringDrawer;
import unnamed.CachingWidthMeasurer;
import unnamed.CardSwitcher;
import unnamed.CheckBoxItem;
import unnamed.DateField;
import unnamed.DeviceProfile;
import unnamed.DirectPainter;
import unnamed.Drawable;
import unnamed.DropDownItem;
import unnamed.EmoticonPicker;
import unnamed.FrameImage;
import unnamed.GradientPainter;
import unnamed.ImagePanel;
import unnamed.InputItem;
import unnamed.ItemPainter;
import unnamed.ItemPainterAdapter;
import unnamed.JpegEncoder;
import unnamed.StatsRegistry;
import unnamed.LinkLabel;
import unnamed.LoadingPanel;
import unnamed.NumericPinField;
import unnamed.Painter;
import unnamed.PictureItem;
import unnamed.PlainWidthMeasurer;
import unnamed.ProgressItem;
import unnamed.RadioGroupItem;
import unnamed.Refreshable;
import unnamed.RecordStoreUtil;
import unnamed.ScrollControl;
import unnamed.SpinnerLabel;
import unnamed.Spacer;
import unnamed.StarRatingItem;
import unnamed.StripeBar;
import unnamed.StyledPanel;
import unnamed.TabBar;
import unnamed.TabItem;
import unnamed.TextItem2;
import unnamed.TitledContainer;
import unnamed.UiComponent;
import unnamed.UiEventListener;
import unnamed.Utils;
import unnamed.ValidatedField;
import unnamed.VideoCapture;
import unnamed.WidthMeasurer;
import unnamed.XmlElement;
import unnamed.XmlParser;
import unnamed.ArrowSlider;
import unnamed.AvatarItem;

/**
 * Serves as localizer, chat screen, text renderer and stats registry in one object. Callers get
 * the instance through getInstance, which returns the one held by ContextHolder; the constructor
 * is package-private.
 */
public final class UiToolkit implements Localizer, ChatScreen, TextRenderer, StatsRegistry
{
	/**
	 * Font indexes used by every measuring and drawing method and by stateFlags. For any other
	 * value, getFont, getLineHeight and getBaselineOffset fall back to the normal font, while
	 * textWidth returns 0.
	 */
	private static final int FLOW_NORMALFONT = 0;
	private static final int FLOW_BOLDFONT = 1;
	private static final int FLOW_SMALLFONT = 2;
	private static final int FLOW_MONOFONT = 3;
	
	/**
	 * Per-font measurement states kept in stateFlags, so measureFont knows whether a font was last
	 * measured with the ASCII sample, the non-ASCII sample, or not at all.
	 */
	private static final int NOT_TESTED = 0;
	private static final int TESTED_ASCII = 1;
	private static final int TESTED_NON_ASCII = 2;
	
	/**
	 * Seven-entry palettes. selectFromArray picks one entry by the current variant, so variant
	 * must stay within 0..6 whenever one of these arrays is used.
	 */
	public static final int[] plainColors = { 12117751, 16215731, 12046959, 12873463, 16216686, 16762993, 5855577 };
	public static final int[] whiteColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };
	public static final int[] lightColors = { 7525111, 16215731, 12046959, 12873463, 16216686, 16762993, 5855577 };
	public static final int[] pastelColors = { 14610935, 16366554, 14083502, 14530292, 16102321, 16243889, 12632256 };
	public static final int[] darkColors = { 6336719, 13590680, 10137953, 10838223, 13591392, 16757822, 5000268 };
	public static final int[] deepColors = { 3192306, 15872396, 10275131, 11546354, 15874606, 16758065, 4737096 };
	public static final int[] classicColors = { 7525111, 16215731, 12046959, 12873463, 16216686, 16762993, 5855577 };
	public static final int[] nightColors = { 238319, 15663983, 9093912, 10617839, 15668483, 16754949, 4013373 };
	public static final int[] softColors = { 12117751, 16366554, 14083502, 14530292, 16102321, 16243889, 12632256 };
	
	private Font defaultFont;
	private Font boldFont;
	private Font smallFont;
	/**
	 * Created in the constructor with the proportional face and style 4, which the MIDP Font class
	 * defines as underlined. loadFonts never replaces it, and it has no stateFlags slot, so its
	 * metrics are never pixel-measured.
	 */
	private final Font monoFont;
	
	/**
	 * Baseline offsets and line heights for the normal, bold and small fonts. The heights start as
	 * Font.getHeight values and the offsets start at 0; loadMetrics replaces both with
	 * pixel-measured values.
	 */
	private int offsetPlain;
	
	private int heightPlain;
	
	private int heightBold;
	
	private int heightSmall;
	
	private int offsetBold;
	private int offsetSmall;
	/**
	 * Palette index used by selectFromArray. setVariant refreshes every registered component when
	 * this value changes.
	 */
	private int variant;
	/**
	 * Colour applied before drawing flow text and single characters. Integer tokens in drawFlowAt
	 * overwrite it, so the last colour token stays in effect for later calls.
	 */
	private int currentColor;
	private Hashtable images;
	private XmlElement layoutTree;
	/**
	 * Translated strings from every loadStrings call, merged into one table, so a file loaded
	 * later overrides keys from an earlier one.
	 */
	private final Hashtable strings;
	private final Vector components;
	
	/**
	 * Tokens of "..." parsed once for all instances. sharedBaselines holds their width for each of
	 * the four font indexes; the first constructor call fills both.
	 */
	public static Object[] sharedTokens;
	public static int[] sharedBaselines = new int[4];
	
	private Image backgroundImage;
	/**
	 * One slot for each font index 0..2, holding NOT_TESTED, TESTED_ASCII or TESTED_NON_ASCII.
	 */
	private final int[] stateFlags = { NOT_TESTED, NOT_TESTED, NOT_TESTED };
	
	/**
	 * Holds a Boolean TRUE token seen just before a Drawable in drawFlowAt, which marks that image
	 * as pressed; any other token clears it.
	 */
	private Object pendingState;
	private TextWrapper textLayouter;
	private final WidthMeasurer textMeasurer;
	private final Painter painter;
	/**
	 * CacheStats entries registered by name for paintAll; registering a second entry with the same
	 * name replaces the first.
	 */
	private final Hashtable panelsByName;
	
	/**
	 * The fonts and heights are set before the measurer is created, and the measurer before the
	 * shared tokens are measured. totalWidth reaches textMeasurer through elementWidth and
	 * measureText, so moving the sharedTokens block earlier would find a null measurer.
	 */
	UiToolkit()
	{
		textLayouter = new CachedTextWrapper(this);
		panelsByName = new Hashtable(3);
		// In MIDP terms these four fonts are proportional plain/medium, proportional
		// underlined/medium, proportional bold/large and proportional plain/small. loadFonts later
		// replaces all but the underlined one.
		defaultFont = Font.getFont(64, 0, 0);
		monoFont = Font.getFont(64, 4, 0);
		boldFont = Font.getFont(64, 1, 16);
		smallFont = Font.getFont(64, 0, 8);
		strings = new Hashtable();
		heightPlain = defaultFont.getHeight();
		heightBold = boldFont.getHeight();
		heightSmall = smallFont.getHeight();
		components = new Vector();
		textMeasurer = createMeasurer();
		painter = createPainter();
		
		// Only the first instance fills sharedTokens and sharedBaselines; later instances reuse
		// them even if their fonts differ.
		if (sharedTokens == null)
		{
			final StringParser strParser = new StringParser("...", null);
			sharedTokens = strParser.parseAll(false);
			sharedBaselines[0] = totalWidth(sharedTokens, 0);
			sharedBaselines[1] = totalWidth(sharedTokens, 1);
			sharedBaselines[2] = totalWidth(sharedTokens, 2);
			sharedBaselines[3] = totalWidth(sharedTokens, 3);
		}
	}
	
	/**
	 * isAdvancedRender returns true, so this yields a GradientPainter.
	 */
	private Painter createPainter()
	{
		return isAdvancedRender()?((Painter)(new GradientPainter(this, this))):((Painter)(new DirectPainter(this)));
	}
	
	/**
	 * isAdvancedRender returns true, so this yields a CachingWidthMeasurer.
	 */
	private WidthMeasurer createMeasurer()
	{
		return isAdvancedRender()?((WidthMeasurer)(new CachingWidthMeasurer(this, this))):((WidthMeasurer)(new PlainWidthMeasurer(this)));
	}
	
	public static UiToolkit getInstance()
	{
		return ContextHolder.getToolkit();
	}
	
	/**
	 * isAdvancedRender returns true, so a CachedStringDrawer for the given text is returned; the
	 * text is passed only to that class.
	 */
	public final ItemPainter createText(final String text)
	{
		return isAdvancedRender()?((ItemPainter)(new CachedStringDrawer(this, text, this))):((ItemPainter)(new ItemPainterAdapter(this)));
	}
	
	private static boolean isAdvancedRender()
	{
		return true;
	}
	
	/**
	 * Draws one status line for each registered CacheStats, 15 pixels apart, starting at y. The
	 * order follows Hashtable key enumeration, which has no defined order.
	 */
	public final void paintAll(final Graphics graphics, final int x, final int y)
	{
		int i = 0;
		
		for (Enumeration enumeration = panelsByName.keys(); enumeration.hasMoreElements();)
		{
			String name = (String)enumeration.nextElement();
			paintEntry(graphics, x, y + i * 15, (CacheStats)panelsByName.get(name));
			i++;
		}
	}
	
	private static void paintEntry(Graphics graphics, int x, int y, CacheStats stats)
	{
		// Shows the name, the total number of lookups (hits plus misses) and the hit percentage,
		// as in "name: 40->75"; anchor 20 is TOP|LEFT.
		long l = stats.getHits() + stats.getMisses();
		graphics.drawString((new StringBuffer()).append(stats.getName()).append(": ").append(l).append("->").append(stats.getHitPercent()).toString(), x, y, 20);
	}
	
	/**
	 * Components added here are refreshed by notifyComponents whenever the palette variant
	 * changes; nothing removes them.
	 */
	public final void addComponent(final Refreshable component)
	{
		components.addElement(component);
	}
	
	public final void register(final CacheStats stats)
	{
		panelsByName.put(stats.getName(), stats);
	}
	
	private void notifyComponents()
	{
		for (int i = 0; i < components.size(); i++)
		{
			((Refreshable)components.elementAt(i)).refresh();
		}
	}
	
	/**
	 * Width of one flow token. Drawables report their own width and Strings go through the
	 * measurer; Integer colour tokens, Booleans and anything else take no space.
	 */
	public final int elementWidth(final Object object, final int fontIndex)
	{
		if (object instanceof Drawable)
		{
			return ((Drawable)object).getWidth();
		}
		if (object instanceof Integer)
		{
			return 0;
		}
		if (object instanceof String)
		{
			return measureText((String)object, fontIndex);
		}
		return 0;
	}
	
	/**
	 * Goes through textMeasurer, which may cache, whereas charWidthOf asks the Font directly.
	 */
	public final int measureChar(final char ch, final int fontIndex)
	{
		return textMeasurer.charWidth(ch, fontIndex);
	}
	
	public final int charWidthOf(final char ch, final int fontIndex)
	{
		return getFont(fontIndex).charWidth(ch);
	}
	
	public final int charWidth(final char ch, final int fontIndex)
	{
		return charWidthOf(ch, fontIndex);
	}
	
	private int measureText(final String text, final int fontIndex)
	{
		return textMeasurer.stringWidth(text, fontIndex);
	}
	
	/**
	 * Measures directly with the Font, with no caching. An index outside 0..3 returns 0 rather
	 * than falling back to the normal font.
	 */
	public final int textWidth(final String text, final int fontIndex)
	{
		int j = 0;
		switch (fontIndex)
		{
			case FLOW_NORMALFONT:
				j = defaultFont.stringWidth(text);
				break;
			
			case FLOW_BOLDFONT:
				j = boldFont.stringWidth(text);
				break;
			
			case FLOW_SMALLFONT:
				j = smallFont.stringWidth(text);
				break;
			
			case FLOW_MONOFONT:
				j = monoFont.stringWidth(text);
				break;
		}
		return j;
	}
	
	public final int stringWidth(final String text, final int fontIndex)
	{
		return textWidth(text, fontIndex);
	}
	
	public final int measureWidth(final Object[] tokens, final int fontIndex)
	{
		return totalWidth(tokens, fontIndex);
	}
	
	public final int measureHeight(final Object[] tokens, final int fontIndex)
	{
		return maxHeight(tokens, fontIndex);
	}
	
	/**
	 * Delegates to drawFlowAt; an end of -1 means up to the array end.
	 */
	public final int drawStrings(final Graphics graphics, final Object[] tokens, final int start, final int end, final int startX, final int startY, final boolean centerHoriz, final boolean centerVert, final int fontIndex)
	{
		return drawFlowAt(graphics, tokens, start, end, startX, startY, centerHoriz, centerVert, fontIndex);
	}
	
	/**
	 * Layout, fonts and metrics are skipped when loadImages returns false, which happens only when
	 * images.bin is missing or its header is wrong. loadMetrics(true) runs after loadFonts because
	 * loadFonts resets the measured flags; reversing them would keep metrics from the old fonts.
	 */
	public final void reload()
	{
		loadTranslations();
		if (!loadImages())
		{
			return;
		}
		loadLayout();
		loadFonts();
		loadMetrics(true);
	}
	
	/**
	 * Two normal line heights, less 4 pixels unless the normal font is large. For example, a
	 * 17-pixel line gives 30, or 34 with the large font.
	 */
	public final int getDialogHeight()
	{
		int height = getLineHeight(FLOW_NORMALFONT);
		if (isLargeFont())
		{
			return 2 * height;
		}
		return 2 * height - 4;
	}
	
	/**
	 * Reads images.bin: a UTF header that must equal "IBIB", an unsigned short that is skipped,
	 * and an entry count. Each entry then holds a UTF name, an int byte length and the encoded
	 * bytes, which Image.createImage decodes.
	 */
	private boolean loadImages()
	{
		images = new Hashtable();
		String name = "";
		InputStream inputStream = null;
		
		try
		{
			inputStream = ((Object)AppMIDlet.getInstance()).getClass().getResourceAsStream("/images.bin");
			if (inputStream == null)
			{
				return false;
			}
			
			final DataInputStream stream = new DataInputStream(inputStream);
			if (stream.readUTF().compareTo("IBIB") != 0)
			{
				return false;
			}
			
			stream.readUnsignedShort();
			int i = stream.readUnsignedShort();
			
			for (int j = 0; j < i; j++)
			{
				name = stream.readUTF();
				int k = stream.readInt();
				byte[] arr = new byte[k];
				int l = 0;
				// InputStream.read may return fewer bytes than asked, so this loops until the
				// whole entry is in arr.
				while (k > 0)
				{
					int i1 = stream.read(arr, l, k);
					k -= i1;
					l += i1;
				}
				
				Image image = wrapImage(Image.createImage(arr, 0, arr.length));
				images.put(name, image);
			}
		}
		catch (IOException ex)
		{
			(new StringBuffer()).append("Error loading images. ").append(ex.getMessage()).append(" (").append(name).append(")").toString();
			// An IOException still returns true, so reload goes on with the images stored before
			// the failure.
			return true;
		}
		finally
		{
			Utils.closeQuietly(inputStream);
		}
		
		return true;
	}
	
	/**
	 * Parses layout.xml into layoutTree, which findElement searches. The stream is closed whether
	 * or not parsing succeeds.
	 */
	private void loadLayout()
	{
		InputStream stream = null;
		
		try
		{
			stream = getClass().getResourceAsStream("/layout.xml");
			layoutTree = XmlParser.parse(new InputStreamReader(stream));
		}
		finally
		{
			Utils.closeQuietly(stream);
		}
	}
	
	private void loadFonts()
	{
		int size = 0;
		// Device font sizes 1, 2 and 3 map to small, medium and large. Any other value leaves size
		// at 0, which MIDP defines as SIZE_MEDIUM.
		switch (AppController.getDeviceInfo().getFontSize())
		{
			case 1:
				size = Font.SIZE_SMALL;
				break;
				
			case 2:
				size = Font.SIZE_MEDIUM;
				break;
				
			case 3:
				size = Font.SIZE_LARGE;
				break;
		}
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		// The small font stays SIZE_SMALL whatever the device setting.
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Resetting the flags forces the next loadMetrics to measure the new fonts; index 3 has no
		// flag and is not reset.
		stateFlags[FLOW_NORMALFONT] = NOT_TESTED;
		stateFlags[FLOW_BOLDFONT] = NOT_TESTED;
		stateFlags[FLOW_SMALLFONT] = NOT_TESTED;
	}
	
	public final boolean isLargeFont()
	{
		// 16 is Font.SIZE_LARGE.
		return defaultFont != null && defaultFont.getSize() == 16;
	}
	
	/**
	 * Merges a key=value file into strings, read either from the record store (fromRecord) or from
	 * a JAR resource under "/". Returns false when nothing could be opened or reading failed; keys
	 * read before a failure stay in the table.
	 */
	public final boolean loadStrings(final String filename, final boolean fromRecord)
	{
		InputStream stream = null;
		
		try
		{
			if (fromRecord)
			{
				byte[] abyte0 = RecordStoreUtil.loadBytes(filename);
				if (abyte0 != null)
				{
					stream = new ByteArrayInputStream(abyte0);
				}
			}
			else
			{
				stream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(filename).toString());
			}
			
			boolean success = false;
			if (stream != null)
			{
				readProperties(stream, strings);
				success = true;
			}
			return success;
		}
		catch (final IOException ex)
		{
			return false;
		}
		finally
		{
			Utils.closeQuietly(stream);
		}
	}
	
	public final void clearLayout()
	{
		layoutTree = null;
	}
	
	/**
	 * Expands every %TXT_key% marker in the attribute value. The table key includes both percent
	 * signs, and an unknown marker is replaced by its inner text, so "Hi %TXT_NAME%!" with no
	 * entry becomes "Hi TXT_NAME!".
	 */
	public final String resolveText(final XmlElement element, final String key)
	{
		String value = element.getAttributeOrEmpty(key);
		if (strings != null)
		{
			int index = 0;
			do
			{
				if (index >= value.length())
				{
					break;
				}
				
				int start = value.indexOf("%TXT_", index);
				if (start < 0)
				{
					break;
				}
				
				// The search for the closing '%' starts at the underscore, past the opening
				// percent sign.
				int end = value.indexOf('%', start + 4);
				if (end <= 0)
				{
					break;
				}
				
				String token = value.substring(start, end + 1);
				String replacement = (String)strings.get(token);
				if (replacement == null)
				{
					replacement = value.substring(start + 1, end);
				}
				value = (new StringBuffer()).append(value.substring(0, start)).append(replacement).append(value.substring(end + 1)).toString();
				// Resuming after the replacement means markers inside a replacement are not
				// expanded, and a replacement that contains its own marker cannot make the loop
				// repeat forever.
				index = start + replacement.length();
			}
			while (true);
		}
		return value;
	}
	
	public final String getLocale()
	{
		// A missing or bare two-letter locale falls back to en_GB, and hyphens become underscores,
		// so "de-DE" yields "de_DE".
		String s = System.getProperty("microedition.locale");
		if (s == null || s.length() <= 2)
		{
			s = "en_GB";
		}
		return s.replace('-', '_');
	}
	
	/**
	 * The fallback is returned when the key is absent; lookup and the one-argument translate use
	 * the key itself as the fallback.
	 */
	public final String translate(final String key, final String fallback)
	{
		String value = (String)strings.get(key);
		if (value == null)
		{
			value = fallback;
		}
		return value;
	}
	
	public final String lookup(final String key)
	{
		return translate(key, key);
	}
	
	public final String translate(final String key)
	{
		return translate(key, key);
	}
	
	/**
	 * Index 3, and any unknown index, uses the normal font's height.
	 */
	public final int getLineHeight(final int fontIndex)
	{
		switch (fontIndex)
		{
			case FLOW_NORMALFONT:
				return heightPlain;
				
			case FLOW_BOLDFONT:
				return heightBold;
				
			case FLOW_SMALLFONT:
				return heightSmall;
				
			default:
				return heightPlain;
		}
	}
	
	private int getBaselineOffset(final int fontIndex)
	{
		switch (fontIndex)
		{
			case FLOW_NORMALFONT:
				return offsetPlain;
				
			case FLOW_BOLDFONT:
				return offsetBold;
				
			case FLOW_SMALLFONT:
				return offsetSmall;
				
			default:
				return offsetPlain;
		}
	}
	
	private Font getFont(final int fontIndex)
	{
		switch (fontIndex)
		{
			case FLOW_MONOFONT:
				return monoFont;
				
			case FLOW_BOLDFONT:
				return boldFont;
				
			case FLOW_SMALLFONT:
				return smallFont;
				
			default:
				return defaultFont;
		}
	}
	
	/**
	 * Reads one key=value pair per line, split at the first '=' with both sides trimmed, so "a =
	 * b=c" stores key "a" and value "b=c". Lines without '=' are skipped, "\r\n" only yields an
	 * empty line, and no escape or comment syntax is recognised.
	 */
	private static void readProperties(final InputStream inputStream, final Hashtable table) throws IOException
	{
		final String priorityEncodings[] = { "UTF-8", "utf-8", "UTF8", "utf8" };
		InputStreamReader reader = null;
		try
		{
			// Tries each spelling of UTF-8 in turn and uses the platform default encoding if none
			// is accepted.
			for (int i = 0; i < priorityEncodings.length; i++)
			{
				try
				{
					reader = new InputStreamReader(inputStream, priorityEncodings[i]);
					break;
				}
				catch (final UnsupportedEncodingException ignore)
				{
					// ignore
				}
			}
			if (reader == null)
			{
				reader = new InputStreamReader(inputStream);
			}
			
			final StringBuffer lineBuffer = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				// End of stream also flushes the buffer, so a last line without a newline is still
				// stored.
				if (c == '\n' || c == '\r' || c == -1)
				{
					final String line = lineBuffer.toString();
					final int ind1 = line.indexOf('=');
					if (ind1 >= 0)
					{
						final String key = line.substring(0, ind1);
						final String value = line.substring(ind1 + 1);
						table.put(key.trim(), value.trim());
					}
					lineBuffer.delete(0, lineBuffer.length());
				}
				else
				{
					lineBuffer.append((char)c);
				}
			}
			while (c != -1);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (final IOException ignore)
				{
					// ignore
				}
			}
		}
	}
	
	public final void clearImages()
	{
		images.clear();
	}
	
	private static Image wrapImage(final Image image)
	{
		return image;
	}
	
	/**
	 * A name starting with "/" is loaded as a JAR resource, with ".png" appended when missing
	 * ("/icon" becomes "/icon.png"), and returns null on IOException. Any other name is looked up
	 * in the table filled from images.bin.
	 */
	public final Image loadImage(final String name)
	{
		Image image = null;
		if (name.startsWith("/"))
		{
			try
			{
				image = wrapImage(Image.createImage((new StringBuffer()).append(name).append(name.endsWith(".png") ? "" : ".png").toString()));
			}
			catch (final IOException ignore)
			{
				image = null;
			}
		}
		else
		{
			image = (Image)images.get(name);
		}
		return image;
	}
	
	public final Image getImage(final String name)
	{
		return loadImage(name);
	}
	
	/**
	 * Repeats the image across imgWidth pixels from posX. The clip is narrowed to that strip while
	 * the vertical clip is kept, so the clip cuts off the last tile, and the caller's clip is
	 * restored afterwards. With a 20-pixel tile and imgWidth 50, tiles are drawn at posX, +20, +40
	 * and +60.
	 */
	public static void tileHorizontally(final Image image, final int posX, final int posY, final int imgWidth, final Graphics graphics)
	{
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.clipRect(posX, clipY, imgWidth, clipHeight);
		final int px2 = posX + imgWidth + image.getWidth();
		for (int px = posX; px < px2; px += image.getWidth())
		{
			graphics.drawImage(image, px, posY, 20);
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * The vertical twin of tileHorizontally: the clip is narrowed to imgHeight rows from posY, and
	 * one tile more than needed is drawn and then clipped.
	 */
	public static void tileVertically(final Image image, final int posX, final int posY, final int imgHeight, final Graphics graphics)
	{
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.clipRect(clipX, posY, clipWidth, imgHeight);
		final int py2 = posY + imgHeight + image.getHeight();
		for (int py = posY; py < py2; py += image.getHeight())
		{
			graphics.drawImage(image, posX, py, 20);
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Despite its name, this draws a gradient from fromColor to toColor, with no separate
	 * first-row line.
	 */
	public final Image createSolidImage(final int width, final int height, final int fromColor, final int toColor)
	{
		return createGradientImage(width, height, fromColor, toColor, -1);
	}
	
	public final Image createFilledImage(final int width, final int height, final int fillColor)
	{
		final Image image = createImage(width, height);
		final Graphics graphics = image.getGraphics();
		graphics.setColor(fillColor);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
	
	public final Image createImage(final int width, final int height)
	{
		return Image.createImage(width, height);
	}
	
	/**
	 * A width below 1 is raised to 1 because Image.createImage rejects sizes under 1; the height
	 * is passed on unchanged.
	 */
	public final Image createGradientImage(final int width, final int height, final int fromColor, final int toColor, final int drawColor)
	{
		final int allocatedWidth = width >= 1 ? width : 1;
		final Image image = Image.createImage(allocatedWidth, height);
		drawFillLayer(image.getGraphics(), 0, 0, allocatedWidth, height, fromColor, toColor, drawColor);
		return image;
	}
	
	public final void drawFill(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor)
	{
		drawFillLayer(graphics, x, y, width, height, fromColor, toColor, -1);
	}
	
	public final void drawGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor)
	{
		drawFill(graphics, x, y, width, height, fromColor, toColor);
	}
	
	/**
	 * A zero height draws nothing and never reaches the painter. A lineColor of -1 means no
	 * separate first row.
	 */
	private void drawFillLayer(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, final int lineColor)
	{
		if (height == 0)
		{
			return;
		}
		
		painter.paint(graphics, x, y, width, height, fromColor, toColor, lineColor);
	}
	
	public final void drawGradient(final Graphics graphics, final int x, final int top, final int width, final int height, final int fromColor, final int toColor, final int lineColor)
	{
		// each colour channel is interpolated in 16.16 fixed point
		final int from = fromColor & 0x00FF0000;
		// Green is shifted 8 and blue 16 so that each channel sits in bits 16..23, where the red
		// mask already leaves red. Each per-row step is the difference divided by height; for
		// example, black to 0xFF0000 over 255 rows gives a red step of 0x10000, one red level per
		// row.
		final int from1 = (fromColor & 0x0000FF00) << 8;
		final int from2 = (fromColor & 0x000000FF) << 16;
		final int to = toColor & 0x00FF0000;
		final int to1 = (toColor & 0x0000FF00) << 8;
		final int to2 = (toColor & 0x000000FF) << 16;
		final int delta = (to - from) / height;
		final int delta1 = (to1 - from1) / height;
		final int delta2 = (to2 - from2) / height;
		int red = from;
		int green = from1;
		int blue = from2;
		final int xEnd = (x + width) - 1;
		int y = top;
		// When lineColor is not -1, it takes the first row, and the gradient fills the remaining
		// height-1 rows, still starting at fromColor.
		if (lineColor != -1)
		{
			graphics.setColor(lineColor);
			graphics.drawLine(x, y, xEnd, y);
			y++;
		}
		final int yEnd = top + height;
		for (; y < yEnd; y++)
		{
			graphics.setColor(red >> 16, green >> 16, blue >> 16);
			// Rows above y 0 are not drawn, but the colour still advances, so a partly off-screen
			// fill shows the same colours on its visible rows.
			if (y >= 0)
			{
				graphics.drawLine(x, y, xEnd, y);
			}
			red += delta;
			green += delta1;
			blue += delta2;
		}
	}
	
	public final Image scaleForScreen(final Image image)
	{
		return halveIfWide(image);
	}
	
	/**
	 * Images wider than half the screen are scaled to that width, with the height kept in
	 * proportion. For example, a 240-pixel screen and a 200x100 image give 120x60.
	 */
	public static Image halveIfWide(final Image image)
	{
		Image result = image;
		final int limit = AppCanvas.getScreenWidth() / 2;
		if (image.getWidth() > limit)
		{
			result = scaleImage(image, limit, limit * image.getHeight() / image.getWidth());
		}
		return result;
	}
	
	public static Image scaleImage(final Image image, final int newWidth, final int newHeight)
	{
		// Scaling happens when either dimension differs; only an image of the same size is
		// returned unchanged.
		if (image.getWidth() != newWidth || image.getHeight() != newHeight)
		{
			// Nearest-neighbour sampling: each target pixel takes the source pixel nearest the
			// centre of its cell, so halving a 4-pixel row picks source columns 1 and 3.
			final int scaledRgb[] = new int[newWidth * newHeight];
			final int originalRgb[] = new int[image.getWidth() * image.getHeight()];
			image.getRGB(originalRgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			for (int y = 0; y < newHeight; y++)
			{
				for (int x = 0; x < newWidth; x++)
				{
					final int ox = x * image.getWidth() / newWidth + image.getWidth() / (2 * newWidth);
					final int oy = y * image.getHeight() / newHeight + image.getHeight() / (2 * newHeight);
					scaledRgb[y * newWidth + x] = originalRgb[oy * image.getWidth() + ox];
				}
				
			}
			// With processAlpha false, the result is treated as fully opaque.
			return Image.createRGBImage(scaledRgb, newWidth, newHeight, false);
		}
		return image;
	}
	
	/**
	 * Decodes the bytes, scales the image to the given size and re-encodes it with JpegEncoder. If
	 * encoding throws, the original bytes are returned unchanged; a decoding error is not caught.
	 */
	public static byte[] resizeJpeg(final byte[] imageBytes, final int newWidth, final int newHeight)
	{
		final Image image = Image.createImage(imageBytes, 0, imageBytes.length);
		final Image resized = scaleImage(image, newWidth, newHeight);
		final int length = imageBytes.length;
		byte resizedBytes[];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try
		{
			(new JpegEncoder(resized, 70, outputStream)).encode();
			resizedBytes = outputStream.toByteArray();
		}
		catch (final Exception ex)
		{
			resizedBytes = imageBytes;
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (final IOException ignore)
				{
					// ignore
				}
			}
		}
		
		(new StringBuffer()).append("resizeImage called: ").append(resizedBytes.length).append("/").append(length).toString();
		
		return resizedBytes;
	}
	
	/**
	 * Measures fonts 0..2 with the ASCII sample or the wider one. A null result means the font was
	 * already measured in that mode, so its stored offset and height stay.
	 */
	public final void loadMetrics(final boolean asciiOnly)
	{
		int metrics[] = measureFont(FLOW_NORMALFONT, asciiOnly);
		if (metrics != null)
		{
			offsetPlain = metrics[0];
			heightPlain = metrics[1];
		}
		metrics = measureFont(FLOW_BOLDFONT, asciiOnly);
		if (metrics != null)
		{
			offsetBold = metrics[0];
			heightBold = metrics[1];
		}
		metrics = measureFont(FLOW_SMALLFONT, asciiOnly);
		if (metrics != null)
		{
			offsetSmall = metrics[0];
			heightSmall = metrics[1];
		}
	}
	
	// Renders a sample string and scans for the first and last inked rows
	// to derive the baseline offset and the effective line height.
	private int[] measureFont(final int fontIndex, final boolean asciiOnly)
	{
		// A font is measured again only when the ASCII or non-ASCII mode changes or the fonts are
		// reloaded; otherwise this returns null and loadMetrics keeps the stored values.
		// stateFlags has three entries, so only font indexes 0..2 may be passed.
		if (stateFlags[fontIndex] != NOT_TESTED && (stateFlags[fontIndex] == TESTED_ASCII) == asciiOnly)
		{
			return null;
		}
		
		stateFlags[fontIndex] = asciiOnly?TESTED_ASCII:TESTED_NON_ASCII;
		
		// The sample is drawn 5 pixels down, on an image twice the line height plus 5 tall, which
		// leaves room for glyphs that reach above or below the nominal height.
		final int sample_offset = 5;
		final Image image = Image.createImage(150, getLineHeight(fontIndex) * 2 + sample_offset);
		final int height = image.getHeight();
		final int width = image.getWidth();
		
		String sampleStr;
		if (asciiOnly)
		{
			sampleStr = "abdfgAGQ013&@!#%'";
		}
		else
		{
			// The non-ASCII sample adds four characters outside ASCII, so their glyph extents
			// count toward the measured height.
			sampleStr = (new StringBuffer()).append("abdfgAQ").append("\u9396").append("\u806F").append("\u7D61").append("\u4EBA").append("&@!#%'").toString();
		}
		
		final Graphics graphics = image.getGraphics();
		graphics.setColor(0);
		graphics.setFont(getFont(fontIndex));
		graphics.drawString(sampleStr, 0, sample_offset, 20);
		final int rgb[] = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		// The top-left pixel is taken as the background colour, since the text starts 5 rows
		// lower.
		final int col = rgb[0];
		int offset = 0;
		boolean found = false;
		
		for (int row = 0; row < height; row++)
		{
			for (int index = 0; index < width; index++)
			{
				if (rgb[row * width + index] == col)
				{
					continue;
				}
				
				offset = row;
				found = true;
				break;
			}
			
			if (found)
			{
				break;
			}
		}
		
		int end = 0;
		found = false;
		
		for (int row = height - 1; row >= 0; row--)
		{
			for (int index = 0; index < width; index++)
			{
				if (rgb[row * width + index] == col)
				{
					continue;
				}
				
				end = row;
				found = true;
				break;
			}
			
			if (found)
			{
				break;
			}
		}
		
		// Returns an offset that puts the first inked row 2 pixels below the draw y, and a height
		// from there to the last inked row plus 2. First ink at row 7 and last at row 20 give
		// offset 0 and height 17; an image with no ink gives -7 and 4.
		final int padding_v = 2;
		return (new int[]
			{ (offset - padding_v) - sample_offset, (end - (offset - padding_v)) + padding_v });
	}
	
	public final void setColor(final int color)
	{
		currentColor = color;
	}
	
	public final int getVariant()
	{
		return variant;
	}
	
	public final void setVariant(final int newVariant)
	{
		if (variant != newVariant)
		{
			variant = newVariant;
			notifyComponents();
		}
	}
	
	/**
	 * variant must be a valid index into colors; the palettes declared here have seven entries.
	 */
	public final int selectFromArray(final int[] colors)
	{
		return colors[variant];
	}
	
	public final int paletteColor(final int[] colors)
	{
		return selectFromArray(colors);
	}
	
	public final Image getBackgroundImage()
	{
		return backgroundImage;
	}
	
	/**
	 * Loads the file named by the locale's first two letters, such as "de.txt", falling back to
	 * en.txt when it is missing. language.txt from the record store is then merged over it, so its
	 * entries win.
	 */
	private void loadTranslations()
	{
		String lang = getLocale().substring(0, 2).toLowerCase();
		if (!loadStrings((new StringBuffer()).append(lang).append(".txt").toString(), false))
		{
			loadStrings((new StringBuffer()).append("en.txt").toString(), false);
		}
		loadStrings("language.txt", true);
	}
	
	/**
	 * A null token array draws nothing and returns the font's line height.
	 */
	public final int drawFlow(final Graphics graphics, final Object[] tokens, final int startX, final int startY, final boolean centerHoriz, final boolean centerVert, final int fontIndex)
	{
		return drawFlowAt(graphics, tokens, 0, tokens == null ? 0 : tokens.length, startX, startY, centerHoriz, centerVert, fontIndex);
	}
	
	/**
	 * Draws tokens start..end-1 on one line and returns the line height, which is that of the
	 * tallest token in the whole array, not just the range; end -1 means the array end. With
	 * centerHoriz, startX is the centre of the drawn range. With centerVert, startY is the
	 * vertical centre; otherwise it is the top of a lineHeight-tall band in which each item is
	 * centred.
	 */
	public final int drawFlowAt(final Graphics graphics, final Object[] tokens, int start, int end, int startX, final int startY, final boolean centerHoriz, final boolean centerVert, final int fontIndex)
	{
		if (end == -1)
		{
			end = tokens.length;
		}
		final int lineHeight = tokens == null ? getLineHeight(fontIndex) : maxHeight(tokens, fontIndex);
		if (tokens == null)
		{
			return lineHeight;
		}
		
		if (centerHoriz)
		{
			startX -= widthOfRange(tokens, start, end, fontIndex) / 2;
		}
		
		graphics.setFont(getFont(fontIndex));
		graphics.setColor(currentColor);
		
		for (int index = start; index < end; index++)
		{
			final Object token = tokens[index];
			if (token instanceof Integer)
			{
				currentColor = ((Integer)token).intValue();
				graphics.setColor(currentColor);
				pendingState = null;
			}
			else if (token instanceof Drawable)
			{
				final Drawable image = (Drawable)token;
				final int imgHeight = image.getHeight();
				final int imgWidth = image.getWidth();
				int imgY;
				if (centerVert)
				{
					imgY = startY - (imgHeight >> 1);
				}
				else
				{
					// For example, lineHeight 20 and a 16-pixel image place the image 2 pixels
					// below startY.
					imgY = imgHeight != lineHeight ? startY + (lineHeight - imgHeight) / 2 : startY;
				}
				
				// Only a Boolean TRUE token directly before the image marks a FrameImage as
				// pressed; other Drawables ignore it.
				final boolean pressed = (pendingState instanceof Boolean) && ((Boolean)pendingState).booleanValue();
				if (image instanceof FrameImage)
				{
					((FrameImage)image).setPressed(pressed);
				}
				
				image.draw(graphics, startX, imgY, 20);
				startX += imgWidth;
				pendingState = null;
			}
			else if (token instanceof String)
			{
				final String str = (String)token;
				if (str.length() > 0)
				{
					final int textHeight = getLineHeight(fontIndex);
					final int textWidth = elementWidth(str, fontIndex);
					int textY;
					if (centerVert)
					{
						textY = startY - (textHeight >> 1);
					}
					else
					{
						textY = textHeight != lineHeight ? startY + (lineHeight - textHeight) / 2 : startY;
					}
					
					// The measured baseline offset is subtracted so that the first inked row lands
					// 2 pixels below textY.
					graphics.drawString(str, startX, textY - getBaselineOffset(fontIndex), 20);
					startX += textWidth;
				}
				// An empty string still clears a pending pressed flag.
				pendingState = null;
			}
			else
			{
				if ((token instanceof Boolean) && ((Boolean)token).booleanValue())
				{
					pendingState = token;
				}
				else
				{
					pendingState = null;
				}
			}
		}
		
		return lineHeight;
	}
	
	/**
	 * Parses s with StringParser for the given network and draws the tokens with the normal font,
	 * returning the line height.
	 */
	public final int drawStyledText(final Graphics graphics, final String s, final int posX, final int posY, final boolean centerXPos, final boolean centerYPos, final Network network)
	{
		final StringParser parser = new StringParser(s, network);
		final Object[] tokens = parser.parseAll(false);
		return drawFlow(graphics, tokens, posX, posY, centerXPos, centerYPos, FLOW_NORMALFONT);
	}
	
	public final int drawChar(final Graphics graphics, final char c, final int x, final int y)
	{
		return drawCharWithFont(graphics, c, x, y, FLOW_NORMALFONT);
	}
	
	/**
	 * Uses currentColor and the chosen font, and returns that font's line height as the advance.
	 */
	private int drawCharWithFont(final Graphics graphics, final char ch, final int x, final int y, final int fontIndex)
	{
		graphics.setFont(getFont(fontIndex));
		graphics.setColor(currentColor);
		graphics.drawChar(ch, x, y, 20);
		return getLineHeight(fontIndex);
	}
	
	public final String[] wrapText(final String text, final int maxWidth, final Network network, final int fontIndex)
	{
		return wrapText(text, maxWidth, network, fontIndex, true);
	}
	
	/**
	 * Delegates to the CachedTextWrapper made in the constructor, passing the clear flag through.
	 */
	public final String[] wrapText(final String text, final int maxWidth, final Network network, final int fontIndex, final boolean clear)
	{
		return textLayouter.wrap(text, maxWidth, network, fontIndex, clear);
	}
	
	// Depth-first search for the element whose "id" attribute matches; starts at the layout root when none is given.
	public final XmlElement findElement(final String id, XmlElement root)
	{
		// layoutTree must have been loaded by reload and not cleared by clearLayout; otherwise a
		// null root throws NullPointerException.
		if (root == null)
		{
			root = layoutTree;
		}
		if (root.getAttributeOrEmpty("id").equals(id))
		{
			return root;
		}
		final Vector children = root.getChildren();
		if (children != null)
		{
			for (final Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
			{
				final XmlElement found = findElement(id, (XmlElement)enumeration.nextElement());
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a component for one layout element and, unless its children were used as options,
	 * builds its children recursively. Returns null for an unknown tag or a viewfinder on LG
	 * devices, and a parent skips such a null child. Numeric attributes go through
	 * Integer.parseInt, so a malformed value throws NumberFormatException.
	 */
	public final UiComponent createComponent(final XmlElement node, final UiEventListener listener)
	{
		int index = 0;
		UiComponent component = null;
		boolean handledInner = false;
		
		final String tagName = node.getTagName();
		final String id = node.getAttributeOrEmpty("id");
		final String title = resolveText(node, "title");
		String captionRef = resolveText(node, "text");
		final String visibility = node.getAttributeOrEmpty("visibility");
		// Only the exact value "false" hides the component.
		final boolean visible = !"false".equals(visibility);
		
		int newLine;
		// Each "`n`" marker becomes a newline, and the loop runs until none is left, a marker at
		// index 0 included.
		for (; (newLine = captionRef.indexOf("`n`")) >= 0; captionRef = (new StringBuffer()).append(captionRef.substring(0, newLine)).append("\n").append(captionRef.substring(newLine + 3)).toString())
		{
		}
		
		if (tagName.equals("chatline"))
		{
			component = new TextItem2(id, captionRef, listener, Network.UNKNOWN, this);
			((TextItem2)component).setPrefix(node.getAttributeOrEmpty("pre"));
		}
		else if (tagName.equals("checkbox"))
		{
			final CheckBoxItem itemCheckable = new CheckBoxItem(id, captionRef, listener);
			if (node.hasAttribute("info"))
			{
				final String info = resolveText(node, "info");
				itemCheckable.setSubtitle(info);
			}
			
			// Colour attributes are parsed as decimal integers; titleshadowcolor is passed to
			// setTitleAlign.
			String fontColor = node.getAttributeOrEmpty("titlefontcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				itemCheckable.setTitleColor(Integer.parseInt(fontColor));
			}
			
			fontColor = node.getAttributeOrEmpty("titleshadowcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				itemCheckable.setTitleAlign(Integer.parseInt(fontColor));
			}
			
			component = itemCheckable;
		}
		else if (tagName.equals("combobox"))
		{
			// Combobox children become option texts, and handledInner stops them from also being
			// built as components.
			final Vector children = node.getChildren();
			String options[] = null;
			if (children != null)
			{
				options = new String[children.size()];
				index = 0;
				for (final Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
				{
					final XmlElement child = (XmlElement)enumeration.nextElement();
					options[index++] = resolveText(child, "text");
				}
				
			}
			final DropDownItem selector = new DropDownItem(id, title, options, listener, this);
			String fontColor = node.getAttributeOrEmpty("titlefontcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				selector.setTitleColor(Integer.parseInt(fontColor));
			}
			
			fontColor = node.getAttributeOrEmpty("titleshadowcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				selector.setTitleAlign(Integer.parseInt(fontColor));
			}
			
			component = selector;
			handledInner = true;
		}
		else if (tagName.equals("radiobutton"))
		{
			final Vector children = node.getChildren();
			final RadioGroupItem radioSelector = new RadioGroupItem(id, title, listener);
			String fontColor = node.getAttributeOrEmpty("titlefontcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				radioSelector.setTitleColor(Integer.parseInt(fontColor));
			}
			fontColor = node.getAttributeOrEmpty("titleshadowcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				radioSelector.setTitleAlign(Integer.parseInt(fontColor));
			}
			
			if (children != null)
			{
				for (final Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
				{
					final XmlElement child = (XmlElement)enumeration.nextElement();
					radioSelector.addOption(resolveText(child, "text"), resolveText(child, "value"));
				}
				
			}
			component = radioSelector;
			handledInner = true;
		}
		else if (tagName.equals("editbox"))
		{
			final InputItem editField = new InputItem(id, title, captionRef, listener, this);
			if (node.getAttributeOrEmpty("type").equals("password"))
			{
				editField.setMasked(true);
			}
			
			String fontColor = node.getAttributeOrEmpty("titlefontcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				editField.setTitleColor(Integer.parseInt(fontColor));
			}
			
			fontColor = node.getAttributeOrEmpty("titleshadowcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				editField.setTitleAlign(Integer.parseInt(fontColor));
			}
			
			if (node.hasAttribute("default"))
			{
				final String placeholder = resolveText(node, "default");
				editField.setHint(placeholder);
			}
			
			if (node.hasAttribute("length"))
			{
				// The length limit is applied only when isNotNokiaSeriesTwo reports true;
				// otherwise the attribute is ignored.
				if (AppController.getDeviceInfo().isNotNokiaSeriesTwo())
				{
					editField.setMaxLength(Integer.parseInt(node.getAttribute("length")));
				}
			}
			
			if (node.hasAttribute("editable"))
			{
				editField.setEnabled(node.getAttributeOrEmpty("editable").equals("true"));
			}
			
			if (node.hasAttribute("constraints"))
			{
				final String constraints = node.getAttributeOrEmpty("constraints");
				// 2 and 3 equal MIDP's TextField.NUMERIC and TextField.PHONENUMBER; any other
				// value sets no constraint.
				if ("NUMERIC".equals(constraints))
				{
					editField.setConstraints(2);
				}
				else if ("PHONENUMBER".equals(constraints))
				{
					editField.setConstraints(3);
				}
			}
			
			component = editField;
		}
		else if (tagName.equals("emoticonselector"))
		{
			component = new EmoticonPicker(id, listener, this);
		}
		else if (tagName.equals("label") || tagName.equals("button") || tagName.equals("bluebutton") || tagName.equals("redbutton"))
		{
			// Labels and all button tags share these common attributes before the button-specific
			// settings below.
			final TextItem2 labelItem = new TextItem2(id, captionRef, listener, this);
			labelItem.setFocusable(node.getAttributeOrEmpty("canfocus").equals("true"));
			labelItem.setFixedLayout(node.getAttributeOrEmpty("singleline").equals("true"));
			labelItem.setCentered(node.getAttributeOrEmpty("center").equals("true"));
			labelItem.setPrefix(node.getAttributeOrEmpty("pre"));
			
			final String shadowColor = node.getAttributeOrEmpty("shadowcolor");
			if (Utils.isNotEmpty(shadowColor))
			{
				labelItem.setHighlightColor(Integer.parseInt(shadowColor));
			}
			
			if (node.getAttributeOrEmpty("style").equals("none"))
			{
				labelItem.setStyle(12);
			}
			
			final String fontType = node.getAttributeOrEmpty("fonttype");
			int fontIdx = FLOW_NORMALFONT;
			if (fontType.equals("bold"))
			{
				fontIdx = FLOW_BOLDFONT;
			}
			else if (fontType.equals("small"))
			{
				fontIdx = FLOW_SMALLFONT;
			}
			labelItem.setFontIndex(fontIdx);
			
			final String fontColor = node.getAttributeOrEmpty("fontcolor");
			if (Utils.isNotEmpty(fontColor))
			{
				labelItem.setTextColor(Integer.parseInt(fontColor));
			}
			
			labelItem.setFilled(node.getAttributeOrEmpty("transparent").equals("false"));
			labelItem.setHideFocusColors(node.getAttributeOrEmpty("hideFocusColors").equals("true"));
			
			final String cposx = node.getAttributeOrEmpty("cposx");
			if (!cposx.equals(""))
			{
				labelItem.setOffsetX(Integer.parseInt(cposx));
			}
			
			// The button settings come last, so bluebutton and redbutton override fontcolor and
			// fonttype with white text and font index 1 (bold). Every button tag becomes focusable
			// regardless of canfocus.
			if (tagName.equals("button"))
			{
				labelItem.setStyle(5);
				labelItem.setFocusable(true);
			}
			else if (tagName.equals("bluebutton"))
			{
				labelItem.setStyle(6);
				labelItem.setTextColor(0xffffff);
				
				labelItem.setFontIndex(1);
				labelItem.setFocusable(true);
			}
			else if (tagName.equals("redbutton"))
			{
				labelItem.setStyle(7);
				labelItem.setTextColor(0xffffff);
				
				labelItem.setFontIndex(1);
				labelItem.setFocusable(true);
			}
			
			component = labelItem;
		}
		else if (tagName.equals("panel"))
		{
			final StyledPanel panel = new StyledPanel(id, listener, this);
			
			if (node.hasAttribute("layout"))
			{
				if (node.getAttribute("layout").equals("center"))
				{
					panel.setLayoutMode(2);
				}
			}
			
			final String panelStyle = node.getAttributeOrEmpty("style");
			if (panelStyle.equals("none"))
			{
				panel.setStyle(12);
			}
			else if (panelStyle.equals("gradient"))
			{
				panel.setStyle(10);
			}
			
			final String suppressBorder = node.getAttributeOrEmpty("innerpanel");
			panel.setSuppressBorder(suppressBorder.equals("true"));
			panel.setFilled(node.getAttributeOrEmpty("transparent").equals("false"));
			
			// bgColor is parsed as a decimal integer.
			final String bgColor = node.getAttributeOrEmpty("bgColor");
			if (Utils.isNotEmpty(bgColor))
			{
				panel.setBackgroundColor(Integer.parseInt(bgColor));
			}
			
			component = panel;
		}
		else if (tagName.equals("multipanel"))
		{
			final TitledContainer containerPanel = new TitledContainer(id, listener, title);
			if (node.hasAttribute("layout"))
			{
				if (node.getAttribute("layout").equals("center"))
				{
					containerPanel.setLayoutMode(2);
				}
			}
			component = containerPanel;
		}
		else if (tagName.equals("picturebox"))
		{
			final PictureItem pictureBox = new PictureItem(id, node.getAttributeOrEmpty("image"), listener, this);
			
			final String border = node.getAttributeOrEmpty("border");
			if (border.equals("none"))
			{
				pictureBox.setStyle(1);
			}
			
			component = pictureBox;
		}
		else if (tagName.equals("spacer"))
		{
			// A missing height attribute gives a spacer of height 1.
			int spacerHeight = 1;
			
			final String hStr = node.getAttributeOrEmpty("height");
			if (Utils.isNotEmpty(hStr))
			{
				spacerHeight = Integer.parseInt(hStr);
			}
			
			component = new Spacer(listener, spacerHeight);
		}
		else if (tagName.equals("separator"))
		{
			final String style = node.getAttributeOrEmpty("style");
			int stripeStyle = 1;
			// "solid" selects stripe style 2; any other style, or none, gives 1.
			if ("solid".equals(style))
			{
				stripeStyle = 2;
			}
			component = new StripeBar(id, listener, stripeStyle);
		}
		else if (tagName.equals("slider"))
		{
			component = new ArrowSlider(id, title, listener);
		}
		else if (tagName.equals("tabcontrol"))
		{
			component = new TabBar(id, listener, this);
		}
		else if (tagName.equals("progressbar"))
		{
			component = new ProgressItem(id, title, listener);
		}
		else if (tagName.equals("splash"))
		{
			final Vector children = node.getChildren();
			// hasActions is true when the splash element has any child. Those children are also
			// built and added below, since handledInner stays false.
			final boolean hasActions = children != null && !children.isEmpty();
			final LoadingPanel splashPanel = new LoadingPanel(captionRef, hasActions, listener);
			
			if (node.getAttributeOrEmpty("style").equals("gradient"))
			{
				splashPanel.setStyle(10);
			}
			
			if (node.hasAttribute("text"))
			{
				final String message = resolveText(node, "text");
				splashPanel.setText(message);
			}
			
			if (node.hasAttribute("progresstext"))
			{
				final String progressText = resolveText(node, "progresstext");
				splashPanel.getProgress().setText(progressText);
				splashPanel.setProgressVisible(true);
			}
			
			component = splashPanel;
		}
		else if (tagName.equals("multitab"))
		{
			// shorttitle is used as written, without %TXT_ expansion, while title is resolved.
			String shortTitle = title;
			if (node.hasAttribute("shorttitle"))
			{
				shortTitle = node.getAttribute("shorttitle");
			}
			
			component = new CardSwitcher(id, title, shortTitle, listener);
		}
		else if (tagName.equals("tabpage"))
		{
			String shortTitle = title;
			if (node.hasAttribute("shorttitle"))
			{
				shortTitle = node.getAttribute("shorttitle");
			}
			component = new TabItem(id, title, shortTitle, listener, this);
		}
		else if (tagName.equals("textscroll"))
		{
			final ScrollControl textViewer = new ScrollControl(id, captionRef, listener);
			textViewer.setCentered(node.getAttributeOrEmpty("center").equals("true"));
			component = textViewer;
		}
		else if (tagName.equals("numberfield"))
		{
			final Vector digitValues = new Vector();
			String token = null;
			index = 0;
			// Reads digits_0, digits_1 and so on until the first missing index, so a gap ends the
			// list; digits_0 and digits_2 yield one entry.
			while ((token = node.getAttribute((new StringBuffer()).append("digits_").append(index).toString())) != null)
			{
				digitValues.addElement(token);
				index++;
			}
			final int digits[] = new int[digitValues.size()];
			
			index = 0;
			for (final Enumeration enumeration = digitValues.elements(); enumeration.hasMoreElements();)
			{
				String val = (String)enumeration.nextElement();
				digits[index] = Integer.parseInt(val);
				index++;
			}
			
			final String initialContent = node.getAttributeOrEmpty("initialcontent");
			final NumericPinField fieldInput = new NumericPinField(id, title, listener, digits, initialContent);
			component = fieldInput;
		}
		else if (tagName.equals("datefield"))
		{
			final Vector digitValues = new Vector();
			String token = null;
			index = 0;
			while ((token = node.getAttribute((new StringBuffer()).append("digits_").append(index).toString())) != null)
			{
				digitValues.addElement(token);
				index++;
			}
			final int digits[] = new int[digitValues.size()];
			
			index = 0;
			for (final Enumeration enumeration = digitValues.elements(); enumeration.hasMoreElements();)
			{
				String val = (String)enumeration.nextElement();
				digits[index] = Integer.parseInt(val);
				index++;
			}
			
			final String initialContent = node.getAttributeOrEmpty("initialcontent");
			final DateField fieldInput = new DateField(id, title, listener, initialContent);
			component = fieldInput;
		}
		else if (tagName.equals("picturelabel"))
		{
			final String sizeStr = node.getAttributeOrEmpty("size");
			// size stays -1 when the attribute is absent.
			int size = -1;
			if (sizeStr != null && sizeStr.length() > 0)
			{
				size = Integer.parseInt(sizeStr);
			}
			
			final boolean hasLabel = captionRef != null && captionRef.length() > 0;
			final AvatarItem imageViewer = new AvatarItem(id, captionRef, listener, size);
			imageViewer.setLabelVisible(hasLabel);
			
			AppController.getDeviceInfo();
			// Editing needs file API support or video snapshot support, and without either the ctc
			// mode is off whatever editable says. With support, a non-empty editable attribute
			// decides, and an absent one enables the mode.
			final boolean canEdit = DeviceProfile.supportsFileApi() || AppController.getDeviceInfo().supportsVideoSnapshot();
			if (!canEdit)
			{
				imageViewer.setCtcMode(false);
			}
			else
			{
				String editable = node.getAttributeOrEmpty("editable");
				if (editable != null && editable.length() > 0)
				{
					imageViewer.setCtcMode("true".equals(editable));
				}
				else
				{
					imageViewer.setCtcMode(canEdit);
				}
			}
			
			imageViewer.setCentered(node.getAttributeOrEmpty("center").equals("true"));
			component = imageViewer;
		}
		else if (tagName.equals("ratings"))
		{
			final String maxRatingStr = node.getAttributeOrEmpty("maxratings");
			final String initialRatingStr = node.getAttributeOrEmpty("initialrating");
			// The title goes through lookup rather than %TXT_ expansion. A missing maxratings
			// gives -1 and a missing initialrating gives 0.
			final StarRatingItem ratingsItem = new StarRatingItem(id, lookup(node.getAttributeOrEmpty("title")), maxRatingStr != null && !maxRatingStr.equals("") ? Integer.parseInt(maxRatingStr) : -1, listener, initialRatingStr != null && !initialRatingStr.equals("") ? Integer.parseInt(initialRatingStr) : 0);
			component = ratingsItem;
		}
		else if (tagName.equals("spinner"))
		{
			final SpinnerLabel spinnerItem = new SpinnerLabel(id, captionRef, listener, this);
			component = spinnerItem;
		}
		else if (tagName.equals("viewfinderpanel"))
		{
			// On devices reported as LG manufacturer, no viewfinder is created, and the null
			// result also skips the element's children.
			if (!AppController.getDeviceInfo().isLgManufacturer())
			{
				final VideoCapture snapViewer = new VideoCapture(id, listener);
				
				if (node.hasAttribute("layout"))
				{
					if (node.getAttribute("layout").equals("center"))
					{
						snapViewer.setLayoutMode(2);
					}
				}
				
				// The snapshot size is set only when both width and height are present.
				if (node.hasAttribute("width") && node.hasAttribute("height"))
				{
					final int width = Integer.parseInt(node.getAttributeOrEmpty("width"));
					final int height = Integer.parseInt(node.getAttributeOrEmpty("height"));
					snapViewer.setSnapshotSize(width, height);
				}
				component = snapViewer;
			}
			else
			{
				component = null;
			}
		}
		else if (tagName.equals("image"))
		{
			// src goes through loadImage, so names starting with "/" come from JAR resources and
			// others from images.bin.
			final ImagePanel imagePanel = new ImagePanel(id, listener, 16);
			component = imagePanel;
			imagePanel.setImage(loadImage(node.getAttributeOrEmpty("src")));
			imagePanel.setCentered(node.getAttributeOrEmpty("center").equals("true"));
		}
		else if (tagName.equals("link"))
		{
			final String link = node.getAttributeOrEmpty("link");
			final LinkLabel linkLabel = new LinkLabel(captionRef, link, listener, this);
			final String center = node.getAttributeOrEmpty("center");
			linkLabel.setCentered(center.equals("true"));
			component = linkLabel;
		}
		else
		{
			// For an unknown tag, component stays null, so nothing else is applied and null is
			// returned.
			final StringBuffer err = new StringBuffer();
			err.append("Unknown component type (").append(tagName).append(")");
		}
		
		if (component != null)
		{
			component.setVisible(visible);
		}
		
		if (component != null && (component instanceof ValidatedField))
		{
			// Validation is enabled only for the exact value "true".
			String validateStr = node.getAttributeOrEmpty("validate");
			((ValidatedField)component).setChecked("true".equals(validateStr));
		}
		
		if (component != null && !handledInner)
		{
			final Vector children = node.getChildren();
			if (children != null)
			{
				for (final Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
				{
					final XmlElement child = (XmlElement)enumeration.nextElement();
					final UiComponent wrapped = createComponent(child, listener);
					if (wrapped != null)
					{
						// TabItem children of a TabBar are added as tabs; every other non-null
						// child goes to addChild.
						if ((wrapped instanceof TabItem) && (component instanceof TabBar))
						{
							final TabBar tabBar = (TabBar)component;
							final TabItem tabItem = (TabItem)wrapped;
							tabBar.addTab(tabItem);
							continue;
						}
						component.addChild(wrapped);
					}
				}
				
			}
		}
		
		return component;
	}
	
	/**
	 * Starts at the font's line height and raises it to the tallest Drawable, adding a
	 * FrameImage's focus inset. For example, line height 16 and a 20-pixel FrameImage with inset 2
	 * give 22; Strings and other tokens never raise it.
	 */
	public final int maxHeight(final Object[] tokens, final int fontIndex)
	{
		int max = getLineHeight(fontIndex);
		int h = 0;
		for (int index = 0; index < tokens.length; index++)
		{
			final Object token = tokens[index];
			if (token instanceof Drawable)
			{
				h = ((Drawable)token).getHeight();
				if (token instanceof FrameImage)
				{
					h += ((FrameImage)token).getFocusInset();
				}
			}
			if (h > max)
			{
				max = h;
			}
		}
		
		return max;
	}
	
	/**
	 * Sums elementWidth over the whole array.
	 */
	public final int totalWidth(final Object[] tokens, final int fontIndex)
	{
		return widthOfRange(tokens, 0, tokens.length, fontIndex);
	}
	
	public final int widthOfRange(final Object[] tokens, final int start, int end, final int fontIndex)
	{
		// An end of -1 means the array end, as in drawFlowAt.
		if (end == -1)
		{
			end = tokens.length;
		}
		int totalWidth = 0;
		for (int i = start; i < end; i++)
		{
			totalWidth += elementWidth(tokens[i], fontIndex);
		}
		
		return totalWidth;
	}
	
	/**
	 * Parses the string the same way drawStyledText does and returns the width of the resulting
	 * tokens in the given font.
	 */
	public final int measureStyled(final String s, final Network network, final int fontIndex)
	{
		final StringParser formatted = new StringParser(s, network);
		final Object[] tokens = formatted.parseAll(false);
		return totalWidth(tokens, fontIndex);
	}
}
