/*
 * Thread that installs a language through the loader. It reports progress to the bar of the
 * language-install screen and sets the bar to 100 once loading returns.
 */
package com.ralnerex.messenger;

import unnamed.ConnectionListener;
import unnamed.ScreenId;
import unnamed.StatusPanel;

final class LoadTask extends Thread {
    private final MessengerController owner;
    private final LanguageLoader loader;
    private final String key;

    LoadTask(MessengerController owner, LanguageLoader loader, String key) {
        this.owner = owner;
        this.loader = loader;
        this.key = key;
    }

    public final void run() {
        ConnectionListener listener = ((StatusPanel)MessengerController.screensOf(this.owner).findScreen(ScreenId.LANG_INSTALL).getComponent()).getProgressBar();

        try {
            this.loader.loadLanguage(this.owner, this.key, listener);
        } catch (OutOfMemoryError error) {
            // On OutOfMemoryError the canvas layout is reset and the final 100% progress update is
            // skipped.
            MessengerController.coreOf(this.owner).getCanvas().resetLayout();
            return;
        }

        listener.onProgress(100);
    }
}
