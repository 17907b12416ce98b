/*
 * Presents one roster group built from up to three parts, in this order: an optional ad item, an
 * optional recent-chats group, then the wrapped contact group. Index, count and child lookups add
 * the ad's single slot and the recent group's rows as offsets before handing off to the contact
 * group. The ad and recent-chats references are read and written through synchronized accessors,
 * so they can be swapped while the tree is being navigated. Listener and renderer calls go to both
 * child groups.
 */
package unnamed;

import java.util.Vector;

public final class AdContactGroupNode extends RosterGroup {
   private ListItem adNode;
   private RecentChatsGroup recentChats;
   private final RosterGroup contactGroup;

   /**
    * Makes the wrapped group a child of this node and gives this node no parent, so it acts as a
    * tree root.
    */
   public AdContactGroupNode(RosterGroup contactGroup) {
      super("AdContactGroupNodeAdapter");
      this.contactGroup = contactGroup;
      this.contactGroup.setParent(this);
      this.setParent((RosterGroup)null);
   }

   public final synchronized RecentChatsGroup getGroup() {
      return this.recentChats;
   }

   public final synchronized void setGroup(RecentChatsGroup group) {
      this.recentChats = group;
      // The group is dereferenced here, so passing null throws a NullPointerException.
      group.setParent(this);
   }

   public final synchronized void setAdNode(ListItem node) {
      this.adNode = node;
   }

   public final synchronized ListItem getAdNode() {
      return this.adNode;
   }

   public final RosterGroup getContactGroup() {
      return this.contactGroup;
   }

   public final boolean isFlat() {
      return this.contactGroup.isFlat();
   }

   /**
    * Any ListItem maps to index 0. Contacts and text leaves are looked up in the recent group;
    * everything else comes after the ad and the recent group's visible rows.
    */
   public final int indexOf(ItemSource item, boolean filter) {
      ListItem ad = this.getAdNode();
      if(item instanceof ListItem) {
         return 0;
      } else {
         RecentChatsGroup recent = this.getGroup();
         int offset = ad != null?1:0;
         if(!(item instanceof WrappedContact) && !(item instanceof TextLeafNode)) {
            // With no recent group, or an empty one, it adds no offset.
            if(recent == null || recent.isEmpty()) {
               return offset + this.contactGroup.indexOf(item, filter);
            } else {
               RecentChatsGroup visibleRecent = (RecentChatsGroup)recent;
               offset += visibleRecent.countVisible(filter);
               return offset + this.contactGroup.indexOf(item, filter);
            }
         } else {
            return offset + recent.indexOf(item, filter);
         }
      }
   }

   public final ItemSource getPrevious(ItemSource item) {
      RecentChatsGroup recent = this.getGroup();
      if(item == this.getAdNode()) {
         return recent != null?(ItemSource)recent:this.contactGroup.getFirst();
      } else if(item == this.recentChats) {
         return this.contactGroup.getFirst();
      } else {
         return this.contactGroup.getPrevious(item);
      }
   }

   public final ItemSource getNext(ItemSource item) {
      ListItem ad = this.getAdNode();
      RecentChatsGroup recent = this.getGroup();
      // The ad ends the chain. Stepping past the recent group leads to the ad, or to null when
      // there is no ad.
      return item == ad?null:(item == recent?(ad != null?ad:null):this.contactGroup.getNext(item));
   }

   public final void setListener(ExpansionListener listener) {
      RecentChatsGroup recent;
      if((recent = this.getGroup()) != null) {
         this.recentChats.setListener(listener);
      }

      this.contactGroup.setListener(listener);
   }

   public final void setRenderer(ItemRenderer renderer) {
      RecentChatsGroup recent;
      if((recent = this.getGroup()) != null) {
         this.recentChats.setRenderer(renderer);
      }

      this.contactGroup.setRenderer(renderer);
   }

   /**
    * If the contact group shows nothing, the result stays 0 even when an ad or recent group
    * exists. Example: 5 visible contacts, an ad and 3 recent rows give 9.
    */
   public final int countVisible(boolean filter) {
      int count;
      if((count = this.contactGroup.countVisible(filter)) > 0) {
         count += this.getAdNode() != null?1:0;
         RecentChatsGroup recent;
         if((recent = this.getGroup()) != null) {
            RecentChatsGroup visibleRecent = (RecentChatsGroup)recent;
            count += visibleRecent.countVisible(filter);
         }
      }

      return count;
   }

   public final ItemSource getFirst() {
      ListItem ad;
      if((ad = this.getAdNode()) != null) {
         return ad;
      } else {
         RecentChatsGroup recent;
         return (ItemSource)((recent = this.getGroup()) != null?recent:this.contactGroup.getFirst());
      }
   }

   public final ItemSource getLast(boolean filter) {
      return this.contactGroup.getLast(filter);
   }

   /**
    * Inserts into the vector returned by the contact group: the ad at 0, then the recent group
    * right after it (or at 0 when there is no ad).
    */
   public final Vector getChildren() {
      Vector children = this.contactGroup.getChildren();
      ListItem ad;
      int insertAt = 0;
      if((ad = this.getAdNode()) != null) {
         ++insertAt;
         children.insertElementAt(ad, 0);
      }

      RecentChatsGroup recent;
      if((recent = this.getGroup()) != null) {
         children.insertElementAt(recent, insertAt);
      }

      return children;
   }

   public final ItemSource childAt(int index, boolean filter) {
      if(index > this.countVisible(filter)) {
         return null;
      } else {
         // Counts the top-level slots already passed: 1 for the ad and, below, 1 for the recent
         // group's header.
         int skipped = this.getAdNode() != null?1:0;
         if(index == 0) {
            return (ItemSource)this.getFirst();
         } else {
            RecentChatsGroup recent;
            if((recent = this.getGroup()) != null) {
               if(index == skipped) {
                  return recent;
               }

               ++skipped;
               if(recent.isOpen()) {
                  // The count is reduced by 1 below, so it appears to include the group's own
                  // header row. Example with an ad and 4 recent rows: index 3 gives recent child
                  // 1, and index 5 gives contact child 0.
                  int recentCount = recent.countVisible(false);
                  if(index - skipped < recentCount - 1) {
                     return recent.childAt(index - skipped, false);
                  }

                  skipped += recentCount - 1;
               }
            }

            return this.contactGroup.childAt(index - skipped, filter);
         }
      }
   }

   /**
    * Unlike countVisible, this counts every row: the ad, the recent group's full size and the
    * contact group's size, with no filtering.
    */
   public final int size() {
      int extra = 0;
      if(this.getAdNode() != null) {
         ++extra;
      }

      RosterGroup recent;
      if((recent = this.getGroup()) != null) {
         extra += recent.size();
      }

      return extra + this.contactGroup.size();
   }

   public final int getCount() {
      return 0;
   }
}
