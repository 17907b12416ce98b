/*
 * Chat message item for a file transfer that shows one attachment under its text. The attachment
 * is a lazily loaded image view, a picture from a supplied image, or a download button, and
 * layoutText2 and paint both pick it in that priority. loadImage creates the image view on demand
 * and records each loaded item in a static list shared by every instance, releasing the oldest
 * views while memory is low.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiManager;

/**
 * Represents a message with a sent or received file.
 */
public final class FileMessage extends MessageItem {
    private String      fileName;
    private AvatarField imageView;
    private PictureItem imageWidget;
    private TextItem    downloadButton;
    private boolean     hasImage = false;
    /**
     * Items with a loaded image view, in load order; the first element is the next one evicted.
     */
    private static Vector     loadedItems;
    
    public FileMessage(EventHandler listener, Network network, int messageType,
        Object descriptor, long timestamp, String src) {
        // Types 3 and 4 take the sent caption and any other type the received one; the trimmed
        // name follows on a new line in parentheses.
        super(
            (
                messageType != 3
                    && messageType != 4 ? UiManager
                    .getInstance().localize("%TXT_YOU_REC_IMG%")
                    : UiManager.getInstance().localize("%TXT_YOU_SNT_IMG%"))
                + " \n(" + src.trim() + ") ", listener, network, messageType,
            descriptor, timestamp);
        // Only this constructor sets fileName, so only these messages load an image view.
        this.fileName = src.trim();
        // create download button
        this.downloadButton = new TextItem("pcl_dl_button", this.textHelper.localize("%TXT_DOWNLOAD%"),
            listener);
        this.downloadButton.setStyle(5);
        // compute layout
        this.layoutText();
    }
    
    public FileMessage(EventHandler listener, Network network, int messageType,
        Object descriptor, long timestamp, Image image) {
        super(
            messageType != 3
                && messageType != 4 ? UiManager
                .getInstance().localize("%TXT_YOU_REC_IMG%")
                : UiManager.getInstance().localize("%TXT_YOU_SNT_IMG%"), listener,
            network, messageType, descriptor, timestamp);
        // create picture item
        if (image != null && image.getWidth() > 1 && image.getHeight() > 1) {
            this.imageWidget = new PictureItem("chatlineimage", image, listener);
            this.imageWidget.setStyle(11);
            this.imageWidget.setFocusable(false);
            this.imageWidget.setParent(this);
        }
        // Set even when no picture was made for an image 1 pixel wide or high, so hasContent is
        // true for every message built from an image.
        this.hasImage = true;
        // compute layout
        this.layoutText();
    }
    
    /**
     * Places at most one attachment below the text laid out by super, at full inner width with 2
     * pixels above and below: with currentY 40, a 20-pixel button lands at offsetY + 42 and
     * currentY becomes 64.
     */
    protected final void layoutText2() {
        super.layoutText2();
        if (this.imageView != null) {
            this.imageView.setWidth(this.innerWidth);
            this.imageView.setX(this.offsetX);
            this.imageView.setY(this.offsetY + 2 + this.currentY);
            this.currentY += 2 + this.imageView.getHeight() + 2;
        } else if (this.imageWidget != null) {
            this.imageWidget.setWidth(this.innerWidth);
            this.imageWidget.setX(this.offsetX);
            this.imageWidget.setY(this.offsetY + 2 + this.currentY);
            this.currentY += 2 + this.imageWidget.getHeight() + 2;
        } else if (this.downloadButton != null) {
            this.downloadButton.setWidth(this.innerWidth);
            this.downloadButton.setX(this.offsetX);
            this.downloadButton.setY(this.offsetY + 2 + this.currentY);
            this.currentY += 2 + this.downloadButton.getHeight() + 2;
        }
        if (this.isAutoScroll())
            this.height = this.currentY;
    }
    
    protected final void paint(Graphics g) {
        super.paint(g);
        // paint the attachment relative to this item
        if (this.isAutoScroll()) {
            // Attachment coordinates are relative to this item, so the origin moves to its corner
            // and back after painting.
            g.translate(this.x, this.y);
            if (this.imageView != null)
                this.imageView.paint(g);
            else if (this.imageWidget != null)
                this.imageWidget.paint(g);
            else if (this.downloadButton != null)
                this.downloadButton.paint(g);
            g.translate(-this.x, -this.y);
        }
    }
    
    public final void loadImage() {
        // lazy-load images
        if (this.imageView == null && fileName != null) {
            Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            // Evicts while free memory is under 30 percent of the total: with 2 of 8 MB free (25
            // percent) the oldest view is released and that item is laid out again with its
            // download button.
            while ((runtime.freeMemory() * 100) / runtime.totalMemory() < 30
                && loadedItems.size() != 0) {
                FileMessage oldest = (FileMessage) loadedItems.firstElement();
                if (oldest.imageView != null) {
                    oldest.imageView.clearUrl(null);
                    loadedItems.removeElement(oldest);
                    oldest.imageView = null;
                    oldest.layoutText2();
                    oldest.getProgressBar().layoutChildren();
                }
                runtime.gc();
            }
            loadedItems.addElement(this);
            // create image view
            this.imageView = new AvatarField("chatlineimage", "", null,
                this.innerWidth / 2);
            // The new view is half the inner width wide and starts marked as loading; layout runs
            // before the request starts, so it already has its place.
            this.imageView.markLoading();
            this.imageView.setCtcEnabled(false);
            this.imageView.addCaption();
            this.imageView.setFocusable(false);
            this.imageView.setParent(this);
            // initiate reload
            this.layoutText2();
            this.getProgressBar().layoutChildren();
            imageView.setUrlAndFormat(this.fileName, this.secondaryText != null ? this.secondaryText
                : this.primaryText);
        }
    }
    
    public final boolean hasContent() {
        return (this.imageView != null || hasImage);
    }
    
    /**
     * Blanks around the text are ignored but the space after the marker is required: "  #file
     * a.png" matches, "#file" alone does not.
     */
    public final static boolean isFileMarker(String text) {
        if (text.trim().startsWith("#file "))
            return true;
        return false;
    }
    
    public final void layoutChildren() {
        super.layoutChildren();
        this.layoutText2();
        this.getProgressBar().layoutChildren();
    }
    
    static {
        loadedItems = new Vector();
    }
}
