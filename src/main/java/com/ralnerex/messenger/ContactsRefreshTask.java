/*
 * Runnable that makes the controller's connection refresh contacts with the controller's current
 * login credentials.
 */
package com.ralnerex.messenger;

final class ContactsRefreshTask implements Runnable {

    ContactsRefreshTask(Session wrapping) {
    }

    public final void run() {
        AppController ca = AppController.getInstance();
        ca.getConnection().refreshContacts(
                ca.getCredentials());
    }
}
