/*
 * Shows an ad source's text as a wrapped, colored text item and opens the ad's link on pointer
 * event type 3. That event goes through handleCommand with command 8, which calls updateLayout,
 * and updateLayout hands the source to AdManager.openLink. The view-layer members report no item,
 * a zero count and no selection, and ignore renderers.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;
import javax.microedition.lcdui.Graphics;

public final class TextAdScreen extends TextItem implements ViewLayer {
    private final AdSource source;

    private TextAdScreen(AdSource source, UiEventListener listener) {
        super("TextAd", source.getText(), listener);

        setMode(10);
        this.source = source;
        setColor(0x3E86FE);
        setBorder(0);
        setFontSize(3);
        setWrapped(true);
        setIndent(4);
        setText(source.getText());
    }

    public TextAdScreen(AdSource source) {
        this(source, MessengerController2.getInstance2().getNavigator());
    }

    public final void setWidth(int w)
    {
        super.setWidth(w);
        // Adds a third of the theme's line height below the wrapped text; with a line height of 18
        // the item grows by 6.
        setHeight(height + UiTheme.getInstance().getLineHeight(0)/3);
    }

    public final void paintContent(Graphics g)
    {
        paint(g);
    }

    public final void pointerEvent(int y, int h, int type)
    {
        switch (type) {
            case 3 :
                handleCommand(-1, 8);
                break;
        }
    }

    public final boolean handleCommand(int id, int command)
    {
        switch (command) {
            case 8 :
                updateLayout();
                return false;
        }
        // Commands other than 8 return true; command 8 returns false after opening the link.
        return true;
    }

    public final void updateLayout()
    {
        MessengerController2.getInstance2().getLayout();

        AdManager.openLink(source);
    }

    public final void setRenderer(ItemRenderer renderer) { }

    public final RosterGroup getItem()
    {
        return null;
    }

    public final int getCount()
    {
        return 0;
    }

    public final void setSelected(boolean b)
    {
    }

    public final boolean isSelected()
    {
        return false;
    }

}
