package unnamed;

import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiToolkit;

/**
 * A cache of the parsed text of tree nodes
 */
public final class TextRenderCache implements Clearable {

  // ============
  // CACHE
  // ============
  private final LruCache cache;

  public TextRenderCache(final TreeNode3 node) {
    // The cache holds up to 1024 parsed entries.
    this(node, new LruCache(1024));
  }
  private TextRenderCache(final TreeNode3 node, final LruCache cache) {
    // Registered as the node's change listener, so changes to the node clear the whole cache.
    node.setChangeListener(this);
    this.cache = cache;
  }

  public final void clear() {
    cache.clear();
  }

  /**
   * Entry point in the class
   *
   * @param topNode
   * @param width
   * @param hasTimeStamps
   * @param stamp the render type: 0, 1 or 2
   * @return the parsed text
   */
  public final Object[] getCached(final TreeNode topNode, final int width, final boolean hasTimeStamps, final int stamp) {
    return lookup(topNode, width, hasTimeStamps, stamp);
  }

  /**
   * Returns the text type of a node
   * @param node
   * @return 1 for a {@link TreeNode3}, otherwise 0
   */
  public static int typeOf(final TreeNode node) {
    int type;
    if (node instanceof TreeNode3) {
      type = 1;
    } else {
      type = 0;
    }
    return type;
  }

  private Object[] lookup(final TreeNode node, final int width, final boolean hasTimeStamps, final int stamp) {
    // The key is a 64-bit hash of the render type, width, flag and node state, so any change in
    // those gives a new entry.
    final Long cacheKey = new Long(CacheKeys.buildCacheKey(stamp, width, hasTimeStamps, node));
    Object[] labels = (Object[])cache.get(cacheKey);
    // A null render result is computed again on every lookup.
    if (null == labels) {
      labels = renderByType(node, width, hasTimeStamps, stamp);
      cache.put(cacheKey, labels);
    }
    return labels;
  }
  /**
   * Determines what the rendered content of the node will contain depending on the type
   *
   * @param node
   * @param width
   * @param hasTimeStamps
   * @param type 0 for the label, 1 for the status text, 2 for the plain label
   * @return the parsed text
   */
  private static Object[] renderByType(final TreeNode node, final int width, final boolean hasTimeStamps, final int type) {
    Object[] text;
    // Types 1 and 2 require a Contact node; any other type throws.
    switch (type) {
      case 0:
        text = renderText(node, width, hasTimeStamps);
        break;
      case 1:
        // A leading space is put before the status text.
        text = splitWords(" " + ((Contact)node).getStatusText(), providerOf(node));
        break;
      case 2:
        text = splitWords(nameOf((Contact)node, true), providerOf(node));
        break;
      default:
        throw new IllegalArgumentException("Unexpected Type");
    }
    return text;
  }

  private static Object[] splitWords(final String text, final Network provider) {
    return new StringParser(text, provider).parseAll(true);
  }

  private static String nameOf(final TreeNode3 node, final boolean hasTimeStamps) {
    return hasTimeStamps ? node.getCountedLabel() : node.getDisplayLabel();
  }

  private static Network providerOf(final TreeNode node) {
    return ((Contact)node).getAccount().getProvider();
  }

  private static String nameOf(final Contact node, final boolean hasTimeStamps) {
    return hasTimeStamps ? node.getPlainLabel() : node.getTreeLabel();
  }

  private static Object[] renderText(final TreeNode node, final int width, final boolean hasTimeStamps) {
    Object[] text;
    final ChatScreen renderer = UiToolkit.getInstance();
    // Gives 1 for group nodes and 0 otherwise, passed to the renderer as the style.
    final int s = typeOf(node);
    final int realLabelWidth = width;

    if (node instanceof Contact) {
      final Contact c = (Contact)node;
      final String label = nameOf(c, false);

      // check the first line, if it overflows, then do a greedy fitLines
      // to maximize the space that we use.
      final String[] encodedLabelLines = renderer.wrapText(label, realLabelWidth, c.getAccount().getProvider(), s);

      // If the label wraps to more than one line, the whole label is re-fitted; otherwise the
      // single line is parsed.
      if (encodedLabelLines.length > 1) {
        text = StringParser.fitLines(s, renderer, realLabelWidth, label, c.getAccount().getProvider());
      } else {
        final StringParser p = new StringParser(encodedLabelLines[0], c.getAccount().getProvider());
        text = p.parseAll(true);
      }
    } else if (node instanceof TreeNode3) {
      final String label = nameOf((TreeNode3)node, hasTimeStamps);
      if (renderer.measureStyled(label, Network.UNKNOWN, s) > realLabelWidth) {
        // The split falls one character before the last '(', so the space stays with the count.
        // For example, "Friends (3)" gives "Friends" and " (3)". The name is fitted into the width
        // left after the count, and the count becomes the last element.
        final int countPos = label.lastIndexOf('(');
        if (countPos > 0) {
          final String before = label.substring(0, countPos - 1);
          final String after = label.substring(countPos - 1);

          final Object[] arrLabel = StringParser.fitLines(s, renderer, realLabelWidth - renderer.measureStyled(after, Network.UNKNOWN, s), before, Network.UNKNOWN);
          text = new Object[arrLabel.length + 1];
          // wrap the string
          System.arraycopy(arrLabel, 0, text, 0, arrLabel.length);
          text[arrLabel.length] = after;
        } else { // wrap the entire label

          text = StringParser.fitLines(s, renderer, realLabelWidth, label, Network.UNKNOWN);
        }

      } else {
        // The label fits in the width, so it is parsed as is.
        text = new StringParser(label).parseAll(true);
      }
    } else {
      text = null;
    }
    return text;
  }
}
