/*
 * Background thread that sends a file to a contact through the communicator of the owner's login
 * handler.
 */
package com.ralnerex.messenger;

import unnamed.Contact;
import unnamed.ValueHolder;
import unnamed.StreamCallback;

final class ConnectThread extends Thread {

    private final Contact request;
    private final StreamCallback result;
    private final ValueHolder listener;
    private final MainController owner;

    ConnectThread(MainController owner, Contact request, ValueHolder listener, StreamCallback result) {
        this.owner = owner;
        this.request = request;
        this.listener = listener;
        this.result = result;
    }

    public final void run() {
        // Sets the contact as the handler's current item first, so that step is done before the
        // send on the next line starts.
        MainController.getLoginHandler(owner).setCurrentItem(request);
        MainController.getLoginHandler(owner).getCommunicator().sendFile(listener, request, result);
    }
}
