/*
 * Contract for a TreeNode drawn onto Graphics, sized by width, with activation and auto-scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface AdView extends TreeNode {
    void draw(Graphics graphics);

    int getHeight();

    void setWidth(int i);

    void activate();

    void setAutoScroll(boolean z);
}
