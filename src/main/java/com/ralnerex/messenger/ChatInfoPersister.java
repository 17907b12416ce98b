/*
 * Runnable that holds the chat manager's monitor while it saves the recent-chat state into the
 * chat history store. It then writes the chats-info text derived from that store to the
 * "chats_info" settings file.
 */
package com.ralnerex.messenger;

final class ChatInfoPersister implements Runnable {

    private final ChatManager owner;

    ChatInfoPersister(ChatManager chatManager) {
        owner = chatManager;
    }

    public final void run() {
        synchronized (owner) {
            try {
                owner.getChatState().saveState(ChatHistory.getStore(ChatManager.getPersister(owner)));
                String chatsInfo = ContactXmlCodec.getChatsInfoKey(ChatHistory.getStore(ChatManager.getPersister(owner)));
                SettingsFiles.saveText(chatsInfo, "chats_info");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
