/*
 * Groups contacts under one child GroupItem per account inside a parent GroupItem. notifyChanged
 * looks for an existing child whose data is the contact's account and creates a new type 2 child
 * when none matches. compare orders these children by their accounts' providers. The comparator
 * passed to the constructor is handed to every child it creates and must not be null.
 */
package unnamed;

import java.util.Enumeration;

public final class RouteHandler implements ContactListener {
    private Comparator cache;

    public RouteHandler(Comparator cache) {
        if (cache == null) {
            throw new IllegalArgumentException();
        }
        this.cache = cache;
    }

    public final void notifyRemoved(GroupItem contact) {
    }

    public final void notifyChanged(Contact contact, SortedElementSet elements, GroupItem groupItem) {
        Account account = contact.getSession();
        Enumeration e = elements.elements();
        // This is a linear scan; the first child holding the same Account instance, compared by
        // reference, receives the contact and ends the call.
        while (e.hasMoreElements()) {
            GroupItem contactView = (GroupItem) e.nextElement();
            Account c = (Account) contactView.getData();
            if (c == account) {
                contactView.addContact(contact);
                return;
            }
        }
        // The new child's data is set to the account before it is added, so later calls and
        // compare can find the account on it.
        GroupItem contactView = new GroupItem(account.describe(), cache, groupItem);
        contactView.setData(account);
        contactView.setType(2);
        groupItem.addChild(contactView);
        contactView.addContact(contact);
    }

    /**
     * Both arguments must be GroupItems whose data is an Account; anything else fails with a
     * ClassCastException.
     */
    public final int compare(Object contactView1, Object contactView2) {
        Account acc1 = (Account) ((GroupItem) contactView1).getData();
        Account acc2 = (Account) ((GroupItem) contactView2).getData();
        return acc1.getProvider().compareTo(acc2.getProvider());
    }
}
