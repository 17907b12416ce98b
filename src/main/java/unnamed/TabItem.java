package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.StringParser;

/**
 * A tab whose title is shown when selected and whose subtitle is shown otherwise. Both are parsed
 * once, and their sizes are cached for the bar.
 */
public class TabItem extends StyledPanel {
   private Object[] titleLines;
   private Object[] subtitleLines;
   private String text;
   private String subtext;
   private String statusText = null;
   private int titleWidth;
   private int subtitleWidth;
   private int titleOffsetX;
   private int subtitleOffsetX;
   private int titleHeight;
   private int subtitleHeight;
   protected UiComponent activeChild;
   private Object attachment;
   private boolean typing = false;
   private boolean typingPending = false;
   private long typingStartTime;
   private final Vector children2;

   public TabItem(String var1, String var2, String var3, UiEventListener var4, ChatScreen var5) {
      super(var1, var4, var5);
      this.setStyle(1);
      this.setFilled(true);
      this.setText(var2, var3);
      this.children2 = new Vector();
   }

   public final void setText(String var1, String var2) {
      this.text = var1;
      this.subtext = var2;
      this.rebuildLayout(var1, var2);
   }

   /**
    * The title gets 10 px extra width with offset 5, a 5 px margin on each side. The subtitle gets
    * 2 px and offset 1.
    */
   private void rebuildLayout(String var1, String var2) {
      this.titleLines = (new StringParser(var1)).parseAll(false);
      this.titleWidth = resources.totalWidth(this.titleLines, 0) + 10;
      this.titleOffsetX = 5;
      this.titleHeight = resources.maxHeight(this.titleLines, 0);
      this.subtitleLines = (new StringParser(var2)).parseAll(false);
      this.subtitleWidth = resources.totalWidth(this.subtitleLines, 0) + 2;
      this.subtitleOffsetX = 1;
      this.subtitleHeight = resources.maxHeight(this.subtitleLines, 0);
   }

   public final void setStatus(String var1) {
      // Rebuilds only when the status actually changes, including a change to null.
      if(var1 != null && !var1.equals(this.statusText) || var1 == null && this.statusText != null) {
         this.statusText = var1;
         if(var1 != null) {
            // replace the first back-quoted segment of the title with the status
            int var2 = this.text.indexOf("`", this.text.indexOf("`") + 1);
            this.rebuildLayout((new StringBuffer()).append("`i").append(var1).append("`").append(this.text.substring(var2 + 1)).toString(), this.subtext);
         } else {
            this.rebuildLayout(this.text, this.subtext);
         }

      }
   }

   public void addChild(UiComponent var1) {
      super.addChild(var1);
      // The first child added becomes the active child.
      if(this.activeChild == null) {
         this.activeChild = var1;
      }

   }

   public final Object[] getTitleLines() {
      return this.titleLines;
   }

   public final Object[] getSubtitleLines() {
      return this.subtitleLines;
   }

   public final int getTitleWidth() {
      return this.titleWidth;
   }

   public final int getSubtitleWidth() {
      return this.subtitleWidth;
   }

   public final int getTitleOffsetX() {
      return this.titleOffsetX;
   }

   public final int getSubtitleOffsetX() {
      return this.subtitleOffsetX;
   }

   public final int getTitleHeight() {
      return this.titleHeight;
   }

   public final int getSubtitleHeight() {
      return this.subtitleHeight;
   }

   public UiComponent getActiveChild() {
      return this.activeChild;
   }

   public final void setActiveChild(UiComponent var1) {
      this.activeChild = var1;
   }

   public final Object getPayload() {
      return this.attachment;
   }

   public final Object getData() {
      return this.attachment;
   }

   public final Vector getItems() {
      return this.getChildren();
   }

   public final void addItem(UiComponent var1) {
      this.addChild(var1);
   }

   public final UiComponent getFocusedChild() {
      return this.getActiveChild();
   }

   public final void setFocusedChild(UiComponent var1) {
      this.setActiveChild(var1);
   }

   public final void setDefaultAttribute(Object var1) {
      this.attachment = var1;
   }

   /**
    * When typingPending is set, typing ends once more than 3500 units have passed since
    * setAlert(true).
    */
   public final boolean isTyping() {
      if(this.typingPending && this.getTypingElapsed() > 3500L) {
         this.typing = false;
         this.typingPending = false;
         this.typingStartTime = 0L;
      }

      return this.typing;
   }

   public final void setAlert(boolean var1) {
      this.typing = var1;
      if(var1) {
         this.typingStartTime = AppCanvas.getElapsedTime();
      }

   }

   public final int getTypingElapsed() {
      return (int)(AppCanvas.getElapsedTime() - this.typingStartTime);
   }

   public final Vector getAlertContacts() {
      return this.children2;
   }
}
