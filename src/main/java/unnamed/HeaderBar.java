/*
 * Draws the top bar of the main screen, showing either a plain display name or a conversation's
 * name, status text and type icon, plus network traffic indicators. setName and setConversation
 * parse their text into markup tokens, measure it with the theme, and pick either a fixed text
 * offset or a scroll start time; paint then uses those cached widths and offsets on every frame.
 * The incoming and outgoing arrows show for one second after markIncoming or markOutgoing. Binding
 * a conversation registers the bar with it through setSession, and setName unbinds it through
 * clearSession. Text updates are skipped while the navigator reports the header as locked.
 */
package unnamed;

import com.ralnerex.messenger.Account2;
import com.ralnerex.messenger.MarkupParser;
import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderBar {
    /**
     * Full bar height in pixels, set by updateRowHeight; midY is always half of it.
     */
    private int rowHeight;
    /**
     * X position where the name text starts. It is fixed when the text fits, and moved by paint
     * while the text scrolls.
     */
    private int textOffset;
    private int midY;
    /**
     * Parsed markup items for the name. They stay null until a name is accepted, and paint draws
     * no text while they are null.
     */
    private Object[] nameTokens;
    private Object[] statusTokens;
    private ImageSprite typeIcon;
    private String name;
    private String status;
    private String typeName;
    /**
     * In conversation mode this includes a 3 px gap after the name, so the status text starts
     * right after it.
     */
    private int nameWidth;
    private int statusWidth;
    private int iconWidth;
    /**
     * Left edge of the text area: 32 for a plain name, 42 with a conversation to leave room for
     * the type icon.
     */
    private int leftPadding;
    private int textWidth;
    /**
     * Elapsed time at which scrolling began, or -1 once the text has scrolled past and come to
     * rest.
     */
    private int animStart;
    private final UiTheme theme;
    private final MainScreen navigator;
    /**
     * Elapsed-time deadlines up to which paint draws the incoming and outgoing arrows.
     */
    private int incomingUntil;
    private int outgoingUntil;
    private final Image incomingIcon;
    private final Image outgoingIcon;
    private final Image trafficIcon;
    private final int trafficHeight;
    private Account2 conversation = null;
    private boolean highlighted = false;
    /**
     * When false, getHeight reports 0, so the layout can give the bar no space.
     */
    private boolean visible = true;

    public HeaderBar(final MainScreen nav) {
        navigator = nav;
        theme = UiTheme.getInstance();
        incomingIcon = theme.getImage("incoming");
        outgoingIcon = theme.getImage("outgoing");
        trafficIcon = theme.getImage("traffic");
        // The traffic icon height is cached here and used to centre the icons vertically in paint.
        trafficHeight = this.trafficIcon.getHeight();
        updateRowHeight();
    }

    /**
     * With big fonts the height is 70% of two font-0 lines, e.g. h=20 gives 2*20*7/10 = 28; the
     * multiplication comes before the division so no precision is lost. Otherwise it is 4 px of
     * padding plus the larger of 14 and the font-1 line height, e.g. 16 gives 20.
     */
    public final void updateRowHeight() {
        final UiTheme theme_a = UiTheme.getInstance();
        final int h = theme_a.getLineHeight(0);
        if (this.theme.isBigFont()) {
            this.rowHeight = 2 * h * 7 / 10;
        } else {
            this.rowHeight = 2 + 2 + Math.max(14, this.theme.getLineHeight(1));
        }
        this.midY = this.rowHeight / 2;
    }

    /**
     * Any bound conversation is detached first and its status, icon and widths are reset, so paint
     * draws only the name. That happens even when the new name is then ignored.
     */
    public final void setName(final String displayName) {
        if (this.conversation != null) {
            this.conversation.clearSession(this);
            this.conversation = null;
            this.statusTokens = null;
            this.statusWidth = 0;
            this.iconWidth = 0;
            this.status = "";
            this.typeName = "";
            this.typeIcon = null;
        }
        // A name is taken only when it is non-null, differs from the current one and the header is
        // not locked.
        if (displayName != null && !displayName.equals(name) && !this.navigator.isHeaderLocked()) {
            this.name = displayName;
            this.nameTokens = new MarkupParser(this.name).parseAll(false);
            this.leftPadding = 32;
            // textWidth is refreshed before measuring, so the fit test uses the current screen
            // width.
            this.updateTextWidth();
            nameWidth = this.theme.totalWidth(nameTokens, 1);
            // A name that fits is centred in the free area. Example: a 240 px screen gives
            // textWidth 204, and with nameWidth 100 the offset is 32 + (172-100)/2 = 68. A name
            // that does not fit records the scroll start for paint.
            if (nameWidth < (textWidth - leftPadding)) {
                textOffset = leftPadding + (((textWidth - leftPadding - nameWidth))) / 2;
            } else {
                this.animStart = AppCanvas.getElapsed();
            }
        }
    }

    /**
     * The getAwayMessage result becomes the name, the getPmLink(true) result becomes the status
     * text, and the status icon name becomes typeName. The header is rebuilt when any of the three
     * differs and the header is not locked. A null session falls back to setName(""), which
     * detaches the current conversation.
     */
    public final void setConversation(Account2 session) {
        if (session != null) {
            if (this.conversation != null && this.conversation != session) {
                this.conversation.clearSession(this);
            }
            this.conversation = session;
            this.conversation.setSession(this);
            if (conversation != null) {
                final String prevprovider = this.conversation.getAwayMessage();
                final String nameInProv = this.conversation.getPmLink(true);
                final String text3 = this.conversation.getStatus().getIconName();
                if (prevprovider != null
                        && (!prevprovider.equals(this.name) || !nameInProv
                                .equals(this.status) || !text3
                                .equals(this.typeName))
                        && !this.navigator.isHeaderLocked()) {
                    this.status = nameInProv;
                    this.name = prevprovider;
                    // The type icon is recreated only when its name changes, so an unchanged icon
                    // keeps its sprite.
                    if (!text3.equals(this.typeName)) {
                        this.typeName = text3;
                        this.typeIcon = new ImageSprite(text3, 1);
                    }
                    this.nameTokens = new MarkupParser(this.name).parseAll(false);
                    this.statusTokens = new MarkupParser(status).parseAll(false);
                    this.leftPadding = 42;
                    this.updateTextWidth();
                    if (typeIcon != null) {
                        // Slot for the icon: a 2 px gap, the icon, then a 1 px gap. A 16 px icon
                        // gives 19, drawn just left of leftPadding.
                        iconWidth = 2 + typeIcon.getWidth() + 1;
                    } else {
                        iconWidth = 0;
                    }
                    nameWidth = this.theme.totalWidth(nameTokens, 1) + 3;
                    // The status text is measured in font 0, while the name uses font 1.
                    statusWidth = this.theme.totalWidth(statusTokens, 0);
                    // Text that fits starts at leftPadding and is not centred. Text that is too
                    // long starts a scroll instead.
                    if (nameWidth + statusWidth < textWidth - leftPadding) {
                        this.textOffset = this.leftPadding;
                    } else {
                        this.animStart = AppCanvas.getElapsed();
                    }
                }
            }
        } else {
            setName("");
        }
    }

    /**
     * FIRE acts only while a conversation is bound. It opens the settings panel, clears the
     * highlight, relays out the contacts tree to fit its parent and refreshes the soft keys. Every
     * key is reported as handled.
     */
    public final boolean handleKey(final int keycode) {
        if (keycode == Canvas.FIRE && conversation != null) {
            this.navigator.refreshSettingsValues();
            this.navigator.updateSettingsPanel("settings_ea", "settings_ea_main");
            highlighted = false;
            this.navigator.getContactsTree().setFitToParent(true);
            this.navigator.getContactsTree().updateLayout();
            this.navigator.refreshSoftKeys();
        }
        return true;
    }

    /**
     * Returns false when no name has been set. In that case only the background and indicators are
     * drawn.
     */
    public final boolean paint(final Graphics g) {
        if (highlighted) {
            UiTheme.drawGradient(g, 0, 0, AppCanvas.getScreenWidth(),
                    this.rowHeight, theme.pickByMode(UiTheme.classicPalette),
                    theme.pickByMode(UiTheme.nightPalette));
        } else {
            // The unhighlighted look is a white-to-grey body plus a 4 px strip at the bottom that
            // fades back to a light grey.
            UiTheme.drawGradient(g, 0, 0, AppCanvas.getScreenWidth(),
                    this.rowHeight - 4, 0xffffff, 0xcbc9ca);
            UiTheme.drawGradient(g, 0, this.rowHeight - 4,
                    AppCanvas.getScreenWidth(), 4, 0xcbc9ca, 0xf7f7f7);
        }
        final int trafficY = (rowHeight - trafficHeight) / 2;
        g.drawImage(this.trafficIcon, this.textWidth + 2, trafficY,
                Graphics.LEFT | Graphics.TOP);
        if (this.outgoingUntil > AppCanvas.getElapsed()) {
            // The outgoing arrow sits in the same column as the incoming one, but lower by one
            // incoming-icon height.
            g.drawImage(this.outgoingIcon, this.textWidth + 2
                    + this.trafficIcon.getWidth(), trafficY
                    + this.incomingIcon.getHeight(), Graphics.LEFT
                    | Graphics.TOP);
        }
        if (this.incomingUntil > AppCanvas.getElapsed()) {
            g.drawImage(this.incomingIcon, this.textWidth + 2
                    + this.trafficIcon.getWidth(), trafficY, Graphics.LEFT
                    | Graphics.TOP);
        }
        final AdRenderer sessionHandler = MessengerController2.getInstance2()
                .getSessionHandler();
        // When the session handler reports mode 1, a black "H" marker is drawn after the arrows.
        if (sessionHandler != null && sessionHandler.getMode() == 1) {
            g.setColor(0x000000);
            g.drawString(
                    "H",
                    this.textWidth + 2 + this.trafficIcon.getWidth()
                            + this.incomingIcon.getWidth() + 2,
                    (this.rowHeight - this.theme.getLineHeight(0)) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (this.nameTokens == null) {
            return false;
        }
        // Scroll text that does not fit, until it has passed once
        if (this.nameWidth + this.statusWidth >= this.textWidth - this.leftPadding
                && this.animStart != -1) {
            // t is negative and grows in size over time, so the offset starts at half the screen
            // width and moves left 1 px every 25 ms. Example: on a 240 px screen, 1000 ms in gives
            // 120 - 40 = 80. Once the text's right end passes leftPadding, it snaps there and
            // animStart becomes -1, so the scroll runs only once per new text.
            final int t = this.animStart - AppCanvas.getElapsed();
            this.textOffset = AppCanvas.getScreenWidth() / 2 + t / 25;
            if (this.textOffset + this.nameWidth + this.statusWidth < leftPadding) {
                this.textOffset = leftPadding;
                this.animStart = -1;
            }
        }
        // The clip keeps the text between leftPadding and the traffic icons, so scrolling text
        // never covers the icon or the indicators.
        g.setClip(this.leftPadding, 0, this.textWidth - this.leftPadding, this.rowHeight);
        theme.setTextColor(0);
        theme.drawItems(g, this.nameTokens, this.textOffset, this.midY - 1, false, true,
                1);
        if (statusTokens != null) {
            // The status text is white on the highlighted background and grey otherwise.
            theme.setTextColor(highlighted ? 0xffffff : 0x666666);
            theme.drawItems(g, this.statusTokens, this.textOffset + this.nameWidth,
                    this.midY - 1, false, true, 0);
        }
        if (typeIcon != null) {
            // The clip is reset to the icon's own slot, because the text clip excludes that area.
            g.setClip(this.leftPadding - this.iconWidth, 0, this.iconWidth,
                    this.rowHeight);
            this.typeIcon.draw(g, this.leftPadding - this.iconWidth, (rowHeight - typeIcon.getHeight()) / 2 - 1,
                    Graphics.LEFT | Graphics.TOP);
        }
        return true;
    }

    public final int getHeight() {
        if (this.visible) {
            return rowHeight;
        } else {
            return 0;
        }
    }

    /**
     * Recomputes textWidth first, then reapplies the current conversation or name. Those setters
     * re-parse and re-measure only when the text differs from what is stored.
     */
    public final void refresh() {
        this.updateTextWidth();
        if (conversation != null) {
            setConversation(conversation);
        } else {
            this.setName(this.name);
        }
    }

    private void updateTextWidth() {
        // 36 px on the right are kept for the traffic icons and the marker.
        this.textWidth = AppCanvas.getScreenWidth() - 36;
    }

    public final void markIncoming() {
        // The arrow stays visible for 1000 ms of elapsed time after the latest call.
        this.incomingUntil = AppCanvas.getElapsed() + 1000;
    }

    public final void markOutgoing() {
        this.outgoingUntil = AppCanvas.getElapsed() + 1000;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }
}
