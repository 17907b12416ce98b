/*
 * Tree node of a contact roster. A group is either flat, holding contacts in a sorted set, or
 * grouped, holding child groups in a second sorted set ordered by its first GroupStrategy. Adding
 * the first grouping moves the contacts into child groups chosen by the strategy. Later groupings
 * are pushed down to existing children, and addChild copies them onto new children. Visible-row
 * arithmetic in countVisible, childAt, indexOf and getLast walks open children recursively,
 * optionally skipping entries counted in activeCount. Changes go to an ExpansionListener and an
 * ItemRenderer unless suppressed, and modCount invalidates the flat-item cache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RosterGroup implements ItemSource, NodeListener {
   private RosterGroup parent;
   private RbTreeSet groups;
   /**
    * Sorted contacts while flat. Emptied once a grouping is attached.
    */
   protected final RbTreeSet items;
   /**
    * Every strategy added, in order. Element 0 is the one in grouping, which orders this group's
    * children.
    */
   private Vector groupings;
   protected ExpansionListener listener;
   private ItemRenderer changeListener;
   private GroupStrategy grouping;
   /**
    * Created only by the boolean constructor. It mirrors the contacts so findContact can look them
    * up by equality instead of scanning.
    */
   private Hashtable contactMap;
   private final String name;
   private Object userData;
   private boolean open = false;
   private boolean hidden = false;
   /**
    * Number of entries whose isSelected is true, meaning hidden child groups or selected contacts.
    * Subtracted from size when the flag asks to skip them.
    */
   protected int activeCount = 0;
   protected int modCount = 0;
   /**
    * Starts at -1 so the first getFlatItems call always builds the cache, since modCount starts at
    * 0.
    */
   private int cachedModCount = -1;
   private Vector cache;
   protected boolean suppressed = false;
   /**
    * Read by RecentChatsGroup as its empty flag. setPriority also triggers a redraw.
    */
   private int priority = 0;

   public RosterGroup(String name) {
      this(name, new ContactBlockComparator(), (RosterGroup)null);
   }

   /**
    * The flag is ignored. This variant differs only by creating contactMap, which switches
    * findContact to hashed lookup.
    */
   public RosterGroup(boolean flag) {
      this((String)null, (ObjectComparator)(new ContactBlockComparator()), (RosterGroup)null);
      this.contactMap = new Hashtable();
   }

   /**
    * groups stays null until addGrouping, so a new group starts flat.
    */
   public RosterGroup(String s, ObjectComparator objectcomparator, RosterGroup parent) {
      this.name = s;
      this.parent = parent;
      this.items = new RbTreeSet(objectcomparator);
      this.groupings = new Vector();
   }

   /**
    * Turning suppression off fires one catch-up onChanged(false), since notifications were dropped
    * while it was on.
    */
   public final void setSuppressed(boolean suppressed) {
      this.suppressed = suppressed;
      if (!this.suppressed && this.listener != null) {
         this.listener.onChanged(false);
      }

   }

   /**
    * Returns the group to a flat, closed, unhidden state and drops all strategies. Bumping
    * modCount discards the cached flat list.
    */
   public void clear() {
      this.items.clear();
      if (this.contactMap != null) {
         this.contactMap.clear();
      }

      ++this.modCount;
      this.groupings.removeAllElements();
      this.grouping = null;
      this.userData = null;
      this.groups = null;
      this.open = false;
      this.hidden = false;
      this.activeCount = 0;
      if (!this.suppressed && this.listener != null) {
         this.listener.onChanged(false);
      }

      if (!this.suppressed && this.changeListener != null) {
         this.changeListener.clear();
      }

   }

   /**
    * Maps a visible row index below this group to its item. When grouped, each child that is not
    * skipped takes one row, and an open child then spans countVisible rows, into which the search
    * recurses. When flat, rows are items, skipping isSelected ones when flag is set. Example:
    * children A (open, 2 visible rows) and B give i=0 for A, i=1 and 2 inside A, and i=3 for B.
    */
   public ItemSource childAt(int i, boolean flag) {
      if (i > this.countVisible(flag)) {
         return null;
      } else {
         int j;
         if (!this.isFlat()) {
            j = 0;
            Enumeration enumeration = this.groups.elements();

            while (enumeration.hasMoreElements()) {
               RosterGroup child = (RosterGroup)enumeration.nextElement();
               if (flag && child.hidden) {
                  continue;
               }

               if (j == i) {
                  return child;
               }

               ++j;
               // an open child spans its own visible rows
               if (child.open) {
                  int visible = child.countVisible(flag);
                  if (i - j < visible) {
                     return child.childAt(i - j, flag);
                  }

                  j += visible;
               }
            }
         } else {
            j = 0;
            Enumeration enumeration = this.items.elements();

            while (enumeration.hasMoreElements()) {
               ItemSource item = (ItemSource)enumeration.nextElement();
               if (item.isSelected() && flag) {
                  continue;
               }

               if (j == i) {
                  return item;
               }

               ++j;
            }
         }

         return null;
      }
   }

   /**
    * Returns the parent group, null for a root.
    */
   public final RosterGroup getItem() {
      return this.parent;
   }

   public ItemSource getFirst() {
      if (this.isFlat()) {
         return (ItemSource)this.items.firstElement();
      } else {
         return this.groups.isEmpty() ? null : (ItemSource)this.groups.firstElement();
      }
   }

   /**
    * Finds the last row: the last entry or last child group, descending into an open child. If
    * that one is skipped under the flag, it steps on with higher() up to size times and returns
    * this group if none qualifies.
    */
   public ItemSource getLast(boolean flag) {
      int i;
      if (this.isFlat()) {
         ItemSource item = (ItemSource)this.items.lastElement();
         if (item != null && (!flag || !item.isSelected())) {
            return item;
         } else {
            for(i = 0; i < this.items.size(); ++i) {
               item = (ItemSource)this.items.higher(item);
               if (item != null && (!flag || !item.isSelected())) {
                  return item;
               }
            }

            return this;
         }
      } else if (this.groups.isEmpty()) {
         return null;
      } else {
         RosterGroup child = (RosterGroup)this.groups.lastElement();
         if (child != null && (!flag || !child.hidden)) {
            return child.open ? child.getLast(flag) : child;
         } else {
            for(i = 0; i < this.groups.size(); ++i) {
               child = (RosterGroup)this.groups.higher(child);
               if (child != null && (!flag || !child.hidden)) {
                  return child.open ? child.getLast(flag) : child;
               }
            }

            return this;
         }
      }
   }

   /**
    * Contacts are looked up in items and anything else in groups, which is null while flat.
    */
   public ItemSource getPrevious(ItemSource item) {
      if (item instanceof Contact) {
         return (ItemSource)this.items.get(item);
      } else {
         return this.groups != null ? (ItemSource)this.groups.get(item) : null;
      }
   }

   /**
    * Same split as getPrevious, using higher() on the matching set.
    */
   public ItemSource getNext(ItemSource item) {
      if (item instanceof Contact) {
         return (Contact)this.items.higher(item);
      } else {
         return this.groups != null ? (ItemSource)this.groups.higher(item) : null;
      }
   }

   /**
    * Nesting level, with a root at -1 and its children at 0. Each ancestor above the parent adds
    * one, and reaching the top adds one more because null is not an AdContactGroupNode.
    */
   public int getCount() {
      RosterGroup group = this.parent;
      int i = -1;

      while (group != null) {
         // levels held by an AdContactGroupNode are not counted
         if (!((group = group.parent) instanceof AdContactGroupNode)) {
            ++i;
         }
      }

      return i;
   }

   public void setListener(ExpansionListener listener) {
      this.listener = listener;
   }

   /**
    * Returns a new Vector of the child groups in sort order, empty while flat.
    */
   public Vector getChildren() {
      if (this.groups == null) {
         return new Vector(0);
      } else {
         Vector vector = new Vector(this.groups.size());
         Enumeration enumeration = this.groups.elements();

         while(enumeration.hasMoreElements()) {
            vector.addElement(enumeration.nextElement());
         }

         return vector;
      }
   }

   /**
    * Rebuilds the list only when modCount has moved since the last build. Callers share the
    * returned Vector until the next change.
    */
   public final Vector getFlatItems() {
      if (this.cachedModCount != this.modCount) {
         this.cache = new Vector(this.items.size());
         this.items.collectInto(this.cache);
         this.cachedModCount = this.modCount;
      }

      return this.cache;
   }

   public final Vector getLeaves() {
      Vector vector = new Vector();
      this.collectLeaves(vector);
      return vector;
   }

   /**
    * A grouped group counts its child groups, not the contacts beneath them.
    */
   public int size() {
      if (this.isFlat()) {
         return this.items.size();
      } else {
         Vector children = this.getChildren();
         return children.size();
      }
   }

   /**
    * Depth first in child sort order, appends the contacts of each flat descendant.
    */
   private void collectLeaves(Vector vector) {
      if (!this.isFlat()) {
         Enumeration enumeration = this.groups.elements();

         while(enumeration.hasMoreElements()) {
            RosterGroup child = (RosterGroup)enumeration.nextElement();
            child.collectLeaves(vector);
         }
      } else {
         this.items.collectInto(vector);
      }

   }

   /**
    * Called by strategies while a grouping is attached, so groups is not null. The child receives
    * the later strategies before joining the tree, and this is the one place that reports
    * onChanged(true).
    */
   final void addChild(RosterGroup child) {
      // the first grouping is the one that created this child
      for(int i = 1; i < this.groupings.size(); ++i) {
         child.addGrouping((GroupStrategy)this.groupings.elementAt(i));
      }

      this.groups.add(child);
      this.notifyChanged();
      if (!this.suppressed && this.listener != null) {
         this.listener.onChanged(true);
      }

   }

   /**
    * The first strategy creates the child set ordered by that strategy, lets it seed fixed
    * children, routes every contact through placeEntry and empties items. Later strategies are
    * recorded here and pushed into each existing child, so each leaf ends up grouped by all
    * strategies in order.
    */
   public final void addGrouping(GroupStrategy groupstrategy) {
      this.groupings.addElement(groupstrategy);
      Enumeration enumeration;
      if (this.grouping == null) {
         this.grouping = groupstrategy;
         this.groups = new RbTreeSet(groupstrategy);
         groupstrategy.onAttached(this);

         // Only this strategy is in groupings at this point, so children created here through
         // addChild receive no extra strategies.
         for(enumeration = this.items.elements(); enumeration.hasMoreElements(); groupstrategy.placeEntry((Contact)enumeration.nextElement(), this.groups, this)) {
         }

         // The contacts now live in the children. The modCount bump drops the cached flat list.
         this.items.clear();
         ++this.modCount;
      } else {
         enumeration = this.groups.elements();

         while(enumeration.hasMoreElements()) {
            ((RosterGroup)enumeration.nextElement()).addGrouping(groupstrategy);
         }
      }

   }

   public final void setOpen(boolean flag) {
      this.open = flag;
      this.notifyChanged();
   }

   public final boolean isOpen() {
      return this.open;
   }

   public boolean isFlat() {
      return this.grouping == null;
   }

   /**
    * Moves the contact: it is first removed from whichever group holds it, then stored here when
    * flat or handed to the strategy, which routes it into a child group's addContact.
    */
   public void addContact(Contact contact) {
      if (this.contactMap != null) {
         this.contactMap.put(contact, contact);
      }

      // Detaching first also covers re-adding to this same group, so activeCount does not count
      // the contact twice.
      if (contact.getItem() != null) {
         contact.getItem().removeInternal(contact);
      }

      if (this.isFlat()) {
         this.items.add(contact);
         ++this.modCount;
         contact.setGroup(this);
         // Selected contacts count toward activeCount, which countVisible and the row walks
         // subtract under the flag.
         if (contact.isSelected()) {
            ++this.activeCount;
         }

         this.notifyChanged();
      } else {
         this.grouping.placeEntry(contact, this.groups, this);
      }

      if (!this.suppressed && this.listener != null) {
         this.listener.onChanged(false);
      }

   }

   /**
    * Returns whether the contact was found, and notifies listeners only in that case.
    */
   public boolean removeContact(Contact contact) {
      if (this.contactMap != null) {
         this.contactMap.remove(contact);
      }

      boolean flag;
      if (flag = this.removeInternal(contact)) {
         if (!this.suppressed && this.listener != null) {
            this.listener.onChanged(false);
         }

         this.notifyChanged();
      }

      return flag;
   }

   /**
    * A null contact counts as removed. When flat, modCount is bumped even if the contact was
    * absent. When grouped, children are tried in order through their public removeContact, so each
    * level notifies its own listeners, stopping at the first that succeeds.
    */
   private boolean removeInternal(Contact contact) {
      if (contact == null) {
         return true;
      } else {
         boolean flag = false;
         Enumeration enumeration;
         if (this.isFlat()) {
            flag = this.items.remove(contact);
            ++this.modCount;
            if (flag) {
               contact.setGroup(null);
               contact.removeListener(this);
            }

            if (flag && contact.isSelected()) {
               --this.activeCount;
            }
         } else {
            for(enumeration = this.groups.elements(); enumeration.hasMoreElements() && !flag; flag = ((RosterGroup)enumeration.nextElement()).removeContact(contact)) {
            }
         }

         return flag;
      }
   }

   /**
    * With contactMap, builds a probe Contact from the buddy and the lowercased key, and relies on
    * Contact equality matching the stored entry. Otherwise it scans, comparing the owner by
    * identity and the key ignoring case, and recurses into children.
    */
   public final Contact findContact(String s, Buddy buddy) {
      Enumeration enumeration;
      if (this.contactMap != null) {
         Contact key = new Contact(buddy, s.toLowerCase());
         Object found = this.contactMap.get(key);
         return (Contact)found;
      } else if (this.isFlat()) {
         enumeration = this.items.elements();

         while(enumeration.hasMoreElements()) {
            Contact contact = (Contact)enumeration.nextElement();
            if (contact.getOwner() == buddy && contact.getKey().toLowerCase().equals(s.toLowerCase())) {
               return contact;
            }
         }

         return null;
      } else {
         enumeration = this.groups.elements();

         while(enumeration.hasMoreElements()) {
            Contact contact = ((RosterGroup)enumeration.nextElement()).findContact(s, buddy);
            if (contact != null) {
               return contact;
            }
         }

         return null;
      }
   }

   /**
    * Visible row of item below this group, or -1. If item is a direct member, rows are counted
    * across members in order, an open child taking itself plus its visible rows. Otherwise each
    * shown child takes a row and open ones are searched recursively, adding their full
    * countVisible on a miss. Example: children A (open, 3 rows) and B put A's entry at index 1 on
    * row 2, and B on row 4.
    */
   public int indexOf(ItemSource item, boolean flag) {
      if (item == null) {
         return 0;
      } else {
         int i = 0;
         boolean contained;
         if (this.isFlat()) {
            contained = this.items.contains(item);
         } else {
            contained = this.groups.contains(item);
         }

         if (!contained) {
            if (!this.isFlat()) {
               Enumeration enumeration = this.groups.elements();

               while(enumeration.hasMoreElements()) {
                  RosterGroup child = (RosterGroup)enumeration.nextElement();
                  if (flag && child.hidden) {
                     continue;
                  }

                  ++i;
                  if (child.open) {
                     int index = child.indexOf(item, flag);
                     if (index == -1) {
                        i += child.countVisible(flag);
                        continue;
                     }

                     return i + index;
                  }
               }

               return -1;
            } else {
               return -1;
            }
         } else {
            Enumeration enumeration;
            if (this.isFlat()) {
               enumeration = this.items.elements();
            } else {
               enumeration = this.groups.elements();
            }

            while(true) {
               while(enumeration.hasMoreElements()) {
                  ItemSource current = (ItemSource)enumeration.nextElement();
                  // For groups isSelected reports hidden, so the flag skips hidden children and
                  // selected contacts alike.
                  if (flag && current.isSelected()) {
                     continue;
                  }

                  if (current == item) {
                     return i;
                  }

                  if (current instanceof RosterGroup) {
                     RosterGroup child = (RosterGroup)current;
                     if (child.open) {
                        i += 1 + ((RosterGroup)current).countVisible(flag);
                        continue;
                     }
                  }

                  ++i;
               }

               return -1;
            }
         }
      }
   }

   /**
    * Picks the contact string that matches the comparator sorting items: the label for status
    * ordering, the nickname for block or recency ordering, and null otherwise.
    */
   public final String getSortName(Contact contact) {
      ObjectComparator comparator = this.items.getComparator();
      if (comparator instanceof ContactStatusComparator) {
         return contact.getLabel();
      } else {
         return !(comparator instanceof ContactBlockComparator) && !(comparator instanceof ContactRecencyComparator) ? null : contact.getNickname();
      }
   }

   public String toString() {
      return this.name;
   }

   public final Object getUserData() {
      return this.userData;
   }

   public final void setUserData(Object object) {
      this.userData = object;
   }

   /**
    * Groups ignore selection. Their isSelected reports hidden instead.
    */
   public final void setSelected(boolean flag) {
   }

   public void setRenderer(ItemRenderer itemrenderer) {
      this.changeListener = itemrenderer;
   }

   /**
    * Redraws through the renderer unless suppressed.
    */
   public final void notifyChanged() {
      if (!this.suppressed && this.changeListener != null) {
         this.changeListener.render(this);
      }

   }

   /**
    * Only a real change propagates. The parent adjusts its activeCount by one through
    * onNodeChanged, so repeating the same value cannot skew the count.
    */
   public final void setHidden(boolean flag) {
      if (this.hidden != flag) {
         this.hidden = flag;
         if (this.parent != null) {
            this.parent.onNodeChanged(this);
         }

         if (!this.suppressed && this.listener != null) {
            this.listener.onChanged(false);
         }

         this.notifyChanged();
      }

   }

   /**
    * Reports hidden, which is what parents' activeCount and the flag-skipping walks test.
    */
   public final boolean isSelected() {
      return this.hidden;
   }

   /**
    * Adds 1 if the node is now selected or hidden and subtracts 1 otherwise, so it must run
    * exactly once per actual flip.
    */
   public final void onNodeChanged(ItemSource node) {
      this.activeCount += node.isSelected() ? 1 : -1;
      this.notifyChanged();
      if (!this.suppressed && this.listener != null) {
         this.listener.onChanged(false);
      }

   }

   public final int getActiveCount() {
      return this.activeCount;
   }

   public final int getPriority() {
      return this.priority;
   }

   public final void setPriority(int priority) {
      this.priority = priority;
      this.notifyChanged();
   }

   /**
    * Rows below the header: own members (size), minus those in activeCount when flag is set, plus
    * the rows of each open child, with hidden open children excluded under the flag. Example:
    * children A (open, 2 rows, hidden) and B (closed) give 0 + (2 - 1) = 1 with the flag, and 2 +
    * 2 = 4 without it.
    */
   public int countVisible(boolean flag) {
      int i = 0;
      if (!this.isFlat()) {
         Enumeration enumeration = this.groups.elements();

         label33:
         while(true) {
            RosterGroup child;
            do {
               if (!enumeration.hasMoreElements()) {
                  break label33;
               }

               child = (RosterGroup)enumeration.nextElement();
            } while(!child.open);

            if (!flag || !child.hidden) {
               i += child.countVisible(flag);
            }
         }
      }

      return i + ((this.size() - (flag ? this.activeCount : 0)));
   }

   public final void setParent(RosterGroup parent) {
      this.parent = parent;
   }
}
