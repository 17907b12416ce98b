/*
 * Selection list whose entries are arbitrary objects. addChoice keeps each object in choices and
 * passes its getLabel text to the base list, so the two stay index-aligned as long as entries only
 * come through addChoice. While isFitToParent, an extra label under the list shows getValueText of
 * the selected object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class LabeledSelectionList extends SelectionList
{
    private final TextItem selectedLabel;
    private final Vector choices;

    public LabeledSelectionList(final String s, final String s2, final UiEventListener uiEventListener)
    {
        super(s, s2, uiEventListener);
        this.choices = new Vector();
        this.selectedLabel = new TextItem("", "", null);
        this.selectedLabel.setText("");
        this.selectedLabel.setFocusable(false);
        this.selectedLabel.setColor(0);
        this.addChild(this.selectedLabel);
    }

    @Override
    public final void layoutChildren()
    {
        super.layoutChildren();
        // Grows the base heights by the extra label's height when it is shown, e.g. 12 pixels
        // added to both contentHeight and viewHeight. height is then made to match.
        final int n = this.selectedLabel.isVisible() ? this.selectedLabel.getHeight() : 0;
        this.contentHeight += n;
        this.viewHeight += n;
        this.height = this.viewHeight;
    }


    protected final void addChoice(final Object o, final boolean b)
    {
        this.choices.addElement(o);
        super.addItem(this.getLabel(o), b);
    }

    @Override
    public final void updateValue()
    {
        super.updateValue();
        // The extra label shows only while isFitToParent and a selection with non-empty value text
        // exists. layoutChildren then recomputes the heights for the changed visibility.
        if (!this.isFitToParent())
        {
            this.selectedLabel.setVisible(false);
        }
        else
        {
            final int selectedIndex;
            if ((selectedIndex = this.getSelectedIndex()) != -1)
            {
                final String valueText = this.getValueText(this.choices.elementAt(selectedIndex));
                this.selectedLabel.setText(valueText);
                this.selectedLabel.setVisible(valueText != null && valueText.length() > 0);
            }
            else
            {
                this.selectedLabel.setText("");
                this.selectedLabel.setVisible(false);
            }
        }
        this.layoutChildren();
    }

    @Override
    public final void paint(final Graphics graphics)
    {
        if (this.isFitToParent() && this.selectedLabel.isVisible())
        {
            // The label colour is changed for this paint only and set back to 0 afterwards.
            this.selectedLabel.setColor(16777215);
        }
        super.paint(graphics);
        this.selectedLabel.setColor(0);
    }

    @Override
    protected final boolean showsSelection()
    {
        // Makes the base buildValueText insert its marker before the selected item.
        return true;
    }

    protected abstract String getLabel(final Object p0);

    protected abstract String getValueText(final Object p0);
}
