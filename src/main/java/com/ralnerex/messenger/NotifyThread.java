package com.ralnerex.messenger;

import unnamed.PictureData;

final class NotifyThread extends Thread {

    private final PictureData listener;
    private final ChatCommandHandler owner;

    NotifyThread(ChatCommandHandler owner, PictureData listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public final void run() {
        ChatCommandHandler.getClient(owner).getConnectionManager().dispatch(listener);
    }
}
