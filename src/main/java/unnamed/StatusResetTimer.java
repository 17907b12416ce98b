package unnamed;

import java.util.Timer;

/**
 * A status reset Timer. When enabled, it resets the buddy's status to 0
 * after 20 seconds if the status is then still 1 or 4.
 */
final class StatusResetTimer {

  private Timer timer;
  private final Buddy owner;

  StatusResetTimer(final Buddy owner) {
    this.owner = owner;
  }

  /**
   * Any pending timer is cancelled first, so at most one reset is outstanding. Enabling again
   * restarts the full 20000 ms wait.
   */
  private synchronized void setEnabled(boolean value) {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (value) {
      timer = new Timer();
      timer.schedule(new StatusResetTask(this), (long)20000);
    }
  }

  static void enableTimer(final StatusResetTimer resetTimer, final boolean value) {
    resetTimer.setEnabled(value);
  }

  static Buddy getOwner(final StatusResetTimer resetTimer) {
    return resetTimer.owner;
  }

  /**
   * Called by the task once it has run, so a finished timer is not cancelled again.
   */
  static Timer setTimer(final StatusResetTimer resetTimer, final Timer timer) {
    resetTimer.timer = timer;
    return timer;
  }
}
