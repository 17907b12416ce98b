/*
 * Groups contacts under one roster group per owning Buddy, creating each group when it is first
 * needed. Groups are ordered by comparing their owners' providers.
 */
package unnamed;

import java.util.Enumeration;

public final class ContactGroupLoader implements GroupStrategy {
   private final ObjectComparator nodeComparator;
   
   public ContactGroupLoader(ObjectComparator comparator) {
      // A comparator is required, because every group it creates sorts its contacts with it.
      if(comparator == null) {
         throw new IllegalArgumentException();
      } else {
         this.nodeComparator = comparator;
      }
   }

   public final void onAttached(RosterGroup root) {
   }

   public final void placeEntry(Contact contact, RbTreeSet groups, RosterGroup root) {
      Buddy owner = contact.getOwner();
      Enumeration elements = groups.elements();
      while(elements.hasMoreElements()) {
         RosterGroup rosterGroup = (RosterGroup)elements.nextElement();
         Buddy buddy2 = (Buddy)rosterGroup.getUserData();
         // Owners are matched by reference, not by equals. If no group matches after the linear
         // scan, control falls through to create one.
         if(buddy2 == owner) {
            rosterGroup.addContact(contact);
            return;
         }
      }
      // No group exists for this owner yet, so create one
      RosterGroup group = new RosterGroup(owner.getDescription(), nodeComparator, root);
      group.setUserData(owner);
      // Priority 2 makes the label builder show an inactive/total count after the group name.
      group.setPriority(2);
      root.addChild(group);
      group.addContact(contact);
   }

   public final int compare(Object first, Object second) {
      Buddy firstOwner = (Buddy)((RosterGroup)first).getUserData();
      Buddy secondOwner = (Buddy)((RosterGroup)second).getUserData();
      // Each group's user data must hold a Buddy, as set in placeEntry.
      return firstOwner.getProvider().compareTo(secondOwner.getProvider());
   }
}
