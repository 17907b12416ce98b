/*
 * Widget showing a label and a value, each parsed by TextParser into tokens whose width and height
 * are measured for layout; a leading part of the label can be replaced by an icon. The raw strings
 * are kept so that setIconKey can rebuild the label from them every time. It also carries an owner
 * widget, a payload, a second selection flag and a vector of items for other code to use.
 */
package unnamed;

import com.ralnerex.messenger.TextParser;
import com.ralnerex.messenger.UiManager;

import java.util.Vector;

public class WrappedTextItem extends StyledWidget {
    private Object[] labelLines;
    private Object[] valueLines;
    private String rawText;
    private String rawSecondaryText;
    private String iconKey = null;
    private int labelWidth;
    private int valueWidth;
    private int labelPadding;
    private int labelSpacing;
    private int labelHeight;
    private int valueHeight;

    protected Widget owner;
    private Object payload;
    private boolean selected2 = false;
    private final Vector items;

    public WrappedTextItem(final String name, final String label, final String value, final EventHandler eventHandler) {
        super(name, eventHandler);
        setStyle(1);
        setPaintBackground(true);
        setTexts(label, value);
        items = new Vector();
    }

    public final void setTexts(final String rawText, final String rawSecondaryText) {
        this.rawText = rawText;
        this.rawSecondaryText = rawSecondaryText;
        layoutTexts(rawText, rawSecondaryText);
    }

    private void layoutTexts(final String label, final String value) {
        final UiManager instance = UiManager.getInstance();
        labelLines = new TextParser(label).getTokens(false);
        // The label width gets 10 pixels of slack and the value width 2; each height is the
        // largest token height of its text.
        labelWidth = instance.measureWidth(labelLines, 0) + 10;
        labelPadding = 5;
        labelHeight = instance.measureMaxHeight(labelLines, 0);
        valueLines = new TextParser(value).getTokens(false);
        valueWidth = instance.measureWidth(valueLines, 0) + 2;
        labelSpacing = 1;
        valueHeight = instance.measureMaxHeight(valueLines, 0);
    }

    /**
     * Returns early when both the old and new keys are null or when the new key equals the old
     * one; passing null after a key restores the plain label.
     */
    public final void setIconKey(final String iconKey) {
        if (iconKey == null || iconKey.equals(this.iconKey)) {
            if (iconKey != null || this.iconKey == null) {
                return;
            }
        }
        this.iconKey = iconKey;
        if (iconKey != null) {
            // Everything up to and including the second occurrence of this marker in the raw label
            // is replaced by an icon token built from the key. rawText itself is left unchanged,
            // so repeated calls do not stack icons.
            final int n = rawText.indexOf(0x60);
            layoutTexts("`i" + iconKey + "`" + rawText.substring(rawText.indexOf(0x60, n + 1) + 1), rawSecondaryText);
            return;
        }
        layoutTexts(rawText, rawSecondaryText);
    }

    /**
     * The first child added becomes the owner unless an owner is already set.
     */
    public void addChild(final Widget widget) {
        super.addChild(widget);
        if (owner == null) {
            owner = widget;
        }
    }

    public final Object[] getLabelLines() {
        return labelLines;
    }

    public final Object[] getValueLines() {
        return valueLines;
    }

    public final int getLabelWidth() {
        return labelWidth;
    }

    public final int getValueWidth() {
        return valueWidth;
    }

    public final int getLabelPadding() {
        return labelPadding;
    }

    public final int getLabelSpacing() {
        return labelSpacing;
    }

    public final int getLabelHeight() {
        return labelHeight;
    }

    public final int getValueHeight() {
        return valueHeight;
    }

    public Widget getOwner() {
        return owner;
    }

    public final void setOwner(final Widget owner) {
        this.owner = owner;
    }

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(final Object payload) {
        this.payload = payload;
    }

    public final boolean isSelected2() {
        return selected2;
    }

    public final void setSelected2(final boolean selected2) {
        this.selected2 = selected2;
    }

    public final Vector getItems() {
        return items;
    }
}
