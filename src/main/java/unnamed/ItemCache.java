/*
 * Caches the rendered pieces of one ItemSource by column: a Contact gets three slots (row label,
 * status text, contact label), and any other source gets one. A slot is rebuilt when it is empty
 * or flagged dirty, and reset() flags all three dirty.
 */
package unnamed;

import com.ralnerex.messenger.MarkupParser;

public final class ItemCache {
   private Object[][] cache;
   private int lastRow;
   private boolean[] dirty = new boolean[]{true, true, true};
   private final ItemSource source;

   public ItemCache(ItemSource source) {
      this.source = source;
      if(source instanceof Contact) {
         this.cache = new Object[3][];
      } else {
         this.cache = new Object[1][];
      }

   }

   public final Object[] getCachedRow(int row, boolean selected, int column) {
      // A column with no slot, e.g. 1 for a non-Contact, gets a fresh array holding an empty
      // string.
      if(this.cache.length <= column) {
         return new String[]{""};
      } else {
         if(column == 1 && (this.dirty[column] || this.cache[column] == null) && this.source instanceof Contact) {
            this.cache[1] = (new MarkupParser((new StringBuffer(3)).append(" ").append(((Contact)this.source).getStatusText()).toString(), ((Contact)this.source).getOwner().getProvider())).parseAll(true);
            this.dirty[column] = false;
         }

         if(column == 2 && (this.dirty[column] || this.cache[column] == null) && this.source instanceof Contact) {
            this.cache[2] = (new MarkupParser(NodeLabelCache.buildContactLabel((Contact)this.source, true), ((Contact)this.source).getOwner().getProvider())).parseAll(true);
            this.dirty[column] = false;
         }

         // Column 0 is also rebuilt when the row changes, but not when only selected changes.
         if(column == 0 && (this.dirty[column] || row != this.lastRow || this.cache[column] == null)) {
            this.cache[column] = NodeLabelCache.buildLabel(this.source, row, selected);
            this.lastRow = row;
            this.dirty[column] = false;
         }

         return this.cache[column];
      }
   }

   public final void reset() {
      this.dirty = new boolean[]{true, true, true};
   }
}
