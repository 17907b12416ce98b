/*
 * Listener told, with the Buddy, when a contact goes online or offline.
 */
package com.ralnerex.messenger;

public interface ContactStatusListener {
    void onContactOnline(unnamed.Buddy contact);
    void onContactOffline(unnamed.Buddy contact);
}
