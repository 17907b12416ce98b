/*
 * Timer task that ends a sign-in still showing the network spinner. If the login timer is set and
 * that screen is current, it aborts the sign-in and adds a timeout warning dialog.
 */
package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.MessageDialog;
import unnamed.ScreenId;

final class SignInTimeoutTask extends TimerTask {

    private final MainController owner;

    SignInTimeoutTask(MainController controller) {
        owner = controller;
    }

    public final void run() {
        if (MainController.getLoginHandler(owner).getTimer() != null && MainController.getScreens(owner).getCurrentScreen() == ScreenId.LOGIN_NETWORK_SPINNER) {
            MainController.abortSignIn(owner);
            String title = owner.strings.lookup("%TXT_TIMEOUT%");
            String message = owner.strings.lookup("%TXT_SIGNIN_TIMEOUT%");
            MessageDialog alert = new MessageDialog("sigin_timeout", title, message, "warning", 0, owner, null);
            MainController.getSettings(owner).addItem(alert);
        }
        // The timer is cancelled whether or not the sign-in was aborted.
        MainController.getLoginHandler(owner).cancelTimer();
    }
}
