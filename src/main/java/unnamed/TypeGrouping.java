/*
 * Grouping strategy that splits contacts into an online and an offline child group, keyed by the
 * Status stored as user data. onAttached creates both up front with the offline one hidden.
 * placeEntry treats any presence other than offline as online and recreates a missing group the
 * same way. compare puts online before offline and returns 0 for equal statuses.
 */
package unnamed;

import com.ralnerex.messenger.Status;
import java.util.Enumeration;

public final class TypeGrouping implements GroupStrategy {
   private final ObjectComparator comparator;

   public TypeGrouping(ObjectComparator comparator) {
      if (comparator == null) {
         throw new IllegalArgumentException();
      } else {
         this.comparator = comparator;
      }
   }

   /**
    * Both groups exist before any contact is placed, so an empty offline section still has its
    * group.
    */
   public final void onAttached(RosterGroup group) {
      Status status = Status.online;
      RosterGroup created;
      (created = new RosterGroup(status.getName(), this.comparator, group)).setPriority(1);
      created.setUserData(status);
      group.addChild(created);
      status = Status.offline;
      (created = new RosterGroup(status.getName(), this.comparator, group)).setPriority(1);
      created.setUserData(status);
      // The parent is already set, so hiding here bumps the group's activeCount before addChild
      // inserts the offline child.
      created.setHidden(true);
      group.addChild(created);
   }

   public final void placeEntry(Contact contact, RbTreeSet groups, RosterGroup parent) {
      // Every presence but offline maps to online, so only these two buckets ever exist.
      Status status = contact.getPresence() == Status.offline ? Status.offline : Status.online;
      Enumeration enumeration = groups.elements();

      while(enumeration.hasMoreElements()) {
         RosterGroup existing = (RosterGroup)enumeration.nextElement();
         Status groupStatus;
         // Statuses are matched by identity against the stored user data.
         if ((groupStatus = (Status)existing.getUserData()) == status) {
            existing.addContact(contact);
            return;
         }
      }

      RosterGroup created;
      (created = new RosterGroup(status.getName(), this.comparator, parent)).setPriority(1);
      created.setUserData(status);
      // A group recreated here follows the same rule as in onAttached: offline starts hidden.
      created.setHidden(status == Status.offline);
      parent.addChild(created);
      created.addContact(contact);
   }

   public final int compare(Object object, Object object1) {
      Status first = (Status)((RosterGroup)object).getUserData();
      Status second = (Status)((RosterGroup)object1).getUserData();
      if (first == Status.online && second == Status.offline) {
         return -1;
      } else {
         return first == second ? 0 : 1;
      }
   }
}
