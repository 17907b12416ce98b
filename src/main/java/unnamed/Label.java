/*
 * Label showing text wrapped to the inner width as lines of parsed rich-text parts. It also builds
 * a single-line variant: the prefix, the first wrapped line and an ellipsis. showPrefix picks
 * which variant is measured, drawn and focus-updated. setWidth and setText rebuild both through
 * updateLayout, then set the height to the chosen variant's height plus 3. FIRE, or a type-1
 * pointer event, sends the text to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// label with word wrapping and optional prefix/ellipsis
public class Label extends BaseItem {
  public String prefix = "";

  public int lineHeight;

  public int textColor = 2631720;

  public Object[][] lines, prefixedLines;

  public boolean centered = false, showPrefix = false;

  public String text;

  /**
   * Shared by all labels and parsed once, when the first label is built, together with
   * ellipsisWidth.
   */
  private static Object[] ellipsis;

  public static int ellipsisWidth;

  public int indent = 0, prefixedHeight;

  private final ResourceManager strings;

  public Label(String name, String text, EventListener listener) {
    super(name, listener);

    this.text = text;
    setMode(3);
    offsetX = 8;

    strings = ResourceManager.getInstance();

    if (ellipsis == null) {
      ellipsis = new RichTextParser("...").parse(false);
      ellipsisWidth = strings.measureWidth(ellipsis);
    }
  }

  /**
   * Rewrapping happens only when the width actually changes, and ClockItem rebuilds its own text
   * instead. The height is reset on every call.
   */
  public void setWidth(int width) {
    int oldWidth = this.width;
    super.setWidth(width);
    if (oldWidth != width) {
      if (this instanceof ClockItem) {
        ((ClockItem) this).refreshText();
      } else {
        updateLayout();
      }
    }
    setHeight(3 + (showPrefix ? prefixedHeight : lineHeight));
  }

  public void setText(String text) {
    this.text = text;
    updateLayout();
    setHeight(3 + (showPrefix ? prefixedHeight : lineHeight));
  }

  public void updateLayout() {
    // The prefix is wrapped with the text, so the first line starts with it; indent narrows the
    // usable width. lineHeight sums each line's tallest part.
    String[] strs = strings.wrapText(prefix + text, innerWidth - indent);
    lines = new Object[strs.length][];

    lineHeight = 0;
    for (int i = 0; i < strs.length; i++) {
      lines[i] = new RichTextParser(strs[i]).parse(true);
      lineHeight += strings.maxLineHeight(lines[i]);
    }

    // build a one-line version that ends with an ellipsis
    if (strs.length > 1) {
      // Rewraps the bare text narrow enough that prefix, first line and ellipsis fit on one row:
      // innerWidth 120, indent 0, ellipsis 9, prefix 30 wraps at 81.
      strs = strings.wrapText(text, innerWidth - indent - ellipsisWidth - strings.measureStringWidth(prefix));
      String s;
      Object[] parts = new RichTextParser(strs[0]).parse(false);
      // Trailing spaces are cut only when the last part is a string still holding a space after
      // trimming, so the ellipsis sits right after the last word.
      if (parts.length > 0 && parts[parts.length - 1] instanceof String && ((String) parts[parts.length - 1]).trim().indexOf(' ') > 0) {
        // remove any trailing spaces
        s = (String) parts[parts.length - 1];
        while (s.length() > 0 && s.endsWith(" ")) {
          parts[parts.length - 1] = s = s.substring(0, s.length() - 1);
        }
      }
      prefixedLines = new Object[1][];
      Object[] prefixedMsg = new RichTextParser(prefix).parse(false);
      prefixedLines[0] = new Object[prefixedMsg.length + parts.length + ellipsis.length];
      System.arraycopy(prefixedMsg, 0, prefixedLines[0], 0, prefixedMsg.length);
      System.arraycopy(parts, 0, prefixedLines[0], prefixedMsg.length, parts.length);
      System.arraycopy(ellipsis, 0, prefixedLines[0], prefixedMsg.length + parts.length, ellipsis.length);
      prefixedHeight = strings.maxLineHeight(prefixedLines[0]);
    } else {
      // With one wrapped line, both variants share the same arrays and height.
      prefixedLines = lines;
      prefixedHeight = lineHeight;
    }
  }

  public void ensureVisible() {
    super.ensureVisible();

    // update the image state of inline drawables to match focus
    int i, j;

    // Inline drawables of the shown variant take state 1 while focused and 0 otherwise.
    if (showPrefix && prefixedLines != null) {
      for (j = 0; j < prefixedLines[0].length; j++) {
        if (prefixedLines[0][j] instanceof Drawable) ((Drawable) prefixedLines[0][j]).setImageState(focused ? 1 : 0);
      }
    } else if (lines != null) {
      for (i = 0; i < lines.length; i++) {
        for (j = 0; j < lines[i].length; j++) {
          if (lines[i][j] instanceof Drawable) ((Drawable) lines[i][j]).setImageState(focused ? 1 : 0);
        }
      }
    }
  }

  public void handleEvent(int x, int y, int type) {
    // Pointer type 1 acts as a FIRE press, with key -1.
    if (type == 1) handleKey(-1, Canvas.FIRE);
  }

  public boolean handleKey(int key, int action) {
    if (action == Canvas.FIRE && listener != null) {
      // pass the text as event data
      listener.onEvent(new Event(this, 1, text));
      return false;
    }
    return true;
  }

  public void paint(Graphics g) {
    super.paint(g);

    // The drawing colour is state shared on the resource manager and must be set before drawItems.
    // The local `strings` below shadows the field, hence `this.strings`.
    strings.color = focused ? 16406528 : textColor;
    int y = this.y + 1;
    Object[][] strings = showPrefix ? prefixedLines : lines;
    if (strings != null) {
      for (int line = 0; line < strings.length; line++) {
        if (centered) {
          // drawItems returns the height drawn, which moves y to the next line; centred text is
          // anchored at the middle of the inner width.
          y += this.strings.drawItems(g, strings[line], this.x + offsetX + indent + (innerWidth >> 1), y, centered, false);
        } else {
          y += this.strings.drawItems(g, strings[line], this.x + offsetX + indent, y, centered, false);
        }
      }
    }
  }
}
