/*
 * Keeps a lifestream of at most 25 GraphObjects in a RedBlackTreeSet ordered newest first. A
 * Hashtable by id lets an item with a known id replace the old one. The LifestreamManager created
 * here listens to the app's history and to this list, and its cached view is dropped whenever an
 * item is removed. Changes reach LifestreamListeners: per-item notices only after markReady,
 * refreshes at any time. getStatus sums up an empty list from the states of its sessions.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifestreamList {

    private final RedBlackTreeSet items;
    private final Hashtable itemsByKey;
    private final Vector listeners;
    private final LifestreamManager statusNotifier;
    private final com.ralnerex.messenger.AppController app;
    private boolean ready;

    public LifestreamList(com.ralnerex.messenger.AppController app) {
        super();
        this.app = app;
        listeners = new Vector(2);
        itemsByKey = new Hashtable();
        statusNotifier = new LifestreamManager(this, (byte) 0);
        items = new RedBlackTreeSet(new ItemDateComparator(this));
        app.getHistory().addListener(statusNotifier);
        this.addListener(statusNotifier);
    }

    /**
     * Returns 0 when items exist. Otherwise it starts at 1 and rises to the highest value among
     * sync-ready sessions: 2 if disabled, 3 if enabled with a status other than 2, 4 if enabled
     * with status 2. One disabled session plus one enabled with status 2 gives 4.
     */
    private int getStatus() {
        int result;
        if (isEmpty()) {
            result = 1;
            Vector sessions = app.getSessionList();
            for (int i = sessions.size() - 1; i >= 0; i--) {
                Buddy session = (Buddy) sessions.elementAt(i);
                if (session.isSyncReady()) {
                    if (!(session).isEnabled()) {
                        if (result < 2) {
                            result = 2;
                        }
                    } else if ((session).getStatus() != 2) {
                        if (result < 3) {
                            result = 3;
                        }
                    } else {
                        if (result < 4) {
                            result = 4;
                        }
                    }
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    private synchronized boolean isEmpty() {
         return items.isEmpty();
    }

    public final LifestreamManager getStatusNotifier() {
        return statusNotifier;
    }

    /**
     * Scans newest first, so the newest item whose owner equals the given owner is returned, or
     * null if none matches.
     */
    public final synchronized GraphObject findByKey(Contact owner) {
        GraphObject item = null;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            GraphObject current = (GraphObject) e.nextElement();
            if (owner.equals(current.getOwner())) {
                item = current;
                break;
            }
        }
        return item;
    }

    public final void addListener(LifestreamListener listener) {
        // Unlike FileBrowser, the same listener can be added twice and is then notified twice.
        listeners.addElement(listener);
    }

    public final void removeListener(LifestreamListener listener) {
        listeners.removeElement(listener);
    }

    public final void fireItemChanged(GraphObject changed) {
        // Notifications before markReady are dropped, not queued.
        if (!ready) {
            return;
        }
        // Holding the Vector's own lock keeps addListener and removeListener waiting until the
        // loop ends.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                LifestreamListener listener = (LifestreamListener) listeners.elementAt(i);
                listener.onChanged(changed);
            }
        }
    }

    /**
     * Unlike fireItemChanged, refreshes are sent whether or not the list is ready.
     */
    private void fireListChanged() {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                LifestreamListener listener = (LifestreamListener) listeners.elementAt(i);
                listener.onRefresh();
            }
        }
    }

    /**
     * Matches are collected first and removed afterwards. A refresh fires only if something was
     * removed. If the list is then empty and "lifestream_main" is the lifestream panel, the
     * notifier's getMainItem is called.
     */
    public final synchronized void removeAllFor(Buddy session) {
        // collect the items of the session
        Vector lifestreamItemsOfSession = new Vector();
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            GraphObject current = (GraphObject) e.nextElement();
            if (session.equals(current.getSession())) {
                lifestreamItemsOfSession.addElement(current);
            }
        }
        // remove the items of the session
        for (int i = 0; i < lifestreamItemsOfSession.size(); i++) {
            removeItem((GraphObject) lifestreamItemsOfSession.elementAt(i));
        }

        if (!lifestreamItemsOfSession.isEmpty()) {
            fireListChanged();
        }

        if (isEmpty() && app.getViewManager().isLifestreamPanel("lifestream_main")) {
            statusNotifier.getMainItem();
        }
    }

    /**
     * Removes the item from the tree, the id index and the notifier's view cache together, keeping
     * all three in step.
     */
    private synchronized void removeItem(GraphObject item) {
        if (item == null) {
            return;
        }
        items.remove(item);
        itemsByKey.remove(item.getId());
        statusNotifier.uncacheView(item.getId());
    }

    public final synchronized RedBlackTreeSet getItems() {
        return items;
    }

    private synchronized void insertItem(GraphObject item) {
        // firstStart is read before this insert, so it holds only when the index was empty.
        boolean firstStart = itemsByKey.isEmpty();
        GraphObject existing = (GraphObject) itemsByKey.get(item.getId());
        if (existing != null) {
            removeItem(existing);
        }
        items.add(item);
        itemsByKey.put(item.getId(), item);
        if (item.getOwner() != null) {
            item.getDate();
            Long.parseLong(
                    com.ralnerex.messenger.AppController.getInstance2().getCommunicator().getServerTime());
        }
        // keep at most 25 items, dropping the oldest item of the same session where possible
        if (items.size() > 25) {
            boolean removed = false;
            // With newest-first order, lastElement is the oldest item. The walk moves toward newer
            // items looking for another item of the new item's session. If the new item is itself
            // the oldest and its session matches, it is the one removed.
            GraphObject lastItem = (GraphObject) items.lastElement();
            if (lastItem != null && lastItem.getSession().equals(item.getSession())) {
                removeItem(lastItem);
                removed = true;
            } else if (lastItem != null) {
                GraphObject removableItem = lastItem;
                while (!removed) {
                    GraphObject currentItem = (GraphObject) items.predecessor(removableItem);
                    if (currentItem == null) {
                        break;
                    }
                    if (currentItem != item && currentItem.getSession().equals(item.getSession())) {
                        removeItem(currentItem);
                        removed = true;
                    } else {
                        removableItem = currentItem;
                    }
                }
                if (!removed) {
                    // no other item of this session was found
                    removeItem(lastItem);
                }
            }
        }
        // On the first insert into an empty index, the main panel's default attribute is set to
        // its EMPTY_LIFESTREAM_MESSAGE child and getMainItem is called.
        if (firstStart) {
            StyledPanel canvas = app.getViewManager().findMainItem("lifestream_main");
            canvas.setDefaultAttribute(canvas.findChildByName(
                    "EMPTY_LIFESTREAM_MESSAGE"));
            statusNotifier.getMainItem();
        }
    }

    /**
     * Inserts, then notifies listeners with the item, subject to the ready check.
     */
    public final void addItem(GraphObject item) {
        insertItem(item);
        fireItemChanged(item);
    }

    /**
     * Inserts every item and then sends a single notification with null instead of one per item.
     */
    public final void addAll(Vector withItems) {
        for (int i = 0; i < withItems.size(); i++) {
            insertItem((GraphObject) withItems.elementAt(i));
        }
        fireItemChanged(null);
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Nothing clears the flag once set.
     */
    public final void markReady() {
        ready = true;
    }

    /**
     * Static accessors giving package classes the private status and the app controller.
     */
    static int getStatusOf(LifestreamList thisx) {
        return thisx.getStatus();
    }
    
    static com.ralnerex.messenger.AppController getHost(LifestreamList thisx) {
        return thisx.app;
    }
}
