/*
 * Performs a master-account login in sequence and calls waitWhilePaused before each step, so a
 * paused platform holds the sequence between steps. It makes sure a communicator exists, sets the
 * account, logs in, polls the queued work and then signals that login has finished.
 */
package com.ralnerex.messenger;

import unnamed.ServerConnection;

final class LoginTask2 implements Runnable {
  private final MasterAccount account;
  private final AppController owner;

  LoginTask2(AppController appController, MasterAccount masterAccount) {
    this.owner = appController;
    this.account = masterAccount;
  }

  public void run() {
    AppController.getPlatformInfoOf(owner).waitWhilePaused();
    owner.ensureCommunicator();
    AppController.getPlatformInfoOf(owner).waitWhilePaused();
    owner.setAccount(this.account);
    AppController.getPlatformInfoOf(owner).waitWhilePaused();
    // If either stored hash is missing it does a fresh login. If both are present it recovers the
    // session with the username, password and both hashes.
    if (this.account.getHash() == null || this.account.getClientHash() == null) {
      ServerConnection communicator = owner.getCommunicator();
      MasterAccount account = this.account;
      communicator.sendEaLogin(account);
    } else {
      ServerConnection communicator2 = owner.getCommunicator();
      String accountLoginString = this.account.getUsername();
      String sessionId = this.account.getPassword();
      String masterAccountSn = this.account.getHash();
      String masterAccountSessionKey = this.account.getClientHash();
      communicator2.recover(accountLoginString, sessionId, masterAccountSn, masterAccountSessionKey, "MASTER", true, false);
    }
    AppController.getPlatformInfoOf(owner).waitWhilePaused();
    owner.getCommunicator().pollQueued();
    AppController.getPlatformInfoOf(owner).waitWhilePaused();
    owner.onLoginFinished();
  }

}
