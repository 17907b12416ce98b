/*
 * Rebuilds the network selection list and shows its screen. It remembers the selected page's name,
 * removes every child whose name starts with "provider_", and toggles the "setup_" and "addnew_"
 * children by the showSetup flag. It then inserts one focusable item per enabled network before
 * the last two children. Finally it reselects the item matching the remembered name, falling back
 * to the first one inserted.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.AppView;
import unnamed.ScreenId;
import unnamed.StyledPanel;
import unnamed.TextItem2;
import unnamed.UiComponent;

final class ProviderListRefresher implements Runnable {

    private final AppView panel;
    private final StyledPanel list;
    private final boolean showSetup;
    private final MainController owner;

    ProviderListRefresher(MainController controller, AppView appPanel, StyledPanel viewList, boolean showSetupOption) {
        owner = controller;
        panel = appPanel;
        list = viewList;
        showSetup = showSetupOption;
    }

    public final void run() {
        UiComponent selected = panel.getCurrentPage();
        // With no selection, or one that does not carry a network, the FACEBOOK_CONNECT network's
        // page becomes the preferred name.
        String name = (selected == null || !(selected.getPayload() instanceof Network)) ? "provider_" + Network.FACEBOOK_CONNECT.toString() : panel.getCurrentPage().getName();
        // Provider pages are collected first and removed afterwards, because removing children of
        // a Vector while enumerating it would skip elements.
        Vector pages = new Vector();
        Enumeration allPages = list.getChildren().elements();
        while (allPages.hasMoreElements()) {
            UiComponent child = (UiComponent) allPages.nextElement();
            if (child.getName().startsWith("provider_")) {
                pages.addElement(child);
            } else if (child.getName().startsWith("setup_")) {
                child.setVisible(showSetup);
            } else if (child.getName().startsWith("addnew_")) {
                child.setVisible(!showSetup);
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            UiComponent child = (UiComponent) pages.elementAt(i);
            list.removeChild(child);
        }
        TextItem2 match = null;
        Enumeration networks = Network.elements();
        while (networks.hasMoreElements()) {
            Network provider = (Network) networks.nextElement();
            if (provider.isDisabled()) {
                continue;
            }
            String panelName = "provider_" + provider.toString();
            TextItem2 component = new TextItem2(panelName, provider.getLabel(), owner, MainController.getScreenId(owner));
            component.setFocusable(true);
            component.setDefaultAttribute(provider);

            // Inserting at size minus two keeps the last two children at the end. With three
            // existing children the new items land at index 1, then 2, and so on, in network
            // order.
            list.insertChild(component, list.getChildren().size() - 2);
            // The first enabled network is taken until an item whose name equals the remembered
            // one replaces it.
            if (match == null || (name != null && panelName.equals(name))) {
                match = component;
            }
        }
        if (match != null) {
            panel.setCurrentPage(match);
        }
        MainController.getScreens(owner).showScreen(ScreenId.SELECT_NETWORK, true);
    }
}
