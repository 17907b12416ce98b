/*
 * A selectable list of text options, optionally paired with a vector of values and an array of
 * actions. Each option is a pointer-aware item whose listener is this menu. selectIndex is the
 * path for changing the selection: it marks one item selected and deselects the rest. It is called
 * for arrow keys, number keys, taps on items and value lookup. Confirming with event 8, a number
 * key or pointer message 3 fires the action at the selected index. When there are no actions, it
 * sends the listener a new event that carries the selected child. layout can size the menu to its
 * widest item before the superclass lays out, then applies the selection again at the new
 * positions.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

public final class OptionMenu extends ScrollablePanel implements UiEventListener, PanelContent { 

    // Flag indicating if options are numbered
    private final boolean numbered;

    // Actions associated with options
    private final UiEvent[] actions;
    /**
     * Values share indices with the children only when every option is added through
     * addOptionWithValue. addOption alone appends no value.
     */
    private final Vector values;

    // Current selected index
    private int selectedIndex;

    // Flag indicating whether to scroll when focused
    private boolean scrollOnFocus = true;

    // Currently selected item
    private TextItem2 selectedItem;
    // Fixed width for menu items
    private int fixedWidth = -1;

    /**
     * Type 1 gets a borderless style and the visible flag cleared; any other type picks its colors
     * from the toolkit's soft color array. The options are added in order, and the first one
     * becomes selected.
     */
    public OptionMenu(String lookup, String[] options, UiEvent[] actions, UiEventListener container, boolean numbered, int type, MainScreen host, ChatScreen comp) {
        super(lookup, container, host, comp);

        // Transparent menu style
        if(type == 1) {
            setColors(16777215, 16777215, 16777215, 0, 16777215, 6710886, -1);
            setShowBorder(false);
            setVisibleFlag(false);
           
        // If it's just a normal menu
        } else {
            setColors(comp.selectFromArray(UiToolkit.softColors), comp.selectFromArray(UiToolkit.softColors), comp.selectFromArray(UiToolkit.softColors), 0, 3355443, 16777215, 1);
        }
      
        this.numbered = numbered;
        this.actions = actions;
        values = new Vector(0);

        if(options != null) for(int otp_i = 0; otp_i < options.length; otp_i++) {
            addOption(options[otp_i]);
        }
    }

    /**
     * Finds the source's position among the children by identity and selects it. A source that is
     * not a child changes nothing. Each child is cast to TextItem2 while the loop runs.
     */
    public final void handleEvent(UiEvent event) {
        // If the source is a menu item...
        if(event.getSource() instanceof TextItem2) {
            int menu_i = 0;
            Enumeration items = getChildren().elements();

            while(items.hasMoreElements()) {
                if((TextItem2)items.nextElement() == event.getSource()) {
                    selectIndex(menu_i);
                    break;
                }
                menu_i++;
            }
        }
    }

    /**
     * selectedIndex keeps its old value here. The next addOption selects index 0 again, because
     * the new item is then the only child.
     */
    public final void clear() {
        removeAllChildren();
        values.removeAllElements();
    }

    public final void addOption(String option) {
        
        // Number the first nine options if the list is numbered
        int numberedindex = getChildren().size();   // start with index 0
        // Only the first nine positions (0 to 8) get the prefix, which embeds the index. This
        // matches number keys '1' to '9', which select indices 0 to 8. For example, the third
        // option is prefixed with ".../2".
        String indexText = (numberedindex <= 8 && numbered) ? "`iquickbutton.10/"+numberedindex+"`  " : "";

        // The item's id is its position as a string. This menu is its listener, so taps on the
        // item reach handleEvent.
        PointerTextItem pti = new PointerTextItem(""+getChildren().size(), indexText+option, this, resources);
        if(numbered) {
            pti.setFontIndex(2);
        }

        // Set the item style
        pti.setStyle(8);

        pti.setBackColor(16777215);
        pti.setTextColor(0);
        
        // Add the normal child
        addChild(pti);
        
        // If we just added our first child, select it
        if(getChildren().size() == 1) {
            selectIndex(0);
        }
    }

    public final void addOptionWithValue(String newop_string, Object newop_object) {
        addOption(newop_string);
        // The value is appended after its option, so both sit at the same index if all options
        // were added this way.
        values.addElement(newop_object);
    }
   
    /**
     * An index out of range returns false and leaves the selection unchanged. Otherwise the
     * matching item is focused, and every other item is deselected and has scrollIntoView called.
     */
    public final boolean selectIndex(int absolutePos) {
        if(absolutePos >= 0 && absolutePos < getChildren().size()) {
            int relativePos = 0;
            Enumeration elements = getChildren().elements();
            while(elements.hasMoreElements()) {
                TextItem2 item = (TextItem2)elements.nextElement();
                if(absolutePos == relativePos++) {
                    focusItem(item);

                // Otherwise unfocus the item
                } else {
                    item.setSelected(false);
                    item.scrollIntoView();
                }
            }
            selectedIndex = absolutePos;
            return true;
        }
        return false;
    }

    public final void reflow() {
        // The fixed width is four fifths of the screen width; a 240-pixel screen gives 192.
        setFixedWidth(((AppCanvas.getScreenWidth() * 4) / 5));
        setX(1);
        layoutChildren();
    }

    protected final void layout() {
        // The view height is set to the last computed content height before the superclass lays
        // out.
        viewHeight = contentHeight;
        
        // Adjust children widths with fixedWith that is specified
        // so we can correctly compute content width later
        if(fixedWidth != -1) {
            int contentWidth = 0;
            Enumeration items = getChildren().elements();
            
            while(items.hasMoreElements()) {
                TextItem2 item = (TextItem2)items.nextElement();
                // Each item is set to the fixed width first, so its content width is measured at
                // that width.
                item.setWidth(fixedWidth);
                int width = item.getContentWidth2();
                if(width > contentWidth) {
                    contentWidth = width;
                }
            }
            
            // This width is the field; the local width exists only inside the loop. With a widest
            // item of 150 and offsetX 2, the width is 150 + 6 + 2 + 5 = 163.
            width = contentWidth + 3 * 2 + offsetX + 5;
        }
        
        super.layout();
        // Applies the selection again, so the selected item is focused at its new position after
        // layout.
        selectIndex(selectedIndex);
    }

    public final void setVerticalGap(int top) {
        topInset = top;
    }

    /**
     * Messages 1 and 2 turn off scrolling on focus for this event, so selecting an item does not
     * move the view. Coordinates are made relative to the menu before the superclass handles them.
     * Message 3 on a visible menu confirms the selection through event 8.
     */
    public final void pointerEvent(int pointerX, int pointerY, int message) {
        scrollOnFocus = true;

        if(message == 1 || message == 2) {
            scrollOnFocus = false;
        }
            
        // Do nothing if the pointer coord is outside container
        if(!containsPoint(pointerX, pointerY)) {
            return;
        }
            
        super.pointerEvent(pointerX - x, pointerY - y, message);
            
        // Fire the selected option
        if(message == 3 && isVisible()) {
            onKeyScroll(-1, 8);
        }
    }

    private void focusItem(TextItem2 item) {
        item.setSelected(true);
        
        if(scrollOnFocus) {
            item.scrollIntoView();
            // Scrolls so that the vertical middle of the item is the target position.
            scrollTo(item.getY() + (item.getHeight() >> 1));
        }
        
        selectedItem = item;
    }

    /**
     * When actions exist, they are indexed by selectedIndex. Otherwise the listener gets a type 1
     * event whose data is the selected child.
     */
    private void fireSelectedAction() {
        if(actions == null) {
            listener.handleEvent(new UiEvent(this, 1, getChildren().elementAt(selectedIndex)));
        
        // If we have a list of actions, use that to continue
        } else {
            listener.handleEvent(actions[selectedIndex]);
        }
    }

    /**
     * Event 1 moves the selection up and event 6 moves it down. Number keys '1' to '9' select an
     * index and fire it, but only if that index exists. Events 2 and 5 return false. Every other
     * key returns true.
     */
    public final boolean onKeyScroll(int keyCode, int keyEvent) {
        scrollOnFocus = true;

        // Event 8 fires the selected option
        if(keyEvent == 8) {
            fireSelectedAction();
            return false;
        }

        // Events 1 and 6 move the selection, the others are handled here
        if(keyEvent != 1 && keyEvent != 6) {

            // Handler for number keys
            if(keyCode == '1') { if(selectIndex(0)) fireSelectedAction(); return false; }
            else if(keyCode == '2') { if (selectIndex(1)) fireSelectedAction(); return false; }
            else if(keyCode == '3') { if (selectIndex(2)) fireSelectedAction(); return false; }
            else if(keyCode == '4') { if (selectIndex(3)) fireSelectedAction(); return false; }
            else if(keyCode == '5') { if (selectIndex(4)) fireSelectedAction(); return false; }
            else if(keyCode == '6') { if (selectIndex(5)) fireSelectedAction(); return false; }
            else if(keyCode == '7') { if (selectIndex(6)) fireSelectedAction(); return false; }
            else if(keyCode == '8') { if (selectIndex(7)) fireSelectedAction(); return false; }
            else if(keyCode == '9') { if (selectIndex(8)) fireSelectedAction(); return false; }
            else if(keyEvent == 2 || keyEvent == 5) {
                return false;
            }
            
            return true;
        }
        if(getChildren().size() == 0) {
            return false;
        }
        // Steps with wrap-around and skips invisible items. The loop stops only on a visible
        // child. With three items at index 0, event 1 gives -1, which wraps to 2.
        do {
            selectedIndex += keyEvent == 1 ? -1 : 1;
            if(selectedIndex < 0) {
                selectedIndex = getChildren().size() - 1;
            }
            if(selectedIndex >= getChildren().size()) {
                selectedIndex = 0;
            }
        } while(!((TextItem2)getChildren().elementAt(selectedIndex)).isVisible());
        
        selectIndex(selectedIndex);
        return false;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final Object getSelectedValue() {
        // Returns null when there is no value at the selected index, for example for options added
        // without values.
        if(selectedIndex < values.size()) {
            return values.elementAt(selectedIndex);
        }
        return null;
    }

    /**
     * Selects the first value equal to the argument. A null argument, or no match, returns false.
     */
    public final boolean selectValue(Object value) {
        if(value != null) {
            for(int i = 0; i < values.size(); i++) {
                if(value.equals(values.elementAt(i))) {
                    selectIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    public final Object getValueAt(int index) {
        // An index outside the values vector throws from Vector.elementAt.
        return values.elementAt(index);
    }

    public final Object getPayload() {
        return null;
    }

    /**
     * Takes effect on the next layout. The default of -1 turns fixed-width sizing off.
     */
    public final void setFixedWidth(int width) {
        fixedWidth = width;
    }
}
