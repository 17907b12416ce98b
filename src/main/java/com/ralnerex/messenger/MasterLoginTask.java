/*
 * Signs in the master account through a recovery request built from the stored username, password,
 * hashes and a "MASTER" mode. It appends that response and the next queued result to the shared
 * vector, then signals login completion.
 */
package com.ralnerex.messenger;

import java.util.Vector;

final class MasterLoginTask implements Runnable {

    private final MasterAccount account;
    private final Vector results;
    private final MainController owner;

    MasterLoginTask(MainController controller, MasterAccount masterAccount, Vector accumulator) {
        owner = controller;
        account = masterAccount;
        results = accumulator;
    }

    public final void run() {
        MainController.getLoginHandler(owner).setAccount(account);
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().recover(account.getUsername(), account.getPassword(), account.getHash(), account.getClientHash(), "MASTER", true, false));
        // Appended after the recovery response, giving the same two-element order as the secondary
        // login.
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().pollQueued());
        MainController.getLoginHandler(owner).onLoggedIn();
    }
}
