/*
 * Shows a popup with an icon at the left and a message beside it, and removes it from its
 * PopupQueue once a display time has passed. The timer starts on the first paint made while no
 * slide animation is running, and each later paint checks whether the deadline has passed. Key
 * input is consumed until dismiss(true) is set; after that the next key removes the popup and is
 * passed on.
 */
package unnamed;

import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;

public final class AutoDismissAlert extends ScrollPanel implements InputTarget {
    private final TextItem textField;

    private final Sized icon;

    private boolean dismissed = false;
    /**
     * How long the popup stays after its first settled paint, in AppCore.getTime units; the
     * default is 2000.
     */
    private int durationMs = 2000;
    /**
     * Zero means the timer has not started yet.
     */
    private long deadline;

    private final Object tag;

    private final PopupQueue callback;

    public AutoDismissAlert(
            final String text,
            final String message,
            final String iconKey,
            final EventHandler eventHandler,
            final Object obj,
            final PopupQueue popupQueue) {
        super(text, eventHandler, MessengerCore.getInstance2().getDisplay());
        setStyle(0xffffff, 0xffffff, 0xffffff, 0x000000, 0x333333, ColorTable.getColor(UiManager.accentColors), 0);
        tag = obj;
        callback = popupQueue;
        icon = new FrameImage(iconKey, 1);
        textField = new TextItem("", message, eventHandler);
        textField.setFontIndex(2);
        textField.setFocusable(false);
        addChild(textField);
        setX(2);
        // Leaves two pixels of margin on each side of the screen; hide restores the same geometry.
        setWidth(AppCore.getScreenWidth() - 4);
    }

    protected final void updateContentHeight() {
        super.updateContentHeight();
        // Height is the content plus 3, but never below the icon height plus 10; for example,
        // content 12 with a 20-pixel icon gives 30.
        contentHeight = ((contentHeight + 3 < icon.getHeight() + 10) ? (icon.getHeight() + 10) : (contentHeight + 3));
    }

    public final void layoutChildren() {
        textField.setWidth(innerWidth - icon.getWidth() - 4);
        textField.setX(icon.getWidth() + 4);
        final int height = textField.getHeight();
        if (height < icon.getHeight()) {
            // A text shorter than the icon is centred against it, starting from the 5-pixel offset
            // at which the icon is drawn.
            textField.setY(5 + (icon.getHeight() - height) / 2);
        } else {
            textField.setY(3);
        }
        updateContentHeight();
    }

    /**
     * Returning true keeps the key; once dismissed, the popup removes itself and lets the key
     * pass.
     */
    public final boolean handleKey(final int n, final int n2) {
        if (dismissed) {
            callback.removeItem(this);
            return false;
        }
        return true;
    }

    public final void pointerEvent(final int n, final int n2, final int n3) {
        super.pointerEvent(n, n2, n3);
    }

    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        if (animating) {
            graphics.translate(0, slideOffset);
        }
        icon.paint(graphics, x + offsetX + 5, y + offsetY + 5, 20);
        if (animating) {
            graphics.translate(0, -slideOffset);
        }
        // While the slide animation runs, the timer is neither started nor checked.
        if (animating || deadline != 0L) {
            if (!animating && deadline < AppCore.getTime()) {
                callback.removeItem(this);
            }
            return;
        }
        deadline = AppCore.getTime() + durationMs;
    }

    public final Object getTag() {
        return tag;
    }

    public final void setDuration(final int durationMs) {
        this.durationMs = durationMs;
    }

    public final void dismiss(final boolean dismissed) {
        this.dismissed = dismissed;
    }

    public final void hide() {
        setX(2);
        setWidth(AppCore.getScreenWidth() - 4);
    }
}
