/*
 * A padded text field with style 4, back colour 0 and an 8 by 3 inner offset, whose height follows
 * its width and which reports an expanded flag.
 */
package unnamed;

import com.ralnerex.messenger.ChatScreen;

public final class ExpandableField extends TextItem2 {
   private boolean expanded = false;

   public ExpandableField(String name, String text, UiEventListener listener, ChatScreen renderer) {
      super(name, text, listener, renderer);
      this.setStyle(4);
      this.setBackColor(0);
      this.offsetX = 8;
      this.offsetY = 3;
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      // Adds 4 pixels to whatever height is held once the superclass has handled the new width.
      this.setHeight(this.height + 4);
   }

   public final boolean isExpanded() {
      return this.expanded;
   }
}
