/*
 * A non-focusable bar that fills from left to right over a duration measured on the canvas clock.
 * On the first paint at or past the end, it sends one type 1 event to its listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiToolkit;

public final class TimerBar extends StyledPanel {
   private final int startTime;
   private final int endTime;
   private boolean completed;

   public TimerBar(String name, int duration, UiEventListener eventListener) {
      super(name, eventListener, UiToolkit.getInstance());
      this.setFocusable(false);
      this.setStyle(2);
      this.setLayoutMode(1);
      this.scrollable = false;
      this.x = 6;
      this.startTime = AppCanvas.getElapsedTime();
      // duration is in seconds, so 30 gives an end 30000 units after start.
      this.endTime = this.startTime + duration * 1000;
      this.completed = false;
   }

   public final void setWidth(int width) {
      // Makes the bar 12 px narrower than the width asked for.
      super.setWidth(width - 12);
   }

   public final void paint(Graphics g) {
      super.paint(g);
      int now = AppCanvas.getElapsedTime();
      // post the completion event only once
      if(now >= this.endTime) {
         if(!this.completed) {
            this.listener.handleEvent(new UiEvent(this, 1, (Object)null));
            this.completed = true;
         }

         now = this.endTime;
      }

      // Example: 5 s into a 10 s timer with a 102 px view fills 5000 * 100 / 10000 = 50 px; after
      // the end, now is held at endTime, so the bar stays full.
      int fillWidth = (now - this.startTime) * (this.viewWidth - 2) / (this.endTime - this.startTime);
      g.setColor(this.resources.selectFromArray(UiToolkit.nightColors));
      g.fillRect(this.x + this.offsetX + 1, this.y + this.offsetY, fillWidth, this.viewHeight);
   }
}
