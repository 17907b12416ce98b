/*
 * Runnable that reads the current credentials from the app singleton and passes them to the
 * messenger service's account update.
 */
package com.ralnerex.messenger;

final class AccountUpdater implements Runnable {
	AccountUpdater(MessengerService messengerService) {
	}

	public final void run() {
		// update the account
		MessengerApp app = MessengerApp.getInstance();
		MessengerService messengerService = app.getMessengerService();
		
		Credentials currentCred = app.getCredentials();
		messengerService.updateAccount(currentCred);
	}
}
