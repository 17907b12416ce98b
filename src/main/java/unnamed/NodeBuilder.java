/*
 * Sorts each changed contact into a group under the root, matching group names without regard to
 * case, and creates a type-2 group added to the root when none matches. compare orders groups by
 * lower-cased name.
 */
package unnamed;

import java.util.Enumeration;

public final class NodeBuilder implements ContactListener {
    private Comparator comparator;
    
    /**
     * Every group this builder creates receives the comparator, so null is rejected up front.
     */
    public NodeBuilder(Comparator comparator) {
        if (comparator == null)
            throw new IllegalArgumentException();
        this.comparator = comparator;
    }
    
    public final void notifyRemoved(GroupItem root) {
        // no-op
    }
    
    public final void notifyChanged(Contact theContact, SortedElementSet set,
        GroupItem root) {
        String contactGroup = theContact.getGroup().getName();
        Enumeration elements = set.elements();
        GroupItem item;
        String importance;
        while (elements.hasMoreElements()) {
            item = (GroupItem) elements.nextElement();
            // The first group in set order whose name matches takes the contact, so "Friends" and
            // "friends" share one group.
            if ((importance = (String) item.getName()).toLowerCase().equals(
                contactGroup.toLowerCase())) {
                // group exists
                item.addContact(theContact);
                return;
            }
        }
        // add new group
        item = new GroupItem(contactGroup, comparator, root);
        item.setName(contactGroup);
        item.setType(2);
        root.addChild(item);
        // add contact
        item.addContact(theContact);
    }
    
    // sort by name, ignoring case
    public final int compare(Object o, Object p) {
        String o1 = (String) ((GroupItem) o).getName();
        String p1 = (String) ((GroupItem) p).getName();
        return o1.toLowerCase().compareTo(p1.toLowerCase());
    }
}
