/*
 * Background thread that has the communicator of the owner's login handler run its set-picture
 * send with the given value holder.
 */
package com.ralnerex.messenger;

import unnamed.ValueHolder;

final class NotifyThread extends Thread {

    private final ValueHolder listener;
    private final MainController owner;

    NotifyThread(MainController owner, ValueHolder listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public final void run() {
        MainController.getLoginHandler(owner).getCommunicator().sendSetPicture(listener);
    }
}
