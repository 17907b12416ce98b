/*
 * Grouping strategy that files each contact under a child group named after its display name,
 * matched ignoring case, and creates that group on first use. Each child group stores the name as
 * user data, and compare sorts the groups by it, also ignoring case.
 */
package unnamed;

import java.util.Enumeration;

public final class NameGrouping implements GroupStrategy {
   private final ObjectComparator comparator;

   public NameGrouping(ObjectComparator comparator) {
      if (comparator == null) {
         throw new IllegalArgumentException();
      } else {
         this.comparator = comparator;
      }
   }

   public final void onAttached(RosterGroup group) {
   }

   public final void placeEntry(Contact contact, RbTreeSet groups, RosterGroup parent) {
      String s = contact.getListener().getName();
      Enumeration enumeration = groups.elements();

      // Linear scan: the first group whose name matches, ignoring case, takes the contact.
      while(enumeration.hasMoreElements()) {
         RosterGroup existing = (RosterGroup)enumeration.nextElement();
         String groupName = (String)existing.getUserData();
         if (groupName.toLowerCase().equals(s.toLowerCase())) {
            existing.addContact(contact);
            return;
         }
      }

      // With no match, addChild first copies the parent's later groupings onto the new group, so
      // the contact added next is routed through them.
      RosterGroup created;
      (created = new RosterGroup(s, this.comparator, parent)).setUserData(s);
      created.setPriority(2);
      parent.addChild(created);
      created.addContact(contact);
   }

   /**
    * Orders child groups by their stored name, ignoring case.
    */
   public final int compare(Object object, Object object1) {
      String s = (String)((RosterGroup)object).getUserData();
      String s3 = (String)((RosterGroup)object1).getUserData();
      return s.toLowerCase().compareTo(s3.toLowerCase());
   }
}
