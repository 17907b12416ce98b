/*
 * Bar that fills as time passes from construction to construction plus the given milliseconds;
 * progress is computed only when painted, and the first paint at or after the end fires a type-1
 * event once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiManager;

/**
 * A progress bar that fills up over the given duration and fires an event when full.
 */
public final class ProgressBar2 extends StyledWidget {
    private int startTime;
    private int endTime;
    private boolean finished;
    
    public ProgressBar2(String source, int millis, EventHandler target) {
        super(source, target);
        this.setFocusable(false);
        this.setStyle(2);
        this.setLayoutMode(1);
        this.scrollable = false;
        // An x of 6 plus the 12 removed in setWidth leaves 6 pixels on each side.
        this.x = 6;
        this.startTime = AppCore.currentTime();
        this.endTime = this.startTime + millis;
        this.finished = false;
    }
    
    public final void setWidth(int width) {
        super.setWidth(width - 12);
    }
    
    public final void paint(Graphics g) {
        super.paint(g);
        int now = AppCore.currentTime();
        // From the end time on, progress is clamped so the bar stays full. For example, start
        // 1000, end 3000, now 2000 and innerWidth 102 give 1000 * 100 / 2000 = 50 pixels; millis
        // must be above zero.
        if (now >= this.endTime) {
            if (!finished) {
                listener.handle(new Event(this, 1, null));
                finished = true;
            }
            now = this.endTime;
        }
        // paint the actual bar
        int width = ((now - this.startTime) * (this.innerWidth - 2))
            / (this.endTime - this.startTime);
        g.setColor(ColorTable
            .selectColor(UiManager.highlightColors));
        g.fillRect(this.x + this.offsetX + 1, this.y + this.offsetY, width,
            viewportHeight);
    }
}
