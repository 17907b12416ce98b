/*
 * Builds the options screen's soft keys: slot 0 opens a menu of events built from the current
 * status feed item and from whether the screen can minimize, and slots 2 and 3 close the options.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

final class OptionsMenu extends SoftKeyManager {
    private final MainScreen screen;

    OptionsMenu(MainScreen screen, MainScreen parentForm) {
        super(parentForm);
        this.screen = screen;
    }

    public final void applyParams() {
        boolean canMinimize = MainScreen.canMinimizeOf(this.screen);
        // The notifier's current item decides whether a like or unlike entry leads the menu; with
        // no item the menu starts at Back.
        FeedItem feed = AppController.getInstance().getNotifier().getStatusNotifier().getItem();
        // Back, about and logout are always present; like/unlike and minimize are optional.
        int count = feed == null ? (canMinimize ? 4 : 3) : (canMinimize ? 5 : 4);
        int index = 0;
        UiEvent[] params = new UiEvent[count];
        // The entry follows the post's current state: a liked post offers unlike, otherwise like.
        if (feed != null) {
            GraphObject post = feed.getPost();
            String title = this.screen.localizer.lookup(post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
            params[index++] = new UiEvent(this.screen, post.isLiked() ? UiEvent.UNLIKE : UiEvent.LIKE, title);
        }

        params[index++] = new UiEvent(this.screen, UiEvent.MENU_BACK, this.screen.localizer.lookup("%TXT_BACK%"));
        params[index++] = new UiEvent(this.screen, UiEvent.ABOUT, this.screen.localizer.lookup("%TXT_ABOUT%"));
        params[index++] = new UiEvent(this.screen, UiEvent.LOGOUT, this.screen.localizer.lookup("%TXT_LOGOUT%"));
        if (canMinimize) {
            // index is not incremented here because this is the last slot; with a feed item and
            // minimize, count is 5 and this entry lands at index 4.
            params[index] = new UiEvent(this.screen, UiEvent.MINIMIZE, this.screen.localizer.lookup("%TXT_MINIMIZE%"));
        }

        // Slot 0 gets the event array as its menu; its own event code is -1.
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(0, this.screen.localizer.lookup("%TXT_OPTIONS%"), -1, params);
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(2, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_OPTIONS, null);
        MainScreen.getSoftKeysOf(this.screen).setSoftKey(3, this.screen.localizer.lookup("%TXT_BACK%"), UiEvent.CLOSE_OPTIONS, null);
        this.updateSoftKeys();
    }
}
