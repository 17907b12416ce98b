/*
 * Refreshes the app's session with the account the app currently holds.
 */
package com.ralnerex.messenger;

final class UserRefreshTask implements Runnable {

    UserRefreshTask(TaskQueue queue) {
    }

    public final void run() {
        final App owner = App.getInstance();
        owner.getSession().refresh(owner.getAccount());
    }
}
