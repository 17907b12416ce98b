package unnamed;

import com.ralnerex.messenger.MessengerController2;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Screen for displaying the lifestream/conversation list.
 */
public final class ConversationListScreen extends BaseAdView implements LifestreamListener {
    /** Reference to data store. */
    private final LifestreamList conversationStore;

    /** Added to screen for the 'post' button. */
    private final TabBar postButton;

    /** used to sync operations. */
    private final byte[] lock = new byte[0];

    /** The pending rebuild requests. */
    private volatile int pendingUpdates = 0;
    /** How many rebuilds have been performed so far. */
    private int rebuildDepth;
    /** Coalescing refresh, reparse... */
    private DelayedTask refreshTimer;

    /**
     * Instantiates a new lifestream screen.
     */
    public ConversationListScreen(final String name, final UiEventListener handler) {
        super(name, handler);
        setMode(1);
        setScrollable(true);

        conversationStore = MessengerController2.getInstance2().getProtocolClient();
        conversationStore.addListener(this);

        postButton = new TabBar("post_lifestream_button", super.app.getTextOrKey("%TXT_STATUS%"),
                                super.app.getTextOrKey("%TXT_PHOTO%"), MessengerController2.getInstance2().getNavigator());
        postButton.setFocusable(true);
        postButton.setFontIndex(1);
        postButton.setTextColor(0x666666);
        postButton.setGradient(0xFAFAFA, 0xD6D6D6);
        postButton.setBorderColor(0xFFFFFF);
        addChild(postButton);

        childSpacing = 0;
    }

    /**
     * Update detail.
     *
     * @param fi the updated feed item
     */
    @Override
    public void updateDetail(final FeedItem fi) {
        synchronized (lock) {
            pendingUpdates++;
        }
        scheduleRebuild();
    }

    @Override
    public void onReset() {
        synchronized (lock) {
            scheduleRebuild();
        }
    }

    /**
     * Update list item widgets.
     */
    private void rebuildList() {
        synchronized (lock) {
            rebuildDepth++;

            // Save focused widget
            FeedItem focusedItem = null;
            final UiComponent focusedScreen = MessengerController2.getInstance2().getUiController().getFocusedPanel();
            if (focusedScreen != null && focusedScreen instanceof FeedEntry) {
                focusedItem = ((FeedEntry) focusedScreen).getFeedItem();
            }

            UiComponent newFocus = null;
            final Vector listStore = conversationStore.getItems();
            final Enumeration e = listStore.elements();

            final UiEventListener messengerController = MessengerController2.getInstance2().getNavigator();
            final Vector availableScreens = new Vector();

            // Scan model, create widgets out of data objects
            while (e.hasMoreElements()) {
                final FeedItem fi = (FeedItem) e.nextElement();

                FeedEntry w = null;
                final FeedEntry cached = conversationStore.getRefresher().get(fi.getPostId());
                if (cached != null) {
                    w = cached;
                } else {
                    w = conversationStore.getRefresher().create(fi, messengerController, true, 2);
                    conversationStore.getRefresher().put(fi.getPostId(), w);

                    w.setWidth((isWideScreen()) ? innerWidth : innerWidth - 4);
                }

                if (fi.equals(focusedItem)) {
                    // Resolve old item while we're scanning
                    newFocus = w;
                }

                availableScreens.addElement(w);
            }

            synchronized (MessengerController2.getLock()) {
                removeAllChildren();

                addChild(postButton);

                for (int i = 0; i < availableScreens.size(); i++) {
                    addChild((UiComponent) availableScreens.elementAt(i));
                    addChild(new StripedBackground("", messengerController));
                }
                layoutChildren();

                // Focus first element if previously selected item is
                // no longer in the model
                if ((newFocus == null) && !getChildren().isEmpty()) {
                    newFocus = (UiComponent)getChildren().firstElement();
                }

                MessengerController2.getInstance2().getUiController().focusPanel(newFocus);
            }

            // clear scheduled updates
            cancelScheduledRebuild();
            pendingUpdates = 0;
        }
    }

    /**
     * Refresh list.
     */
    public void refresh() {
        rebuildList();
    }

    /**
     * Schedule rebuild.
     */
    private synchronized void scheduleRebuild() {
        final long when = MessengerController2.currentTimeMillis() + 1000L;

        if (refreshTimer == null) {
            // no task - create one
            refreshTimer = new DelayedTask(new RebuildTask(this));
            refreshTimer.setWakeTime(when);
            refreshTimer.start();

            return;
        }

        // the timer is running - adjust wake time
        // before the first rebuild, more than 5 pending items
        // wake the task immediately

        // or postpone wake time
        if (rebuildDepth == 0 && pendingUpdates > 5) {
            refreshTimer.setWakeTime(MessengerController2.currentTimeMillis());
        } else {
            refreshTimer.setWakeTime(when);
        }
    }

    /**
     * Cancel scheduled rebuild.
     */
    private synchronized void cancelScheduledRebuild() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Rebuilds the list of the given screen.
     *
     * @param screen The screen to rebuild.
     */
    static void rebuild(final ConversationListScreen screen) {
        screen.rebuildList();
    }
}
