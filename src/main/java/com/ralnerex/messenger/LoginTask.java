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
     * Same order as the master login; pending items are sent only when the setting allows, and
     * always before onLoggedIn.
     */
    public final void run() {
        MainController.getLoginHandler(owner).setAccount(account);
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().createAccountLogin(account));
        results.addElement(MainController.getLoginHandler(owner).getCommunicator().nextRequest());
        if (MainController.getLoginHandler(owner).getSettings().isSendPendingEnabled()) {
            MainController.getLoginHandler(owner).getCommunicator().sendPending();
        }
        MainController.getLoginHandler(owner).onLoggedIn();
    }
}
