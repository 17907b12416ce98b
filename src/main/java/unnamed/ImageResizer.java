/*
 * Contract for shrinking an encoded image read from a stream.
 */
package unnamed;

import java.io.InputStream;

public interface ImageResizer {
    
    byte[] resize(InputStream imageStream, int imageSize, int resolution);
    
}
