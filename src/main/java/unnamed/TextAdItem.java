/*
 * Shows an ad's text as a focusable text item and opens the ad's link through AdManager.openLink
 * when activated, either by action 8 or by a pointer event with key 3. As a tree node it has no
 * parent, depth 0, cannot be selected and ignores expansion.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;

import javax.microedition.lcdui.Graphics;

public final class TextAdItem extends TextItem2 implements AdView {
    private AdModel source;

    private TextAdItem(AdModel source, UiEventListener listener, ChatScreen renderer) {
        super("TextAd", source.getText(), listener, renderer);
        setStyle(10);
        this.source = source;
        setTextColor(0);
        setBackColor(0);
        setFocusable(true);
        setIndent(4);
        setText(source.getText());
    }

    public TextAdItem(AdModel model, ChatScreen renderer) {
        this(model, AppController.getInstance2().getUiManager(), renderer);
    }

    @Override
    public final void setWidth(int width) {
        super.setWidth(width);
        setHeight(this.height + (this.resources.getLineHeight(0) / 3));
    }

    @Override // AdView
    public final void draw(Graphics g) {
        paint(g);
    }

    @Override // UiComponent
    public final void pointerEvent(int x, int y, int key) {
        // Key 3 is routed through onKeyScroll as action 8, so taps and keys share the same
        // activation path.
        if (key == 3) {
            onKeyScroll(-1, 8);
        }
    }

    @Override // TextItem2
    public final boolean onKeyScroll(int keyCode, int action) {
        // Action 8 activates the ad and returns false; other actions return true.
        if (action == 8) {
            activate();
            return false;
        }
        return true;
    }

    @Override // AdView
    public final void activate() {
        AppController.getInstance2();
        AdManager.openLink(this.source);
    }

    @Override // TreeNode
    public final TreeNode3 getParent() {
        return null;
    }

    @Override // TreeNode
    public final int getDepth() {
        return 0;
    }

    @Override // TreeNode
    public final void setExpanded(boolean expand) {
    }

    @Override // TreeNode
    public final boolean isSelectable() {
        return false;
    }
}
