/*
 * Signs in a secondary account. It sets the account on the login handler, appends the login
 * response and the next queued poll result to the shared results vector, then signals login
 * completion.
 */
package com.ralnerex.messenger;

import java.util.Vector;

final class LoginTask implements Runnable {

    private final MasterAccount account;
    private final Vector results;
    private final MainController owner;

    LoginTask(MainController controller, MasterAccount primaryAccount, Vector accumulator) {
        owner = controller;
        account = primaryAccount;
        results = accumulator;
    }

    /**
     * Same order as the master login: the account, the login request, the next request, then
     * onLoggedIn.
     */
    public final void run() {
        MainController.getLoginHandler(owner).setAccount(account);
        // Results are appended in call order, so the login response sits before the poll result in
        // the vector.
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().sendEaLogin(account));
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().pollQueued());
        MainController.getLoginHandler(owner).onLoggedIn();
    }
}
