package com.ralnerex.messenger;

final class LoginTask2 implements Runnable {
  private final MasterAccount account;
  private final AppController owner;

  LoginTask2(AppController appController, MasterAccount masterAccount) {
    this.owner = appController;
    this.account = masterAccount;
  }

  /**
   * Steps run in a fixed order: prepare, set account, log in, connect, finish. A checkpoint is
   * recorded between each step.
   */
  public void run() {
    AppController.getPlatformInfoOf(owner).checkpoint();
    owner.prepareLogin();
    AppController.getPlatformInfoOf(owner).checkpoint();
    owner.setMasterAccount(this.account);
    AppController.getPlatformInfoOf(owner).checkpoint();
    // Without both a stored screen name and a session key, a full login runs. Otherwise the stored
    // session is reused as "MASTER".
    if (this.account.getMasterScreenName() == null || this.account.getMasterSessionKey() == null) {
      Communicator communicator = owner.getCommunicator();
      MasterAccount account = this.account;
      communicator.login(account);
    } else {
      Communicator communicator2 = owner.getCommunicator();
      String accountLoginString = this.account.getLoginName();
      String sessionId = this.account.getSessionId();
      String masterAccountSn = this.account.getMasterScreenName();
      String masterAccountSessionKey = this.account.getMasterSessionKey();
      communicator2.loginWithSession(accountLoginString, sessionId, masterAccountSn, masterAccountSessionKey, "MASTER", true, false);
    }
    AppController.getPlatformInfoOf(owner).checkpoint();
    owner.getCommunicator().connect();
    AppController.getPlatformInfoOf(owner).checkpoint();
    owner.onLoginFinished();
  }

}
