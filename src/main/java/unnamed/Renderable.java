package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable extends TreeNode2 {
    void render(Graphics graphics);

    int getHeight();

    void setWidth(int i);

    void activate();

    void setAutoScroll(boolean z);
}
