/*
 * Shows a selector panel of Credentials items, each with an icon key and the username as its
 * subtitle, and selects the first item when the list is not empty.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Buddy;
import unnamed.ObjectSelectorPanel;
import unnamed.UiEventListener;

public final class IconChoiceList extends ObjectSelectorPanel {

    public IconChoiceList(String title, String okButton,
            UiEventListener listener, Vector items) {
        super(title, okButton, listener);
        if (items != null && items.size() > 0) {
            Credentials item;
            // The loop's update clause adds each item after the body has cast it; for the final
            // element hasMoreElements is already false, so true is passed.
            for (Enumeration e = items.elements(); e.hasMoreElements(); addObject(item, !e.hasMoreElements())) {
                item = (Credentials) e.nextElement();
            }

            setSelectedIndex(0);
        }
    }

    @Override
    protected final String toDisplayText(Object item) {
        // Buddies show their provider's icon key; every other item shows the fixed ralneRex icon.
        if (item instanceof Buddy) {
            return ((Buddy) item).getProvider().getTag();
        }
        return "`iebuddy_icon`";
    }

    @Override
    protected final String toSubtitle(Object item) {
        // Every item is cast to Credentials, so any other item type fails here.
        Credentials i = (Credentials) item;
        return i.getUsername();
    }
}
