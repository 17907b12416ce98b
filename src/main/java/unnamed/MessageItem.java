/*
 * Chat or feed row built on TextItem2. Its numeric kind, set by setKind, chooses the colours, the
 * sender header taken from the payload, separator lines, and whether a time label is formatted.
 * setKind may call formatTime or formatDateTime, which fill timeLabel and run layoutText, and then
 * it runs layoutText itself. layoutText builds a compact row in layoutRows and the full wrapped
 * text in items. setWidth places the time label at the top right, paint draws background, lines,
 * text and label, and onKeyScroll moves the parent's 16.16 scroll position a line at a time for
 * rows taller than the viewport.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiToolkit;

/**
 * Message or feed row whose colours, header, time label and layout all follow the numeric state
 * set through setKind.
 */
public class MessageItem extends TextItem2 implements FeedEntry {
    /**
     * Separator lines drawn by paint; setKind clears both, and kinds 2, 6 and 7 set them again.
     */
    private boolean hasTopLine = false;
    private boolean hasBottomLine = false;
    /**
     * Set once a time label has been formatted; setKind does not clear it.
     */
    private boolean hasTimestamp = false;
    /**
     * Parsed runs of the time label, measured by setWidth and layoutText and drawn at timeX,
     * timeY.
     */
    private Object[] timeLabel;
    private int timeX;
    private int timeY;
    /**
     * Width of the last text layout, also used as the background and line width in paint; 0 until
     * updateLayout2 first sees a width.
     */
    private int lastWidth = 0;
    private Object payload;
    protected UiToolkit engine;
    /**
     * Kind chosen by setKind: 0 and 5 show hour and minute, 1 and 2 date and time, 3 and 4 the
     * owner name as sender, 6 and 7 lined rows without a sender.
     */
    private int state = 0;
    private long timestamp = -1L;
    /**
     * Resolved once from the translated %TXT_ME% text and shared by all rows; while translation
     * yields null or "null" it stays null, and the next constructor tries again.
     */
    private static String ownerName;
    protected String senderName;
    protected String senderSubtitle;
    /**
     * Identifier returned by getUpdateTime, fixed at construction.
     */
    private final long messageId;

    /**
     * The order matters: payload and engine must be set before setKind, because setKind reads
     * the payload for the sender and relays out through the engine.
     */
    public MessageItem(String str, UiEventListener eventListener,
            Network network, int n, final Object payload,
            long time, final long messageId) {
        super("", str, eventListener, network, UiToolkit.getInstance());
        this.payload = payload;
        this.timestamp = time;
        this.setStyle(9);
        this.engine = UiToolkit.getInstance();
        this.setFocusable(true);
        // -1 means no time was given, so the current time is used for the label; the id fallback
        // below still uses the argument as passed.
        if (time == -1L) {
            this.timestamp = Calendar.getInstance().getTime().getTime();
        }
        if (MessageItem.ownerName == null) {
            final String translateId = this.engine.translate("%TXT_ME%", (String) null);
            if (translateId != null && !"null".equals(translateId)) {
                MessageItem.ownerName = translateId;
            }
        }
        this.setKind(n);
        // Without an explicit id, derive one from the server time
        if (messageId == -1L) {
            final ServerConnection serverConnection2 = AppController.getInstance2().getCommunicator();
            if (serverConnection2 != null) {
                final String serverTime = serverConnection2.getServerTime();
                // A non-empty server time that is not a decimal number makes parseLong throw
                // NumberFormatException; an empty one falls back to the time argument.
                if (!"".equals(serverTime)) {
                    this.messageId = Long.parseLong(serverTime) + serverConnection2.nextSequence();
                } else {
                    this.messageId = time;
                }
            } else {
                this.messageId = time;
            }
        } else {
            this.messageId = messageId;
        }
    }

    public final void setDefaultAttribute(final Object payload) {
        this.payload = payload;
    }

    public final Object getPayload() {
        return this.payload;
    }

    protected final void updateLayout2() {
        // Text is laid out again only when the width has changed.
        if (this.width != this.lastWidth) {
            this.lastWidth = this.width;
            this.layoutText();
        }
    }

    protected void layoutText() {
        if (!this.needsLayout()) {
            return;
        }
        int n = 0;
        Object[] fitLines = null;
        Object[] fitLines2 = new Object[0];
        // The leading space separates the body from the header or the inline name.
        String text = " " + this.getText();
        if (this.senderName != null && !this.senderName.equals("")) {
            // Kinds 5, 4, 1 and 2 put the sender name before the body, fitted into a quarter of
            // the view width, and narrow the body by its width. The body then starts with a colon
            // and a colour code in unpadded hex, e.g. ":`c123456` hello" for colour 0x123456.
            if (this.state == 5 || this.state == 4 || this.state == 1 || this.state == 2) {
                final int n2 = this.viewWidth / 4;
                final StringBuffer sb = new StringBuffer();
                fitLines = StringParser.fitLines(this.fontIndex, this.engine,
                        n2, sb.append("`c0`").append(this.senderName)
                                .toString(), super.provider);
                n = this.engine.totalWidth(fitLines, this.fontIndex);
                final StringBuffer sb2 = new StringBuffer();
                text = sb2.append(":`c").append(Integer.toHexString(this.getTextColor()))
                        .append("`").append(text).toString();
            }
            final StringBuffer sb3 = new StringBuffer();
            String s = sb3.append("`c0`").append(this.senderName).toString();
            // The subtitle joins the header in a second colour only when present and different
            // from the name.
            if (this.senderSubtitle != null
                    && !this.senderName.equals(this.senderSubtitle)) {
                final StringBuffer sb4 = new StringBuffer();
                s = sb4.append(s).append(" `c666666`").append(this.senderSubtitle)
                        .toString();
            }
            // The header is fitted to the view width less the time label's width and 2 px, leaving
            // room for the label at the right.
            fitLines2 = StringParser
                    .fitLines(this.fontIndex, this.engine, this.viewWidth - 2
                            - this.engine.totalWidth(this.timeLabel, 0), s,
                            super.provider);
        }
        final Object[] fitLines3 = StringParser.fitLines(this.fontIndex,
                this.engine, this.viewWidth - super.indent - n, text,
                super.provider);
        // layoutRows holds a single row made of the inline name lines followed by the body lines;
        // two name lines and three body lines give five entries, and its height is the tallest
        // entry.
        this.layoutRows = new Object[1][];
        if (fitLines != null) {
            this.layoutRows[0] = new Object[fitLines3.length
                    + ((fitLines != null) ? fitLines.length : 0)];
            System.arraycopy(fitLines, 0, this.layoutRows[0], 0, fitLines.length);
            System.arraycopy(fitLines3, 0, this.layoutRows[0], fitLines.length,
                    fitLines3.length);
        } else {
            this.layoutRows[0] = fitLines3;
        }
        this.layoutHeight = this.engine.maxHeight(this.layoutRows[0],
                this.fontIndex);
        if (this.hasTimestamp) {
            // With a time label, the body is rewrapped in the text colour to the view width less
            // one space, and each line gets that space in front. items[0] holds the header, so
            // items has one entry more than the wrapped lines.
            final String[] wrapText = this.engine
                    .wrapText(
                            new StringBuffer().append("`c")
                                    .append(Integer.toHexString(this.getTextColor()))
                                    .append("`").append(this.getText())
                                    .toString(),
                            this.viewWidth
                                    - this.engine.measureStyled(" ",
                                            Network.UNKNOWN, this.fontIndex),
                            super.provider, 0);
            (super.items = new Object[wrapText.length + 1][])[0] = fitLines2;
            // textHeight starts at the taller of header and label, then adds each line; a 14 px
            // header, a 12 px label and two 14 px lines give 42.
            this.textHeight = Math.max(this.engine.maxHeight(fitLines2,
                    this.fontIndex),
                    this.engine.maxHeight(this.timeLabel, this.fontIndex));
            for (int i = 0; i < wrapText.length; ++i) {
                super.items[i + 1] = new StringParser(
                        new StringBuffer().append(" ").append(wrapText[i])
                                .toString(), super.provider).parseAll(true);
                this.textHeight += this.engine.maxHeight(super.items[i + 1], 0);
            }
        } else {
            // Without a time label there is no header row; lines are wrapped inside the indent and
            // their heights summed from zero.
            final String[] wrapText2 = this.engine.wrapText(this.getText(),
                    this.viewWidth - super.indent, super.provider,
                    this.fontIndex);
            super.items = new Object[wrapText2.length][];
            this.textHeight = 0;
            for (int j = 0; j < wrapText2.length; ++j) {
                super.items[j] = new StringParser(wrapText2[j], super.provider)
                        .parseAll(true);
                this.textHeight += this.engine.maxHeight(super.items[j],
                        this.fontIndex);
            }
        }
        // Kinds 6 and 7 replace the compact row with the full wrapped text, so both layouts show
        // every line.
        if (this.state == 7 || this.state == 6) {
            this.layoutRows = super.items;
            this.layoutHeight = this.textHeight;
        }
    }

    private void formatTime() {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(this.timestamp));
        // Calendar.HOUR_OF_DAY and MINUTE, each padded to two digits, give a label such as
        // "(09:05)".
        final int value = instance.get(11);
        final String string = ((value < 10) ? (new StringBuffer().append("0")
                .append(value).toString()) : new StringBuffer()
                .append("").append(value).toString());
        final int value2 = instance.get(12);
        final String string2 = ((value2 < 10) ? new StringBuffer().append("0")
                .append(value2).toString() : new StringBuffer()
                .append("").append(value2).toString());
        this.timeLabel = new StringParser(
                new StringBuffer().append("(").append(string).append(":")
                        .append(string2).append(")").toString(),
                super.provider).parseAll(false);
        // The flag is set before layoutText so the header row and the label's width are included
        // in the layout.
        this.hasTimestamp = true;
        this.layoutText();
    }

    private void formatDateTime() {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(this.timestamp));
        String string = "(";
        // Calendar.DAY_OF_MONTH, MONTH (zero-based, hence + 1) and YEAR; day and month are not
        // padded, hour and minute are.
        final int value = instance.get(5);
        final int n = instance.get(2) + 1;
        final int value2 = instance.get(1);
        string = new StringBuffer().append(string).append(value).append("/")
                .append(n).append("/").append(value2).toString();
        final int value3 = instance.get(11);
        String s = string + " "
                + ((value3 < 10 ? "0" + value3 : "" + value3));
        final String str = s + ":";
        final int value4 = instance.get(12);
        s = str + ((value4 < 10) ? ("0" + value4) : ("" + value4));
        this.timeLabel = new StringParser(s + ")", super.provider)
                .parseAll(false);
        this.hasTimestamp = true;
        this.layoutText();
    }

    public final void setWidth(final int n) {
        this.setFixedLayout(!this.isAutoScroll());
        // The label's width is measured before super.setWidth; the label is then right-aligned 2
        // px inside the view width at the item's top.
        int totalWidth = 0;
        if (this.hasTimestamp) {
            totalWidth = this.engine.totalWidth(this.timeLabel, 0);
        }
        super.setWidth(n);
        super.x = 0;
        if (this.hasTimestamp) {
            this.timeX = super.x + super.offsetX + this.viewWidth - totalWidth - 2;
            this.timeY = super.y + super.offsetY;
            super.x = 0;
        }
    }

    public final void setHeight(final int n) {
        // Every height gets 2 px more, matching the 2 px that computeContentHeight adds.
        super.setHeight(n + 2);
    }

    public final void setFocusable(final boolean focusable) {
        super.setFocusable(focusable);
        // Focusable rows get an 8 px left offset and others 3 px; setKind 6 and 7 reach this too.
        super.offsetX = (this.isFocusable() ? 8 : 3);
    }

    public final void scrollIntoView() {
        if (this.getComponent() != null) {
            this.getComponent().layoutChildren();
            // Inside a TabItem, an auto-scrolling row becomes the active child after the parent is
            // laid out.
            if (this.getComponent() instanceof TabItem
                    && this.isAutoScroll()) {
                ((TabItem) this.getComponent()).setActiveChild(this);
            }
        }
        super.scrollIntoView();
    }

    public final void pointerEvent(final int n, final int n2, final int n3) {
        // Only kind 3 acts: auto-scrolling rows go through key 8, others send event 11 with no
        // data, which needs a non-null listener.
        if (n3 == 3) {
            if (this.isAutoScroll()) {
                this.onKeyScroll(-1, 8);
            } else {
                super.listener.handleEvent(new UiEvent(this, 11, null));
            }
        }
    }

    protected final void computeContentHeight() {
        super.computeContentHeight();
        this.contentHeight += 2;
    }

    // Scroll positions are kept in 16.16 fixed point
    public final boolean onKeyScroll(final int n, final int n2) {
        // Line-by-line scrolling applies only to rows taller than the parent's viewport; all other
        // cases go to the base class.
        if (this.height > this.getComponent().viewHeight) {
            if (n2 == 1) {
                // Key 1 steps up one line of font 0, stopping at the row's top. It returns true
                // once the position is already above the top. With y 100, a 12 px line and
                // position 104, a full step would pass the top, so it snaps to 95, 5 px above.
                final int n3 = this.y << 16;
                if (this.getComponent().scrollPos < n3) {
                    return true;
                }
                if (this.getComponent().scrollPos - (this.engine.getLineHeight(0) << 16) < n3) {
                    this.getComponent().scrollPos = n3 - 327680;
                } else {
                    this.getComponent().scrollPos -= this.engine.getLineHeight(0) << 16;
                }
                this.getComponent().scrollTarget = this.getComponent().scrollPos >> 16;
                return false;
            }
            if (n2 == 6) {
                // The shift applies to the whole sum because << binds looser than + and -. The
                // result is where the row's bottom meets the viewport bottom; key 6 steps toward
                // it and snaps 5 px past it.
                final int n5 = this.y + this.height
                        - this.getComponent().viewHeight << 16;
                if (this.getComponent().scrollPos > n5) {
                    return true;
                }
                if (this.getComponent().scrollPos + (this.engine.getLineHeight(0) << 16) > n5) {
                    this.getComponent().scrollPos = n5 + 327680;
                } else {
                    this.getComponent().scrollPos += this.engine.getLineHeight(0) << 16;
                }
                this.getComponent().scrollTarget = this.getComponent().scrollPos >> 16;
                return false;
            }
        }
        return super.onKeyScroll(n, n2);
    }

    public void paint(final Graphics graphics) {
        // Kind 6, and kinds 1, 2 and 7, get full-width backgrounds in two different colours; lines
        // and then the text are drawn over them.
        if (this.state == 6) {
            graphics.setColor(16775874);
            graphics.fillRect(super.x, super.y, this.lastWidth, this.height);
        } else if (this.state == 1 || this.state == 2 || this.state == 7) {
            graphics.setColor(15790320);
            graphics.fillRect(super.x, super.y, this.lastWidth, this.height);
        }
        if (this.hasTopLine) {
            graphics.setColor(10066329);
            graphics.drawLine(super.x, super.y, super.x + this.lastWidth - 1,
                    super.y);
        }
        if (this.hasBottomLine) {
            graphics.setColor(10066329);
            graphics.drawLine(super.x, super.y + this.height - 1, super.x
                    + this.lastWidth - 1, super.y + this.height - 1);
        }
        super.paint(graphics);
        // The time label is drawn only while auto-scrolling, in a fixed colour set on the engine.
        if (this.hasTimestamp && this.isAutoScroll()) {
            this.engine.setColor(6710886);
            this.engine.drawFlow(graphics, this.timeLabel, this.timeX,
                    this.timeY, false, false, 0);
        }
    }

    /**
     * Text and background colour are set to the same value.
     */
    private void setColor(final int textColor) {
        this.setTextColor(textColor);
        this.setBackColor(textColor);
    }

    public final void setKind(final int state) {
        this.state = state;
        this.hasTopLine = false;
        this.hasBottomLine = false;
        // Lines are reset first so that switching kinds drops the old separators.
        switch (state) {
            case 0:
            case 5: {
                this.setColor(32912);
                // A String payload is the sender name, and a Contact gives the nickname and login
                // name; any other payload keeps the previous sender fields.
                if (this.payload instanceof String) {
                    this.senderName = (String) this.payload;
                } else if (this.payload instanceof Contact) {
                    final Contact contact = (Contact) this.payload;
                    this.senderName = contact.getNickname();
                    this.senderSubtitle = contact.getLoginName();
                }
                this.formatTime();
                break;
            }
            // Kind 2 adds a bottom line and continues into kind 1.
            case 2: {
                this.hasBottomLine = true;
            }
            // falls through
            case 1: {
                this.setColor(6710886);
                if (this.payload instanceof String) {
                    this.senderName = (String) this.payload;
                } else if (this.payload instanceof Contact) {
                    final Contact contact2 = (Contact) this.payload;
                    this.senderName = contact2.getNickname();
                    this.senderSubtitle = contact2.getLoginName();
                }
                this.formatDateTime();
                break;
            }
            case 3:
            case 4: {
                this.setColor(15753216);
                // Kinds 3 and 4 need a Buddy payload: another type throws ClassCastException, and
                // null throws NullPointerException at getUsername. The sender is the shared owner
                // name, which may still be null.
                final Credentials credentials = (Buddy) this.payload;
                this.senderName = MessageItem.ownerName;
                this.senderSubtitle = credentials.getUsername();
                this.formatTime();
                break;
            }
            case 6: {
                this.setColor(6710886);
                // Kinds 6 and 7 set no sender and format no time, and they differ in colour and
                // focusability.
                this.setFocusable(false);
                this.hasTopLine = true;
                this.hasBottomLine = true;
                break;
            }
            case 7: {
                this.setColor(8421504);
                this.setFocusable(true);
                this.hasTopLine = true;
                this.hasBottomLine = true;
                break;
            }
            default:
                break;
        }
        // Layout runs here even for kinds that format no time label, after any run made by
        // formatTime or formatDateTime.
        this.layoutText();
    }

    public final int getKind() {
        return this.state;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean isLiked() {
        // True only for a Buddy payload, while isCommentable is true only when there is no
        // payload.
        return this.payload instanceof Buddy;
    }

    public final boolean isCommentable() {
        return this.payload == null;
    }

    public final long getUpdateTime() {
        return this.messageId;
    }
}
