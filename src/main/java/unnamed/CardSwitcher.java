/*
 * Keeps an ordered list of items and shows at most one of them, by making it the only child of the
 * underlying TabItem, sized to the switcher's own width and height. currentIndex is -1 while
 * nothing is shown, and getCurrentItem depends on it pointing at a real item. Items are found by
 * name for replacement, display and lookup. After each switch, getActiveChild picks which part of
 * the shown item gets focus and auto-scroll.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.UiToolkit;

/**
 * CardSwitcher at most displays one of its children at a given time.
 */
public final class CardSwitcher extends TabItem {

    /** list of child items */
    private final Vector items;

    /** current item index of the child item */
    private int currentIndex;

    private boolean wrapping;

    public CardSwitcher(String name, String title, String subTitle, UiEventListener controller) {
        super(name, title, subTitle, controller, UiToolkit.getInstance());
        items = new Vector();
        currentIndex = -1;

        scrollable = false;
        setStyle(12);
    }

    public final void addChild(UiComponent item) {
        // Items are made non-focusable so that focus goes to their content. Only an item added to
        // an empty list is shown at once; later ones stay hidden until selected.
        item.setFocusable(false);
        if(item instanceof StyledPanel) {
            ((StyledPanel)item).setStyle(12);
        }

        items.addElement(item);
        if(items.size() == 1) {
            showItem(0);
        }
    }

    /**
     * Replaces the first item with the same name in place and redisplays it if it is the one on
     * screen. Returns false and changes nothing when no name matches.
     */
    public final boolean setContent(UiComponent newChild) {
        for(int i = 0; i < items.size(); i++) {
            UiComponent child = (UiComponent)items.elementAt(i);

            if(newChild.getName().equals(child.getName())) {
                items.removeElementAt(i);
                items.insertElementAt(newChild, i);

                if(currentIndex == i) {
                    showItem(i);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Indexes at or past the end are ignored. Removing the old child first keeps just one item in
     * the TabItem. getActiveChild is called only to move focus and auto-scroll to the new item.
     */
    private void showItem(int index) {
        if(items.size() <= index) {
            return;
        }

        super.removeAllChildren();
        UiComponent item = (UiComponent)items.elementAt(index);
        super.addChild(item);
        if(item.getHeight() != this.height) {
            item.setHeight(this.height);
        }

        if(item.getWidth() != this.width) {
            item.setWidth(this.width);
        }

        item.layoutChildren();

        currentIndex = index;
        getActiveChild();
        layoutChildren();
    }

    /** Show an item specified by item's name. */
    public final void showPanel(String name) {
        for(int i = 0; i < items.size(); i++) {
            UiComponent item = (UiComponent)items.elementAt(i);

            if(item.getName().equals(name)) {
                showItem(i);
                return;
            }
        }
    }

    public final StyledPanel findPanel(String container) {
        for(int i = 0; i < items.size(); i++) {
            // Every item scanned before a match is cast to StyledPanel, so each of them must be
            // one.
            StyledPanel child = (StyledPanel)items.elementAt(i);

            if(child.getName().equals(container)) {
                return child;
            }
        }

        return null;
    }

    public final void removeChild(UiComponent child) {
        // Example: items A, B, C with C shown at index 2; removing A makes the index 1, which
        // still points at C. Removing the shown item shows item 0, or clears the display and sets
        // -1 when no items remain.
        UiComponent currentItem = getCurrentItem();
        int removedIndex = items.indexOf(child);
        items.removeElement(child);
        if(removedIndex != -1 && removedIndex < currentIndex) {
            currentIndex--;
        }

        if(currentIndex != -1 && currentItem == child) {
            if(items.size() > 0) {
                showItem(0);
            }
            else {
                super.removeAllChildren();
                currentIndex = -1;
            }
        }
    }

    public final void removeAllChildren() {
        items.removeAllElements();
        super.removeAllChildren();
        currentIndex = -1;
    }

    /** findChildByName among the children of all items. */
    public final UiComponent findChildByName(String name) {
        // Only direct children of each item are compared, not the items themselves; the first
        // match in item order wins.
        for(int i = 0; i < items.size(); i++) {
            Enumeration it = ((UiComponent)items.elementAt(i)).getChildren().elements();
            while(it.hasMoreElements()) {
                UiComponent comp = (UiComponent)it.nextElement();
                if(comp.getName().equals(name)) {
                    return comp;
                }
            }
        }

        return null;
    }

    public final void setHeight(int value) {
        // Needs a shown item, since elementAt(-1) throws. The item is resized and re-laid out
        // before the switcher's own height changes.
        getCurrentItem().setHeight(value);
        getCurrentItem().layoutChildren();
        super.setHeight(value);
    }

    public final void setWidth(int value) {
        getCurrentItem().setWidth(value);
        getCurrentItem().layoutChildren();
        super.setWidth(value);
    }

    public final boolean isFirstItemSelected() {
        return currentIndex == 0;
    }

    /**
     * Turns off auto-scroll on the previous choice, then takes the shown item if it is focusable.
     * Unless its children already contain that choice, the first focusable child replaces it and
     * the other children lose auto-scroll. Example: label, field, button with the last two
     * focusable gives field. With no item shown, the stored value is returned unchanged.
     */
    public final UiComponent getActiveChild() {
        if(currentIndex >= 0 && currentIndex < items.size()) {
            Vector children = getCurrentItem().getChildren();

            if(activeChild != null) {
                activeChild.setAutoScroll(false);
            }

            activeChild = null;
            if(getCurrentItem().isFocusable()) {
                activeChild = getCurrentItem();
            }

            if(!children.isEmpty() && !children.contains(activeChild)) {
                boolean activated = false;

                for(int i = 0; i < children.size(); i++) {
                    UiComponent child = (UiComponent)children.elementAt(i);

                    if(!activated && child.isFocusable()) {
                        activated = true;
                        activeChild = child;
                    }
                    else {
                        child.setAutoScroll(false);
                    }
                }

                getCurrentItem().scrollIntoView();
            }

            if(activeChild != null) {
                activeChild.setAutoScroll(true);
            }
        }

        return activeChild;
    }

    public final UiComponent getCurrentItem() {
        return (UiComponent)items.elementAt(currentIndex);
    }

    public final String getActivePanelName() {
        if(currentIndex >= 0 && currentIndex < items.size()) {
            return getCurrentItem().getName();
        }

        return null;
    }

    public final boolean isWrapping() {
        return wrapping;
    }

    public final void setEnabled(boolean wrapping) {
        this.wrapping = wrapping;
    }
}
