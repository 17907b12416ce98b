/*
 * Captures a snapshot off the caller's thread. Only when the owner then has an image does it stop
 * capture, pass a type-94 event carrying the text and snapshot to the core's input handler while
 * holding the core lock, and clear the pending flag.
 */
package unnamed;

import com.ralnerex.messenger.MessengerCore;

/**
 * Background thread for sending snapshots.
 */
final class SendThread extends Thread {
    private final String text;
    private final CameraView owner;
    
    SendThread(CameraView owner, String text) {
        this.owner = owner;
        this.text = text;
    }
    
    public final void run() {
        owner.captureSnapshot(owner);
        if (owner.getImageOf(owner) != null) {
            owner.stopCapture();
            MessengerCore core = MessengerCore
                .getInstance2();
            synchronized (core.getLock()) {
                core.getInputHandler().handle(
                    new Event(owner, 94, text, owner
                        .getSnapshotImage()));
            }
            owner.setSnapshotPending(owner, false);
        }
    }
}
