/*
 * Rebuilds the provider entries of a UI tree from TextStyle.elements() and then shows the
 * network-selection screen. It remembers which provider had focus and removes the old provider_
 * items. By showSetup it makes setup_ items and addnew_ items opposite in visibility. It adds one
 * focusable TextItem per provider and restores focus by item name.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.BaseAdView;
import unnamed.MenuState;
import unnamed.ScreenId;
import unnamed.TextItem;
import unnamed.UiComponent;

final class ProviderListUpdater implements Runnable {
    private final MessengerController owner;
    private final BaseAdView tree;
    private final MenuState mainProvider;
    private final boolean showSetup;

    ProviderListUpdater(MessengerController owner, MenuState mainProvider, BaseAdView tree, boolean showSetup) {
        this.owner = owner;
        this.mainProvider = mainProvider;
        this.tree = tree;
        this.showSetup = showSetup;
    }

    public final void run() {
        UiComponent curItem = null;
        String selectedName;
        // Focus is remembered by name only when the focused item carries a TextStyle payload;
        // otherwise the default provider's item name is used.
        if ((curItem = this.mainProvider.getFocusedItem()) != null && curItem.getPayload() instanceof TextStyle) {
            selectedName = this.mainProvider.getFocusedItem().getName();
        } else {
            selectedName = "provider_" + TextStyle.DEFAULT.toString();
        }

        Vector providers = new Vector();
        Enumeration children = this.tree.getChildren().elements();

        while (children.hasMoreElements()) {
            UiComponent item;
            if ((item = (UiComponent) children.nextElement()).getName().startsWith("provider_")) {
                providers.addElement(item);
            } else if (item.getName().startsWith("setup_")) {
                item.setVisible(this.showSetup);
            } else if (item.getName().startsWith("addnew_")) {
                item.setVisible(!this.showSetup);
            }
        }

        // The old items are removed after the enumeration has finished, so the children list is
        // not changed while it is being walked.
        for (int i = 0; i < providers.size(); ++i) {
            UiComponent dashboardItem = (UiComponent) providers.elementAt(i);
            this.tree.removeChild(dashboardItem);
        }

        TextItem newCurItem = null;
        Enumeration e = TextStyle.elements();

        while (e.hasMoreElements()) {
            TextStyle provider;
            String itemName = "provider_" + (provider = (TextStyle) e.nextElement()).toString();
            UiComponent dashboardItem = new TextItem(itemName, provider.getLabel(), this.owner);
            dashboardItem.setFocusable(true);
            dashboardItem.setAttribute(provider);
            this.tree.addChild(dashboardItem);
            // The first item added is the fallback, and a name match replaces it. With providers
            // A, B and C and the saved name provider_B, focus goes to B; with no match it stays on
            // A.
            if (newCurItem == null || selectedName != null && itemName.equals(selectedName)) {
                newCurItem = (TextItem) dashboardItem;
            }
        }

        if (newCurItem != null) {
            this.mainProvider.setFocusedItem(newCurItem);
        }

        MessengerController.screensOf(this.owner).show(ScreenId.SELECT_NETWORK, true);
    }
}
