/*
 * Draws a seven-frame spinner with wrapped text below it, centred as one block in the space from
 * the panel's top to the bottom of its parent component. setWidth stretches the panel over that
 * same space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatScreen;

public final class SpinnerLabel extends StyledPanel {

    private final String text;
    private int lineCount = 2;
    private final Drawable spinner;
    
    public SpinnerLabel(final String id, final String text, final UiEventListener listener, final ChatScreen theme) {
        super(id, listener, theme);
        this.spinner = new FrameImage("spinner", 7, theme);
        this.text = text;
    }

    public final void paint(final Graphics g) {
        String[] outlinedStrings = resources.wrapText(this.text, viewWidth - offsetX, null, 2, false);
        // Reserves lineCount extra font-2 line heights beyond the wrapped lines, which makes the
        // block taller and moves its centred start higher.
        int contentHeight = spinner.getHeight() + resources.getLineHeight(2) * (outlinedStrings.length + lineCount);
        int availHeight = getComponent().getHeight() - (offsetY + y - getComponent().getY());
        int startX = offsetX + x + (viewWidth - (spinner.getWidth())) / 2;
        int startY = offsetY + y + (availHeight - contentHeight) / 2;
        
        spinner.draw(g, startX, startY, Graphics.TOP | Graphics.LEFT);
        resources.drawFlowAt(g, outlinedStrings, 0, outlinedStrings.length, startX, startY + spinner.getHeight(), true, true, 2);
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        layoutChildren();
        synchronized (this) {
            // The view runs from the panel's offset top to the parent's bottom, minus 4; height
            // then adds those 4 pixels back.
            viewHeight = getComponent().getHeight() - (offsetY + y - getComponent().getY()) - 4;
            height = viewHeight + 4;
        }
    }
}
