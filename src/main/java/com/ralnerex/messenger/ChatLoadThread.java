/*
 * Background thread that downloads a language through the language loader and reports progress to
 * the loading panel of the language-install screen.
 */
package com.ralnerex.messenger;

import unnamed.LoadingPanel;
import unnamed.ScreenId;
import unnamed.StreamCallback;

final class ChatLoadThread extends Thread {

    private final LanguageLoader target;
    private final String name;
    private final MainController owner;

    ChatLoadThread(MainController controller, LanguageLoader languageLoader, String keyName) {
        owner = controller;
        target = languageLoader;
        name = keyName;
    }

    public final void run() {
        // The callback comes from that screen's content, so the content must be a LoadingPanel
        // when the thread runs.
        StreamCallback progress = ((LoadingPanel) MainController.getScreens(owner).getScreenState(ScreenId.LANG_INSTALL).getContent()).getProgress();
        try {
            target.downloadLanguage(owner, name, progress);
        } catch (OutOfMemoryError error) {
            MainController.getLoginHandler(owner).getCanvas().showOutOfMemoryAlert();
            return;
        }
        // Completion is reported as 100 only after the download returned normally.
        progress.onProgress(100);
    }
}
