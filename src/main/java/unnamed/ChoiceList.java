/*
 * A vertical menu of Label items drawn on the gradient top-border background. Items are added in
 * order and their index is their identity: selectIndex colours and focuses one label, and
 * fireSelected reports either that label or the matching Event from the actions array. Keys move
 * the selection with wrap-around, skip hidden items, and let the number keys 1 to 9 pick and fire
 * items 0 to 8 directly. setWidth lays the items out, then sizes the list to its content up to a
 * limit set by the screen height.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

public final class ChoiceList extends BaseItem implements EventListener {

    /**
     * When not null, indexed in step with the items, so it needs at least as many entries as there
     * are items.
     */
    private Event[] actions;
    public int selectedIndex;
    private final boolean showShortcuts;
    public int rightMargin;

    public ChoiceList(String id, String[] items, Event[] actions, EventListener listener, boolean showShortcuts) {
        super(id, listener);
        setMode(BaseItem.MODE_TOPBORDER_GRADIENT);

        this.showShortcuts = showShortcuts;
        this.actions = actions;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                addItem(items[i]);
            }
        }
    }

    public final void onEvent(Event event) {
        // Labels are created with this list as their listener, so their events arrive here; the
        // clicked label is found by identity and its position becomes the selection.
        if (event.target instanceof Label) {
            int index = 0;
            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                Label item = (Label) en.nextElement();
                if (item == event.target) {
                    selectIndex(index);
                    break;
                }
                index++;
            }
        }
    }
    // Adds another item with the specified label
    public final void addItem(String label) {
        String shortcutOrItemNumberLabel;
        int shortcutNumber = children.size();
        // Only the first nine items get a shortcut prefix holding their index, matching the number
        // keys 1 to 9 in handleKey.
        if (shortcutNumber <= 8 && showShortcuts) {
            // Shortcut labels.
            shortcutOrItemNumberLabel =
                "`iquickbutton.9/" + shortcutNumber + "`  ";
        } else {
            shortcutOrItemNumberLabel = "";
        }

        // The label id is its index as a string.
        Label choiceItem = new Label("" + children.size(),
                shortcutOrItemNumberLabel + label, this);
        // With fill off, only the focused label paints a background (see BaseItem MODE_SHADOW).
        choiceItem.fillEnabled = false;
        addChild(choiceItem);

        if (children.size() == 1) {
            // auto-highlight if this is our first item
            selectIndex(0);
        }
    }

    /**
     * Returns false and changes nothing when the index is out of range; otherwise every label is
     * recoloured so exactly one is focused, and the view scrolls to the middle of the chosen one.
     */
    public final boolean selectIndex(int index) {
        if (index < 0 || index >= children.size()) {
          return false;
        }
        int i = 0;
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Label item = (Label) en.nextElement();

            if (index == i++) {
                item.textColor = 0xFA5800;
                item.focused = true;

                scrollTo(item.y + (item.height >> 1));
            } else {
                item.textColor = 0x282828;
                item.focused = false;
            }
        }
        selectedIndex = index;
        return true;
    }


    public final void setWidth(int width) {
        super.setWidth(width);
        layout();

        // innerHeight is set directly from the measured content, and height is then written to the
        // field instead of through setHeight, which would recompute innerHeight from height and
        // overwrite it.
        innerHeight = contentHeight + 1;

        ResourceManager resourceManager = ResourceManager.getInstance();
        // Example: a 320-pixel screen with 16-pixel lines and no rightMargin allows 320 - 2 * 20 -
        // 4 = 276 pixels.
        int maxHeight = AppCanvas.getScreenHeight() -
                ((resourceManager.getLineHeight() + 4) << 1) - 4 - rightMargin;

        if (innerHeight > maxHeight) {
            innerHeight = maxHeight;
        }

        height = innerHeight + 4;

        // Selecting again after layout scrolls to the item's new position.
        selectIndex(selectedIndex);
    }

    public final void handleEvent(int x, int y, int eventType) {
        // Turns screen coordinates into item-local ones, which BaseItem's scrollbar check needs.
        super.handleEvent(x - this.x, y - this.y, eventType);

        // a press fires the selected item
        if (eventType == 1 && this.visible) {
          handleKey(-1, Canvas.FIRE);
        }
    }

    private void fireSelected() {
        if (actions == null) {
            // Without an actions array, listeners get code 1 with the selected Label as the
            // payload.
            listener.onEvent(new Event(this, 1, children.elementAt(selectedIndex)));
        } else {
            listener.onEvent(actions[selectedIndex]);
        }
    }

    /**
     * Returns false for arrow, left/right and number keys, and true for any other key, FIRE
     * included.
     */
    public final boolean handleKey(int code, int action) {
        if (action == Canvas.FIRE) {
          fireSelected();
        }
        else if (action == Canvas.UP ||
                              action == Canvas.DOWN) {
            // Wraps past either end and keeps stepping while the reached label is hidden.
            do {
                selectedIndex += (action == Canvas.UP ? -1 : 1);

                if (selectedIndex < 0) {
                  selectedIndex = children.size() - 1;
                }
                if (selectedIndex >= children.size()) {
                  selectedIndex = 0;
                }

            } while (!((Label) children.elementAt(selectedIndex)).visible);
            selectIndex(selectedIndex);
            return false;
        }
        else if (code == Canvas.KEY_NUM1) {
            // selectIndex fails for a missing item, so pressing a number beyond the list does
            // nothing.
            if (selectIndex(0)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM2) {
            if (selectIndex(1)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM3) {
            if (selectIndex(2)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM4) {
            if (selectIndex(3)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM5) {
            if (selectIndex(4)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM6) {
            if (selectIndex(5)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM7) {
            if (selectIndex(6)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM8) {
            if (selectIndex(7)) {
              fireSelected();
            }
            return false;
        }
        else if (code == Canvas.KEY_NUM9) {
            if (selectIndex(8)) {
              fireSelected();
            }
            return false;
        }
        else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
          return false;
        }

        return true;
    }
  }
