package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiToolkit;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Shows a post button followed by one feed item and one separator per post, and rebuilds that list
 * after feed changes, batching bursts of changes into a single rebuild.
 */
public final class LifestreamScreen extends StyledPanel implements LifestreamListener {

    /** The feed of status updates. */
    private final LifestreamList feed;

    /** Delays scheduled refreshes. */
    private DelayedTask refreshTimer;

    /** Number of unapplied modifications. */
    private volatile int pendingUpdates = 0;

    /** Where the user posts a new status or photo. */
    private final ToggleBar postButton;

    /** Number of times the items have been rebuilt. */
    private int busyCount;

    /** Guards the update counters and the rebuilding of the items. */
    private final byte[] lock = new byte[0];

    /**
     * Creates a new lifestream screen.
     *
     * @param id       resource ID of the panel
     * @param listener handles UI events
     */
    public LifestreamScreen(String id, UiEventListener listener) {
        super(id, listener, UiToolkit.getInstance());
        setStyle(1);
        setFilled(true);
        this.feed = AppController.getInstance2().getNotifier();
        // Registers with the feed so that later changes reach onChanged and onRefresh and schedule
        // a rebuild.
        feed.addListener(this);

        postButton = new ToggleBar(
                "post_lifestream_button",
                UiToolkit.getInstance().lookup("%TXT_STATUS%"),
                UiToolkit.getInstance().lookup("%TXT_PHOTO%"),
                AppController.getInstance2().getUiManager());
        postButton.setFocusable(true);
        postButton.setFontIndex(1);
        postButton.setTextColor(0x666666);
        postButton.setOverlay(0xFAFAFA, 0xD6D6D6);
        postButton.setHighlightColor(0xFFFFFF);
        addChild(postButton);

        // No spacing between the children.
        spacing = 0;
    }

    // Overrides LifestreamListener.onChanged.
    public final void onChanged(GraphObject post) {
        synchronized (lock) {
            // The counter is read by startRefreshTimer to decide whether to rebuild at once.
            pendingUpdates++;
        }
        scheduleRefresh();
    }

    // Overrides LifestreamListener.onRefresh.
    public final void onRefresh() {
        scheduleRefresh();
    }

    /** Recreates the list of items to reflect changes to the set of posts. */
    private void rebuildItems() {
        synchronized (lock) {
            busyCount++;
            // Clears the pending timer and counter before the posts are read, so a change during
            // the rebuild starts a new one-second window instead of being dropped.
            stopRefreshTimer();
            pendingUpdates = 0;

            // Keep a pointer to the focused post.
            GraphObject focused = null;
            UiComponent fi = AppController.getInstance2().
                             getViewManager().getFocused();
            if (fi != null && fi instanceof FeedItem) {
                focused = ((FeedItem)fi).getPost();
            }

            // Create a GUI component for each post.
            UiComponent focusedItem = null;
            // Items are cached by post ID, so unchanged posts keep their component and only new
            // posts get created and sized.
            Enumeration items = feed.getItems().elements();
            UiEventListener listener =
                    AppController.getInstance2().getUiManager();
            Vector components = new Vector();
            while (items.hasMoreElements()) {
                GraphObject post = (GraphObject) items.nextElement();
                FeedItem feedItem = feed.getStatusNotifier().getCachedView(
                        post.getId());
                if (feedItem == null) {
                    feedItem = feed.getStatusNotifier().createView(post,
                            listener,
                            true,
                            2);
                    feed.getStatusNotifier().cacheView(post.getId(), feedItem);
                    feedItem.setWidth(isScrollbarShown() ? viewWidth :
                                      viewWidth - 4);
                }

                // Keep track of where the focused post ended up, if it still
                // exists.
                if (post.equals(focused)) {
                    focusedItem = feedItem;
                }
                components.addElement(feedItem);
            }
            // The children are replaced while holding the application lock, so other code that
            // synchronizes on it sees either the old or the new list.
            synchronized (AppController.getLock()) {
                removeAllChildren();

                // The post button is always the first child, so the fallback below focuses it when
                // the focused post no longer exists.
                addChild(postButton);

                for (int i = 0; i < components.size(); i++) {
                    addChild((UiComponent) components.elementAt(i));
                    // Separator after each item.
                    addChild(new StripeBar("", listener));
                }

                layoutChildren();

                // If we haven't found the focused post yet, focus whichever
                // comes first.
                if (focusedItem == null && !getChildren().isEmpty()) {
                    focusedItem = (UiComponent)getChildren().firstElement();
                }
                AppController.getInstance2().getViewManager().
                        setFocusedItem(focusedItem);
            }
        }
    }

    /** Rebuilds the items immediately. */
    public final void refresh() {
        // Rebuilds synchronously on the caller's thread, bypassing the one-second delay.
        rebuildItems();
    }

    /** Schedules a rebuild of the items. */
    private void scheduleRefresh() {
        startRefreshTimer();
    }

    /** Starts the timer to schedule updates. */
    private synchronized void startRefreshTimer() {
        // Apply the changes a second from now, all at once.
        long time = AppController.currentTimeMillis() + 1000;
        // Each change pushes the deadline back to one second from now, so a burst collapses into
        // one rebuild a second after its last change. Before the first rebuild, more than 5
        // pending changes move the deadline to now. The task is created lazily and discarded by
        // stopRefreshTimer.
        if (refreshTimer == null) {
            refreshTimer = new DelayedTask(new Runnable() {
                public final void run() {
                    rebuildItems();
                }
            });
            refreshTimer.setTime(time);
            refreshTimer.start();
        } else if (busyCount == 0 && pendingUpdates > 5) {
            // Many changes before the first rebuild: apply them now.
            refreshTimer.setTime(AppController.currentTimeMillis());
        } else {
            refreshTimer.setTime(time);
        }
    }

    /** Stops the timer to schedule updates. */
    private synchronized void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }
}
