package unnamed;

import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Graphics;

public final class TextAdItem extends TextItem implements Renderable {
    private AdModel source;

    private TextAdItem(AdModel source, EventHandler listener) {
        super("TextAd", source.getText(), listener);
        setStyle(10);
        this.source = source;
        setTextColor(0);
        setActiveTextColor(0);
        setFocusable(true);
        setPadding(4);
        setText(source.getText());
    }

    public TextAdItem(AdModel model) {
        this(model, MessengerCore.getInstance2().getInputHandler());
    }

    @Override
    public final void setWidth(int width) {
        super.setWidth(width);
        setHeight(this.height + (UiManager.getInstance().getLineHeight(0) / 3));
    }

    @Override // Renderable
    public final void render(Graphics g) {
        paint(g);
    }

    @Override // TreeNode2
    public final void pointerEvent(int x, int y, int key) {
        if (key == 3) {
            handleKey(-1, 8);
        }
    }

    @Override // TextItem, StyledWidget
    public final boolean handleKey(int keyCode, int action) {
        if (action == 8) {
            activate();
            return false;
        }
        return true;
    }

    @Override // Renderable
    public final void activate() {
        MessengerCore.getInstance2();
        BannerManager.openBannerLink(this.source);
    }

    @Override // TextItem, StyledWidget
    public final void setListener(TextLayoutCache deferred) {
    }

    @Override // StyledWidget
    public final GroupItem getParent() {
        return null;
    }

    @Override // StyledWidget
    public final int getDepth() {
        return 0;
    }

    @Override // Renderable
    public final boolean isLeaf() {
        return false;
    }
}
