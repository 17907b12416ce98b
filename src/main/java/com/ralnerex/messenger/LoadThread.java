package com.ralnerex.messenger;

import unnamed.AppCore;
import unnamed.ProgressBar;
import unnamed.ProgressDialog;

/**
 * Language downloading thread.
 */
final class LoadThread extends Thread {

    /**
     * Language downloader
     */
    private final LanguageDownloader loader;
    /**
     * Language name
     */
    private final String name;
    /**
     * Chat Command Handler
     */
    private final ChatCommandHandler owner;

    /**
     * Constructor
     * @param owner call Back
     * @param loader language downloader
     * @param name language name
     */
    LoadThread(ChatCommandHandler owner, LanguageDownloader loader, String name) {
        this.owner = owner;
        this.loader = loader;
        this.name = name;
    }

    /**
     * Thread process.
     * @see java.lang.Thread#run()
     */
    public final void run() {
        ProgressDialog pb;
        pb = (ProgressDialog) ChatCommandHandler.getMainScreen(this.owner).getScreen(8).getRoot();
        ProgressBar progress = pb.getProgressBar2();
        try{
            loader.downloadLanguage(owner, name, progress);
        }catch(OutOfMemoryError e){
            AppCore appCanvas = ChatCommandHandler.getClient(owner).getAppCanvas();
            appCanvas.handleOutOfMemory();
            return;            
        }
        progress.setProgress(100);
    }
}
