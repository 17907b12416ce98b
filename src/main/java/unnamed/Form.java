/*
 * A horizontally scrolling tab bar. Every TextItem tab lives in `items`, but select puts only the
 * chosen tab into `children`, so the base class lays out and paints just that tab's content below
 * the bar. addItem, removeItem, pointer taps and left/right keys all go through select. select
 * swaps the child, recentres the strip via layoutItems and dispatches an Event of type 1 carrying
 * the tab. paint draws the visible tab headers, draws the selected one last, and grows barHeight
 * to fit the tallest header, which triggers a relayout through setHeight.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Form extends BaseItem {
  /**
   * Every tab in display order; select keeps at most one of them in children at a time.
   */
  public final Vector items;

  public TextItem selected;

  private final ResourceManager resources;

  private int padding = 10;

  /**
   * scrollX is the horizontal shift (zero or negative) of the whole strip, recomputed by
   * layoutItems and used by both paint and the pointer hit test.
   */
  private int barHeight, scrollX;

  private Image arrowLeft, arrowRight;

  /**
   * Set by layoutItems; paint draws an arrow image only on a side that has tabs out of view.
   */
  private boolean canScrollLeft, canScrollRight;

  public Form(String title, EventListener listener) {
    super(title, listener);

    setMode(1);
    selectable = false;
    hasScrollbar = false;

    resources = ResourceManager.getInstance();

    // Initial bar height; paint later replaces it with the tallest header's maxWidth plus 6, and
    // offsetY always keeps 4 more pixels between the bar and the content.
    barHeight = resources.getLineHeight() + 6;
    offsetY = barHeight + 4;

    arrowLeft = resources.getImage("arrow_left");
    arrowRight = resources.getImage("arrow_right");

    items = new Vector();
  }

  /**
   * Children get the form's whole inner area, then tab offsets are recomputed because header
   * widths may have changed.
   */
  public final void layout() {
    super.layout();

    // layout children
    for (Enumeration i = items.elements(); i.hasMoreElements();) {
      TextItem item = (TextItem) i.nextElement();
      item.setWidth(innerWidth);
      item.setHeight(innerHeight);
      item.layout();
    }

    layoutItems();
  }

  /**
   * paint calls this when barHeight changes, so the content area follows the new bar height.
   */
  public final void setHeight(int h) {
    super.setHeight(h);
    layout();
  }

  /**
   * Searches the children of every tab, not only the shown one, and returns the first match in tab
   * order.
   */
  public final Widget findItem(String name) {
    for (Enumeration i = items.elements(); i.hasMoreElements();) {
      TextItem item = (TextItem) i.nextElement(); Widget w;
      if ((w = item.findChild(name)) != null) return w;
    }
    return null;
  }

  // append or insert after selected item
  public final void addItem(TextItem item, boolean sticky) {
    if (item == null) return;

    item.parent = this;
    item.selectable = false;

    // insert after selected item, or append at end
    int index;
    if (!sticky || (index = items.indexOf(selected) + 1) < 0 || index > items.size()) {
      items.addElement(item);
    } else {
      items.insertElementAt(item, index);
    }

    // Only a tab added while nothing is shown gets selected; later tabs do not take focus.
    if (children.size() == 0) select(item);

    // The new tab widens the strip, so scrolling and arrow flags must be recomputed.
    layoutItems();
  }

  /**
   * The outgoing tab's focused child is stored in its linkedItem even when the call then does
   * nothing. An item not in the list, or the current tab, causes no swap and no event.
   */
  public final void select(TextItem item) {
    // remember the focused child of the previously selected item
    if (selected != null) for (Enumeration i = selected.children.elements(); i.hasMoreElements();) {
      Widget w = (Widget) i.nextElement();
      if (w.focused) {
        selected.linkedItem = w;
        break;
      }
    }

    if (items.contains(item) && item != selected) {
      children.removeAllElements();
      children.addElement(item);
      selected = item;
      layoutItems();
      dispatch(new Event(this, 1, item));
    }
  }

  /**
   * Re-sends the selection event for the current tab without changing anything.
   */
  public final void updateLayout() {
    if (selected != null) {
      dispatch(new Event(this, 1, selected));
    }
  }

  /**
   * The neighbour keeps the removed position unless the last tab went: removing C from [A,B,C]
   * leaves index 2 equal to size 2, so B is selected. An empty list clears the content instead.
   */
  public final void removeItem(TextItem item) {
    int index;
    if ((index = items.indexOf(item)) >= 0) {
      items.removeElementAt(index);
      // select the neighbouring item
      if (index >= items.size()) index--;
      if (index >= 0) {
        select((TextItem) items.elementAt(index));
      } else {
        children.removeAllElements();
        selected = null;
      }
    }
  }

  /**
   * Drops every tab and every child widget, leaving nothing selected.
   */
  public final void lastLeaf() {
    items.removeAllElements();
    removeAll();
    selected = null;
  }

  /**
   * Each header spans 4 + w + 4 pixels but overlaps the next by 3, so x advances by w + 5. The
   * selected tab uses titleWidth, the others valueWidth.
   */
  private void layoutItems() {
    // layout and auto-scroll items
    int w, x = 0;
    for (Enumeration e = items.elements(); e.hasMoreElements();) {
      TextItem item = (TextItem) e.nextElement();
      w = item == selected ? item.titleWidth : item.valueWidth;

      // Centres the selected tab in the visible width: with width 200 and padding 10 the centre is
      // 90, so a tab at x=50 with w=40 gives scrollX = -(50+4+20)+90 = 16, later clamped to 0.
      if (item == selected) scrollX = -(x + 4 + (w >> 1)) + (((width - (padding << 1)) >> 1));
      x += 4 + w + 4 - 3;
    }
    // Adds back the overlap the last tab does not share, so x becomes the total strip width.
    x += 3;

    // do not use scrolling mechanism if all items fit on screen
    if (x < width - (padding << 1)) {
      scrollX = 0;
      canScrollLeft = canScrollRight = false;
      return;
    }

    canScrollLeft = canScrollRight = true;

    // clamp scroll to left and right screen boundary
    if (scrollX > 0) {
      scrollX = 0;
      canScrollLeft = false;
    } else if (scrollX < -(x - width + (padding << 1))) {
      scrollX = -(x - width + (padding << 1));
      canScrollRight = false;
    }
  }

  public final void handleEvent(int x, int y, int type) {
    // Only y values strictly between 0 and barHeight count as taps on the bar; all else goes to
    // the content.
    if (y <= 0 || y >= barHeight) {
      super.handleEvent(x, y, type);
      return;
    }

    if (type != 1) return;

    // Replays layoutItems' geometry. Each hit range covers the full 4+w+4 width, so the 3
    // overlapping pixels go to the earlier tab because the first match wins.
    int left = this.x + padding + scrollX, w;
    for (Enumeration e = items.elements(); e.hasMoreElements();) {
      TextItem item = (TextItem) e.nextElement();
      w = item == selected ? item.titleWidth : item.valueWidth;
      if (x >= left && x <= left + 4 + w + 4) {
        select(item);
        return;
      }
      left += 4 + w + 4 - 3;
    }
  }

  public final boolean handleKey(int key, int action) {
    // use (left) and (right) to navigate between top-level items
    if ((action == Canvas.LEFT || action == Canvas.RIGHT) && children.size() > 0) {
      // The position comes from the shown child; left on the first tab or right on the last does
      // nothing, and left/right return false either way.
      int i = items.indexOf(children.firstElement()), j;
      if ((j = i + (action == Canvas.LEFT ? -1 : 1)) >= 0 && j < items.size()) {
        select((TextItem) items.elementAt(j));
      }
      return false;
    }

    // let selected item handle event itself
    if (selected != null) return selected.handleKey(key, action);
    return true;
  }

  /**
   * For conversation tabs, typingUntil 0 means not typing and -1 means typing without expiry; any
   * other value is a deadline, reset to 0 once passed.
   */
  private void paintItem(Graphics g, int x, TextItem item) {
    // show the typing icon while the buddy is typing
    Buddy buddy;
    if (item.data instanceof Conversation) {
      Conversation conv = (Conversation) item.data;
      if ((buddy = conv.account.getBuddy(conv.userId)) != null) {
        boolean typing = false;
        long now = System.currentTimeMillis();
        long until;
        if ((until = buddy.typingUntil) != 0L) {
          if (until != -1L && until <= now) {
            buddy.typingUntil = 0L;
          } else {
            typing = true;
          }
        }
        if (typing) {
          item.setIcon("typing");
        } else {
          item.setIcon((String) null);
        }
      }
    }

    // calculate bounds
    Object[] title;
    int w, y1, textOffset, yOffset1, color1;

    // selected tab is drawn one pixel taller
    if (item == selected) {
      title = item.titleChars;
      w = item.titleWidth;
      yOffset1 = 1;
      color1 = 10066329;
      y1 = y + barHeight + 1;
      textOffset = item.gap;
      g.setColor(255, 255, 255);
      g.drawLine(x + 2, y1, x + w + 5, y1);
    } else {
      title = item.valueChars;
      w = item.valueWidth;
      yOffset1 = 3;
      color1 = 13421772;
      y1 = y + barHeight;
      textOffset = item.kind;
    }

    // draw tab border
    g.setColor(16777215);
    g.fillRect(x, y, 4 + w + 4, item == selected ? barHeight + 1 : barHeight);

    g.setColor(239, 239, 239);
    g.drawLine(x + 3, y1 - 1, x + 3 + 4 + w + 4 - 7, y1 - 1);

    if (item == selected) { // draw background if selected
      int v = 0xef;
      // Vertical gradient from 239 at the bottom, lightening by one step per row upward and capped
      // at 255.
      for (int yy = y1 - 3; yy >= (y + yOffset1 + 3); yy--) {
        g.setColor(v, v, v);
        g.drawLine(x + 3, yy, x + 3 + 4 + w + 4 - 7, yy);
        if (++v > 255) v = 255;
      }
    } else {
      g.fillRect(x + 3, y + yOffset1 + 3, 4 + w + 4 - 6, y1 - y - yOffset1 - 5);
    }

    // Outline in five strokes: left edge, top-left bevel, top, top-right bevel, right edge.
    g.setColor(color1);
    g.drawLine(x + 1, y + yOffset1 + 3, x + 1, y1);
    g.drawLine(x + 1, y + yOffset1 + 3, x + 3, y + yOffset1 + 1);
    g.drawLine(x + 4, y + yOffset1 + 1, x + 4 + 4 + w + 4 - 5, y + yOffset1 + 1);
    g.drawLine(x + 4 + 4 + w + 4 - 4, y + yOffset1 + 1, x + 4 + 4 + w + 4 - 2, y + yOffset1 + 3);
    g.drawLine(x + 4 + 4 + w + 4 - 2, y + yOffset1 + 3, x + 4 + 4 + w + 4 - 2, y1);

    // check blinking
    if (!item.changed || (AppCanvas.getElapsed() & 512) == 0) {
      resources.color = 2772624;
      resources.drawItems(g, title, x + 4 + textOffset, y + yOffset1 + 3, false, false);
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);

    // Arrows are vertically centred in the bar at the outer edges.
    if (canScrollLeft) g.drawImage(arrowLeft, this.x + 1, y + ((barHeight - arrowLeft.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
    if (canScrollRight) g.drawImage(arrowRight, this.x + width - 1 - arrowRight.getWidth(), y + ((barHeight - arrowRight.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);

    g.setColor(10066329);
    g.drawLine(this.x, y + barHeight + 1, this.x + width, y + barHeight + 1);

    g.clipRect(this.x + padding, y, this.x + width - (padding << 1) - 1, height);

    int maxBarHeight = 0;

    int left = this.x + padding + scrollX, selectedLeft = left, w;
    for (Enumeration e = items.elements(); e.hasMoreElements();) {
      TextItem item = (TextItem) e.nextElement();
      w = 4 + (item == selected ? item.titleWidth : item.valueWidth) + 4 - 3;
      // Drawing stops at the first header that would cross the right padding. Headers starting
      // left of the padding are skipped but still advance left.
      if (left + w > this.x + width - padding) break;
      if (left >= this.x + padding) {
        if (item == selected) {
          selectedLeft = left;
        } else {
          paintItem(g, left, item);
          if (item.maxWidth > maxBarHeight) maxBarHeight = item.maxWidth;
        }
      }
      left += w;
    }

    // draw selected above all others
    if (selected != null) {
      paintItem(g, selectedLeft, selected);
      if (selected.maxWidth > maxBarHeight) maxBarHeight = selected.maxWidth;
    }

    // Bar height follows the tallest painted header. A change resets offsetY and relays out, so a
    // paint can trigger a layout.
    maxBarHeight += 6;
    if (maxBarHeight != barHeight) {
      barHeight = maxBarHeight;
      offsetY = barHeight + 4;
      setHeight(this.height);
    }
  }
}
