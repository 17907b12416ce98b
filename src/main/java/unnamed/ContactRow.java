/*
 * Draws one contact header row: a gradient background, traffic arrows at the right edge, an
 * optional presence icon, and a name with an optional status text that marquee-scrolls when wider
 * than the text area. setUserName fills the row from a bare name, while bindContact registers the
 * row on a ContactInfo and builds name, status and icon from it. Both paths compute the widths and
 * start position that drawRow reads on every paint. The shared width fields must be rebuilt,
 * through refresh, before drawRow can reflect a new screen width.
 */
package unnamed;

import com.ralnerex.messenger.ContactInfo;
import com.ralnerex.messenger.TextParser;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactRow {
    private Object[] nameText;
    private Object[] statusText;
    private final UiManager theme;
    private final MainScreen host;
    private int rowHeight;
    private int midY;
    private int textX;
    private int textLeft;
    private int availableWidth;
    private int nameWidth;
    private int statusWidth;
    private int iconWidth;
    /**
     * Times, in AppCore.currentTime units, until which the outgoing and incoming arrows stay
     * visible; each flash sets them 1000 units ahead.
     */
    private int outgoingUntil;
    private int incomingUntil;
    private int scrollStartTime;
    private ContactInfo contact = null;
    private boolean selected = false;
    private boolean visible = true;
    private String statusString;
    private String userName;
    private String presence;
    private FrameImage icon;
    private final Image incomingIcon;
    private final Image outgoingIcon;
    private final Image trafficIcon;

    public ContactRow(MainScreen host) {
        this.host = host;
        this.theme = UiManager.getInstance();
        this.incomingIcon = this.theme.getImage("incoming");
        this.outgoingIcon = this.theme.getImage("outgoing");
        this.trafficIcon = this.theme.getImage("traffic");
        recalcRowHeight();
    }

    public final void recalcRowHeight() {
        // The content is at least 14 pixels tall plus 4, e.g. a line height of 16 gives rowHeight
        // 20 and midY 10; the bottom 4 pixels form a separate strip in drawRow.
        this.rowHeight = 4 + Math.max(14, this.theme.getLineHeight(1));
        this.midY = this.rowHeight / 2;
    }

    /**
     * Detaching any bound contact first clears its status, icon and widths, so the row then shows
     * only the bare name.
     */
    public final void setUserName(String tokenText) {
        if (this.contact != null) {
            this.contact.removeListener(this);
            this.contact = null;
            this.statusText = null;
            this.statusWidth = 0;
            this.iconWidth = 0;
            this.statusString = "";
            this.presence = "";
            this.icon = null;
        }
        // Skips the rebuild when the name is null, already shown, or the host reports a
        // disconnect; any bound contact has been detached in all these cases.
        if (tokenText == null || tokenText.equals(this.userName) || this.host.isDisconnected()) {
            return;
        }
        this.userName = tokenText;
        TextParser tp = new TextParser(this.userName);
        this.nameText = tp.getTokens(false);
        this.textLeft = 32;
        recalcWidth();
        this.nameWidth = this.theme.measureWidth(this.nameText, 1);
        // A name too wide for the text area arms the marquee; otherwise it is centred, e.g. screen
        // 240 gives availableWidth 204, and a 100-pixel name gives textX 32 + (172 - 100) / 2 =
        // 68.
        if (this.nameWidth >= this.availableWidth - this.textLeft) {
            this.scrollStartTime = AppCore.currentTime();
        } else {
            this.textX = this.textLeft + ((((this.availableWidth - this.textLeft) - this.nameWidth) >> 1));
        }
    }

    /**
     * A null contact falls back to setUserName(""), which detaches any bound contact and shows an
     * empty name unless the name is already empty.
     */
    public final void bindContact(ContactInfo c) {
        if (c != null) {
            if (this.contact != null && this.contact != c) {
                this.contact.removeListener(this);
            }
            this.contact = c;
            this.contact.setListener(this);
            contactChanged();
        } else {
            setUserName("");
        }
    }

    private void contactChanged() {
        if (this.contact != null) {
            String tokenText = this.contact.getUser();
            String statusNickname = this.contact.getPmText(true);
            String image = this.contact.getAccountState().getIconName();
            if (tokenText == null || ((tokenText.equals(this.userName) && statusNickname.equals(this.statusString) && image.equals(this.presence)) || this.host.isDisconnected())) {
                return;
            }
            this.statusString = statusNickname;
            this.userName = tokenText;
            if (!image.equals(this.presence)) {
                this.presence = image;
                this.icon = new FrameImage(image, 1);
            }
            TextParser tp = new TextParser(this.userName);
            this.nameText = tp.getTokens(false);
            tp = new TextParser(this.statusString);
            this.statusText = tp.getTokens(false);
            this.textLeft = 42;
            recalcWidth();
            if (this.icon != null) {
                this.iconWidth = this.icon.getWidth() + 3;
            } else {
                this.iconWidth = 0;
            }
            // The 3 extra pixels form the gap before the status text, which is drawn at textX +
            // nameWidth.
            this.nameWidth = this.theme.measureWidth(this.nameText, 1) + 3;
            this.statusWidth = this.theme.measureWidth(this.statusText, 0);
            // Name and status together decide scrolling; when they fit, text is left-aligned at
            // textLeft rather than centred as in setUserName.
            if (this.nameWidth + this.statusWidth >= this.availableWidth - this.textLeft) {
                this.scrollStartTime = AppCore.currentTime();
            } else {
                this.textX = this.textLeft;
            }
        }
    }

    public final boolean handleKey(int key) {
        // Key 8 on a bound contact opens the settings item, deselects the row, re-enables auto
        // scroll and restores focus on the contacts tree, then updates commands. Every key reports
        // true.
        if (key == 8 && this.contact != null) {
            this.host.applySettings();
            this.host.selectSettingsItem("settings_ea", "settings_ea_main");
            this.selected = false;
            this.host.getContactsTree().setAutoScroll(true);
            this.host.getContactsTree().restoreFocus();
            this.host.updateCommands();
        }
        return true;
    }

    public final boolean drawRow(Graphics g) {
        if (this.selected) {
            UiManager.fillGradient(g, 0, 0, AppCore.getScreenWidth(), this.rowHeight, this.theme.selectColor(UiManager.normalColors), this.theme.selectColor(UiManager.highlightColors));
        } else {
            UiManager.fillGradient(g, 0, 0, AppCore.getScreenWidth(), this.rowHeight - 4, 16777215, 13355466);
            UiManager.fillGradient(g, 0, (this.rowHeight - 4), AppCore.getScreenWidth(), 4, 13355466, 16250871);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the incoming arrow sits beside the traffic
        // icon and the outgoing arrow below it, offset by the incoming icon's height.
        g.drawImage(this.trafficIcon, this.availableWidth + 2, (this.rowHeight - 15) / 2, 20);
        if (this.outgoingUntil > AppCore.currentTime()) {
            g.drawImage(this.outgoingIcon, (this.availableWidth + 2) + this.trafficIcon.getWidth(), ((this.rowHeight - 15) / 2) + this.incomingIcon.getHeight(), 20);
        }
        if (this.incomingUntil > AppCore.currentTime()) {
            g.drawImage(this.incomingIcon, (this.availableWidth + 2) + this.trafficIcon.getWidth(), (this.rowHeight - 15) / 2, 20);
        }
        if (this.nameText == null) {
            return false;
        }
        // The text starts at half the screen width and moves left one pixel per 25 time units;
        // with screen 240, textLeft 42 and 300 pixels of text, it stops after about 9475 units,
        // once textX drops below -258, and snaps back to textLeft.
        if (this.nameWidth + this.statusWidth >= this.availableWidth - this.textLeft && this.scrollStartTime != -1) {
            this.textX = (AppCore.getScreenWidth() / 2) + ((this.scrollStartTime - AppCore.currentTime()) / 25);
            if (this.textX + this.nameWidth + this.statusWidth < this.textLeft) {
                this.textX = this.textLeft;
                this.scrollStartTime = -1;
            }
        }
        // Clipping between the presence icon and the traffic icons keeps scrolling text from
        // overdrawing either.
        g.setClip(this.textLeft, 0, this.availableWidth - this.textLeft, this.rowHeight);
        this.theme.setPaintColor(0);
        this.theme.drawItems(g, this.nameText, this.textX, this.midY - 1, false, true, 1);
        if (this.statusText != null) {
            UiManager uiManager = this.theme;
            uiManager.setPaintColor(this.selected ? 16777215 : 6710886);
            this.theme.drawItems(g, this.statusText, this.textX + this.nameWidth, this.midY - 1, false, true, 0);
        }
        if (this.icon != null) {
            g.setClip(this.textLeft - this.iconWidth, 0, this.iconWidth, this.rowHeight);
            this.icon.paint(g, this.textLeft - this.iconWidth, ((this.rowHeight - this.icon.getHeight()) / 2) - 1, 20);
        }
        return true;
    }

    public final int getHeight() {
        if (this.visible) {
            return this.rowHeight;
        }
        return 0;
    }

    /**
     * Clearing userName defeats the "same name" checks in setUserName and contactChanged, forcing
     * tokens and widths to be rebuilt against the freshly computed availableWidth; with no contact
     * and a null name nothing is rebuilt.
     */
    public final void refresh() {
        recalcWidth();
        String name = this.userName;
        this.userName = null;
        if (this.contact != null) {
            bindContact(this.contact);
            return;
        }
        setUserName(name);
    }

    private void recalcWidth() {
        this.availableWidth = AppCore.getScreenWidth() - 36;
    }

    public final void flashIncoming() {
        this.incomingUntil = AppCore.currentTime() + 1000;
    }

    public final void flashOutgoing() {
        this.outgoingUntil = AppCore.currentTime() + 1000;
    }

    public final boolean getSelected() {
        return this.selected;
    }

    public final void setSelected(boolean s) {
        this.selected = s;
    }

    public final void setVisible(boolean v) {
        this.visible = v;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
