/*
 * Restarts the app's session by closing the current one, then opening it with the stored account.
 */
package com.ralnerex.messenger;

final class SessionTask implements Runnable {

    private final Account account;

    SessionTask(TaskQueue queue, Account account) {
        this.account = account;
    }

    public final void run() {
        App.getInstance().getSession().close();
        App.getInstance().getSession().open(account);
    }
}
