/*
 * Receives a message for a contact, with its sender and two timestamps.
 */
package com.ralnerex.messenger;

import unnamed.Contact;

public interface MessageCallback {
  public void onMessage(Contact contact, Object message, Object sender, long receivedAt, long sentAt);
}
