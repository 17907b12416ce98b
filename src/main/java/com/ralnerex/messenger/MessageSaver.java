/*
 * Delivers each callback message to the contact's conversation tab, which is found by account and
 * login name and created when missing. Both timestamps are passed on to sendMessageDetailed.
 */
package com.ralnerex.messenger;

import unnamed.Contact;
import unnamed.TabItem;

final class MessageSaver implements MessageCallback {

  private final AppController owner;

  MessageSaver(AppController owner) {
    this.owner = owner;
  }

  public final void onMessage(Contact contact, Object obj, Object obj2,
      long receivedAt, long clientAt) {
    TabItem ti = owner.getViewManager().findConversation(contact.getAccount(), contact.getLoginName());
    if (ti == null) {
      ti = owner.getViewManager().addConversation(contact.getLoginName(), contact.getAccount(), contact.getNickname(), true);
    }
    owner.getViewManager().sendMessageDetailed(ti, obj, obj2, receivedAt, false, false, clientAt);
  }

}
