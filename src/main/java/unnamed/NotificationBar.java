package unnamed;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;
import javax.microedition.lcdui.Graphics;

/**
 * 'toasty' style notification bar, menu or panel.
 */
public final class NotificationBar extends SlidingPanel implements ScreenItem {
    /** DialogQueue reference... */
    private final DialogQueue queue;
    /** Payload returned by this impl, always null. */
    private final Object payload;
    /** The icon Drawable object. */
    private final Drawable icon;
    /** Child item. */
    private final TextItem messageLabel;
    /** If true, panel can be closed by pressing any key. */
    private boolean dismissable = false;

    /** Time in ms to display this notification. */
    private int displayTimeMs = 2000;
    /** Time, in ms, when autodismiss should be initiated. */
    private long dismissAt;

    /**
     * Instantiates a new notification bar.
     *
     * @param name Name of the screen item/widget.
     * @param title Text to display in this item or box.
     * @param anIcon Picture file or resource name.
     * @param target UiEventListener to receive events.
     * @param context Not used.
     * @param manager The DialogQueue
     */
    public NotificationBar(final String name, final String title, final String anIcon, final UiEventListener target, final Object context, final DialogQueue manager) {
        super(name, target, MessengerController2.getInstance2().getUiController());
        setColors(0xFFFFFF, // Gradient start
                  0xFFFFFF, // Gradient end
                  0xFFFFFF, // Solid gradient
                  0, // Cutoff
                  0x333333, // Outer border
                  app.pickByMode(UiTheme.altPalette), // Inner border (inner frame)
                  0);// Arrow index

        payload = null;
        queue = manager;
        if (anIcon == null) {
            icon = new ImageSprite("warning", 1);
        } else {
            icon = new ImageSprite(anIcon, 1);
        }

        messageLabel = new TextItem("", title, target);
        messageLabel.setFontSize(2);
        messageLabel.setFocusable(false);
        addChild(messageLabel);
        setLeft(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
    }

    /**
     * Update the content height so it leaves room for the icon.
     */
    protected final void updateContentHeight() {
        super.updateContentHeight();
        contentHeight = contentHeight + 3 < icon.getHeight() + 10 ? icon.getHeight() + 10 : contentHeight + 3;
    }

    /**
     * Measure min/max height, adapt size and layout children.
     */
    public final void layoutChildren() {
        // Title
        messageLabel.setWidth(innerWidth - icon.getWidth() - 4);
        messageLabel.setLeft(icon.getWidth() + 4);
        final int h = messageLabel.getHeight();
        if (h < icon.getHeight()) {
            messageLabel.setTop(5 + (icon.getHeight() - h) / 2);
        } else {
            messageLabel.setTop(3);
        }

        updateContentHeight();
    }

    /**
     * Dismiss panel on any key.
     */
    public final boolean handleKey(final int eventType, final int keyCode) {
        if (dismissable) {
            queue.removeItem(this);
            return false;
        }

        return true;
    }

    /**
     * Let SlidingPanel handle the event first.
     */
    public final void pointerEvent(final int px, final int py, final int type) {
        super.pointerEvent(px, py, type);
    }

    /**
     * Paint message.
     *
     * @param g the Graphics context.
     */
    public final void paint(final Graphics g) {
        super.paint(g);

        final boolean isSliding = isAnimating();
        if (isSliding) {
            g.translate(0, getAnimatedHeight());
        }

        // Icon
        icon.draw(g, left + innerLeft + 5, top + innerTop + 5, Graphics.TOP | Graphics.LEFT);
        if (isSliding) {
            g.translate(0, -getAnimatedHeight());
        }

        if (!isSliding) {
            // Flag autodismiss
            if (dismissAt == 0) {
                dismissAt = AppCanvas.getElapsed() + displayTimeMs;
            } else if (dismissAt < AppCanvas.getElapsed()) {
                queue.removeItem(this);
            }
        }
    }

    /**
     * Dialogs have a type which is defined through the payload.
     *
     * @return The payload for this notification, always null.
     */
    public final Object getPayload() {
        return payload;
    }

    /**
     * Switch to the long display time.
     *
     * @param millis Ignored.
     */
    public final void setDisplayTime(final int millis) {
        displayTimeMs = 5000;
    }

    /**
     * Let the user dismiss this notification with any key.
     *
     * @param value Ignored
     */
    public final void setDismissable(final boolean value) {
        dismissable = true;
    }

    /**
     * Reposition and resize.
     */
    public final void reset() {
        setLeft(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
    }
}
