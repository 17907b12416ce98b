/*
 * Draws a progress bar filled to a percentage and reports a stream's end to its listener, as
 * UiEvent type 1 on success and type 2 on failure. Without a caption the bar fills the panel's
 * view. With one, a centered label sits above a thin framed bar. setText adds the label on first
 * use.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends StyledPanel implements StreamCallback {
    private TextItem2 label;
    private int progress;

    public ProgressItem(String name, final UiEventListener listener) {
        super(name, listener, UiToolkit.getInstance());
        setFocusable(false);
        setStyle(2);
        setLayoutMode(1);
        scrollable = false;
        x = 6;
    }

    public ProgressItem(String name, final String labelText, final UiEventListener listener) {
        this(name, listener);
        setStyle(0);
        setLayoutMode(0);
        createLabel(labelText);
    }

    public final void setText(final String text) {
        if (label == null) {
            createLabel(text);
        } else {
            label.setText(text);
        }
    }

    private void createLabel(final String text) {
        label = new TextItem2("", text, null, UiToolkit.getInstance());
        label.setFocusable(false);
        label.offsetX = 0;
        label.setTextColor(0);
        label.setCentered(true);
        addChild(label);
    }

    public final void setWidth(int width) {
        // The panel is 12 pixels narrower than offered; with a caption, the height is then worked
        // out from the label's position.
        super.setWidth(width - 12);
        if (label != null) {
            layoutChildren();
            viewHeight = label.y + label.height + 3;
            height = viewHeight + 4;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // progress is a percentage of the bar's inner width
        int width = progress * (viewWidth - (label == null ? 2 : 3)) / 100;
        // With a caption, the bar sits 4 pixels below the label and is 3 pixels tall inside a
        // 6-pixel frame; without one, it starts at the top and fills the view height.
        int yProgress = label == null ? y + offsetY : y + label.y + label.height + 4;
        if (label != null) {
            g.setColor(0xd6d3dc);
            g.drawRect(x + offsetX, yProgress - 2, viewWidth, 6);
            g.setColor(0xffffff);
            g.fillRect(x + offsetX + 1, yProgress - 1, viewWidth - 1, 5);
        }
        g.setColor(resources.selectFromArray(UiToolkit.nightColors));
        g.fillRect(x + offsetX + (label == null ? 1 : 2),
                yProgress, width, label == null ? viewHeight : 3);
    }

    /**
     * Stores the percentage only; the bar changes on the next paint. Example: 50 with a 103-pixel
     * view and a caption fills 50 * 100 / 100 = 50 pixels.
     */
    public final void onProgress(int progress) {
        this.progress = progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void onDone() {
        listener.handleEvent(new UiEvent(this, 1, null));
    }

    public final void onFailed() {
        listener.handleEvent(new UiEvent(this, 2, null));
    }
}
