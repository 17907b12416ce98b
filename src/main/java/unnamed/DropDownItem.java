/*
 * Drop-down field built on InputItem: the inherited value item shows the current choice, and a
 * hidden, pinned OptionMenu child holds the options and opens over it. Key 8 opens or closes the
 * list, and so does pointer kind 3 when no kind 2 came before it. Closing copies the selected
 * option's text into the value item and sends event 11 with that text. Options are looked up by
 * child name, which is the selected index written in decimal. While the list is closed, paint adds
 * an arrow button with a gradient and four corner images on the value item.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatScreen;

public final class DropDownItem extends InputItem {

    private final FrameImage arrowIcon;
    private final OptionMenu dropList;
    private int arrowWidth;
    private Image[] cornerImages;
    private boolean touchActive = false;

    public DropDownItem(final String s, final String value, final String[] array, final UiEventListener uiEventListener, final ChatScreen chatScreen) { 
        // A null option array makes the initial value empty; a non-null array must have at least
        // one element.
        super(s, value, (array == null) ? "" : array[0], uiEventListener, chatScreen);
        // Corners are stored as upper right, upper left, lower right, lower left, and paint draws
        // them by these indexes.
        this.cornerImages = new Image[4];
        this.cornerImages[0] = chatScreen.getImage("dd-upr");
        this.cornerImages[1] = chatScreen.getImage("dd-upl");
        this.cornerImages[2] = chatScreen.getImage("dd-botr");
        this.cornerImages[3] = chatScreen.getImage("dd-botl"); 
        this.arrowIcon = new FrameImage("dropdown", 1, true, chatScreen);
        this.dropList = new OptionMenu("", array, null, uiEventListener, false, 1, null, chatScreen);
        this.dropList.setPinned(true);
        this.dropList.setVisible(false);
        // The arrow button is the arrow image's width plus 10 px of padding.
        this.arrowWidth = chatScreen.getImage("dropdown").getWidth() + 10;
        // The gap is the value item's height plus three line heights of font 0.
        this.dropList.setVerticalGap(super.valueItem.height + 3
                * chatScreen.getLineHeight(0));
        ((UiComponent) this).addChild(this.dropList);
        super.valueItem.setStyle(13);
    }

    public final void setWidth(final int n) {
        // The value item's width is set first because the list copies it; the outer height is then
        // the content height plus 4 and 3 px of margin.
        super.valueItem.setWidth(n);
        this.dropList.setWidth(super.valueItem.width);
        super.setWidth(n);
        ((UiComponent) this).viewHeight = ((UiComponent) this).contentHeight;
        ((UiComponent) this).height = ((UiComponent) this).viewHeight + 4 + 3;
    }

    public final void selectIndex(final int n) {
        this.dropList.selectIndex(n);
        // Reads back getSelectedIndex rather than n, so the shown text follows the index the menu
        // actually holds; for index 2 it copies the text of the child named "2".
        super.valueItem.setText(((TextItem2) this.dropList
                .findChildByName(new StringBuffer().append("").append(this.dropList.getSelectedIndex())
                        .toString())).getText());
    }

    public final void selectByText(final String s) {
        int n = 0;
        final Enumeration enumeration = this.dropList.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            // The comparison ignores case and stops at the first match. With no match nothing
            // changes, and a null s throws NullPointerException.
            if (((TextItem2) enumeration.nextElement()).getText().toLowerCase().equals(s.toLowerCase())) {
                this.selectIndex(n);
                break;
            }
            ++n;
        }
    }

    public final boolean addOption(final Object o) {
        // Delegates to the menu's selectValue and copies the text only when that reports success,
        // so a failed match keeps the old value.
        final boolean selectValue = this.dropList.selectValue(o);
        if (selectValue) {
            super.valueItem.setText(((TextItem2) this.dropList
                    .findChildByName(new StringBuffer().append("").append(this.dropList.getSelectedIndex())
                            .toString())).getText());
        }
        return selectValue;
    }

    protected final void scrollIntoView() {
        super.scrollIntoView();
        // When the item is not auto-scrolling but the list is still open, the list is closed
        // through the key 8 path, which also notifies the listener.
        if (!((UiComponent) this).isAutoScroll() && this.dropList.isVisible()) {
            this.onKeyScroll(0, 8);
        }
        // Arrow frame 1 is shown only while auto-scrolling with at least one option.
        this.arrowIcon.setState((((UiComponent) this).isAutoScroll() && this.dropList.getChildren().size() > 0) ? 1
                : 0);
    }

    public final void pointerEvent(final int n, final int n2, final int n3) {
        // Kind 1 clears touchActive and kind 2 sets it; once set, a kind 3 no longer closes the
        // open list until the next kind 1.
        if (n3 == 1) {
            this.touchActive = false;
        }
        if (!this.dropList.isVisible()) {
            // With the list closed, only kind 3 reaches the base class.
            if (n3 == 3) {
                super.pointerEvent(n, n2, n3);
            }
        } else if (n3 == 1 || n3 == 2) {
            if (n3 == 2) {
                this.touchActive = true;
            }
            this.dropList.pointerEvent(n, n2, n3);
        } else if (n3 == 3 && !this.touchActive) {
            this.onKeyScroll(-1, 8);
        }
    }

    public final boolean onKeyScroll(final int n, final int n2) {
        if (((InputItem) this).isEnabled()) {
            // Key 8 toggles only when there are options; with an empty list the key falls through
            // and true is returned.
            if (n2 == 8 && this.dropList.getChildren().size() > 0) {
                this.dropList.setVisible(!this.dropList.isVisible());
                // Closing returns to layout mode 0 and commits the menu's selection, so moving
                // inside the list changes the value only when it closes.
                if (!this.dropList.isVisible()) {
                    ((UiComponent) this).setLayoutMode(0);
                    final String text = ((TextItem2) this.dropList
                            .findChildByName(new StringBuffer().append("").append(
                                    this.dropList.getSelectedIndex()).toString())).getText();
                    super.valueItem.setText(text);
                    this.notifySelection();
                } else {
                    ((UiComponent) this).setLayoutMode(1);
                    // Opening switches to layout mode 1 and lays the list exactly over the value
                    // item's position and width.
                    this.dropList.setX(super.valueItem.x);
                    this.dropList.setY(super.valueItem.y);
                    this.dropList.setWidth(super.valueItem.width);
                }
                // The parent is laid out again and scrolled to the item's vertical centre, y +
                // height / 2, after the size changes.
                if (((UiComponent) this).getComponent() != null) {
                    ((UiComponent) this).getComponent().layoutChildren();
                    ((UiComponent) this).getComponent().scrollTo(
                            ((UiComponent) this).y
                                    + (((UiComponent) this).height >> 1));
                }
                return false;
            }
            if (this.dropList.isVisible()) {
                // While the list is open, every other key goes to it and it decides the return
                // value.
                return this.dropList.onKeyScroll(n, n2);
            }
        }
        return true;
    }

    public final void notifySelection() {
        if (((UiComponent) this).listener != null) {
            final String text = super.valueItem.getText();
            ((UiComponent) this).listener.handleEvent(new UiEvent(this, 11,
                    text));
        }
    }

    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        if (!this.dropList.isVisible()) {
            // The arrow box sits 5 px inside the value item's right edge and 3 px below its top, 6
            // px shorter than the value item; for a 100 px value item and a 20 px arrow it starts
            // 75 px from the value item's left.
            final int n = ((UiComponent) this).x + ((UiComponent) this).offsetX
                    + super.valueItem.x + super.valueItem.width
                    - this.arrowWidth - 5;
            final int n2 = ((UiComponent) this).y + ((UiComponent) this).offsetY
                    + super.valueItem.y + 3;
            final int n3 = super.valueItem.height - 6;
            ((UiComponent) this).resources.drawFill(graphics, n, n2 + 1,
                    this.arrowWidth - 1, n3 - 1, 16711422, 13487565);
            graphics.setColor(6710886);
            graphics.drawLine(n, n2, n, n2 + n3);
            // Anchor 20 is Graphics.TOP | LEFT, so the offsets by half the image size centre the
            // arrow in its box.
            this.arrowIcon.draw(graphics,
                    n + (this.arrowWidth >> 1)
                            - (this.arrowIcon.getWidth() >> 1), n2 + (n3 >> 1)
                            - (this.arrowIcon.getHeight() >> 1), 20);
            final int n4 = ((UiComponent) this).x + ((UiComponent) this).offsetX
                    + super.valueItem.x + 4;
            graphics.drawImage(this.cornerImages[1], n4, n2 - 1, 20);
            graphics.drawImage(this.cornerImages[3], n4,
                    n2 + super.valueItem.height - 5
                            - this.cornerImages[3].getHeight(), 20);
            graphics.drawImage(this.cornerImages[0], n4
                    + super.valueItem.width - this.cornerImages[0].getWidth()
                    - 8, n2 - 1, 20);
            graphics.drawImage(this.cornerImages[2], n4
                    + super.valueItem.width - this.cornerImages[2].getWidth()
                    - 8, n2 + super.valueItem.height - 5
                    - this.cornerImages[2].getHeight(), 20);
        }
    }

    /**
     * getDropList and getOptions both return the same menu.
     */
    public final OptionMenu getDropList() {
        return this.dropList;
    }

    public final OptionMenu getOptions() {
        return this.dropList;
    }

    public final void setSelectedIndex(final int n) {
        this.selectIndex(n);
    }

    public final boolean isScrollable() {
        return this.dropList.isScrollable();
    }
}
