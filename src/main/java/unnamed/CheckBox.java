/*
 * Draws a toggle box beside a text label, with an optional smaller grey description below it.
 * Command 8 flips the state, whether it comes as a key or as pointer type 3. The flip then sends
 * an Event of type 1 to the listener. The widget's height follows whichever child sits lowest.
 * When the open flag is set, any real change of state also resets the label's mode to 0.
 */
package unnamed;

import com.ralnerex.messenger.MessengerCore;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends StyledWidget implements ContactView {
    private boolean checked;
    private int boxSize;
    private TextItem label;
    private TextItem description;
    private boolean notifyOnChange;
    private Object tag;
    /**
     * Cleared by pointer types 1 and 2 so that ensureVisible skips scrolling for those events;
     * every key event or later pointer event sets it again.
     */
    private boolean tapArmed = true;

    public CheckBox(String title, String text, EventHandler listener) {
        super(title, listener);
        setFocusable(true);
        scrollable = false;
        boxSize = 9;
        offsetX = 0;
        label = new TextItem("", text, null);
        label.setFocusable(false);
        label.setTextColor(0);
        label.setFontIndex(1);
        label.offsetX = 4;
        // The left padding of boxSize + 4 keeps the text clear of the box drawn at offsetX + 4.
        label.setPadding(boxSize + 4);
        addChild(label);
        // With the open flag still false, this only stores false and never touches the label's
        // mode.
        setChecked(false);
    }

    protected final void updateInnerSize() {
        super.updateInnerSize();
        label.setWidth(width);
        // With boxSize 9 and width 100, the label's inner width becomes 100 - 9 + 4 = 95.
        label.innerWidth = width - boxSize + 4;
    }

    public final void setChecked(boolean checked) {
        // The label's mode is reset only when the open flag is set and the value actually changes;
        // setting the same value twice does nothing extra.
        if (notifyOnChange && this.checked != checked) {
            setIndex(0);
        }
        this.checked = checked;
    }

    /**
     * Does not call the StyledWidget handler, so none of its scroll-drag handling runs for a check
     * box.
     */
    public final void pointerEvent(int x, int y, int pointerType) {
        tapArmed = true;
        if (pointerType == 1 || pointerType == 2) {
            tapArmed = false;
        }
        if (isFocusable()) {
            MessengerCore.getInstance2().getDisplay().setInputHandler(this);
        }
        if (pointerType == 3) {
            // Routes the tap through the same path as the toggle key, so taps and keys both notify
            // the listener.
            handleKey(-1, 8);
        }
    }

    public final void setTextColor(int textColor) {
        label.setTextColor(textColor);
    }

    public final void setSelectionColor(int color) {
        label.setSelectionColor(color);
    }

    protected final void ensureVisible() {
        if (tapArmed) {
            super.ensureVisible();
        }
    }

    /**
     * Returns false once command 8 has been consumed and true for any other command, which is left
     * unhandled.
     */
    protected final boolean handleKey(int keyCode, int command) {
        tapArmed = true;
        if (command == 8) {
            setChecked(!checked);
            if (listener != null) {
                listener.handle(new Event(this, 1, null));
            }
            return false;
        }
        return true;
    }

    public final void setWidth(int value) {
        super.setWidth(value);
        layoutChildren();
        if (description != null) {
            // Fits the height to the lowest child, for example a label at y 0 with height 20 gives
            // a viewport of 22 and a height of 26.
            viewportHeight = description.y + description.height + 2;
        } else {
            viewportHeight = label.y + label.height + 2;
        }
        height = viewportHeight + 4;
    }

    protected final void paint(Graphics g) {
        label.setAutoScroll(isAutoScroll());
        super.paint(g);
        int x = this.x + offsetX + 4;
        int y = this.y + offsetY;
        // Centres the box on the label's first line area, for example label height 20 gives (20 -
        // 9) / 2 = 5.
        y += label.y + (label.height - boxSize) / 2;
        g.setColor(0xffffff);
        g.fillRect(x, y, boxSize, boxSize);
        g.setColor(0x666666);
        g.drawRect(x, y, boxSize, boxSize);
        if (checked) {
            int s = boxSize;
            g.setColor(8311881);
            // The filled square starts 2 px inside the outline; the two lines after each colour
            // change edge its top and left, then its bottom and right.
            g.fillRect(x + 2, y + 2, s - 3, s - 3);
            g.setColor(11394950);
            g.drawLine(x + 2, y + 2, x + 2 + (s - 4), y + 2);
            g.drawLine(x + 2, y + 2, x + 2, y + 2 + (s - 5));
            g.setColor(5030928);
            g.drawLine(x + 2, y + 2 + (s - 4), x + 2 + (s - 4), y + 2 + (s - 4));
            g.drawLine(x + 2 + (s - 4), y + 3, x + 2 + (s - 4), y + 3 + (s - 5));
        }
    }

    public final boolean isChecked() {
        return checked;
    }

    public final boolean isOpen() {
        return notifyOnChange;
    }

    public final void setOpen(boolean open) {
        notifyOnChange = open;
    }

    public final void setTitle2(String title) {
    }

    public final void setDescription(String descr) {
        // The description is created once, on the first call, and later calls only replace its
        // text.
        if (description == null) {
            description = new TextItem("", descr, listener);
            description.setFocusable(false);
            description.setFontIndex(2);
            description.setTextColor(0x999999);
            description.offsetX = 4;
            description.offsetY = 0;
            // Uses the same left padding as the label, so the description lines up under the label
            // text.
            description.setPadding(boxSize + 4);
            addChild(description);
        } else {
            description.setText(descr);
        }
    }

    public final int getIndex() {
        return label.getMode();
    }

    public final void setIndex(int index) {
        label.setMode(index);
    }

    public final Object getTag() {
        return tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }
}
