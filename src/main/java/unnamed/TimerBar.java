package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiToolkit;

/**
 * A bar that fills over the given number of seconds and posts event 1 once at the end.
 */
public final class TimerBar extends StyledPanel {
   private final int startTime;
   private final int endTime;
   private boolean completed;

   public TimerBar(String var1, int var2, UiEventListener var3) {
      super(var1, var3, UiToolkit.getInstance());
      this.setFocusable(false);
      this.setStyle(2);
      this.setLayoutMode(1);
      this.scrollable = false;
      this.x = 6;
      this.startTime = AppCanvas.getElapsedTime();
      // var2 is in seconds, so 30 gives an end 30000 units after start.
      this.endTime = this.startTime + var2 * 1000;
      this.completed = false;
   }

   public final void setWidth(int var1) {
      super.setWidth(var1 - 12);
   }

   public final void paint(Graphics var1) {
      super.paint(var1);
      int var2 = AppCanvas.getElapsedTime();
      // post the completion event only once
      if(var2 >= this.endTime) {
         if(!this.completed) {
            this.listener.handleEvent(new UiEvent(this, 1, (Object)null));
            this.completed = true;
         }

         // Clamping keeps the bar full after the time is up.
         var2 = this.endTime;
      }

      // Example: viewWidth 102, with 15 of 30 seconds passed, gives 15000*100/30000 = 50 px.
      int var3 = (var2 - this.startTime) * (this.viewWidth - 2) / (this.endTime - this.startTime);
      var1.setColor(this.resources.selectFromArray(UiToolkit.nightColors));
      var1.fillRect(this.x + this.offsetX + 1, this.y + this.offsetY, var3, this.viewHeight);
   }
}
