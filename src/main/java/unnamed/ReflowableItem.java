/*
 * A chat message entry that wraps its text to the available width and can prefix it with a sender
 * name and a time stamp. An integer state, set at construction or through setState, picks the
 * colours, the sender source (a String or Contact payload, or the own name for states 3 and 4),
 * the time stamp format and the separator lines, and then rebuilds the layout. layoutText2 fills
 * two layouts: prefixedLines puts the sender inline before the text, and lines holds a sender
 * header row followed by the text. setWidth passes !isFitToParent() to setUsePrefixed to choose
 * between them. When the item is taller than its parent's view, up/down keys scroll the parent
 * line by line.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.MarkupParser;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiTheme;

// A TextItem that reflows its content based on its parent layout's size.
public class ReflowableItem extends TextItem
{
    /**
     * Set by states 6 and 7 to paint a line along the top edge.
     */
    private boolean drawTopLine = false;
    /**
     * Set by states 2, 6 and 7 to paint a line along the bottom edge.
     */
    private boolean drawBottomLine = false;
    /**
     * Becomes true once timestampRows is built; it switches layoutText2 to the header-row layout
     * and enables painting of the time stamp.
     */
    private boolean hasTimestamp = false;
    /**
     * Parsed markup for the time stamp, either (HH:MM) or (D/M/year HH:MM) depending on state.
     */
    private Object[] timestampRows;
    /**
     * Position of the time stamp, computed in setWidth at the right edge of the inner area.
     */
    private int timestampX;
    private int timestampY;
    /**
     * Width used for the last layout; layoutText compares against it, so a repeat call at the same
     * width, e.g. 240 then 240, does no work.
     */
    private int itemWidth = 0;
    private Object payload;
    protected UiTheme renderer2;
    /**
     * 0 and 5 take the sender from the payload with a short stamp, 1 and 2 add the date, 3 and 4
     * show the own name, and 6 and 7 are shaded rows that set no sender.
     */
    private int state = 0;
    /**
     * Milliseconds since the epoch; passing -1 to the constructor means the current time.
     */
    private long timestamp = -1L;
    protected String senderName;
    protected String senderStatus;
    /**
     * Shared by all instances: the theme's %TXT_ME% string, read once a constructor finds a usable
     * value.
     */
    private static String ownName;
    
    public ReflowableItem(final String text, final UiEventListener listener, final Network network, final int state, final Object payload, final long timestamp) {
        super("", text, listener, network);
        this.payload = payload;
        this.timestamp = timestamp;
        this.setMode(8);
        this.renderer2 = UiTheme.getInstance();
        this.setFocusable(true);
        if (timestamp == -1L) {
            this.timestamp = Calendar.getInstance().getTime().getTime();
        }
        // Only a non-null value other than the literal text "null" is cached, so later
        // constructors keep retrying until one appears.
        if (ReflowableItem.ownName == null) {
            final String string = this.renderer2.getString("%TXT_ME%", (String) null);
            if (string != null && !"null".equals(string)) {
                ReflowableItem.ownName = string;
            }
        }
        // setState runs last because it reads the payload, timestamp and theme that are set above.
        this.setState(state);
    }
    
    public final void setPayload(final Object payload) {
        this.payload = payload;
    }
    
    public final Object getPayload() {
        return this.payload;
    }
    
    protected final void layoutText() {
        if (this.width != this.itemWidth) {
            this.itemWidth = this.width;
            this.layoutText2();
        }
    }
    
    @Override
    protected void layoutText2() {
        // Nothing is rebuilt when needsRelayout reports false.
        if (this.needsRelayout()) {
            int totalWidth = 0;
            Object[] array3 = null;
            Object[] array = new Object[0];
            String s = " " + this.getText();
            if (this.senderName != null && !this.senderName.equals("")) {
                // In states 1, 2, 4 and 5 the sender is wrapped into a quarter of the inner width
                // and placed inline, and the text gets a colon and the item colour; totalWidth
                // then narrows the room left for the body.
                if (this.state == 5 || this.state == 4 || this.state == 1 || this.state == 2) {
                    array3 = MarkupParser.wrapLines(this.fontSize, this.renderer2, this.innerWidth / 4, "`c0`" + this.senderName, this.network);
                    totalWidth = this.renderer2.totalWidth(array3, this.fontSize);
                    s = ":`c" + Integer.toHexString(this.getColor()) + "`" + s;
                }
                // The header row holds the sender name, plus the status in a second colour when it
                // differs, wrapped into the inner width less the stamp width and a 2 pixel gap.
                array = MarkupParser.wrapLines(this.fontSize, this.renderer2, this.innerWidth - 2 - this.renderer2.totalWidth(this.timestampRows, 0), "`c0`" + this.senderName + ((this.senderStatus != null && !this.senderName.equals(this.senderStatus)) ? (" `c666666`" + this.senderStatus) : ""), this.network);
            }
            // The body wraps into the inner width less the indent and any inline prefix; for
            // example, a width of 200 with indent 10 and a 40 pixel prefix leaves 160.
            final Object[] wrapLines2 = MarkupParser.wrapLines(this.fontSize, this.renderer2, this.innerWidth - this.indent - totalWidth, s, this.network);
            this.prefixedLines = new Object[1][];
            if (array3 != null) {
                // prefixedLines is a single row: the prefix items followed by every wrapped body
                // item.
                this.prefixedLines[0] = new Object[wrapLines2.length + ((array3 != null) ? array3.length : 0)];
                System.arraycopy(array3, 0, this.prefixedLines[0], 0, array3.length);
                System.arraycopy(wrapLines2, 0, this.prefixedLines[0], array3.length, wrapLines2.length);
            }
            else {
                this.prefixedLines[0] = wrapLines2;
            }
            this.prefixedHeight = this.renderer2.maxHeight(this.prefixedLines[0], this.fontSize);
            // With a time stamp, lines[0] is the header, and each later row is one wrapped line
            // led by a space, so the wrap width gives up one space width; the first row is as tall
            // as the taller of header and stamp.
            if (this.hasTimestamp) {
                final String[] wrapText = this.renderer2.wrapText("`c" + Integer.toHexString(this.getColor()) + "`" + this.getText(), this.innerWidth - this.renderer2.measureText(" ", Network.DEFAULT, this.fontSize), this.network, 0);
                this.lines = new Object[wrapText.length + 1][];
                this.lines[0] = array;
                this.linesHeight = Math.max(this.renderer2.maxHeight(array, this.fontSize), this.renderer2.maxHeight(this.timestampRows, this.fontSize));
                for (int i = 0; i < wrapText.length; ++i) {
                    this.lines[i + 1] = new MarkupParser(" " + wrapText[i], this.network).parseAll(true);
                    this.linesHeight += this.renderer2.maxHeight(this.lines[i + 1], 0);
                }
            }
            else {
                // Without a time stamp there is no header, and each wrapped line becomes one row
                // at the inner width less the indent.
                final String[] wrapText2 = this.renderer2.wrapText(this.getText(), this.innerWidth - this.indent, this.network, this.fontSize);
                this.lines = new Object[wrapText2.length][];
                this.linesHeight = 0;
                for (int j = 0; j < wrapText2.length; ++j) {
                    this.lines[j] = new MarkupParser(wrapText2[j], this.network).parseAll(true);
                    this.linesHeight += this.renderer2.maxHeight(this.lines[j], this.fontSize);
                }
            }
            // States 6 and 7 look the same in both modes, so prefixedLines just shares lines and
            // its height.
            if (this.state == 7 || this.state == 6) {
                this.prefixedLines = this.lines;
                this.prefixedHeight = this.linesHeight;
            }
        }
    }
    
    /**
     * Formats the time as (HH:MM) from Calendar fields 11 (HOUR_OF_DAY) and 12 (MINUTE), padding
     * single digits with a zero, so 9:05 becomes (09:05), and then redoes the layout because the
     * stamp width changes the wrapping.
     */
    private void buildTimestamp() {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(this.timestamp));
        final int value = instance.get(11);
        final String s = (value < 10) ? ("0" + value) : ("" + value);
        final int value2 = instance.get(12);
        this.timestampRows = new MarkupParser("(" + s + ":" + ((value2 < 10) ? ("0" + value2) : ("" + value2)) + ")", this.network).parseAll(false);
        this.hasTimestamp = true;
        this.layoutText2();
    }
    
    public final void setWidth(final int width) {
        this.setUsePrefixed(!this.isFitToParent());
        int totalWidth = 0;
        // The stamp width is measured before super.setWidth so the stamp can be right-aligned
        // afterwards.
        if (this.hasTimestamp) {
            totalWidth = this.renderer2.totalWidth(this.timestampRows, 0);
        }
        super.setWidth(width);
        final int n = 0;
        this.left = n;
        if (this.hasTimestamp) {
            // The stamp's x is innerLeft + innerWidth - stampWidth - 2; for example, 8 + 200 - 40
            // - 2 = 166. Its y sits at the top of the inner area.
            this.timestampX = n + this.innerLeft + this.innerWidth - totalWidth - 2;
            this.timestampY = this.top + this.innerTop;
            this.left = 0;
        }
    }
    
    public final void setMaxHeight(final int height) {
        // The 2 extra pixels match the 2 that addPadding adds to contentHeight.
        super.setMaxHeight(height + 2);
    }
    
    public final void setFocusable(final boolean b) {
        super.setFocusable(b);
        // A focusable item gets an 8 pixel left inset and any other gets 3; state 6 clears
        // focusability and so shrinks the inset.
        this.innerLeft = (this.isFocusable() ? 8 : 3);
    }
    
    @Override
	public final void updateFocusState() {
        if (this.getParent() != null) {
            // A focus change re-lays out the parent, and a fit-to-parent item inside a TabPage is
            // also passed to setParentTabBar.
            this.getParent().layoutChildren();
            if (this.getParent() instanceof TabPage && this.isFitToParent()) {
                ((TabPage)this.getParent()).setParentTabBar(this);
            }
        }
        super.updateFocusState();
    }
    
    public final void pointerEvent(final int n, final int n2, final int n3) {
        // Only pointer event type 3 acts: a fit-to-parent item treats it as select (key 8), and
        // any other sends event type 11 to the listener.
        if (n3 == 3) {
            if (this.isFitToParent()) {
                this.handleKey(-1, 8);
            }
            else {
                this.listener.handleEvent(new UiEvent(this, 11, null));
            }
        }
    }
    
    @Override
	protected final void addPadding() {
        super.addPadding();
        final UiComponent uiComponent = this;
        uiComponent.contentHeight += 2;
    }
    
    @Override
	public final boolean handleKey(final int n, final int n2) {
        // Scrolling applies only when the item is taller than the parent's visible height; the
        // parent's scrollOffset holds pixels shifted left by 16.
        if (this.height > ((UiComponent)this.getParent()).viewHeight) {
            if (n2 == 1) {
                final int top = this.top << 16;
                // Up: when the view is already above the item's top, the key is returned unhandled
                // so focus can move on.
                if (((UiComponent)this.getParent()).scrollOffset < top) {
                    return true;
                }
                // If one more line would pass the top, the offset snaps to 5 pixels above it
                // (327680 is 5 << 16), e.g. top 100 gives pixel 95; otherwise it moves up one
                // line. scrollTarget receives the same position in whole pixels.
                if (((UiComponent)this.getParent()).scrollOffset - (this.renderer2.getLineHeight(0) << 16) < top) {
                    ((UiComponent)this.getParent()).scrollOffset = top - 327680;
                }
                else {
                    final UiComponent uiComponent = (UiComponent)this.getParent();
                    uiComponent.scrollOffset -= this.renderer2.getLineHeight(0) << 16;
                }
                ((UiComponent)this.getParent()).scrollTarget = ((UiComponent)this.getParent()).scrollOffset >> 16;
                return false;
            }
            if (n2 == 6) {
                // Down: the limit is the offset that shows the bottom edge, (top + height -
                // viewHeight) << 16, since the shift binds after the subtraction; e.g. top 100,
                // height 300 and view 200 give pixel 200. Past that limit the key is unhandled,
                // and close to it the offset snaps 5 pixels beyond.
                final int n3 = this.top + this.height - ((UiComponent)this.getParent()).viewHeight << 16;
                if (((UiComponent)this.getParent()).scrollOffset > n3) {
                    return true;
                }
                if (((UiComponent)this.getParent()).scrollOffset + (this.renderer2.getLineHeight(0) << 16) > n3) {
                    ((UiComponent)this.getParent()).scrollOffset = n3 + 327680;
                }
                else {
                    final UiComponent uiComponent2 = (UiComponent)this.getParent();
                    uiComponent2.scrollOffset += this.renderer2.getLineHeight(0) << 16;
                }
                ((UiComponent)this.getParent()).scrollTarget = ((UiComponent)this.getParent()).scrollOffset >> 16;
                return false;
            }
        }
        return super.handleKey(n, n2);
    }
    
    @Override
	public void paint(final Graphics g) {
        // State 6, and states 1, 2 and 7, fill a background across the laid-out width before the
        // text is drawn over it.
        if (this.state == 6) {
            g.setColor(16775874);
            g.fillRect(this.left, this.top, this.itemWidth, this.height);
        }
        else if (this.state == 1 || this.state == 2 || this.state == 7) {
            g.setColor(15790320);
            g.fillRect(this.left, this.top, this.itemWidth, this.height);
        }
        if (this.drawTopLine) {
            g.setColor(10066329);
            g.drawLine(this.left, this.top, this.left + this.itemWidth - 1, this.top);
        }
        if (this.drawBottomLine) {
            g.setColor(10066329);
            // The bottom line is drawn 1 pixel inside the bottom edge, so it stays within the
            // item's height.
            g.drawLine(this.left, this.top + this.height - 1, this.left + this.itemWidth - 1, this.top + this.height - 1);
        }
        super.paint(g);
        // The stamp is painted over the text, and only in fit-to-parent mode, at the position set
        // in setWidth.
        if (this.hasTimestamp && this.isFitToParent()) {
            this.renderer2.setTextColor(6710886);
            this.renderer2.drawItems(g, this.timestampRows, this.timestampX, this.timestampY, false, false, 0);
        }
    }
    
    private void setColor(final int n) {
        // Normal and highlighted text share the same colour.
        this.setFontColor(n);
        this.setHighlightColor(n);
    }
    
    public final void setState(final int state) {
        this.state = state;
        this.drawTopLine = false;
        this.drawBottomLine = false;
        // Each branch sets colours first; the final layoutText2 call rebuilds the layout for every
        // state.
        switch (state) {
            case 5:
            case 0: {
                this.setColor(32912);
                if (this.payload instanceof String) {
                    this.senderName = (String)this.payload;
                }
                else if (this.payload instanceof Contact) {
                    final Contact senderName = (Contact)this.payload;
                    this.senderName = senderName.getNickname();
                    this.senderStatus = senderName.getKey();
                }
                // Building the stamp also relays the text out, because the sender and stamp widths
                // change the wrapping.
                this.buildTimestamp();
                break;
            }
            // There is no break here: state 2 sets the bottom line and then runs state 1's code.
            case 2: {
                this.drawBottomLine = true;
            }
            case 1: {
                this.setColor(6710886);
                if (this.payload instanceof String) {
                    this.senderName = (String)this.payload;
                }
                else if (this.payload instanceof Contact) {
                    final Contact senderName2 = (Contact)this.payload;
                    this.senderName = senderName2.getNickname();
                    this.senderStatus = senderName2.getKey();
                }
                // The long stamp is day/month/year then HH:MM. Calendar months start at 0, so 1 is
                // added, and day and month are not padded; e.g. day 3, month index 2 and 14:07
                // give (3/3/, then the year, then 14:07).
                final Calendar instance = Calendar.getInstance();
                instance.setTime(new Date(this.timestamp));
                String s = "(";
                final int value = instance.get(5);
                final int n = instance.get(2) + 1;
                final int value2 = instance.get(1);
                String str = s + value + "/" + n + "/" + value2;
                final int value3 = instance.get(11);
                final String s2 = (value3 < 10) ? ("0" + value3) : ("" + value3);
                final String str2 = str + " " + s2;
                final int value4 = instance.get(12);
                s = str2 + ":" + ((value4 < 10) ? ("0" + value4) : ("" + value4));
                this.timestampRows = new MarkupParser(s += ")", this.network).parseAll(false);
                this.hasTimestamp = true;
                this.layoutText2();
                break;
            }
            case 4:
            case 3: {
                this.setColor(15753216);
                // States 3 and 4 need a Buddy payload, read as an Account for its username; any
                // other payload throws ClassCastException.
                final Account account = (Buddy)this.payload;
                this.senderName = ReflowableItem.ownName;
                this.senderStatus = account.getUsername();
                this.buildTimestamp();
                break;
            }
            case 6: {
                this.setColor(6710886);
                // State 6 rows cannot take focus, unlike state 7.
                this.setFocusable(false);
                this.drawTopLine = true;
                this.drawBottomLine = true;
                break;
            }
            case 7: {
                this.setColor(8421504);
                this.setFocusable(true);
                this.drawTopLine = true;
                this.drawBottomLine = true;
                break;
            }
        }
        this.layoutText2();
    }
    
    public final int getState() {
        return this.state;
    }
}
