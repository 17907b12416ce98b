/*
 * Runnable that adds a session entry to the controller's core. In single-session mode it first
 * resets the session handler, then makes the entry the current item and queues a handler-created
 * entry as pending.
 */
package com.ralnerex.messenger;

final class AddEntryTask implements Runnable {
    private final MessengerController owner;
    private final Session entry;

    AddEntryTask(MessengerController owner, Session entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public final void run() {
        if (MessengerController.coreOf(this.owner).getSettings().isSingleSessionMode()) {
            MessengerController.coreOf(this.owner).getSessionHandler().reset();
        }

        // The cast needs the entry to be an Account at runtime; otherwise a ClassCastException is
        // thrown before anything is queued.
        MessengerController.coreOf(this.owner).setCurrentItem((Account) this.entry);
        MessengerController.coreOf(this.owner).getPendingSessions().addElement(MessengerController.coreOf(this.owner).getSessionHandler().createEntry(this.entry));
    }
}
