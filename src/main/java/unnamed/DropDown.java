/*
 * Combines a text field with a hidden ChoiceMenu child so the field works as a single-choice
 * selector. While the list is closed, an arrow box and corner images are painted over the field.
 * Key event type 8 toggles the list through handleKey, which is also reached from pointer type 3
 * and from updateLayout. Opening the list switches to layout mode 1 and places the list over the
 * text field. Closing it returns to mode 0, copies the selected item's text into the field and
 * notifies the listener. Items are looked up by a child name equal to their decimal index.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

public final class DropDown extends LabeledTextField {

    /**
     * updateLayout sets its state to 1 only when this component is fit-to-parent and the list has
     * items, otherwise to 0.
     */
    private final ImageSprite arrowButton;
    private final ChoiceMenu dropdownList;
    /**
     * Width of the arrow box is the dropdown image width plus 10, so a 12-pixel image gives 22;
     * paint uses it to place and center the arrow.
     */
    private int arrowWidth;
    /**
     * Order is upper right, upper left, bottom right, bottom left, and paint relies on these
     * indices.
     */
    private Image[] popupCorners;
    /**
     * Set by pointer type 2 while the list is open and cleared by type 1, so a type 3 that follows
     * a drag leaves the list open.
     */
    private boolean listDragged = false;

    public DropDown(String label, String hint, String[] items, UiEventListener l) {
        // The first item is the initial text, and null items give an empty field.
        super(label, hint, items==null? "":items[0], l);
        UiTheme d = UiTheme.getInstance();
        popupCorners = new Image[4];
        popupCorners[0] = d.getImage("dd-upr");
        popupCorners[1] = d.getImage("dd-upl");
        popupCorners[2] = d.getImage("dd-botr");
        popupCorners[3] = d.getImage("dd-botl");
        arrowButton = new ImageSprite("dropdown", 1, true);
        dropdownList = new ChoiceMenu("", items, null, l, false, 1, null);
        dropdownList.setFixedPosition(true);
        dropdownList.setVisible(false);
        arrowWidth = UiTheme.getInstance().getImage("dropdown").getWidth() + 10;
        dropdownList.setSpacing(textField.height + 3 * UiTheme.getInstance().getLineHeight(0));
        addChild(dropdownList);
        textField.setMode(12);
    }

    public final void setWidth(int w) {
        // The text field width is set first so the list can copy the width the field actually
        // took, which may differ from w.
        textField.setWidth(w);
        dropdownList.setWidth(textField.getWidth());
        super.setWidth(w);
        viewHeight = contentHeight;
        // Total height is the content height plus 7.
        height = viewHeight + 4 + 3;
    }

    public final void selectIndex(int i) {
        // The field is refreshed from the list's selected index rather than from i, so it shows
        // whatever select accepted; no change event is sent.
        dropdownList.select(i);
        textField.setText(((TextItem) dropdownList.getChildByName(dropdownList.getSelectedIndex() + "")).getText() );
     
    }

    public final void selectItemByText(String s) {
        // Matching ignores case and stops at the first hit, with i counting children in
        // enumeration order; if nothing matches, the selection is left unchanged.
        int i=0;
        Enumeration e = dropdownList.getChildren().elements();
        while(e.hasMoreElements()) {
            TextItem item = (TextItem) e.nextElement();
            if(item.getText().toLowerCase().equals(s.toLowerCase())) {
                selectIndex(i);
                break;
            }
            i++;
        }
    }

    public final boolean setValue(Object o) {
        // Text is copied only when selectValue reports a change, and no listener event is sent.
        boolean changed = dropdownList.selectValue(o);
        if (changed) {
              textField.setText(((TextItem) dropdownList.getChildByName(dropdownList.getSelectedIndex() + "")).getText() );
        }
        return changed;
    }

    protected final void updateLayout() {
        super.updateLayout();
        // If fit-to-parent is lost while the list is open, the list is closed through the toggle
        // path, which also commits the selection and notifies the listener.
        if (!isFitToParent() && dropdownList.isVisible()) { // lost focus
            handleKey(0, 8);
        }
        arrowButton.setState((isFitToParent() && dropdownList.getChildren().size() > 0) ? 1 : 0);
    }

    public final void pointerEvent(int x, int y, int eventType) {
        if(eventType == 1)
            listDragged = false;
        // While the list is closed, only type 3 reaches the base class; types 1 and 2 are dropped.
        if(!dropdownList.isVisible()){
            if(eventType == 3) {
                super.pointerEvent(x,y,eventType);
            }
        }else {
            if (eventType == 1 || eventType == 2) {
                if (eventType == 2) {
                    listDragged = true;
                }
                dropdownList.pointerEvent(x, y, eventType);
            } else if (eventType == 3) {
                // A type 3 with no drag since the last type 1 closes the list and commits the
                // selection.
                if (!listDragged) {
                    handleKey(-1, 8);
                }
            }

        }
    }

    public final boolean handleKey(int key, int eventType) {
        // A non-editable instance ignores every key and returns true.
        if (isEditable()) {
            if (eventType == 8 &&
                    dropdownList.getChildren().size() > 0) {
                // The list only toggles when it has items, so an empty list is never opened here.
                dropdownList.setVisible(!dropdownList.isVisible());
                if (!dropdownList.isVisible()) {
                    // stacked layout while the list is closed
                    setLayoutMode(0);
                    // Closing reads the item whose child name is the selected index and commits
                    // its text before notifying.
                    String selVal = ((TextItem) dropdownList.getChildByName(dropdownList.getSelectedIndex() + "")).getText();
                    textField.setText(selVal);
                    notifyChange();
                } else { // show list
                    // list is positioned by hand over the text field
                    setLayoutMode(1);
                    // The list takes the text field's position and width so it sits over the
                    // field.
                    dropdownList.setLeft(textField.getX());
                    dropdownList.setTop(textField.getY());
                    dropdownList.setWidth(textField.getWidth());
                }
                // relayout the parent and scroll to this component
                if(getParent() != null) {
                    // The parent's relayout picks up the new layout mode, then the parent scrolls
                    // to this component's vertical center.
                    getParent().layoutChildren();
                    getParent().scrollTo(getY() + (getHeight() >> 1));
                }
                // Returns false after a toggle; true is returned when not editable or when neither
                // branch applies.
                return false;
            } else if (dropdownList.isVisible()) {
                // While the list is open, other keys go to the list; the field text only updates
                // when the list closes.
                return dropdownList.handleKey(key, eventType);
            }
        }
        return true;
    }

    public final void notifyChange() {
        if (listener != null) {
            String val = textField.getText();
            // The event carries the field's current text, not an index.
            listener.onEvent(new UiEvent(this, UiEvent.EVENT_TYPE_11, val));
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);

        if (!dropdownList.isVisible()) {
            // The box is inset 3 pixels at top and bottom, so a 30-pixel field gives dHeight 24.
            int dHeight = textField.getHeight() - 6;
            // The box's right edge sits 5 pixels inside the field's right edge; for a field at x
            // 0, width 200 and arrowWidth 22, dx is 173 plus left and innerLeft.
            int dx = left + innerLeft + textField.getX() + textField.getWidth() - arrowWidth - 5;
            int dy = top + innerTop + textField.getY() + 3;
            // The gradient starts one pixel right of the separator line drawn at dx.
            UiTheme.drawGradient(g, dx, dy + 1, arrowWidth - 1, dHeight - 1, 0xFEFEFE, 0xCDCDCD);
            g.setColor(0x666666);
            g.drawLine(dx, dy, dx, dy + dHeight);
            arrowButton.draw(g, dx + (arrowWidth >> 1) - (arrowButton.getWidth() >> 1),
                    dy + (dHeight >> 1) - (arrowButton.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
            // Corners are inset 4 pixels from each side of the field, with cornerX + width -
            // cornerWidth - 8 ending 4 before the right edge; the top sits 2 pixels below the
            // field top and the bottom 2 pixels above the field bottom.
            int cornerX = left + innerLeft + textField.getX() + 4;
            g.drawImage(popupCorners[1], cornerX, dy - 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(popupCorners[3], cornerX, dy + textField.getHeight() - 5 - popupCorners[3].getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawImage(popupCorners[0], cornerX + textField.getWidth() - popupCorners[0].getWidth() - 8, dy - 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(popupCorners[2], cornerX + textField.getWidth() - popupCorners[2].getWidth() - 8, dy + textField.getHeight() - 5 - popupCorners[2].getHeight(), Graphics.LEFT | Graphics.TOP);
        }

    }

    public final ChoiceMenu getDropdownList() {
        return this.dropdownList;
    }

    public final boolean canScroll(){
        // Scrolling capability is delegated entirely to the list.
        return dropdownList.canScroll();
    }
}
