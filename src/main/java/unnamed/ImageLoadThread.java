/*
 * Background thread that loads the /no_dp.png resource as the holder's preview, then starts the
 * holder's spinner, if any, under the core's snapshot-image lock; a failed load is swallowed and
 * skips the spinner.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerCore;

final class ImageLoadThread extends Thread {
    private final SnapshotItem holder;
    
    ImageLoadThread(SnapshotItem holder) {
        this.holder = holder;
    }
    
    public final void run() {
        try {
            synchronized (this.holder) {
                SnapshotItem.storePreview(this.holder, Image.createImage("/no_dp.png"));
            }
            synchronized (MessengerCore.getInstance().getSnapshotImage()) {
                if (this.holder.getSpinner() != null)
                    this.holder.getSpinner().start();
            }
        }
        catch (IOException e) {
        }
    }
}
