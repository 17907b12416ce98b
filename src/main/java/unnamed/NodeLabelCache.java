/*
 * Renders roster items as parsed label parts and caches them per item. Each cache is cleared when
 * that item reports a change through render. The constructor registers this object as the renderer
 * for the whole tree. The static buildLabel produces contact or group labels, wrapping them to the
 * given width with the theme's text measurement.
 */
package unnamed;

import com.ralnerex.messenger.MarkupParser;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiTheme;
import java.util.Hashtable;

public final class NodeLabelCache implements ItemRenderer {
   private final Hashtable labelCache = new Hashtable();

   public NodeLabelCache(RosterGroup root) {
      root.setRenderer(this);
   }

   public final void clear() {
      this.labelCache.clear();
   }

   public final Object[] getLabelParts(ItemSource item, int width, boolean filter, int row) {
      ItemCache cache;
      // A wrapper is looked up first by itself and then by its wrapped contact. New caches are
      // keyed and registered on the wrapped contact, so a wrapper and its contact share one cache.
      if((cache = (ItemCache)this.labelCache.get(item)) == null) {
         if(item instanceof WrappedContact) {
            WrappedContact wrapper = (WrappedContact)item;
            item = wrapper.getWrapped();
            cache = (ItemCache)this.labelCache.get(item);
         }

         if(cache == null) {
            cache = new ItemCache(item);
            item.setRenderer(this);
            this.labelCache.put(item, cache);
         }
      }

      return cache.getCachedRow(width, filter, row);
   }

   public static Object[] buildLabel(ItemSource item, int width, boolean filter) {
      UiTheme theme = UiTheme.getInstance();
      int treeFlag = getTreeFlag(item);
      Object[] lines;
      Object[] headLines;
      if(item instanceof Contact) {
         Contact contact = (Contact)item;
         String contactLabel = buildContactLabel(contact, false);
         String[] wrapped = theme.wrapText(contactLabel, width, contact.getOwner().getProvider(), treeFlag);
         // A label that fits on one line is parsed directly; a longer label is wrapped into
         // several lines by MarkupParser.
         return wrapped.length > 1?MarkupParser.wrapLines(treeFlag, theme, width, contactLabel, contact.getOwner().getProvider()):(new MarkupParser(wrapped[0], contact.getOwner().getProvider())).parseAll(true);
      } else if(item instanceof RosterGroup) {
         RosterGroup group = (RosterGroup)item;
         String label = "";
         // Shows the empty-group icon when no counted rows remain. When filter is set, active rows
         // are subtracted first. Recent-chats groups never get this icon.
         if(!(group instanceof RecentChatsGroup) && group.size() - (filter?group.getActiveCount():0) == 0) {
            label = label + "`itree.3/2` ";
         } else if(group.isOpen()) {
            label = label + "`itree.3/1` ";
         } else {
            label = label + "`itree.3/0` ";
         }

         label = label + group.toString();
         if(group.getPriority() == 2) {
            // Example: with 10 members of which 3 are active, this appends " (7/10)". Priority 1
            // would append " (10)".
            label = label + " (" + (group.size() - group.getActiveCount()) + "/" + group.size() + ")";
         } else if(group.getPriority() == 1) {
            label = label + " (" + group.size() + ")";
         }

         String fullLabel = label;
         if(theme.measureText(label, Network.DEFAULT, treeFlag) > width) {
            int bracket;
            // Keep the count suffix on its own and wrap only the text before it
            if((bracket = label.lastIndexOf(40)) != -1) {
               // Drops the space before the parenthesis from the head. The suffix keeps it and
               // becomes its own final line, so the head wraps into the width left after the
               // suffix.
               String head = label.substring(0, bracket - 1);
               label = label.substring(bracket - 1);
               int headWidth = width - theme.measureText(label, Network.DEFAULT, treeFlag);
               headLines = MarkupParser.wrapLines(treeFlag, theme, headWidth, head, Network.DEFAULT);
               Object[] result;
               System.arraycopy(headLines, 0, result = new Object[headLines.length + 1], 0, headLines.length);
               result[headLines.length] = label;
               return result;
            }

            lines = MarkupParser.wrapLines(treeFlag, theme, width, fullLabel, Network.DEFAULT);
         } else {
            lines = (new MarkupParser(fullLabel)).parseAll(true);
         }

         return lines;
      } else {
         return null;
      }
   }

   /**
    * Starts with an icon token: a blocked icon for blocked contacts, or otherwise the presence
    * status icon, each tied to the provider's protocol key. A star token follows for online
    * contacts, then the nickname or the sort name.
    */
   protected static String buildContactLabel(Contact contact, boolean useNickname) {
      String label = "";
      if(contact.isBlocked()) {
         label = label + "`istatus_blocked_" + contact.getOwner().getProvider().getProtocolKey() + "` ";
      } else {
         label = label + "`i" + contact.getPresence().getStatusKey() + "_" + contact.getOwner().getProvider().getProtocolKey() + "` ";
      }

      label = label + (contact.isOnline()?"`istar` ":"");
      return useNickname?label + contact.getNickname():label + contact.getItem().getSortName(contact);
   }

   public final void render(ItemSource item) {
      ItemSource source = item;
      // Changes to a wrapper clear the cache of its wrapped contact, because caches are keyed on
      // that contact.
      if(item instanceof WrappedContact) {
         WrappedContact wrapper = (WrappedContact)item;
         source = wrapper.getWrapped();
      }

      ItemCache cache;
      if((cache = (ItemCache)this.labelCache.get(source)) != null) {
         cache.reset();
      }
   }

   public static int getTreeFlag(ItemSource item) {
      // Groups get flag 1 and every other item gets 0; the flag is passed to text measuring and
      // wrapping.
      return item instanceof RosterGroup?1:0;
   }
}
