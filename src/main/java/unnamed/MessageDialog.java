/*
 * A scrollable dialog panel that shows an icon, a title, a body text and any extra children added
 * later, and carries a numeric type and an opaque payload. The constructor builds the icon and
 * both labels, sets colors and a width two pixels inside each screen edge, then lays out once.
 * layoutChildren puts the title beside the icon and stacks every other child below it. The
 * addChild override lays out again after each addition, so extra items land in place. paint lets
 * the superclass draw the children, then draws the icon on top, shifted by the scroll offset.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

public final class MessageDialog extends ScrollablePanel implements PanelContent{

    // Payload associated with the message
    private final Object payload;

    // Type of the message
    private final int type;

    // Label for the title
    private final TextItem2 titleLabel;

    // Label for the message
    private final TextItem2 bodyLabel;

    // Icon for the message
    private final Drawable icon;

    /**
     * Main constructor. host and comp go to the superclass, and comp is also used for the icon and
     * both labels. The single layout call runs last, after all final fields are set, because
     * layoutChildren reads the icon and both labels.
     */
    public MessageDialog(String lookup, String title, String message, String name, int type, UiEventListener container, Object payload, MainScreen host, ChatScreen comp) {
        super(lookup, container, host, comp);
        this.type = type;
        this.payload = payload;
        // A null name falls back to the "warning" image, so icon is never null.
        if(name == null) {
            icon = new FrameImage("warning", 1, comp);
        } else {
            icon = new FrameImage(name, 1, comp);
        }
        titleLabel = new TextItem2("", title, container, comp);
        titleLabel.setFontIndex(1);
        titleLabel.setFocusable(false);
        // super.addChild skips this class's override, which would lay out before bodyLabel exists.
        super.addChild(titleLabel);
        bodyLabel = new TextItem2("", message, container, comp);
        bodyLabel.setFocusable(false);
        super.addChild(bodyLabel);
        setColors(16777215, 16775065, 16775065, 30, 3355443, 16777215, 2);
        setX(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
        layout();
    }

    /**
     * Takes the host from the controller's view manager and the shared UiToolkit instance.
     */
    public MessageDialog(String lookup, String title, String message, String name, int type, UiEventListener container, Object payload) {
        this(lookup, title, message, name, type, container, payload, AppController.getInstance2().getViewManager(), UiToolkit.getInstance());
    }

    /**
     * Builds both texts from one key. For string1 "X" the title comes from "%TXT_T_X%" and the
     * message from "%TXT_M_X%". The icon name is null, so the warning image is used.
     */
    public MessageDialog(String string, String string1, int i, UiEventListener parent, Object payload) {
        this(string, UiToolkit.getInstance().lookup("%TXT_T_" + string1 + "%"), UiToolkit.getInstance().lookup("%TXT_M_" + string1 + "%"), null, i, parent, payload);
    }

    /**
     * Event 8 also calls goBack on the soft keys before the superclass handles the key. The method
     * returns false in every case.
     */
    public final boolean onKeyScroll(int keyCode, int keyEvent) {
        if(keyEvent == 8) {
            AppController.getInstance2().getViewManager().getSoftKeys().goBack();
        }
        super.onKeyScroll(keyCode, keyEvent);
        return false;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        
        // When the flag is set, the origin moves down by getLastHeight for the icon and moves back
        // afterwards, so the caller's translation is left unchanged.
        boolean bottomButton = isFlagSet();
        if(bottomButton) {
            g.translate(0, getLastHeight());
        }
        
        // The pixel offset is the part of scrollPos above the low 16 bits. For example, 196608 >>
        // 16 is 3.
        int scrollY = scrollPos >> 16;
        
        // Offset by the scroll position
        g.translate(0, -scrollY);
        
        // Paint the icon left to the heading
        icon.draw(g, x + offsetX + 5, y + offsetY + 3, Graphics.TOP | Graphics.LEFT);
        
        // Undoes the scroll translation before the flag translation, in reverse order.
        g.translate(0, scrollY);
        
        if(bottomButton) {
            g.translate(0, -getLastHeight());
        }
    }
    
    public final int getType() {
        return type;
    }
    
    public final Object getPayload() {
        return payload;
    }
    
    public final TextItem2 getBodyLabel() {
        return bodyLabel;
    }

    protected final void computeContentHeight() {
        super.computeContentHeight();
        // Adds 5 pixels of padding below the stacked children.
        contentHeight += 5;
    }

    /**
     * The title gets viewWidth minus the icon width minus 2 and sits just right of the icon. If
     * the title is shorter than the icon it is centered on it. With offsetY 0, a 10-pixel title
     * and a 24-pixel icon, the title y is 2 + 7 = 9 and the next child starts at 2 + 24 + 6 = 32.
     */
    public final void layoutChildren() {
        // Let the title and body use our available width, minus the width of our icon
        titleLabel.setWidth(viewWidth - icon.getWidth() - 2);
        bodyLabel.setWidth(viewWidth);

        // Title should be relative to the width of the icon
        int titleHeight = titleLabel.getHeight();
        titleLabel.setX(offsetX + icon.getWidth() + 2);
        // The body is moved 5 pixels left. The stacking loop below sets only y and width, so this
        // x stays in effect.
        bodyLabel.setX(offsetX - 5);

        // Start just below the top offset, centering the title on the icon if it is shorter
        int spValue = offsetY + 2;
        if(titleHeight < icon.getHeight()) {
            titleLabel.setY(spValue + (icon.getHeight() - titleHeight)/2);
            spValue += icon.getHeight()+6;
        } else {
            titleLabel.setY(spValue);
            spValue += titleHeight+6;
        }

        // Stack the remaining children below the title
        Enumeration itemEnum = getChildren().elements();
        while(itemEnum.hasMoreElements()) {
            UiComponent item = (UiComponent)itemEnum.nextElement();
            // The title is skipped because it is already placed. bodyLabel is among the children,
            // so it becomes the first stacked item.
            if(item == titleLabel)
                continue;

            item.setY(spValue);
            item.setWidth(viewWidth);
            // Invisible children still get a y and a width, but they do not advance the next y
            // position.
            if(item.isVisible()) {
                spValue += item.getHeight() + 2;
            }
        }
        
        computeContentHeight();
    }

    /**
     * Recomputes the margins from the current screen width. A 240-pixel screen gives x 2 and width
     * 236.
     */
    public final void reflow() {
        setX(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
    }

    public final void addChild(UiComponent component) {
        super.addChild(component);
        layout();
    }
}
