/*
 * A single-line, focusable text item that carries a link target and reports it to its listener as
 * event type 1 when a tap or the select action activates it.
 */
package unnamed;

import com.ralnerex.messenger.ChatScreen;

public class LinkLabel extends TextItem2 {
    public LinkLabel(String text, String linkTarget, UiEventListener listener, ChatScreen renderer) {
        super("LinkLabel", text, listener, renderer);
        // setLinkTarget switches the font to index 1, but the setFontIndex call below then sets it
        // to 3.
        this.setLinkTarget(linkTarget);
        this.setTextColor(4097790);
        this.setBackColor(16777215);
        this.setFontIndex(3);
        this.setFocusable(true);
        this.setIndent(4);
        this.setMaxLines(1);
    }

    /**
     * Event code 3 is routed through onKeyScroll with action 8, so a tap and a key select open the
     * link the same way.
     */
    public final void pointerEvent(int x, int y, int event) {
        if (event == 3) {
            this.onKeyScroll(-1, 8);
        }

    }

    /**
     * Returns false when it handles action 8, and true for every other action without passing it
     * to the parent.
     */
    public final boolean onKeyScroll(int keyCode, int event) {
        if (event == 8) {
            this.openLink();
            return false;
        } else {
            return true;
        }
    }

    protected void openLink() {
        this.listener.handleEvent(new UiEvent(this, 1, this.getLinkTarget()));
    }
}
