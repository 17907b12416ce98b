/*
 * Shows a chat line for a file, either as text naming the file plus a download button, or as an
 * inline picture built from a ready Image. Calling loadImage() attaches a PhotoPanel that fetches
 * the file. Every line holding such a panel joins a static list shared by all instances, and the
 * oldest panels are released while free memory stays under 30%. layoutText() and paint() handle at
 * most one attachment below the text. They check the loaded panel first, then the picture, then
 * the download button. The static helpers build and recognise the "#file " marker text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

/**
 * A MessageItem that represents an image.
 */
public final class FileMessageLine extends MessageItem {

    private String fileName;
    private PhotoPanel imageLine;
    private PictureItem imageWidget;
    private TextItem2 downloadButton;
    private String displayName;
    private boolean fromImage = false;
        /**
         * Lines whose PhotoPanel is currently loaded, oldest first. registerLoaded appends to it
         * and prunes from the front, and unregisterLoaded removes an entry when its panel is
         * released.
         */
        private static Vector /* <FileMessageLine> */ loadedLines = new Vector();

    public FileMessageLine(UiEventListener eventListener, Network network, int direction, Object senderName, long timestamp, String val, long pageVersion) {
        // The text is the looked-up sent or received phrase, then a space and a newline, then the
        // trimmed file name in parentheses plus a trailing space. Direction 3 or 4 picks the sent
        // phrase; any other value picks the received one.
        super(((direction == 3 || direction == 4) ? UiToolkit.getInstance().lookup("%TXT_YOU_SNT_IMG%") : UiToolkit.getInstance().lookup("%TXT_YOU_REC_IMG%")) + " " + '\n' + '(' + val.trim() + ')' + ' ', eventListener, network, direction, senderName, timestamp, pageVersion);
        // Only this constructor sets fileName, so only lines built from a name can later load a
        // PhotoPanel through loadImage().
        fileName = val.trim();
        displayName = fileName;
        
        downloadButton = new TextItem2("pcl_dl_button",engine.lookup("%TXT_DOWNLOAD%"), eventListener, UiToolkit.getInstance());
        downloadButton.setStyle(5);
        updateLayout2();
    }

    /**
     * This constructor leaves fileName and downloadButton null, so loadImage() does nothing and
     * layout shows only the picture, if there is one.
     */
    public FileMessageLine(UiEventListener eventListener, Network network, int direction, Object senderName, long timestamp, Image imageIcon, long pageVersion) {
        super(((direction == 3 || direction == 4) ? UiToolkit.getInstance().lookup("%TXT_YOU_SNT_IMG%") : UiToolkit.getInstance().lookup("%TXT_YOU_REC_IMG%")), eventListener, network, direction, senderName, timestamp, pageVersion);
        // Icons of 1 px or less in either dimension get no widget. fromImage is still set, so
        // isDownloaded() reports true.
        if (imageIcon != null && imageIcon.getWidth() > 1 && imageIcon.getHeight() > 1) {
            imageWidget = new PictureItem("chatlineimage", imageIcon, eventListener, resources);
            imageWidget.setStyle(12);
            imageWidget.setFocusable(false);
            imageWidget.setParent(this);
        }
        fromImage = true;
        updateLayout2();
    }

        public final String getDisplayName() {
            return displayName;
        }

        public final void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

    /**
     * Places the first attachment found 2 px below the text and grows textHeight by 2 + its height
     * + 2. For example, with textHeight 30 and a 40 px widget, the widget goes at offsetY + 32 and
     * textHeight becomes 74.
     */
    protected final void layoutText() {
        super.layoutText();
        if (imageLine != null) {
            imageLine.setWidth(viewWidth);
            imageLine.setX(offsetX);
            imageLine.setY(offsetY + 2 + textHeight);
            textHeight += 2 + imageLine.getHeight() + 2;
        } else if (imageWidget != null) {
            imageWidget.setWidth(viewWidth);
            imageWidget.setX(offsetX);
            imageWidget.setY(offsetY + 2 + textHeight);
            textHeight += 2 + imageWidget.getHeight() + 2;
        }else if(downloadButton != null){
            downloadButton.setWidth(viewWidth);
            downloadButton.setX(offsetX);
            downloadButton.setY(offsetY + 2 + textHeight);
            textHeight += 2 + downloadButton.getHeight() + 2;
        }
        if (isAutoScroll()) {
            height = textHeight;
        }
    }

    /**
     * Children are drawn in coordinates relative to this line, so the Graphics origin is moved to
     * (x, y) and moved back afterwards. The attachment is drawn only when isAutoScroll() is true.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (isAutoScroll()) {
            g.translate(x, y);
            if (imageLine != null) {
                imageLine.paint(g);
            } else if (imageWidget != null) {
                imageWidget.paint(g);
            }else if (downloadButton != null){
                downloadButton.paint(g);
            }
            g.translate(-x, -y);
        }
    }

    /**
     * Does nothing if a panel is already loaded or there is no file name, so repeated calls are
     * harmless.
     */
    public final void loadImage() {
        if (imageLine == null && fileName != null) {
            registerLoaded(this);

            // registerLoaded runs before the panel is created, so old images are freed before the
            // new one takes memory. The panel is half the view width wide.
            imageLine = new PhotoPanel(this, "chatlineimage", "", null, viewWidth / 2);
            imageLine.resetAvatar();
            imageLine.setLabelVisible(false);
            imageLine.setFocusable(false);
            imageLine.setParent(this);
            getComponent().layoutChildren();
            // The photo is requested only after the parent component has laid out its children.
            // The sender subtitle is used when present, otherwise the sender name.
            imageLine.loadPhoto(fileName, (senderSubtitle != null)?senderSubtitle:senderName);
        }
    }

    /**
     * After a release, isDownloaded() goes back to false unless the line was built from an Image.
     * A later loadImage() can load the photo again.
     */
    private void releaseImage() {
        if (imageLine != null) {
            imageLine.reset();
            unregisterLoaded(this);
            imageLine = null;
            layoutChildren();
        }
    }

    public final boolean isDownloaded() {
        return imageLine != null || fromImage;
    }


    /**
     * Leading whitespace is trimmed before the prefix is checked, so "  #file a.jpg" counts as a
     * file message.
     */
    public static boolean isFileMessage(String message) {
        return message.trim().startsWith("#file ");
    }

    /**
     * A null name gives the bare marker "#file " with nothing after it.
     */
    public static String makeFileMarker(String fileName) {
        return "#file " + ((fileName != null) ? fileName : "");
    }

    /**
     * The text and attachment are positioned before the parent component lays out its children
     * again.
     */
    public final void layoutChildren() {
        super.layoutChildren();
        layoutText();
        getComponent().layoutChildren();
    }

    protected final boolean needsLayout() {
        return true;
    }
    
    /**
     * Forces garbage collection first, so the free-memory ratio reflects memory that is actually
     * reclaimable.
     */
    private static void registerLoaded(FileMessageLine item) {
            final Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            
            // Release the oldest loaded images while less than 30% of memory is free
            while ( (runtime.freeMemory()*100)/runtime.totalMemory() < 30 && loadedLines.size() != 0 ) {
                    ((FileMessageLine)loadedLines.firstElement()).releaseImage();
                    // releaseImage() removes the line from loadedLines, so each pass shortens the
                    // list and the loop stops once it is empty. With integer math, 250 free of
                    // 1000 total gives 25, below 30, so another line is released.
                    runtime.gc();
            }
            
            // The new line is appended only after pruning, so its own call never releases it.
            loadedLines.addElement(item);
    }

    private static void unregisterLoaded(FileMessageLine item) {
            loadedLines.removeElement(item);
    }

    public final void discardImage() {
        releaseImage();
    }
}
