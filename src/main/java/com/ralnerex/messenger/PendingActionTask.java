/*
 * Under the application lock, runs any stored pending action and clears it afterwards, then
 * prepares the command and sets the username given at construction.
 */
package com.ralnerex.messenger;

final class PendingActionTask implements Runnable {

    private final String name;
    private final AppController appController;

    PendingActionTask(AppController appController, String name) {
        this.appController = appController;
        this.name = name;
    }

    public final void run() {
        synchronized (AppController.getLock()) {
            if (AppController.getPendingActionOf(appController) != null) {
                AppController.getPendingActionOf(appController).run();
                // The action is cleared only after it has run, so an exception thrown by it leaves
                // it stored.
                appController.setPendingAction(null);
            }
            appController.prepareCommand();
            appController.setUsername(name);
        }
    }
}
