package unnamed;

import com.ralnerex.messenger.MessengerController2;

/**
 * Builds the Options menu on slot 0 and Back on slot 2, adding a Like or Unlike entry when the
 * feed has a current entry.
 */
final class OptionsSoftKeys extends SoftKeyHandler {
    private final MainScreen screen;

    OptionsSoftKeys(MainScreen screen, MainScreen parentMidlet) {
        super(parentMidlet);
        this.screen = screen;
    }

    public final void showSoftKeys() {
        int index = 0;
        FeedEntry feedEntry = MessengerController2.getInstance2().getProtocolClient().getFeed().getEntry();
        // The array has four entries with a feed entry (like, back, about, exit) and three without
        // (back, about, exit).
        UiEvent[] commands = new UiEvent[(feedEntry == null ? 3 : 4)];
        if (feedEntry != null) {
            FeedItem feed = feedEntry.getItem();
            String label = this.screen.app.getTextOrKey(feed.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
            // Moves the next free index to 1 only when the like entry took slot 0; without it
            // index stays 0, so Back, About and Exit land at 0, 1 and 2.
            index = 0 + 1;
            commands[0] = new UiEvent(this.screen, feed.isLiked() ? UiEvent.UNLIKE : UiEvent.LIKE, label);
        }
        int index2 = index + 1;
        commands[index] = new UiEvent(this.screen, UiEvent.EVENT_TYPE_102, this.screen.app.getTextOrKey("%TXT_BACK%"));
        int index3 = index2 + 1;
        commands[index2] = new UiEvent(this.screen, UiEvent.EVENT_TYPE_38, this.screen.app.getTextOrKey("%TXT_ABOUT%"));
        commands[index3] = new UiEvent(this.screen, UiEvent.EXIT, this.screen.app.getTextOrKey("%TXT_EXIT%"));
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(0, this.screen.app.getTextOrKey("%TXT_OPTIONS%"), -1, commands);
        MainScreen.getSoftKeyBar(this.screen).setSoftKey(2, this.screen.app.getTextOrKey("%TXT_BACK%"), UiEvent.EVENT_TYPE_94, null);
        updateMiddleKey();
    }
}
