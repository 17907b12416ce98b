/*
 * Check box row that paints its own 9 px box to the left of a child title text item, with an
 * optional subtitle item added below it on first use. Key 8 flips the box state, and so does
 * pointer kind 3, which is routed through onKeyScroll. Flipping resets the title's validation
 * state when the highlighted flag is set, then sends event type 1 to the listener. The
 * touchConsumed flag links pointerEvent to scrollIntoView: pointer kinds 1 and 2 clear it so the
 * panel does not scroll, and any key or other pointer kind sets it again. setWidth sizes the item
 * from its lowest child after layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

/**
 * Check box drawn by hand as a 9 px square left of the title. isBoxChecked reports the box, while
 * isChecked and setChecked only read and write the separate highlighted flag.
 */
public final class CheckBoxItem extends StyledPanel implements ValidatedField {
    /**
     * Box state drawn by paint and returned by isBoxChecked; it is separate from highlighted.
     */
    private boolean checked;
    private boolean enabled = true;
    private final FrameImage checkedIcon;
    private final FrameImage uncheckedIcon;
    private final int boxSize;
    private final TextItem2 titleItem;
    private TextItem2 subtitleItem;
    private boolean highlighted;
    private Object payload;
    /**
     * Cleared by pointer kinds 1 and 2 so that scrollIntoView skips the scroll; set again by every
     * onKeyScroll call and at the start of each pointerEvent.
     */
    private boolean touchConsumed = true;
    
    public CheckBoxItem(final String s, final String s2, final UiEventListener uiEventListener) {
        // Uses font index 1 and no icons, and takes the shared UiToolkit instance as the screen.
        this(s, s2, 1, uiEventListener);
    }
    
    private CheckBoxItem(final String s, final String s2, final int n, final UiEventListener uiEventListener) {
        this(s, s2, n, null, null, uiEventListener, UiToolkit.getInstance());
    }
    
    public CheckBoxItem(final String s, final String s2, final int n, final FrameImage checkedIcon, final FrameImage uncheckedIcon, final UiEventListener uiEventListener, final ChatScreen chatScreen) {
        super(s, uiEventListener, chatScreen);
        this.setFocusable(true);
        super.scrollable = false;
        this.boxSize = 9;
        super.offsetX = 0;
        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;
        this.titleItem = new TextItem2("", s2, null, chatScreen);
        this.titleItem.setFocusable(false);
        this.titleItem.setTextColor(0);
        this.titleItem.setFontIndex(n);
        this.titleItem.offsetX = 4;
        // The indent leaves room for the box: 9 px plus a 4 px gap, so the title text starts 13 px
        // in.
        this.titleItem.setIndent(this.boxSize + 4);
        this.addChild(this.titleItem);
        // setEnabled(true) installs the checked icon when one was given and sets the enabled title
        // colour.
        this.setBoxChecked(false);
        this.setEnabled(true);
    }
    
    protected final void updateLayout() {
        super.updateLayout();
        this.titleItem.setWidth(super.width);
        ((UiComponent) this.titleItem).viewWidth = super.width - this.boxSize + 4;
    }
    
    public final void setBoxChecked(final boolean checked) {
        // The validation state is cleared only when the highlighted flag is set and the value
        // really changes; setting the same value again leaves it alone.
        if (this.isChecked() && this.checked != checked) {
            this.setState(0);
        }
        this.checked = checked;
    }
    
    public final void pointerEvent(final int n, final int n2, final int n3) {
        this.touchConsumed = true;
        if (n3 == 1 || n3 == 2) {
            this.touchConsumed = false;
        }
        if (this.isFocusable()) {
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        }
        // Kind 3 toggles exactly as key 8 does; the -1 first argument is not read by onKeyScroll.
        if (n3 == 3) {
            this.onKeyScroll(-1, 8);
        }
    }
    
    public final void setTitleColor(final int textColor) {
        this.titleItem.setTextColor(textColor);
    }
    
    public final void setTitleAlign(final int highlightColor) {
        this.titleItem.setHighlightColor(highlightColor);
    }
    
    protected final void scrollIntoView() {
        if (this.touchConsumed) {
            super.scrollIntoView();
        }
    }
    
    public final boolean onKeyScroll(final int n, final int n2) {
        this.touchConsumed = true;
        // Returns false after toggling and true for any other key, so a disabled box ignores key 8
        // and the listener hears nothing.
        if (n2 == 8 && this.enabled) {
            this.setBoxChecked(!this.checked);
            if (super.listener != null) {
                super.listener.handleEvent(new UiEvent(this, 1, null));
            }
            return false;
        }
        return true;
    }
    
    public final void setTitle(final String text) {
        if (text != null) {
            this.titleItem.setText(text);
        }
    }
    
    public final void setWidth(final int width) {
        super.setWidth(width);
        // Children are laid out first so that their y and height are current before the heights
        // below are derived from them.
        super.layoutChildren();
        if (this.subtitleItem != null) {
            // Inner height is the bottom of the lowest child plus 2 px, and the outer height adds
            // 4 more; a title at y 0 that is 15 px tall gives viewHeight 17 and height 21.
            super.viewHeight = this.subtitleItem.y + this.subtitleItem.height + 2;
        } else {
            super.viewHeight = this.titleItem.y + this.titleItem.height + 2;
        }
        super.height = super.viewHeight + 4;
    }
    
    public final void paint(final Graphics graphics) {
        this.titleItem.setAutoScroll(this.isAutoScroll());
        super.paint(graphics);
        final int n = super.x + super.offsetX + 4;
        // The box is centred vertically on the title: with a 15 px title its top sits (15 - 9) / 2
        // = 3 px below the title's top.
        final int n2 = super.y + super.offsetY + this.titleItem.y + (this.titleItem.height - this.boxSize) / 2;
        graphics.setColor(16777215);
        graphics.fillRect(n, n2, this.boxSize, this.boxSize);
        graphics.setColor(6710886);
        // drawRect outlines width + 1 pixels, so the border spans 10 px around the 9 px fill.
        graphics.drawRect(n, n2, this.boxSize, this.boxSize);
        if (this.checked) {
            graphics.setColor(this.enabled ? 8311881 : 10066329);
            // The mark is a 6 px square inset 2 px. One colour edges its top and left, another its
            // bottom and right at offset 7, and each colour is swapped for another while disabled.
            graphics.fillRect(n + 2, n2 + 2, this.boxSize - 3, this.boxSize - 3);
            graphics.setColor(this.enabled ? 11394950 : 6710886);
            graphics.drawLine(n + 2, n2 + 2, n + 2 + (this.boxSize - 4), n2 + 2);
            graphics.drawLine(n + 2, n2 + 2, n + 2, n2 + 2 + (this.boxSize - 5));
            graphics.setColor(this.enabled ? 5030928 : 10066329);
            graphics.drawLine(n + 2, n2 + 2 + this.boxSize - 4, n + 2 + this.boxSize - 4, n2 + 2 + this.boxSize - 4);
            graphics.drawLine(n + 2 + this.boxSize - 4, n2 + 3, n + 2 + this.boxSize - 4, n2 + 2 + 1 + this.boxSize - 5);
        }
    }
    
    public final boolean isBoxChecked() {
        return this.checked;
    }
    
    public final boolean isChecked() {
        return this.highlighted;
    }
    
    public final void setChecked(final boolean highlighted) {
        this.highlighted = highlighted;
    }
    
    /**
     * Validation errors are not shown by this item.
     */
    public final void setError(final String s) {
    }
    
    public final void setSubtitle(final String s) {
        // Created on first use with font index 2 and the same 13 px indent as the title; later
        // calls only replace its text.
        if (this.subtitleItem == null) {
            this.subtitleItem = new TextItem2("", s, super.listener, super.resources);
            this.subtitleItem.setFocusable(false);
            this.subtitleItem.setFontIndex(2);
            this.subtitleItem.setTextColor(10066329);
            this.subtitleItem.offsetX = 4;
            this.subtitleItem.offsetY = 0;
            this.subtitleItem.setIndent(this.boxSize + 4);
            this.addChild(this.subtitleItem);
        } else {
            this.subtitleItem.setText(s);
        }
    }
    
    /**
     * Validation state lives on the title item, which is where setBoxChecked clears it.
     */
    public final int getState() {
        return this.titleItem.getValidationState();
    }
    
    public final void setState(final int state) {
        this.titleItem.setValidationState(state);
    }
    
    public final Object getPayload() {
        return this.payload;
    }
    
    public final void setDefaultAttribute(final Object payload) {
        this.payload = payload;
    }
    
    public final void setEnabled(final boolean enabled) {
        // Icons are swapped only when they were supplied; the title colour changes either way.
        this.enabled = enabled;
        if (this.enabled) {
            if (this.checkedIcon != null) {
                this.titleItem.setIcon(this.checkedIcon);
            }
            this.setTitleColor(0);
        } else {
            if (this.uncheckedIcon != null) {
                this.titleItem.setIcon(this.uncheckedIcon);
            }
            this.setTitleColor(8421504);
        }
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
}
