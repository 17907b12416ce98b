/*
 * Contract for turning an image stream into scaled, encoded bytes.
 */
package unnamed;

import java.io.InputStream;

public interface ImageScaler {
    public byte[] scaleImage(InputStream is, int maxBytes, int maxSize);
}
