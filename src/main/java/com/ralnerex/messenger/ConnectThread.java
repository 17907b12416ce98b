package com.ralnerex.messenger;

import unnamed.Contact;
import unnamed.PictureData;
import unnamed.ProgressBar;

final class ConnectThread extends Thread {

    private final Contact request;
    private final ProgressBar result;
    private final PictureData listener;
    private final ChatCommandHandler owner;

    ConnectThread(ChatCommandHandler owner, Contact request, PictureData listener, ProgressBar result) {
        this.owner = owner;
        this.request = request;
        this.listener = listener;
        this.result = result;
    }

    public final void run() {
        ChatCommandHandler.getClient(owner).setCurrentItem(request);
        ChatCommandHandler.getClient(owner).getConnectionManager().connect(listener, request, result);
    }
}
