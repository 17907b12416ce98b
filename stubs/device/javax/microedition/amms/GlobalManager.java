/*
 * Stand-in for a device API: JSR-234 (AMMS) GlobalManager, which no registry serves.
 * This device has no media processors, so every request is refused as the API allows.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {
    private GlobalManager() {
    }

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        throw new MediaException("No media processor for " + contentType);
    }
}
