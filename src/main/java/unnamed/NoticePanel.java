package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;

/** A panel showing a message next to an icon. */
public final class NoticePanel extends ScrollablePanel implements PanelContent {

    /** A caller-provided object associated with the panel. */
    private final Object payload;

    /** The error message or caption. */
    private final TextItem2 messageLabel;

    /** An icon that indicates the nature of the notice. */
    private final Drawable icon;

    /** True if the panel will disappear upon the next user key press. */
    private boolean closeRequested = false;

    /** The number of milliseconds to keep it on the screen. */
    private int timeoutMillis = 2000;

    /** Elapsed time at which the panel will disappear. */
    private long expiresAt;

    /** The owner of the panel. */
    private final PopupManager manager;

    /**
     * Creates a new "notice" panel.
     *
     * @param id       resource ID of the panel
     * @param message  the message text
     * @param icon     resource ID of the frame image to use
     * @param listener handles input events
     * @param payload  an arbitrary object associated with the panel
     * @param manager  the manager of the panel
     * @param canvas   application window
     */
    public NoticePanel(String id,
                       String message,
                       String icon,
                       UiEventListener listener,
                       Object payload,
                       PopupManager manager,
                       ChatScreen canvas) {
        super(id,
              listener,
              AppController.getInstance2().getViewManager(),
              canvas);
        // Plain white background with no gradient; an arrow position of 0 keeps the bottom padding
        // at 1 pixel.
        setColors(0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0, 0x333333,
                canvas.selectFromArray(UiToolkit.softColors), 0);
        this.payload = payload;
        this.manager = manager;
        // Without an icon ID, the "warning" frame image is used.
        if (icon == null) {
            this.icon = new FrameImage(
                    "warning",
                    1,
                    UiToolkit.getInstance());
        } else {
            this.icon = new FrameImage(
                    icon,
                    1,
                    UiToolkit.getInstance());
        }
        messageLabel = new TextItem2("", message, listener,
                UiToolkit.getInstance());
        messageLabel.setFontIndex(2);
        messageLabel.setFocusable(false);
        addChild(messageLabel);
        // Each setter runs layout; the panel spans the screen less 2 pixels on each side.
        setX(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
    }

    // Overrides UiComponent.computeContentHeight.
    protected final void computeContentHeight() {
        super.computeContentHeight();
        // Content height is at least the icon height plus 10, e.g. a 32-pixel icon with 20 pixels
        // of text gives 42.
        contentHeight = contentHeight + 3 < icon.getHeight() + 10 ?
                        icon.getHeight() + 10 : contentHeight + 3;
    }

    // Overrides UiComponent.layoutChildren.
    public final void layoutChildren() {
        messageLabel.setWidth(viewWidth - icon.getWidth() - 4);
        // The text sits to the right of the icon, with a 4-pixel gap.
        messageLabel.setX(icon.getWidth() + 4);
        int height = messageLabel.getHeight();
        if (height < icon.getHeight()) {
            // Shorter text is centered on the icon, which is drawn 5 pixels down; e.g. 5 + (32 -
            // 20) / 2 = 11.
            messageLabel.setY(5 + (icon.getHeight() - height) / 2);
        } else {
            messageLabel.setY(3);
        }
        computeContentHeight();
    }

    // Overrides ScrollablePanel.onKeyScroll.
    public final boolean onKeyScroll(int type, int key) {
        // A key press only dismisses the panel once a close is requested; the panel never scrolls.
        if (closeRequested) {
            manager.removeItem(this);
            return false;
        }
        return true;
    }

    // Overrides ScrollablePanel.pointerEvent.
    public final void pointerEvent(int x, int y, int type) {
        super.pointerEvent(x, y, type);
    }

    // Overrides ScrollablePanel.paint.
    public final void paint(Graphics gr) {
        super.paint(gr);
        // The base class has already undone its translation, so the icon is shifted again by the
        // same slide-in offset.
        boolean hiding = isFlagSet();
        if (hiding) {
            gr.translate(0, getLastHeight());
        }
        icon.draw(gr, x + offsetX + 5, y + offsetY + 5, Graphics.TOP | Graphics.LEFT);
        if (hiding) {
            gr.translate(0, -getLastHeight());
        }
        // The timeout starts on the first paint after the slide-in ends, and the panel is removed
        // on the first paint after it expires.
        if (!hiding && expiresAt == 0) {
            expiresAt = AppCanvas.getElapsedTime() + timeoutMillis;
        } else if (!hiding && expiresAt < AppCanvas.getElapsedTime()) {
            manager.removeItem(this);
        }
    }

    // Overrides PanelContent.getPayload.
    public final Object getPayload() {
        return payload;
    }

    /**
     * Sets the period for which the panel will remain on the screen.
     *
     * @param timeout the amount of time to remain on the screen, in
     *                milliseconds
     */
    public final void setDuration(int timeout) {
        timeoutMillis = timeout;
    }

    /**
     * If set to {@code true}, then pressing a key will cause the panel
     * to be removed from the screen.
     *
     * @param state true to make the panel disappear when the user presses a
     *              key
     */
    public final void setAutoClose(boolean state) {
        closeRequested = state;
    }

    // Overrides PanelContent.reflow.
    public final void reflow() {
        // Repeats the geometry set in the constructor.
        setX(2);
        setWidth(AppCanvas.getScreenWidth() - 4);
    }
}
