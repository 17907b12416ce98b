/*
 * When the timer fires, drops the owning buddy's status to 0 if it is still 1 or 4, then clears
 * the owner's timer reference.
 */
package unnamed;

import java.util.TimerTask;

final class StatusResetTask extends TimerTask {
  private final StatusResetTimer owner;

  StatusResetTask(final StatusResetTimer owner) {
    this.owner = owner;
  }

  public final void run() {
    if (Buddy.statusOf(StatusResetTimer.getOwner(owner)) == 1
        || Buddy.statusOf(StatusResetTimer.getOwner(owner)) == 4) {
      StatusResetTimer.getOwner(owner).setStatus(0);
    }
    StatusResetTimer.setTimer(owner, null);
  }
}
