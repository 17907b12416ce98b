/*
 * A selectable label that draws a checkbox image at its right edge. Action 8, or a pointer release
 * with event 1, flips the checked state, swaps the checkmark image in or out, and sends an Event
 * of type 1 to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends Label {
   public boolean checked;
   public Object tag;
   private ImageItem checkmark;
   private Image checkImage;

   public CheckItem(String label, String name, EventListener eventListener) {
      super(label, name, eventListener);
      this.layoutMode = 1;
      this.selectable = true;
      this.checkmark = new ImageItem("", "checkmark", null);
      // the box is at least as large as the checkmark image plus a border
      int size;
      // The box side is the line height minus 3, raised when needed so it fits the checkmark plus
      // 2. Example: line height 20 gives 17, and an image 18 wide raises it to 20.
      if ((size = ResourceManager.getInstance().getLineHeight() - 3) < this.checkmark.imageWidth + 2) {
         size = this.checkmark.imageWidth + 2;
      }

      if (size < this.checkmark.imageHeight + 2) {
         size = this.checkmark.imageHeight + 2;
      }

      this.checkmark.setWidth(size);
      this.checkmark.setHeight(size);
      this.checkmark.gradientEnabled = false;
      // The loaded image is kept here, so unchecking can clear the item's image and checking can
      // restore it.
      this.checkImage = this.checkmark.image;
      this.setChecked(false);
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      // The text area shrinks by the box width plus 2, and the box is placed right after it.
      this.innerWidth = this.width - this.offsetX - this.checkmark.width - 2;
      ((ImageItem)this.checkmark).x = this.x + this.offsetX + this.innerWidth;
      ((ImageItem)this.checkmark).y = this.y + 2;
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
      if (this.checked) {
         this.checkmark.image = this.checkImage;
      } else {
         this.checkmark.image = null;
      }

   }

   public final void updateColors() {
      super.updateColors();
      this.color = this.focused ? 16406528 : 2631720;
      this.checkmark.focused = this.focused;
   }

   public final void onKeyRelease(int x, int y, int pointerEvent) {
      if (pointerEvent == 1) {
         // Pointer releases take the same toggle path as the key action.
         this.onKeyPress(-1, 8);
      }

   }

   public final boolean onKeyPress(int keyCode, int action) {
      // Returns false after toggling and true for any other action.
      if (action == 8) {
         this.setChecked(!this.checked);
         if (this.listener != null) {
            this.listener.onEvent(new Event(this, 1, null));
         }

         return false;
      } else {
         return true;
      }
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      this.checkmark.paint(graphics);
   }
}
