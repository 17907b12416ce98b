/*
 * Thread that registers the controller as a listener on the core, then asks the core to load its
 * current directory asynchronously.
 */
package com.ralnerex.messenger;

import unnamed.FileNode;

final class StateSaveThread extends Thread {

    private final MainController owner;

    StateSaveThread(MainController controller) {
        owner = controller;
    }

    public final void run() {
        MainController.getCore(owner).addListener(owner);
        FileNode file = MainController.getCore(owner).getCurrentDirectory();
        MainController.getCore(owner).loadDirectoryAsync(file);
    }
}
