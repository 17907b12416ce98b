/*
 * Draws a progress bar that also serves as a ConnectionListener2. onProgress stores a percentage
 * that paint turns into a filled width, and onConnected and onClosed send events 1 and 2 to the
 * listener. Without a text item, the bar fills the view height. Once the text constructor or
 * setText creates the label, a centred black label sits above a thin bordered bar 3 pixels tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

public final class TextFieldItem
    extends BaseAdView
    implements ConnectionListener2
{
    private TextItem textField;
    private int progress;

    public TextFieldItem(String id, UiEventListener listener)
    {
        super(id, listener);

        setFocusable(false);
        setMode(2);
        setLayoutMode(1);
        scrollable = false;

        this.left = 6;
    }

    public TextFieldItem(String id, String initialText, UiEventListener listener)
    {
        this(id, listener);
        setMode(0);
        setLayoutMode(0);
        createTextField(initialText);
    }

    public final void setText(String txt)
    {
        if (textField == null)
        {
            createTextField(txt);
        }
        else
        {
            textField.setText(txt);
        }
    }

    private void createTextField(String txt)
    {
        textField = new TextItem("", txt, null);
        textField.setFocusable(false);
        ((UiComponent) textField).innerLeft = 0;
        textField.setColor(0x000000);
        textField.setCentered(true);
        addChild(textField);
    }

    public final void setWidth(int width)
    {
        // The component is 12 pixels narrower than the width offered. With a label present, the
        // height is recomputed from the label's position so the bar fits below it.
        super.setWidth(width - 12);

        if (textField != null)
        {
            updateLayout();
            viewHeight = ((UiComponent) textField).top + textField.height + 3;
            height = viewHeight + 4;
        }
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        int x = left + innerLeft;
        int w = innerWidth - (textField == null ? 2 : 3);
        // With a label, progress 40 and innerWidth 103 give w = 100 and then 40.
        w = progress * w / 100;

        int y = (textField == null ? top + innerTop : top + ((UiComponent) textField).top + textField.height + 4);

        // Draw border
        if (textField != null)
        {
            g.setColor(0xd6d3dc);
            g.drawRect(x, y - 2, innerWidth, 6);
            g.setColor(0xffffff);
            g.fillRect(x + 1, y - 1, innerWidth - 1, 5);
        }

        g.setColor(theme.getColor(UiTheme.gradientEnd));
        g.fillRect(x + (textField == null ? 1 : 2), y, w, (textField == null ? viewHeight : 3));
    }

    public final void onProgress(int per)
    {
        // The value is only stored, so the new width shows on the next paint.
        progress = per;
    }

    public final void onConnected()
    {
        listener.onEvent(new UiEvent(this, 1, null));
    }

    public final void onClosed()
    {
        listener.onEvent(new UiEvent(this, 2, null));
    }
}
