/*
 * Builds a focusable chat entry that stacks a text label above a bar showing how long ago its
 * timestamp was, measured against the server time the communicator reports. The constructor adds
 * the label and the time bar as children, and setItems can insert more components starting at
 * child index 1. Painting rewrites the elapsed-time text once more than a minute has passed since
 * the last rewrite. While the bubble is not selected, painting also ties the disabled state of the
 * label and of any TextItem2 items to the auto-scroll flag. setWidth lays out the children and
 * sizes the bubble to end just below the time bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiToolkit;

/**
 * A chat item showing content text together with the time elapsed since its timestamp.
 */
public class ChatBubble extends StyledPanel {

    /** Timestamp of the item in milliseconds. */
    private final long timestamp;

    private final ImageLabel contentItem;

    private final ToggleBar timeItem;

    private final UiEventListener listener2;

    /**
     * Extra components placed by setItems; null when none have been set.
     */
    private UiComponent[] items;

    private FrameImage actionHandler;

    /** Time instance representing the last refresh time. */
    private long lastRefresh;

    /**
     * Constructs a new chat item with specified content text and timestamp.
     *
     * @param text the text to render
     * @param timestamp the timestamp in milliseconds
     * @param listener the event listener
     */
    public ChatBubble(String text, long timestamp, UiEventListener listener){
        super("", listener, UiToolkit.getInstance());
        this.timestamp = timestamp;
        this.listener2 = listener;

        contentItem = new ImageLabel("", AppController.getInstance2().getHistory().getBlankImage(), "", listener);
        contentItem.setFontIndex(1);
        contentItem.setFocusable(false);
        contentItem.setOffsetY(2);
        contentItem.setOffsetX(2);
        addChild(contentItem);

        // Option 0 of this bar holds the elapsed-time text, and option 1 holds the caption given
        // to setCaption.
        timeItem = new ToggleBar("", String.valueOf(formatElapsedTime()), null, listener);
        timeItem.setFocusable(false);
        timeItem.setFontIndex(2);
        timeItem.setCentered(false);
        timeItem.setShowBorder(false);
        addChild(timeItem);

        contentItem.setText(text);
        scrollable = false;
        setStyle(3);
        updateLayout();
        setFocusable(true);
    }

    private void setTimeText(String s) {
        timeItem.setOption(0, s);
    }

    public final void setCaption(String aCaption) {
        timeItem.setOption(1, aCaption);
    }

    public final void setImage(Image anImage) {
        contentItem.setImage(anImage);
    }

    public final void setActionHandler(FrameImage f) {
        actionHandler = f;
        contentItem.setIcon(f);
    }

    private void refreshTimeText() {
        setTimeText(String.valueOf(formatElapsedTime()));
    }

    /**
     * Generates an easy-to-read time description from the timestamp.
     *
     * @return an easy-to-read time description
     */
    private String formatElapsedTime(){
        // Subtracting the millisecond timestamp from the parsed server time and dividing by 1000
        // gives whole seconds. Long.parseLong throws NumberFormatException if the server time
        // string is not a decimal number.
        long elapsedTime = (Long.parseLong(AppController.getInstance2().getCommunicator().getServerTime()) - timestamp) / 1000;
        String elapsedTimeString;
        // A negative difference, where the timestamp is ahead of the server time, also lands in
        // this branch.
        if (elapsedTime < 60) {
            elapsedTimeString = new StringBuffer().append(" ").append(resources.lookup("%TXT_JUST_NOW%")).toString();
        } else if (elapsedTime < 60 * 60) {
            // Integer division truncates, so 3599 seconds shows 59 minutes, while 7500 seconds
            // reaches the next branch and shows 7500 / 3600 = 2 hours.
            elapsedTimeString = new StringBuffer().append(elapsedTime / 60).append(" ").append(resources.lookup("%TXT_MINUTES_AGO%")).toString();
        } else if (elapsedTime < 60 * 60 * 24) {
            elapsedTimeString = new StringBuffer().append(elapsedTime / (60 * 60)).append(" ").append(resources.lookup("%TXT_HOURS_AGO%")).toString();
        } else {
            // 86400 seconds or more is shown in whole days; for example, 200000 seconds gives 2.
            elapsedTimeString = new StringBuffer().append(elapsedTime / (60 * 60 * 24)).append(" ").append(resources.lookup("%TXT_DAYS_AGO%")).toString();
        }

        return elapsedTimeString;
    }

    public void paint(Graphics g) {
        long now = AppCanvas.getElapsedTime();
        // Refresh the time description at most once a minute
        if (now - lastRefresh > 60 * 1000) {
            refreshTimeText();
            lastRefresh = now;
        }

        if (!isSelected()){
            // When the bubble is not selected, the label and the TextItem2 items are disabled
            // exactly when autoScroll is on. setSelected keeps autoScroll equal to selected, so
            // this only disables them after setAutoScroll(true) on an unselected bubble.
            contentItem.setDisabled(isAutoScroll());
            if(items != null){
                for(int i=0; i<items.length; i++){
                    if(items[i] instanceof TextItem2){
                        ((TextItem2)items[i]).setDisabled(isAutoScroll());
                    }
                }
            }
        }

        super.paint(g);
    }

    public void pointerEvent(int tx, int ty, int type) {
        if(isFocusable()){
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        }

        // Pointer events are not passed on to the children. Type 3 only calls onKeyScroll(-1, 8),
        // and its result is ignored.
        if(type == 3){
            onKeyScroll(-1, 8);
        }
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        // The height follows the bottom of the time bar. For example, a bar at y 30 with height 12
        // gives viewHeight 44 and height 48.
        viewHeight = timeItem.getY() + timeItem.getHeight() + 2;
        height = viewHeight + 4;
    }

    public final void addItem(UiComponent aItem){
        // Replaces any existing items rather than appending to them.
        setItems(new UiComponent[]{aItem});
    }

    public final void setItems(UiComponent[] aItems){
        // Previous items are removed first, so repeated calls do not pile up children.
        if(items != null){
            for(int i=0; i<items.length; i++){
                removeChild(items[i]);
            }
        }
        // The array itself is kept, not a copy, and it is what the next call removes.
        this.items = aItems;
        if(aItems != null){
            for(int i=0; i<aItems.length; i++){
                aItems[i].setOffsetX(2);
                // Inserting at i+1 keeps the array order and puts the items after the child at
                // index 0. No layout happens here; setWidth lays the children out again.
                insertChild(aItems[i], i+1);
            }
        }
    }
}
