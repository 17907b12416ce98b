package unnamed;

import com.ralnerex.messenger.ChatScreen;

public final class ExpandableField extends TextItem2 {
   private boolean expanded = false;

   public ExpandableField(String var1, String var2, UiEventListener var3, ChatScreen var4) {
      super(var1, var2, var3, var4);
      this.setStyle(4);
      this.setBackColor(0);
      this.offsetX = 8;
      this.offsetY = 3;
   }

   /**
    * The height gets 4 px on top of what the superclass sets for this width.
    */
   public final void setWidth(int var1) {
      super.setWidth(var1);
      this.setHeight(this.height + 4);
   }

   public final boolean isExpanded() {
      return this.expanded;
   }
}
