package unnamed;

/**
 * Caches a node's parsed lines: three for a ChatItem (main line, status message, label) and one
 * for other nodes.
 */
public final class ItemTextCache {
    private final TreeNode item;
    private Object[][] cachedText;
    private int cachedWidth;
    private boolean[] dirty = {true, true, true};

    public ItemTextCache(TreeNode item) {
        this.item = item;
        if (item instanceof ChatItem) {
            this.cachedText = new Object[3][];
        } else {
            this.cachedText = new Object[1][];
        }
    }

    /**
     * An index beyond the cache returns a single empty string. Lines 1 and 2 are built only for a
     * ChatItem, and line 0 is also rebuilt when the width changes.
     */
    public final Object[] getCachedLines(int width, boolean hideOffline, int lineIndex) {
        if (this.cachedText.length <= lineIndex) {
            return new String[]{""};
        }

        if (lineIndex == 1 && (this.dirty[lineIndex] || this.cachedText[lineIndex] == null)) {
            if (this.item instanceof ChatItem) {
                com.ralnerex.messenger.TextParser l = new com.ralnerex.messenger.TextParser(" " + ((ChatItem)this.item).getStatusMessage(), ((ChatItem)this.item).getAccount().getProtocol());
                this.cachedText[1] = l.parse(true);
                this.dirty[lineIndex] = false;
            }
        }

        if (lineIndex == 2 && (this.dirty[lineIndex] || this.cachedText[lineIndex] == null)) {
            if (this.item instanceof ChatItem) {
                com.ralnerex.messenger.TextParser l = new com.ralnerex.messenger.TextParser(MessageLayoutCache.buildLabel((ChatItem)this.item, true), ((ChatItem)this.item).getAccount().getProtocol());
                this.cachedText[2] = l.parse(true);
                this.dirty[lineIndex] = false;
            }
        }

        if (lineIndex == 0 && (this.dirty[lineIndex] || (width != this.cachedWidth || this.cachedText[lineIndex] == null))) {
            this.cachedText[0] = MessageLayoutCache.layoutMessage(this.item, width, hideOffline);
            this.cachedWidth = width;
            this.dirty[lineIndex] = false;
        }

        return this.cachedText[lineIndex];
    }

    /**
     * Only marks lines stale. Cached text stays until it is asked for again.
     */
    public final void invalidate() {
        this.dirty = new boolean[]{true, true, true};
    }
}
