/*
 * Background thread that takes one snapshot from a CallsForm off the UI thread. It rechecks that
 * the player is started and that no snapshot is held, then takes the snapshot. If an image
 * results, it stops capture and posts an event with the view key and the scaled image under the
 * controller lock.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController2;

import javax.microedition.media.Player;

final class SnapshotThread extends Thread {

    private final String viewKey;
    private final CallsForm camera;

    SnapshotThread(final CallsForm view, final String key) {
        this.camera = view;
        this.viewKey = key;
    }

    public final void run() {
        try {
            if (CallsForm.playerOf(this.camera) != null
                    && CallsForm.playerOf(this.camera).getState() == Player.STARTED
                    && CallsForm.snapshotDataOf(this.camera) == null) {
                CallsForm.takeSnapshot(this.camera);

                // With no image the capture keeps running, and the finally block still clears the
                // capturing flag so another request can start.
                if (CallsForm.imageOf(camera) != null) {
                    CallsForm.stopCaptureFor(camera);

                    final MessengerController2 cntl = MessengerController2.getInstance2();
                    synchronized (MessengerController2.getLock()) {
                        cntl.getNavigator().onEvent(new UiEvent(camera,
                                UiEvent.EVENT_TYPE_74, viewKey, camera.getParent()));
                    }
                }
            }
        } finally {
            CallsForm.setCapturing(camera, false);
        }
    }

}
