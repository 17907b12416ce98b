/*
 * Renders an ItemSource, and can clear what it has rendered.
 */
package unnamed;

public interface ItemRenderer {
   void render(ItemSource source);

   void clear();
}
