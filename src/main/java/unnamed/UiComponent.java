package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatScreen;

/**
 * Base of a component tree: each node keeps its parent and an ordered vector of children, and does
 * layout, animated scrolling, clipped painting, pointer dispatch and focus traversal over that
 * tree.
 */
public abstract class UiComponent implements PointerHandler {

    protected UiEventListener listener;

    /**
     * The name of the component.
     */
    private String name;

    /**
     * The parent component.
     */
    private UiComponent parent;

    /**
     * A <code>java.util.Vector</code> containing the child components of this component.
     *
     * @see     java.util.Vector
     */
    private Vector children;

    /**
     * 0 stacks children vertically, 2 stacks them centered vertically, any other value leaves
     * child positions untouched.
     */
    private int layoutMode;

    private boolean visible = true;

    private boolean autoScroll = false;
    private boolean focusable = true;

    protected boolean scrollable = true;

    /**
     * Used to store component-specific data.
     *
     * @see     #getAttribute(java.lang.String)
     * @see     #setAttribute(java.lang.String,java.lang.Object)
     * @see     #getPayload()
     * @see     #setDefaultAttribute(java.lang.Object)
     */
    private Hashtable attributes;

    protected final ChatScreen resources;

    /** The height of the item. */
    protected int height;

    /** The width of the item. */
    protected int width;

    /** The spacing between layed-out child components. */
    protected int spacing = 2;

    /** The X offset of the component relative to the parent container. */
    protected int x;

    /** The Y offset of the component relative to the parent container. */
    protected int y;

    /**
     * The horizontal offset at which the children are placed inside the component.
     *
     * @see     #x
     */
    protected int offsetX;

    /**
     * The vertical offset at which the children are placed inside the component.
     *
     * @see     #y
     */
    protected int offsetY;

    /** The view width of the component. */
    protected int viewWidth;

    /** The view height of the component. */
    protected int viewHeight;

    /** The point into which the view is scrolled. Used along with {@link #scrollPos} to animate scrolling. */
    protected int scrollTarget;

    /** The scrolling position. Stored internally using fixed-point arithmetics (16.16) to animate scrolling. */
    protected int scrollPos;

    /** The height of the content. */
    protected int contentHeight;

    private boolean selected = false;

    /**
     * Constructs a new <code>UiComponent</code> without a name.
     *
     * @param listener the event listener
     * @param resources a reference to an object containing resources
     */
    public UiComponent(UiEventListener listener, ChatScreen resources){
        this(null, listener, resources);
    }

    /**
     * Constructs a new <code>UiComponent</code> with a name.
     *
     * @param name the name of the component
     * @param listener the event listener
     * @param resources a reference to an object containing resources
     */
    public UiComponent(String name, UiEventListener listener, ChatScreen resources){
        this.listener = listener;
        children = new Vector();
        layoutMode = 0;
        this.resources = resources;

        // If no name provided, use an empty string to prevent NPEs, etc.
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    public final boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
        // the focus: painting, layout and scrollIntoView read it as autoScroll
        this.autoScroll = selected;
    }

    public final void dispatchEvent(UiEvent evt){
        if(listener != null){
            listener.handleEvent(evt);
        }
    }

    /**
     * Sets the horizontal position of the component.
     *
     * @param x the new x coordinate
     */
    public void setX(int x){
        this.x = x;
    }

    /**
     * Sets the vertical position of the component.
     *
     * @param y the new y coordinate
     */
    public void setY(int y){
        this.y = y;
    }

    /**
     * Sets the width of the component.
     *
     * @param width the new width
     */
    public void setWidth(int width){
        this.width = width;
    }

    /**
     * Sets the height of the component.
     *
     * @param height the new height
     */
    public void setHeight(int height){
        this.height = height;
    }

    /**
     * Lays out the component's children (if any).
     *
     * @see #computeContentHeight()
     */
    public void layoutChildren(){
        int y = 0;

        // Case 2 has no break: it only computes the starting y, then falls into case 0, which
        // places the children.
        switch (layoutMode) {
            case 2:
                // Vertically centered: first compute the total height of the children.
                int totalHeight = 0;
                Enumeration ee = children.elements();
                while (ee.hasMoreElements()) {
                    UiComponent c = (UiComponent)ee.nextElement();
                    // Width is set on every child, visible or not; case 0 skips it in mode 2
                    // because it was already done here.
                    c.setWidth(viewWidth);
                    if (c.visible) {
                        totalHeight += c.height + spacing;
                    }
                }
                // Spacing is counted after every visible child, the last one too. Two children of
                // height 20 with spacing 2 give 44, so in a view of 100 the first child starts at
                // (100 - 44) >> 1 = 28.
                y = (viewHeight - totalHeight) >> 1;
                // When the children are taller than the view, start at the top instead of above
                // it.
                if (y < 0) {
                    y = 0;
                }
            case 0:
                // Stack the children vertically, starting at y.
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    UiComponent C = (UiComponent)e.nextElement();
                    // Invisible children still get a y, but they do not advance it, so they share
                    // the y of the next visible child.
                    C.setY(y);
                    if (layoutMode != 2) {
                        C.setWidth(viewWidth);
                    }
                    if (C.visible) {
                        y += C.height + spacing;
                    }
                }
                break;
            default:
                break;
        }
        // Runs in every mode, so contentHeight always reflects the positions as they now stand.
        computeContentHeight();
    }

    /**
     * Search for a component with the specified name in the hierarchy of
     * this container's children.
     *
     * @param aName the name of the searched-for component
     * @return the first component with a matching name or <code>null</code> if none found
     */
    public final UiComponent findComponent(String aName){
        // Null or blank names are never matched, so unnamed components, whose name is "", cannot
        // be found.
        if (aName == null || aName.trim().length() == 0) {
            return null;
        }

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiComponent C = (UiComponent)e.nextElement();
            // Depth-first: a match deep inside an earlier child wins over a later direct child.
            if (aName.equals(C.getName())) {
                return C;
            } else {
                C = C.findComponent(aName);
                if (C != null) {
                    return C;
                }
            }
        }
        return null;
    }

    /**
     * Considering visible children's positions, computes the total height
     * of the visible part of the container.
     */
    protected void computeContentHeight() {
        // This is the lowest bottom edge of any visible child, not a sum. Spacing after the last
        // child is not included, and it is 0 when no child is visible.
        contentHeight = 0;

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiComponent C = (UiComponent)e.nextElement();
            if (C.visible && C.y + C.height > contentHeight) {
                contentHeight = C.y + C.height;
            }
        }
    }

    /**
     * Returns the "default" component attribute (attribute having the fixed key <i>component.attribute</i>.
     *
     * @see #setDefaultAttribute(java.lang.Object)
     */
    public Object getPayload(){
        return getAttribute("component.attribute");
    }

    /**
     * Returns a component-specific attribute identified by the specified key.
     *
     * @see #setAttribute(java.lang.String,java.lang.Object)
     */
    public final synchronized Object getAttribute(String aKey) {
        return attributes != null ? attributes.get(aKey) : null;
    }

    /**
     * Associates an arbitrary object to a given key. In order to remove an existing
     * mapping, use <code>null</code> as a value.
     *
     * @param aKey ID of the data object to be associated with the component
     * @param aData the object to be stored
     */
    public final synchronized void setAttribute(String aKey, Object aData) {
        // A null value removes the key. The table is created lazily and dropped again once empty.
        // Once the table exists, Hashtable throws NullPointerException for a null key.
        if (aData != null) {
            if (attributes == null) {
                attributes = new Hashtable(1);
            }
            attributes.put(aKey, aData);
        } else if (attributes != null) {
            attributes.remove(aKey);
        }

        // Drop the hashtable once it is empty so that its memory can be reclaimed.
        if (attributes != null && attributes.isEmpty()) {
            attributes = null;
        }
    }

    /**
     * Removes all attributes from the component.
     *
     */
    public final synchronized void clearAttributes() {
        attributes = null;
    }

    /**
     * Sets the "default" component attribute. Internally, sets the attribute using the key <i>component.attribute</i>.
     *
     */
    public void setDefaultAttribute(Object anObject){
        setAttribute("component.attribute", anObject);
    }

    /**
     * Returns the parent component.
     *
     */
    public final UiComponent getComponent(){
        return parent;
    }

    /**
     * Sets the parent component.
     *
     */
    public final void setParent(UiComponent c){
        parent = c;
    }

    /**
     * Returns a <code>java.util.Vector</code> containing this container's children. The elements are
     * of the type <code>UiComponent</code>.
     *
     */
    public final Vector getChildren(){
        // This is the live vector, so changes to it change this component's children.
        return children;
    }

    public final void setChildren(Vector vector){
        // The vector is stored as given; the parent links of its elements are not set here.
        children = vector;
    }

    /**
     * Adds a child to the container.
     *
     */
    public void addChild(UiComponent comp){
        // comp must not be null. Adding the same component twice lists it twice.
        comp.parent = this;
        children.addElement(comp);
    }

    /**
     * Removes a child from the container.
     *
     */
    public void removeChild(UiComponent comp){
        if (comp != null) {
            comp.parent = null;
            children.removeElement(comp);
        }
    }

    /**
     * Inserts a child component at the specified index in the <code>UiComponent</code>'s
     * children <code>java.util.Vector</code>.
     *
     */
    public final void insertChild(UiComponent comp, int index){
        if (comp != null) {
            comp.parent = this;
            // index must be between 0 and size(), or Vector throws ArrayIndexOutOfBoundsException.
            children.insertElementAt(comp, index);
        }
    }

    /**
     * Removes all children from the container.
     *
     */
    public void removeAllChildren(){
        children.removeAllElements();
    }

    /**
     * Searches for and returns a direct child with a specified name.
     *
     * @return the first child with the matching name or <code>null</code> if none found
     */
    public UiComponent findChildByName(String aName){
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiComponent C = (UiComponent)e.nextElement();
            // Direct children only. A null name matches nothing; names are never null, because the
            // constructor stores "" instead.
            if (C.getName().equals(aName)) {
                return C;
            }
        }
        return null;
    }

    /**
     * Scrolls the container to the specified y-coordinate so that the coordinate becomes the center of the visible
     * part of the container.
     *
     * @param y the y-coordinate to scroll to
     */
    public void scrollTo(int y){
        // The target is in whole pixels, while scrollPos is 16.16; paint animates toward it. With
        // contentHeight 300 and viewHeight 100, y 120 gives 70 and y 250 gives 200, the maximum.
        if (contentHeight > viewHeight) {
            scrollTarget = y - (viewHeight >> 1);
            if (scrollTarget < 0) {
                scrollTarget = 0;
            } else if (scrollTarget > contentHeight - viewHeight) {
                scrollTarget = contentHeight - viewHeight;
            }

        } else
            scrollTarget = 0;
    }

    /**
     * Scrolls the parent container so that this component comes into view, if auto-scrolling is enabled.
     *
     * @see #isAutoScroll()
     * @see #setAutoScroll(boolean)
     */
    protected void scrollIntoView() {
        if (!autoScroll) {
            return;
        }

        if (parent != null) {
            // A child taller than the view gets its top edge at the top of the view. With
            // viewHeight 100 and y 40, scrollTo(90) gives a target of 40.
            if (height > parent.viewHeight) {
                parent.scrollTo(y + (parent.viewHeight >> 1));

            } else {
                // Otherwise the child's middle is centered: y 200 and height 20 give
                // scrollTo(210), a target of 160.
                parent.scrollTo(y + (height >> 1));
            }
        }
    }

    /**
     * Indicates whether or not this container gets scrolled into view inside its parent.
     *
     */
    public final boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * Sets whether or not this container should be scrolled into view inside its parent.
     *
     */
    public void setAutoScroll(boolean b) {
        autoScroll = b;
    }

    /**
     * Tests whether or not the supplied component is this container or one of its descendants.
     *
     */
    public final boolean containsComponent(UiComponent c) {
        if (this == c) {
            return true;
        }

        // Iterate over children and use recursion to check their descendants.
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiComponent C = (UiComponent)e.nextElement();
            if (C == c || C.containsComponent(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the focus to the next component.
     *
     */
    public final UiComponent nextFocus(boolean wrap){
        // If this container contains any children, returns the topmost one.
        if (!children.isEmpty()) {
            // Pre-order traversal: descend into the first child first. Focusability and visibility
            // are not checked here.
            return (UiComponent)children.firstElement();
        }

        // Otherwise, returns the next sibling based on the value of the <code>wrap</code> argument.
        if (parent != null) {
            return parent.nextComponent(this, wrap);
        } else {
            return this;
        }
    }

    /**
     * Handles navigating down the children vector.
     *
     */
    private UiComponent nextComponent(UiComponent aChild, boolean wrap){
        if (aChild == children.lastElement()) {
            if (parent != null) {
                UiComponent nearestCommonParent = parent.nextComponent(this, wrap);
                // Climbing reached the end of the whole tree without wrap, so focus stays where it
                // is.
                if (!wrap && nearestCommonParent == this) {
                    return aChild;
                }
                return parent.nextComponent(this, wrap);
            }

            if (!wrap) {
                return aChild;
            }
            // At the root with wrap, the root itself becomes the next focus; the next call
            // descends to its first child.
            return this;
        }

        int index = children.indexOf(aChild);
        // A child not found here (index -1) yields the first child.
        if (index >= -1 && index + 1 < children.size()) {
            return (UiComponent)children.elementAt(index + 1);
        } else {
            return aChild;
        }
    }

    /**
     * Moves the focus to the previous component.
     *
     */
    public final UiComponent previousFocus(boolean wrap){
        // Without a parent and without wrap, this falls back to nextFocus(false): the first child,
        // or this when there are none.
        return parent != null ? parent.previousComponent(this, wrap) : (wrap ? deepestLastChild() : nextFocus(wrap));
    }

    /**
     * Handles navigating up the children vector.
     *
     */
    private UiComponent previousComponent(UiComponent aChild, boolean wrap){
        // Applies the wrap-around rules.
        if (aChild == children.firstElement()) {
            if (parent != null) {
                // The predecessor of a first child in pre-order is its parent.
                return this;
            }

            if (!wrap) {
                return aChild;
            }
            return ((UiComponent)children.lastElement()).deepestLastChild();
        }

        int index = children.indexOf(aChild);
        if (index > 0) {
            // The predecessor of a later child is the deepest last descendant of the previous
            // sibling.
            return ((UiComponent)children.elementAt(index - 1)).deepestLastChild();
        } else {
            return aChild;
        }
    }

    /**
     * Returns the last descendant found by always following the last child, or this component if it has no children.
     *
     */
    private UiComponent deepestLastChild(){
        // Recursion depth equals the depth of the tree below this component.
        return !children.isEmpty() ? ((UiComponent)children.lastElement()).deepestLastChild() : this;
    }

    /**
     * Returns whether the component accepts the given values; accepts everything by default.
     *
     * @param tx the first value
     * @param ty the second value
     * @return <code>true</code>
     */
    public boolean acceptsPointer(int tx, int ty){
        return true;
    }

    /**
     * Asks the parent whether it accepts the given values; returns <code>true</code> when there is no parent.
     *
     */
    public boolean onKeyScroll(int deltaX, int deltaY){
        return parent == null ? true : parent.acceptsPointer(deltaX, deltaY);
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @see #hideNotify()
     */
    protected void showNotify(){
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @see #showNotify()
     */
    protected void hideNotify(){
    }

    /**
     * Dispatches the event to the corresponding child component.
     *
     * @param tx x-coordinate of the event
     * @param ty y-coordinate of the event
     * @param type the event type
     * @return <code>true</code> if the event was trapped (a child component was found to match the coordinates),
     *      <code>false</code> otherwise
     */
    private boolean dispatchPointerEvent(int tx, int ty, int type) {
        tx -= offsetX;
        // Converts to content coordinates by subtracting the offset and adding the whole-pixel
        // scroll. ty 50, offsetY 10 and a scroll of 30 give 70.
        ty -= offsetY - (scrollPos >> 16);

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiComponent c = (UiComponent)e.nextElement();
            // The first visible child in vector order that contains the point wins; later
            // overlapping children never receive the event.
            if (c.isVisible() && c.containsPoint(tx, ty)) {
                // The child receives coordinates relative to its own origin.
                c.pointerEvent(tx - c.x, ty - c.y, type);
                return true;
            }
        }
        return false;
    }

    public void pointerEvent(int tx, int ty, int type){
        // Whether a child took the event is ignored here.
        dispatchPointerEvent(tx, ty, type);
    }

    /**
     * Converts the specified x-coordinate into this component's coordinate space by subtracting the position and
     * offset of this component and of each of its ancestors.
     *
     * @param x the x-coordinate to convert
     * @return the converted x-coordinate
     */
    public final int getItemX(int x){
        if (parent != null) {
            return parent.getItemX(x) - this.x - offsetX;
        } else {
            return x - this.x - offsetX;
        }
    }

    /**
     * Converts the specified y-coordinate into this component's coordinate space by subtracting the position and
     * offset of this component and of each of its ancestors, taking scrolling into account.
     *
     * @param y the y-coordinate to convert
     * @return the converted y-coordinate
     */
    public final int getItemY(int y){
        if (parent != null) {
            // Ancestors are resolved first, so every scroll and offset on the path is applied.
            return parent.getItemY(y) - offsetY + (scrollPos >> 16) - this.y;
        } else {
            return y - this.y - offsetY + (scrollPos >> 16);
        }
    }

    /**
     * Tests whether or not the point is within the bounds of the component.
     *
     */
    protected final boolean containsPoint(int tx, int ty) {
        // Half-open bounds: x 10 with width 5 covers 10 to 14. A zero width or height contains
        // nothing.
        return tx >= x && tx < x + width && ty >= y && ty < y + height;
    }

    /**
     * Paints the container on the screen.
     *
     */
    public void paint(Graphics g){
        // Animated scrolling
        int diff = scrollPos - (scrollTarget << 16);
        // Each paint halves the remaining distance and snaps once it is under 3 whole pixels. From
        // 0 toward 100: 50, 75, 87.5, 93.75, 96.875, 98.4375, then 100. scrollTarget must stay
        // below 32768 so that << 16 fits an int.
        if (diff != 0) {
            if ((diff > 0 ? diff >> 16 : -diff >> 16) < 3) {
                scrollPos = scrollTarget << 16;
            } else {
                scrollPos -= diff >> 1;
            }
        }

        // Scroll offset (converted to normal integer as one cannot paint at subpixels)
        int scroll = scrollPos >> 16;

        // If container empty, paint nothing
        if (children.isEmpty()) {
            // The animation above still advances when there are no children; returning here,
            // before the translate, leaves g unchanged.
            return;
        }

        // Store the clipping area and offset the graphics object according to the layout properties of the container
        g.translate(x + offsetX, y + offsetY - scroll);
        int clw = g.getClipX();
        // The clip is read after the translate, so it is in the same space as the setClip call
        // that restores it.
        int clh = g.getClipY();
        int clwi = g.getClipWidth();
        int clhi = g.getClipHeight();

        Enumeration e = children.elements();
        while(e.hasMoreElements()){
            UiComponent c = (UiComponent)e.nextElement();
            // Culling compares against height, while the clip below uses viewHeight.
            if (c.visible && c.y + c.height > scroll &&  // Draw only if partially visible
                    c.y < scroll + height){
                // clipRect intersects with the current clip. It is reapplied for each child
                // because setClip replaced it after the previous child.
                g.clipRect(0, scroll, viewWidth, viewHeight);
                c.paint(g);

                // Restore clip to parent's clip rect:
                g.setClip(clw, clh, clwi, clhi);
            }
        }

        // Must exactly mirror the translate above so that the caller's origin is unchanged.
        g.translate(-x - offsetX, -y - offsetY + scroll);
    }

    public String toString(){
        return getName();
    }

    /**
     * Sets the layout mode of the <code>UiComponent</code>: <code>0</code> stacks the children vertically,
     * <code>2</code> also centers them vertically, any other value leaves the children where they are.
     *
     */
    public final void setLayoutMode(int aLayoutMode){
        // Takes effect on the next layoutChildren call.
        layoutMode = aLayoutMode;
    }

    /**
     * Returns whether the component is visible.
     *
     */
    public final boolean isVisible(){
        return visible;
    }

    /**
     * Sets the visibility of the component.
     *
     */
    public final void setVisible(boolean visible){
        // Neither positions nor contentHeight change until layoutChildren runs again.
        this.visible = visible;
    }

    public final boolean isFocusable(){
        return focusable;
    }

    public void setFocusable(boolean focusable){
        this.focusable = focusable;
    }

    public final int getOffsetX(){
        return offsetX;
    }

    public final int getOffsetY(){
        return offsetY;
    }

    public final int getViewWidth(){
        return viewWidth;
    }

    /**
     * Added to getItemX, gives the x relative to this component's origin, as pointerEvent takes it.
     */
    public int getContentWidth(){
        return offsetX;
    }

    /**
     * Added to getItemY, gives the y relative to this component's origin, as pointerEvent takes it.
     */
    public int getContentHeight(){
        return offsetY - (scrollPos >> 16);
    }

    public final void setOffsetX(int ox){
        offsetX = ox;
    }

    public final void setOffsetY(int oy){
        offsetY = oy;
    }

    /**
     * Whole pixels, and not clamped here, unlike scrollTo.
     */
    public final void setScrollTarget(int st){
        scrollTarget = st;
    }

    /**
     * @param scrollPos the scrollPos to set
     */
    public final void setScrollPos(int scrollPos) {
        // A 16.16 value: to jump to pixel p without animation, pass p << 16.
        this.scrollPos = scrollPos;
    }

    public final int getWidth(){
        return width;
    }

    public final int getHeight(){
        return height;
    }

    public final int getX(){
        return x;
    }

    public final int getY(){
        return y;
    }

    public boolean isScrollable(){
        // True only when scrolling is enabled and the content is taller than the view.
        return scrollable && contentHeight > viewHeight && contentHeight > 0;
    }

    /**
     * Gets the name assigned to the component.
     *
     */
    public final String getName(){
        return name;
    }
}
