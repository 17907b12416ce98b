/*
 * Single-choice field showing a grey title, a list of radio options and, when validation fails, a
 * red error line beneath them. Options are added with addOption and drawn as rows of an icon plus
 * a label. focusedIndex tracks the highlighted row while the group is selected. A type 8 key event
 * or a type 3 pointer tap confirms the choice, after which getValue returns that option's value.
 * Validation goes through ValidatedField: the state lives on the title label, and once the field
 * is checked, a new choice asks FieldValidator to reset it.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioGroupItem extends StyledPanel implements ValidatedField {

    private final Vector options = new Vector();
    private final TextItem2 titleLabel;
    private TextItem2 subtitleLabel;
    /**
     * -1 means nothing is chosen, so getValue returns null.
     */
    private int selectedIndex = -1;
    private final Image clearIcon;
    private final Image checkedIcon;
    private final int radioWidth;
    /**
     * Row under keyboard focus; paint forces it to -1 while the group is not selected, and to 0
     * when the group becomes selected with no row focused.
     */
    private int focusedIndex = -1;
    /**
     * Returned by isChecked; when true, choosing an option resets validation.
     */
    private boolean notifyOnChange;

    public RadioGroupItem(final String name, final String title, final UiEventListener listener) {
        super(name, listener, UiToolkit.getInstance());

        setFocusable(true);
        offsetX = 4;

        titleLabel = new TextItem2("", title, null, UiToolkit.getInstance());
        titleLabel.setFocusable(false);
        titleLabel.setTextColor(0x666666);
        titleLabel.setFontIndex(1);
        titleLabel.offsetX = 0;
        addChild(titleLabel);

        final UiToolkit ui = UiToolkit.getInstance();
        checkedIcon = ui.loadImage("radio_checked_idle");
        clearIcon = ui.loadImage("radio_clear_idle");
        // The unchecked icon's width sets the text indent for every row.
        radioWidth = clearIcon.getWidth();
    }

    public final void addOption(final String label, final String value) {
        options.addElement(new RadioOption(label, value));
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
    }

    private static int getOptionHeight() {
        // A row is one line of font 1 plus 2 pixels; layout, painting and hit testing all use
        // this, so they agree.
        return UiToolkit.getInstance().getLineHeight(1) + 2;
    }

    public final void setTitleColor(int color) {
        titleLabel.setTextColor(color);
    }

    public final void setTitleAlign(int align) {
        titleLabel.setHighlightColor(align);
    }

    public final void layoutChildren() {
        super.layoutChildren();
        // The option rows take up contentHeight below the title.
        contentHeight = options.size() * getOptionHeight();
        if (subtitleLabel != null) {
            subtitleLabel.y = titleLabel.y + titleLabel.height + contentHeight + 2;
            viewHeight = subtitleLabel.y + subtitleLabel.height + 2;
        } else {
            // Example: a title at y 0 and 14 high with three 16-pixel rows and no error gives
            // viewHeight 62 and height 66.
            viewHeight = titleLabel.y + titleLabel.height + contentHeight;
        }
        height = viewHeight + 4;
    }

    public final void pointerEvent(int x, int y, int type) {
        // Any pointer event focuses the group; only type 3 goes on to make a choice.
        AppController.getInstance2().getViewManager().setFocusedItem(this);
        if (type == 3) {
            // find the option row under the pointer
            int hx = offsetY + titleLabel.y + titleLabel.height;
            for (int i = 0; i < options.size(); i++) {
                hx += getOptionHeight();
                if (y <= hx) {
                    focusedIndex = i;
                    break;
                }
            }
            onKeyScroll(-1, 8);
        }
    }

    /**
     * Type 8 chooses the focused row. Types 2 and 5 move up and down and wrap at the ends, e.g.
     * from row 0 of three, type 2 goes to row 2. Types 1 and 6 stop at the first and last rows and
     * return true there, passing the event on. false means consumed.
     */
    public final boolean onKeyScroll(int dir, int type) {
        if (type == 8) {
            setSelectedIndex(focusedIndex);
            return false;
        } else if (type == 2) {
            focusedIndex = (focusedIndex - 1) < 0 ? options.size() - 1 : focusedIndex - 1;
            return false;
        } else if (type == 5) {
            focusedIndex = (focusedIndex + 1) % options.size();
            return false;
        } else if (type == 1) {
            if (focusedIndex > 0) {
                --focusedIndex;
                return false;
            }
        } else if (type == 6) {
            if (focusedIndex < options.size() - 1) {
                ++focusedIndex;
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g) {
        focusedIndex = isSelected() ? (focusedIndex == -1 ? 0 : focusedIndex) : -1;
        final UiToolkit ui = UiToolkit.getInstance();
        super.paint(g);
        int px = x + offsetX + 4;
        // py is each row's vertical center: icons use anchor 6 (VCENTER with LEFT), and the
        // highlight starts half a row above py.
        int py = y + offsetY + titleLabel.y + titleLabel.height + 8;
        final int optionHeight = getOptionHeight();
        for (int i = 0; i < options.size(); i++) {
            final RadioOption option = (RadioOption) options.elementAt(i);
            final boolean selected = (i == selectedIndex);
            final boolean focused = (i == focusedIndex);
            // The focused row gets a full-width fill and white text only while the group itself is
            // selected.
            if (isSelected() && focused) {
                resources.drawFill(g, x, py - optionHeight / 2, width, optionHeight, resources.selectFromArray(UiToolkit.classicColors), resources.selectFromArray(UiToolkit.nightColors));
            }
            final Image drawImage = selected ? checkedIcon: clearIcon;
            g.drawImage(drawImage, px, py, 6);
            px += radioWidth + 4;
            ui.setColor(0);
            if (isSelected() && focused) {
                ui.setColor(0xffffff);
            }
            ui.drawFlow(g, option.getLabels(), px, py, false, true, 0);
            py += optionHeight;
            px = x + offsetX + 4;
        }
    }

    public final String getValue() {
        if (selectedIndex < 0) {
            return null;
        }
        return ((RadioOption) options.elementAt(selectedIndex)).getValue();
    }

    /**
     * Once the field is checked, a new choice first resets its validation state through
     * FieldValidator; an index of -1 clears the choice.
     */
    private void setSelectedIndex(final int index) {
        if (isChecked()) {
            FieldValidator.reset(this);
        }
        selectedIndex = index;
    }

    public final int getState() {
        return titleLabel.getValidationState();
    }

    public final void setState(int state) {
        titleLabel.setValidationState(state);
        // State 1 marks the field filled; any other state also removes the error line.
        if (state == 1) {
            setFilled(true);
        } else {
            setError(null);
            setFilled(false);
        }
    }

    public final boolean isChecked() {
        return notifyOnChange;
    }

    public final void setChecked(boolean checked) {
        notifyOnChange = checked;
    }

    /**
     * A non-empty message creates or updates the red error label, and null or empty removes it.
     * Either change asks the parent component to relayout because the field's height changes;
     * without a parent, only the children change.
     */
    public final void setError(String string) {
        if (string != null && string.length() > 0) {
            if (subtitleLabel == null) {
                subtitleLabel = new TextItem2("", string, listener, UiToolkit.getInstance());
                subtitleLabel.setFocusable(false);
                subtitleLabel.setTextColor(0x9e0b0f);
                subtitleLabel.setFontIndex(1);
                subtitleLabel.offsetX = 4;
                addChild(subtitleLabel);
            } else {
                subtitleLabel.setText(string);
            }

            if (getComponent() != null) {
                getComponent().layoutChildren();
            }
        } else if (subtitleLabel != null) {
            removeChild(subtitleLabel);
            subtitleLabel = null;
            if (getComponent() != null) {
                getComponent().layoutChildren();
            }
        }
    }
}
