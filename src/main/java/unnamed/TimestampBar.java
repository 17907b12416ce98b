/*
 * Builds a focusable header row that cannot scroll, made of a title item created with the local
 * account from MessengerController2 and a TabBar that shows a relative age. The age is server time
 * minus createdTime. Paint rewrites the age at a limited rate and, unless the bar is marked,
 * mirrors isFitToParent into the highlight of the title and of any TextItem child. Other
 * components can be swapped in directly after the title through setChildItems.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerController2;

public class TimestampBar extends BaseAdView {

    private final IconTextItem titleLabel;
    private final TabBar timeAgoLabel;
    private final long createdTime;
    /**
     * Kept so the next setChildItems call can remove them; null means none.
     */
    private UiComponent[] childItems;
    /**
     * Starts at 0, and paint compares it with AppCanvas.getElapsed().
     */
    private long lastRefreshTime;

    public TimestampBar(String title, long createdTime, UiEventListener l) {
        super("", l);
        this.createdTime = createdTime;
        // header textbox
        titleLabel = new IconTextItem("", 
                MessengerController2.getInstance2().getConnectionListener().getLocalAccount(), "", l);
        titleLabel.setFontSize(1);
        titleLabel.setFocusable(false);
        titleLabel.resetInnerTop(2);
        titleLabel.setInnerLeft(2);
        addChild(titleLabel);
        // timestamp header
        timeAgoLabel = new TabBar("", String.valueOf(formatTimeAgo()), null, l);
        timeAgoLabel.setFocusable(false);
        timeAgoLabel.setFontIndex(2);
        timeAgoLabel.disableCentering(false);
        timeAgoLabel.disableBorders(false);
        addChild(timeAgoLabel);
        titleLabel.setText(title);
        // not scrollable
        scrollable = false;
        setMode(3);
        refreshLayout();
        setFocusable(true);

    }

    public final void setDetail(String s) {
        // Cell 1 holds caller text, while cell 0 is rewritten with the age by paint.
        timeAgoLabel.setCell(1, s);
    }

    public final void setIcon(Image i) {
        titleLabel.setImage(i);
    }

    public final void setButtonStyle(ImageSprite i) {
        titleLabel.setIcon(i);
    }

    private String formatTimeAgo() {
        // Server time arrives as a string, and Long.parseLong throws NumberFormatException if it
        // is not numeric.
        long timestampNow = Long.parseLong(MessengerController2.getInstance2().getSessionHandler().getServerTime());
        // Gives whole seconds; a createdTime in the future makes this negative, which falls into
        // the just-now case.
        long timeAgo = (timestampNow - this.createdTime) / 1000L;
        String text = null;
        if (timeAgo < 60) { // within minute
            // The just-now text gets a leading space in place of a number.
            text = " " + super.app.getTextOrKey("%TXT_JUST_NOW%");
        } else if (timeAgo < 60 * 60) { // within hour
            text = (timeAgo / 60) + " " + super.app.getTextOrKey("%TXT_MINUTES_AGO%");
        } else if (timeAgo < 24 * 60 * 60) {// within 24hours
            // Each branch truncates: a difference of 7,200,000 gives 7200 seconds, which is below
            // 86400, so the text starts with 7200/3600 = 2.
            text = (timeAgo / 3600) + " " + super.app.getTextOrKey("%TXT_HOURS_AGO%");
        } else {// in 24hours, display number of days 
            text = (timeAgo / (24 * 3600)) + " " + super.app.getTextOrKey("%TXT_DAYS_AGO%");
        } 
        return text;
    }

    public void paint(Graphics g) {
        long timeNow = AppCanvas.getElapsed();
        // The age text is rebuilt only when more than 60000 has passed since the last refresh, as
        // counted by AppCanvas.getElapsed().
        if ((timeNow - lastRefreshTime) > 60000L) {
            timeAgoLabel.setCell(0, String.valueOf(formatTimeAgo()));
            lastRefreshTime = timeNow;
        } if(!isMarked()){
            titleLabel.setHighlighted(this.isFitToParent());
            if (childItems != null) {
                for (int i = 0; i < childItems.length; i++) {
                    if (childItems[i] instanceof TextItem) {
                        ((TextItem) childItems[i]).setHighlighted(this.isFitToParent());
                    }
                }
            }
        }
        super.paint(g);
    }

    public void pointerEvent(int x, int y, int eventType) {
        // Any pointer event selects this bar when it is focusable; super.pointerEvent is never
        // called.
        if(isFocusable())  MessengerController2.getInstance2().getUiController().markSelected(this);
        
       // Type 3 is turned into handleKey with key -1 and event type 8.
       if (eventType == 3) {
            handleKey(-1, 8);
        }
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        // Children are laid out first so the age label's position is current, and the view ends 2
        // pixels below that label.
        layoutChildren();
        viewHeight = timeAgoLabel.getY() + timeAgoLabel.getHeight() + 2;
        height = viewHeight + 4;
    }

    public final void setChildItem(UiComponent comp) {
        setChildItems(new UiComponent[]{comp});
    }

    public final void setChildItems(UiComponent[] items) {
        // Remove old items, if present
        if (this.childItems != null) {
            for (int i = 0; i < this.childItems.length; i++) {
                // Old items are detached before the field is overwritten; otherwise they would
                // remain as children.
                removeChild(this.childItems[i]);
            }
        }

        this.childItems = items;

        // Insert new items after the title, if present
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].setInnerLeft(2);
                // Index i + 1 places the items in array order right after the title, which was the
                // first child added.
                insertChild(items[i], i + 1);
            }
        }
    }
}
