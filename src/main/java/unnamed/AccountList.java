/*
 * Keeps a navigation menu in step with the controller's accounts. The constructor adds a fixed
 * add-account entry, and the AccountListener callbacks add or drop one menu item per account. Each
 * item is mapped to its Buddy in a table. The refresh and status callbacks search that table to
 * restyle the right item, and onEvent uses it to turn a click into a navigator event. Accounts
 * whose prefix names the facebook network get no item, so later lookups for them find nothing and
 * do nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import com.ralnerex.messenger.AccountListener;
import com.ralnerex.messenger.AccountStatusListener;
import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiTheme;

/**
 * Keeps track of the user's active sessions and creates the navigation menu
 * item for each session.
 */
public class AccountList implements UiEventListener, AccountListener, AccountStatusListener
{
    private final BaseAdView menu;
    private final MessengerController2 app;
    // Associates TextItems with Buddy items
    private final Hashtable sessionItems;

    // The currently selected session or chat
    private Buddy selected;

    /**
     * Creates the session list.
     * 
     * @param app The application controller.
     * @param menu The menu that holds the session items.
     */
    public AccountList(final MessengerController2 app, final BaseAdView menu)
    {
        this.menu = menu;
        this.app = app;

        app.addListener(this);
        sessionItems = new Hashtable();

        // navigation add
        final TextItem addItem = new TextItem("add_acc", "`iadd` "
                + UiTheme.getInstance().getTextOrKey((String) "%TXT_ADD_ACCOUNT%"),
                this);
        addItem.setColor(0x999999);
        addItem.setMode(7);
        addItem.setFocusColor(0xFFFFFF);
        addItem.setSelectable(true);
        addItem.setFillWidth(true);
        addItem.setStyle(BaseAdView.ITEM_STYLE);

        // The add entry is placed before any session item, so sessions are listed below it.
        menu.addItem(addItem);
        menu.layoutItems();
    }

    /**
     * Returns the currently selected chat.
     * 
     * @return A session.
     */
    public final Buddy getSelected()
    {
        return selected;
    }

    /**
     * Selects a chat.
     * 
     * @param account The session to select
     */
    public final void setSelected(final Buddy account)
    {
        this.selected = account;
    }

    public void addAccount(final Buddy account)
    {
        // Prefixes are compared case-insensitively with the facebook network name, and such
        // accounts are kept out of the menu.
        if (!Network.facebook.toString().toLowerCase().equals(account.getPrefix().toLowerCase()))
        {
            final TextItem sessionItem = new TextItem("session",
                    Network.buildAccountLabel(account), this, account.getProvider());
            sessionItem.setMode(7);
            sessionItem.setFocusColor(0xFFFFFF);

            sessionItem.setIcon(new ImageSprite("edit_acc", 1));
            sessionItem.setSelectable(true);
            sessionItem.setFillWidth(true);
            sessionItem.setStyle(BaseAdView.ITEM_STYLE);

            menu.addItem(sessionItem);
            // findItem, getAccount and onEvent all rely on this mapping to find the account again.
            sessionItems.put(sessionItem, account);
            // listens for changes in this Buddy
            account.addListener(this);
            menu.layoutItems();
        }
    }

    public void refreshAccount(final Buddy account)
    {
        // findItem returns null for accounts that have no item, such as facebook ones, so the
        // refresh then does nothing.
        final TextItem sessionItem = findItem(account);
        if (sessionItem != null)
        {
            sessionItem.setText(Network.buildAccountLabel(account));
        }
    }

    public void removeAccount(final Buddy account)
    {
        if (!Network.facebook.toString().toLowerCase().equals(account.getPrefix().toLowerCase()))
        {
            final TextItem item = findItem(account);
            if (item != null)
            {
                menu.removeItem(item);
                menu.layoutItems();
                // The size is taken before the entry is removed, so focus moves only when another
                // session remains. With two sessions the size is 2 and focus moves; with one it
                // stays.
                if (sessionItems.size() > 1)
                {
                    app.getUiController().focusNextPanel();
                }

                sessionItems.remove(item);
            }
            account.removeListener(this);
        }
    }

    /**
     * Scans every entry and matches the Buddy by reference rather than equals. Returns null when
     * the account has no item.
     */
    private TextItem findItem(final Buddy account)
    {
        final Enumeration keys = sessionItems.keys();
        while (keys.hasMoreElements())
        {
            final TextItem item = (TextItem) keys.nextElement();
            final Buddy value = (Buddy) sessionItems.get(item);
            if (value == account)
            {
                return item;
            }
        }
        return null;
    }

    public Buddy getActiveAccount()
    {
        final UiComponent focusedItem = app.getUiController().getFocusedPanel();
        if (focusedItem instanceof TextItem)
        {
            // Session items are looked up in the table. Any other focused TextItem is checked for
            // a Buddy attached as its data.
            if (focusedItem.toString().equals("session"))
            {
                return (Buddy) sessionItems.get(focusedItem);
            }
            else
            {
                final Object data = ((TextItem) focusedItem).getData();
                if (data instanceof Buddy)
                {
                    return (Buddy) data;
                }
            }
        }
        return null;
    }

    public void onEvent(final UiEvent event)
    {
        // Only type 1 events are handled, and the source is cast to one of this list's TextItems.
        if (event.getType() == 1)
        {
            final TextItem item = (TextItem) event.getSource();
            final Buddy iconID = (Buddy) sessionItems.get(item);
            // The add-account item has no session
            if (iconID == null)
            {
                // A click on the add-account entry dispatches event 53 with no payload.
                this.app.getNavigator()
                        .dispatch(
                                new UiEvent(app.getUiController(), UiEvent.EVENT_TYPE_53,
                                        null));
            }
            else if (iconID.getStatus() != 4)
            {
                // Accounts with status 4, which updateStatus shows as not connected, are not
                // opened; any other status dispatches event 1 carrying the Buddy.
                app.getNavigator().dispatch(
                        new UiEvent(app.getUiController(), UiEvent.EVENT_TYPE_1,
                                iconID));
            }
        }
    }

    public Buddy getAccount(final TextItem item)
    {
        return (Buddy) sessionItems.get(item);
    }

    public void updateStatus(final Buddy activeAccount)
    {
        final TextItem iconID = findItem(activeAccount);
        if (iconID != null)
        {
            final Network provider = activeAccount.getProvider();
            final String displayName = activeAccount.getDisplayName();

            // Status 0 and 3 show grey with the edit icon, 1 shows black with the spinner, 4 shows
            // grey with the not-connected icon, and anything else shows black with the edit icon.
            // The label is a backtick icon token built from the protocol key, with a _grey suffix
            // on grey rows, followed by the display name.
            switch (activeAccount.getStatus())
            {
                case 0:
                case 3:
                    iconID.setIcon(new ImageSprite("edit_acc", 1));
                    iconID.setColor(0x808080);
                    iconID.setText("`i" + provider.getProtocolKey() + "_grey` "
                            + displayName);
                    break;
                case 1:
                    iconID.setIcon(new ImageSprite("spinner_s", 7));
                    iconID.setColor(0x000000);
                    iconID.setText("`i" + provider.getProtocolKey() + "` "
                            + displayName);
                    break;
                case 4:
                    iconID.setIcon(new ImageSprite("notconnected", 2));
                    iconID.setColor(0x808080);
                    iconID.setText("`i" + provider.getProtocolKey() + "_grey` "
                            + displayName);
                    break;
                default:
                    iconID.setIcon(new ImageSprite("edit_acc", 1));
                    iconID.setColor(0x000000);
                    iconID.setText("`i" + provider.getProtocolKey() + "` "
                            + displayName);
                    break;
            }
        }
    }

    /**
     * Enumerates the Buddy values, not the items, in the table's unspecified order.
     */
    public Enumeration getAccounts()
    {
        return sessionItems.elements();
    }

}
