package unnamed;

/**
 * Keeps string and character widths in one shared 256-entry cache.
 */
public final class CachingWidthMeasurer implements WidthMeasurer {

    private final com.ralnerex.messenger.TextRenderer renderer;
    private final CountingCache widthCache = new CountingCache(256, "stringWidth");

    public CachingWidthMeasurer(com.ralnerex.messenger.TextRenderer renderer, StatsRegistry collector) {
        this.renderer = renderer;
        collector.register(widthCache.getStats());
    }

    public final int stringWidth(String s, int fontSize) {
        // The key holds the font size and the whole string, so different strings never share an entry.
        String stringHash = fontSize + ":" + s;
        Integer cachedWidth = (Integer) widthCache.get(stringHash);
        if (cachedWidth == null) {
            cachedWidth = new Integer(renderer.stringWidth(s, fontSize));
            widthCache.put(stringHash, cachedWidth);
        }
        return cachedWidth.intValue();
    }

    public final int charWidth(char ch, int fontSize) {
        // Chars use a Long key of 31 * ch + fontSize, apart from the string keys. For
        // example, 'A' at size 8 gives 31 * 65 + 8 = 2023.
        Long charHash = new Long(31 * ch + fontSize);
        Integer charWidth_ = (Integer) widthCache.get(charHash);
        if (charWidth_ == null) {
            charWidth_ = new Integer(renderer.charWidth(ch, fontSize));
            widthCache.put(charHash, charWidth_);
        }
        return charWidth_.intValue();
    }
}
