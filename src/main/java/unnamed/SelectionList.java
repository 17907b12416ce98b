/*
 * Focusable list that shows a small caption and, beneath it, every item joined by spaces in one
 * value label. selectedIndex marks one item, or -1 for none. Keys 5 and 2 step the selection, and
 * a tap picks the item under it by treating the value text as a grid of equal cells. Each change
 * goes through setSelectedIndex, which rebuilds the text via updateValue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SelectionList extends BaseAdView
{
    /**
     * Pixel width of one space in the default network font; it is added to the sprite width to
     * size each tap cell.
     */
    private final int spaceWidth;
    protected final TextItem label;
    private final TextItem valueLabel;
    private final Vector items;
    private int selectedIndex;

    public SelectionList(final String s, final String text, final UiEventListener uiEventListener)
    {
        super(s, uiEventListener);
        this.items = new Vector();
        this.selectedIndex = -1;
        this.setFocusable(true);
        this.innerLeft = 4;
        this.spaceWidth = super.app.measureText(" ", com.ralnerex.messenger.Network.defaultNetwork, 0);
        this.label = new TextItem("", "", null);
        this.label.setText(text);
        this.label.setFocusable(false);
        this.label.setColor(6710886);
        this.label.setFontSize(1);
        this.label.innerLeft = 0;
        this.addChild(this.label);
        this.valueLabel = new TextItem("", "", null);
        this.valueLabel.setText("");
        this.valueLabel.setFocusable(false);
        this.addChild(this.valueLabel);
    }

    public final void setLabelAlign(final int fontSize)
    {
        this.label.setFontSize(0);
    }

    public void updateValue()
    {
        this.setValueText(this.buildValueText());
    }

    @Override
    public final void setWidth(final int n)
    {
        super.setWidth(n);
        this.layoutChildren();
    }

    public void layoutChildren()
    {
        super.layoutChildren();
        this.contentHeight = this.label.getHeight() + this.valueLabel.getHeight();
        // E.g. label.top 2, label height 12 and value height 24 give contentHeight 36 and
        // viewHeight 2 + 36 + 6 = 44.
        this.viewHeight = this.label.top + this.contentHeight + this.label.getHeight() / 2;
        this.height = this.viewHeight;
    }

    private void setValueText(final String text)
    {
        this.valueLabel.setText(text);
    }

    protected final void addItem(final String e, final boolean b)
    {
        this.items.addElement(e);
        // This rebuilds only the text and does not go through updateValue, so subclass overrides
        // of updateValue do not run here. Pass false to add several items and refresh once
        // afterwards.
        if (b)
        {
            this.setValueText(this.buildValueText());
        }
    }

    @Override
    public void paint(final Graphics graphics)
    {
        final boolean fitToParent;
        if (fitToParent = this.isFitToParent())
        {
            // The gradient and the caption's focus colour apply only while isFitToParent; the
            // caption's own colour is restored after the base paint.
            com.ralnerex.messenger.UiTheme.drawGradient(graphics, this.left, this.top, this.width, this.height, this.app.pickByMode(com.ralnerex.messenger.UiTheme.classicPalette), this.app.pickByMode(com.ralnerex.messenger.UiTheme.nightPalette));
        }
        final int color = this.label.getColor();
        if (fitToParent)
        {
            this.label.setColor(this.label.getFocusColor());
        }
        super.paint(graphics);
        if (fitToParent)
        {
            this.label.setColor(color);
        }
    }

    protected int getItemCount()
    {
        return this.items.size();
    }

    protected boolean showsSelection()
    {
        return false;
    }

    protected String buildValueText()
    {
        final StringBuffer sb = new StringBuffer();
        int n = 0;
        final Enumeration elements;
        for (elements = this.items.elements(); elements.hasMoreElements(); )
        {
            final String s = (String)elements.nextElement();
            // The isFitToParent and showsSelection checks come first, so n only counts items while
            // both hold. With items a, b, c and selectedIndex 1, the text is "a `ftrue`b c"; with
            // -1, no marker appears.
            if (this.isFitToParent() && this.showsSelection() && n++ == this.selectedIndex)
            {
                sb.append("`ftrue`");
            }
            sb.append(s);
            if (elements.hasMoreElements())
            {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    protected final void updateLayout()
    {
        super.updateLayout();
        this.updateValue();
    }

    protected final void setSelectedIndex(final int selectedIndex)
    {
        if (this.selectedIndex != selectedIndex)
        {
            this.selectedIndex = selectedIndex;
            this.updateValue();
        }
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    @Override
    public void pointerEvent(final int x, final int y, final int n)
    {
        // Every pointer event focuses the list first, and only n == 3 goes on to pick an item. x
        // and y are compared with offsets inside the item, without left or top added.
        com.ralnerex.messenger.MessengerController2.getInstance2().getUiController().focusItem(this);
        if (n == 3)
        {
            final int innerLeft = this.innerLeft + 10;
            final int innerTop = this.innerTop;
            final int top = this.label.top;
            final int height = this.label.height;
            final int itemCount = this.getItemCount();
            int most = 0;
            // Cell width comes from the first sprite on the value label's first line: its first
            // element, or its second after a leading Boolean. With no sprite there, the tap
            // changes nothing.
            if (this.valueLabel.prefixedLines[0][0] instanceof ImageSprite)
            {
                most = ((ImageSprite)this.valueLabel.prefixedLines[0][0]).getWidth() + this.spaceWidth;
            }
            else if (this.valueLabel.prefixedLines[0][0] instanceof Boolean && this.valueLabel.prefixedLines[0][1] instanceof ImageSprite)
            {
                most = ((ImageSprite)this.valueLabel.prefixedLines[0][1]).getWidth() + this.spaceWidth;
            }
            if (most == 0)
            {
                return;
            }
            final int n2 = most;
            // Cells per row; e.g. width 200 and a 20-pixel cell give 10.
            final int width = this.width / n2;
            // Row bounds start below the caption and grow by prefixedHeight per row. The first row
            // whose bound passes y is scanned, starting from innerLeft + 10.
            int n3 = innerTop + top + height;
            for (int i = 0; i <= this.valueLabel.lines.length; ++i)
            {
                int n4 = -1;
                int n5 = innerLeft;
                n3 += this.valueLabel.prefixedHeight;
                if (y < n3)
                {
                    for (int j = 0; j < width; ++j)
                    {
                        n5 += n2;
                        if (x <= n5)
                        {
                            // With 10 cells per row, the fourth cell of the second row is 3 + 1 *
                            // 10 = 13; it is cut to itemCount - 1 when the list is shorter.
                            n4 = j + i * width;
                            if (n4 >= itemCount)
                            {
                                n4 = itemCount - 1;
                                break;
                            }
                            break;
                        }
                    }
                }
                // A tap right of the last cell leaves n4 at -1, and the loop moves to the next
                // row.
                if (n4 != -1)
                {
                    this.setSelectedIndex(n4);
                    return;
                }
            }
        }
    }

    @Override
    public boolean handleKey(final int keyCode, final int key)
    {
        int n = this.selectedIndex;
        // Key 5 steps forward and stops at the last item; in an empty list it yields -1.
        if (key == 5)
        {
            ++n;
            if (n > this.getItemCount() - 1)
            {
                n = this.getItemCount() - 1;
            }
            this.setSelectedIndex(n);
            return false;
        }
        // Key 2 steps back, down to -1, which leaves no item selected; any other key returns true
        // as unhandled.
        if (key == 2)
        {
            --n;
            if (n < -1)
            {
                n = -1;
            }
            this.setSelectedIndex(n);
            return false;
        }
        return true;
    }

    public final void resetHighlight(final int color)
    {
        this.label.setColor(0);
    }

    public final void setHighlightColorWhite(final int n)
    {
        this.label.setFocusColor(16777215);
    }
}
