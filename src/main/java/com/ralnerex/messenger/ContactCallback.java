/*
 * Callback that receives the Buddy for a contact that was added.
 */
package com.ralnerex.messenger;

public interface ContactCallback {
    public void onContactAdded(unnamed.Buddy contact);
}
