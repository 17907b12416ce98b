package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widget tree: holds children, lays them out as a vertical stack, scrolls them in
 * 16.16 fixed point and routes focus, keys and pointer events.
 */
public abstract class Widget {
    /** The x-coordinate of this widget, relative to its parent. */
    public int x;
    
    /** The y-coordinate of this widget, relative to its parent. */
    public int y;
    
    /** The width of this widget. */
    public int width;
    
    /** The height of this widget. */
    public int height;
    
    /** Horizontal offset applied to this widget's content and children. */
    public int offsetX;
    
    /** Vertical offset applied to this widget's content and children. */
    public int offsetY;
    
    /** The internal width of this widget, which is used for child layout. */
    public int innerWidth;
    
    /** The internal height of this widget, used for centering, scrolling
        and clipping child widgets. */
    public int innerHeight;
    
    /** The scroll position, in pixels, that scrolling moves towards. */
    public int scrollTarget;
    
    /** The current scroll position of this widget, in 16.16 fixed point. */
    public int scrollPos;
    
    /** The bottom edge of the lowest visible child widget. */
    public int contentHeight;
    
    /** The event listener for events related to this widget. */
    public EventListener listener;
    
    /**
     * Never null; a null name passed to the constructor becomes the empty string, so findChild can
     * call equals on it safely.
     */
    private final String name;
    public Widget parent;
    public Vector children;
    
    /** The layout mode to apply to child items.
        Mode 0 stacks the children, mode 2 also centers them vertically;
        other modes leave the children where they are. */
    public int layoutMode;
    
    /** A flag indicating whether this widget is visible.
        Note that invisible widgets will not be laid out on screen. */
    public boolean visible = true;
    
    /** A flag indicating whether this widget is currently focused. */
    public boolean focused = false;
    
    /** A flag indicating whether this widget can currently be focused. */
    public boolean selectable = true;
    
    public Widget(EventListener listener) {
        this(null, listener);
    }
    
    public Widget(String name, EventListener listener) {
        this.listener = listener;
        this.children = new Vector();
        this.layoutMode = 0;
        this.name = (name != null) ? name : "";
    }
    
    /** Dispatches an event to the listener, if there is one. */
    public final void dispatch(Event event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }
    
    /** Sets the x-coordinate for this widget. */
    public void setX(int value) { x = value; }
    
    /** Sets the y-coordinate for this widget. */
    public void setY(int value) { y = value; }
    
    /** Sets the width for this widget. */
    public void setWidth(int value) { width = value; }
    
    /** Sets the height for this widget. */
    public void setHeight(int value) { height = value; }
    
    /** Computes a layout for child widgets, including y coordinates and widths. */
    public void layout() {
        // First, compute offsets for children widgets
        int childY = 0;
        // Each stacked child takes its height plus a 2 pixel gap; invisible children keep their
        // place but add no height.
        switch (layoutMode) {
            // To center the items, the sum of all visible items' heights
            // is computed first, then the stacking falls through below.
            case 2: {
                int totalHeight = 0;
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget item = (Widget)e.nextElement();
                    item.setWidth(innerWidth);
                    if (item.visible) {
                        totalHeight += item.height + 2;
                    }
                }
                // Centers the stack in the inner height, e.g. innerHeight 100 and totalHeight 60
                // gives childY 20; clamped to 0 when the stack is taller than the widget.
                childY = (innerHeight - totalHeight) >> 1;
                if (childY < 0) { childY = 0; }
            }
            // Mode 2 falls through into this case, so childY starts at the centering offset
            // instead of 0.
            case 0:
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget item = (Widget)e.nextElement();
                    item.setY(childY);
                    // Widths were already set in the mode 2 pass, so they are only set here for
                    // mode 0.
                    if (layoutMode != 2) {
                        item.setWidth(innerWidth);
                    }
                    if (item.visible) {
                        childY += item.height + 2;
                    }
                }
        }
        // Must run after the y-coordinates are assigned, since it reads them.
        computeContentHeight();
    }
    
    /** Computes the content height for this widget's child items.
        This pre-condition of this method is that all children
        have an up-to-date layout, and in particular, we want
        accurate y-coordinates here. */
    private void computeContentHeight() {
        contentHeight = 0;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Widget item = (Widget)e.nextElement();
            if (item.visible && item.y + item.height > contentHeight) {
                contentHeight = item.y + item.height;
            }
        }
    }
    
    /** Adds a child item to this widget. */
    public void addChild(Widget item) {
        item.parent = this;
        this.children.addElement(item);
    }
    
    /** Removes a child item from this widget. */
    public final void removeChild(Widget item) {
        if (item != null) {
            item.parent = null;
            children.removeElement(item);
        }
    }
    
    /** Removes all of this widget's children. */
    public final void removeAll() {
        children.removeAllElements();
    }
    
    /** Loops through all children and finds the child
        item matching the specified name. */
    public final Widget findChild(String name) {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Widget item = (Widget)e.nextElement();
            // Compares exact names; with several matches the first child wins, and null is
            // returned when none match.
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
    
    /** Sets the scroll target so that the given position is vertically
        centered, kept within the bounds of the content. */
    public final void scrollTo(int position) {
        // When the content fits, there is nothing to scroll and the target resets to 0.
        if (contentHeight > innerHeight) {
            // Centers the position in the view, e.g. position 150 with innerHeight 100 gives
            // target 100, then clamps to the range 0 to contentHeight - innerHeight.
            scrollTarget = position - (innerHeight>> 1);
            if (scrollTarget < 0) {
                scrollTarget = 0;
            } else if (scrollTarget > contentHeight - innerHeight) {
                scrollTarget = contentHeight - innerHeight;
            }
        } else {
            scrollTarget = 0;
        }
    }
    
    /** Automatically scrolls to this widget's location when it's focused. */
    public void ensureVisible() {
        if (focused && parent != null) {
            // A widget taller than the view scrolls so its top edge sits at the top of the view
            // instead of centering its middle.
            if (height> parent.innerHeight) {
                parent.scrollTo(y + (parent.innerHeight >> 1));
            } else {
                parent.scrollTo(y + (height>> 1));
            }
        }
    }
    
    /** Determines whether this item contains the specified widget. */
    public final boolean contains(Widget item) {
        if (this == item) { return true; }
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Widget child;
            // Searches the whole subtree depth first, not only the direct children.
            if ((child = (Widget)e.nextElement()) == item || child.contains(item)) {
                return true;
            }
        }
        return false;
    }
    
    /** Retrieves the next widget to be given input focus: the first child,
        or else the next sibling further up the tree. */
    public final Widget nextFocus() {
        // If there are children, go one level deeper and return the first child
        if (!children.isEmpty()) {
            // Moving forward goes depth first: into the first child before any sibling.
            return (Widget)children.firstElement();
        }
        if (parent != null) {
            return parent.nextSibling(this);
        }
        // A root with no children is its own next focus.
        return this;
    }
    
    /** Retrieves the next sibling widget (sequentially to be given focus),
        or proceeds upward one level in the tree if there is no sibling. */
    private Widget nextSibling(Widget item) {
        // We've reached the end of this level, so move to the next tree level
        if (item == children.lastElement()) {
            // At the last child, climbs again; the root returns itself so the caller can wrap
            // around.
            if (parent != null) {
                return parent.nextSibling(this);
            } else {
                return this;
            }
        }
        int i;
        // indexOf returns -1 for an unknown item, which passes this test and yields the first
        // child.
        if ((i = children.indexOf(item)) >= -1 && i + 1 < children.size()) {
            return (Widget)children.elementAt(i + 1);
        }
        return item;
    }
    
    /** Retrieves the previous widget to be given input focus. */
    public final Widget previousFocus() {
        if (parent != null) {
            return parent.previousSibling(this);
        }
        return lastLeaf();
    }
    
    /** Retrieves the previous item in an in-order traversal of the widget tree. */
    private Widget previousSibling(Widget item) {
        if (item == children.firstElement()) {
            if (parent != null) {
                // Moving back from a first child lands on its parent.
                return this;
            } else {
                // At the root, moving back from the first child wraps to the deepest last leaf.
                return ((Widget)children.lastElement()).lastLeaf();
            }
        }
        int i;
        if ((i = children.indexOf(item)) > 0) {
            return ((Widget)children.elementAt(i - 1)).lastLeaf();
        }
        return item;
    }
    
    /** Locates the last leaf beneath this widget. */
    private Widget lastLeaf() {
        if (!children.isEmpty()) {
            return ((Widget)children.lastElement()).lastLeaf();
        }
        return this;
    }
    
    public boolean handleKey(int keyCode, int keyChar) {
        return true;
    }
    
    /** Forwards a positional event to every child containing the point. */
    public void handleEvent(int px, int py, int event) {
        int ipx = px - offsetX;
        // Converts the point into child coordinates, undoing the offset and the current
        // whole-pixel scroll.
        int ipy = py - (offsetY - (scrollPos>> 16));
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            Widget item = (Widget)e.nextElement();
            // Every child containing the point gets the event, so overlapping children all receive
            // it.
            if (ipx >= item.x && ipx < item.x + item.width && ipy >= item.y && ipy < item.y + item.height) {
                item.handleEvent(ipx - item.x, ipy - item.y, event);
            }
        }
    }
    
    public void paint(Graphics g) {
        // Move the scroll position towards the scroll target
        int dy = scrollPos - (scrollTarget<< 16);
        if (dy != 0) {
            // Snap when close, otherwise cover half the remaining distance
            int step = (dy> 0) ? (dy>> 16) : ((-dy)>> 16);
            if (step < 3) {
                scrollPos = scrollTarget<< 16;
            } else {
                scrollPos -= (dy>> 1);
            }
        }
        int scroll = scrollPos>> 16;
        
        if (!children.isEmpty()) {
            // Children paint in coordinates relative to this widget and shifted by the scroll.
            g.translate(x + offsetX, y + offsetY - scroll);
            // The incoming clip is saved so each child's narrowed clip can be undone before the
            // next child.
            int ox = g.getClipX(), oy = g.getClipY();
            int ow = g.getClipWidth(), oh = g.getClipHeight();
            
            // Clip painting to visible items; all invisible items are skipped
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Widget item = (Widget)e.nextElement();
                // Skips children lying fully outside the scrolled view band.
                if (item.visible && item.y + item.height > scroll && item.y < scroll + height) {
                    g.clipRect(0, scroll, innerWidth, innerHeight);
                    item.paint(g);
                    g.setClip(ox, oy, ow, oh);
                }
            }
            // Undoes the earlier translate exactly so the caller's origin is restored.
            g.translate(-x - offsetX, -y - offsetY + scroll);
        }
    }
    
    public String toString() {
        return name;
    }
}
