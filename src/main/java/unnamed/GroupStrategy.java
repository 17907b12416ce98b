/*
 * Orders child groups and decides which child group each contact is placed into.
 */
package unnamed;

public interface GroupStrategy extends ObjectComparator {
   void onAttached(RosterGroup group);

   void placeEntry(Contact contact, RbTreeSet groups, RosterGroup parent);
}
