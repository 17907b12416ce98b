/*
 * A selectable item with a renderer, a RosterGroup and a count.
 */
package unnamed;

public interface ItemSource {
   void setRenderer(ItemRenderer renderer);

   RosterGroup getItem();

   int getCount();

   void setSelected(boolean selected);

   boolean isSelected();
}
