/*
 * Thread that registers the controller as a FileExplorer listener and then starts an asynchronous
 * load of the current folder, so the listener is attached before loading begins.
 */
package com.ralnerex.messenger;

import unnamed.FileExplorer;
import unnamed.FileNode;

final class TaskRunner extends Thread {
    private final MessengerController task;

    TaskRunner(MessengerController task) {
        this.task = task;
    }

    public final void run() {
        FileExplorer.getInstance().addListener(task);
        FileNode folder = FileExplorer.getInstance().getCurrentFolder();
        FileExplorer.getInstance().loadFolderAsync(folder);
    }
}
