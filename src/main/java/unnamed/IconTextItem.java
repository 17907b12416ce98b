/*
 * Text item that can show an icon at its inner left. The text shifts right by the icon width plus
 * 4 pixels, and the item stays at least the icon height plus 4 tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextItem extends TextItem
{
    private Image icon2;

    public IconTextItem(final String s, final Image image, final String s2, final UiEventListener uiEventListener)
    {
        super(s, s2, uiEventListener);
        this.setImage(image);
    }

    public final void setImage(final Image icon2)
    {
        // Only a different image changes the indent and re-lays out; a null or zero-width image
        // sets no indent.
        if (this.icon2 != icon2)
        {
            this.icon2 = icon2;
            this.setIndent((icon2 == null) ? 0 : ((icon2.getWidth() != 0) ? (icon2.getWidth() + 4) : 0));
            this.layoutChildren();
        }
    }

    @Override
    public final void setHeight(int n)
    {
        if (this.icon2 != null)
        {
            final int minHeight = this.icon2.getHeight() + 4;
            if (n < minHeight)
            {
                n = minHeight;
            }
        }
        super.setHeight(n);
    }

    @Override
    public final void paint(final Graphics graphics)
    {
        super.paint(graphics);
        if (this.icon2 != null)
        {
            // Anchor 6 is VCENTER|LEFT, so the icon is centred vertically on y + (innerTop +
            // height) / 2.
            graphics.drawImage(this.icon2, this.getX() + this.getInnerLeft(), this.getY() + (this.getInnerTop() + this.getHeight()) / 2, 6);
        }
    }
}
