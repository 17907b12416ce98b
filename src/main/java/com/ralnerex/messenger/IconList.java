/*
 * Builds a titled selection list with one choice per account, showing each account's username. The
 * first entry is selected when at least one account is given.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.LabeledSelectionList;
import unnamed.UiEventListener;

public final class IconList extends LabeledSelectionList {

    public IconList(final String title, final String label, final UiEventListener listener, final Vector accounts) {

        super(title, label, listener);

        Account account = null;
        Enumeration enumeration = null;

        if (accounts != null && accounts.size() > 0) {
            enumeration = accounts.elements();
            while (enumeration.hasMoreElements()) {
                account = (Account) enumeration.nextElement();
                // The second argument is true only for the last account.
                addChoice(account, !enumeration.hasMoreElements());
            }
            setSelectedIndex(0);
        }
    }

    protected final String getLabel(final Object entry) {
        // Entries that are not Buddy instances, such as the accounts added here, get the fixed
        // icon tag.
        return (entry instanceof Buddy) ? ((Buddy) entry).getProvider().getIconTag() : "`iebuddy_icon`";
    }

    protected final String getValueText(final Object entry) {
        return ((Account) entry).getUsername();
    }
}
