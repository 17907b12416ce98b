/*
 * Holds a fixed line of text as a roster leaf, parsed into label parts once when it is built. It
 * ignores renderers and selection, and takes its count from the parent group set on it.
 */
package unnamed;

import com.ralnerex.messenger.MarkupParser;

public final class TextLeafNode implements ItemSource {
   private RosterGroup parent;
   private final Object[] labelParts;

   public TextLeafNode(String text) {
      this.labelParts = (new MarkupParser(text)).parseAll(true);
   }

   public final Object[] getLabelParts() {
      return this.labelParts;
   }

   public final void setRenderer(ItemRenderer renderer) {
   }

   public final RosterGroup getItem() {
      return this.parent;
   }

   public final void setParent(RosterGroup parent) {
      this.parent = parent;
   }

   public final int getCount() {
      // Needs a parent to have been set first; with none, this throws a NullPointerException.
      return this.parent.getCount();
   }

   public final void setSelected(boolean selected) {
   }

   public final boolean isSelected() {
      return false;
   }
}
