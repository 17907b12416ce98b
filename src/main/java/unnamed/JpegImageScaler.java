/*
 * Shrinks an image with the AMMS MediaProcessor: the stream is its input, an in-memory buffer is
 * its output, the encoder is set to JPEG at quality 70, and the transform control reduces the
 * longer side to maxSize while keeping the aspect ratio. Bytes are returned only when a resize
 * actually happened; an image already within maxSize, or any Throwable along the way, results in
 * null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Controllable;

public class JpegImageScaler implements ImageScaler {
    public final byte[] scaleImage(InputStream is, int maxBytes, int maxSize) {
        byte[] resizedImage = null;

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            final MediaProcessor resizeEncodeProcessor =
                    GlobalManager.createMediaProcessor("image/jpeg");
            // maxBytes is passed to setInput as the length of the input stream.
            resizeEncodeProcessor.setInput(is, maxBytes);
            resizeEncodeProcessor.setOutput(baos);

            // Set JPEG format file type and compression quality:
            final Controllable formatControllable =
                    (Controllable) resizeEncodeProcessor;
            final ImageFormatControl formatControl =
                    (ImageFormatControl) formatControllable.getControl(
                            "javax.microedition.amms.control.ImageFormatControl");
            formatControl.setFormat("image/jpeg");
            formatControl.setParameter("version type", "JPEG");
            // Set JPEG quality to 70%:
            formatControl.setParameter("quality", 70);

            final Controllable imageTransformControlControllable =
                    (Controllable) resizeEncodeProcessor;
            final ImageTransformControl imageTransformControl = (ImageTransformControl)
                    imageTransformControlControllable.getControl(
                            "javax.microedition.amms.control.imageeffect.ImageTransformControl");

            // Resize the image:
            int newHeight = 0;
            int oldWidth, oldHeight, newWidth;

            oldWidth = imageTransformControl.getSourceWidth();
            oldHeight = imageTransformControl.getSourceHeight();
            // For example, 640x480 with maxSize 160 becomes 160x120 (480*160/640). A square
            // 300x300 takes the else branch and becomes 160x160. Integer division truncates any
            // fraction.
            if (oldWidth > maxSize || oldHeight > maxSize) {
                // Image must be resized
                if (oldWidth > oldHeight) {
                    newWidth = maxSize;
                    newHeight = oldHeight * maxSize / oldWidth;
                } else {
                    newHeight = maxSize;
                    newWidth = oldWidth * maxSize / oldHeight;
                }
                // The third argument is the rotation, kept at 0.
                imageTransformControl.setTargetSize(newWidth, newHeight, 0);
                // complete() blocks until processing ends, so the buffer holds the full JPEG
                // before it is copied out.
                resizeEncodeProcessor.complete();
                resizedImage = baos.toByteArray();
            }
        } catch (Throwable te) {

        } finally {
            // The buffer is closed on every path; the byte array was already copied before this
            // runs.
            Utils.closeQuietly(baos);
        }
        return resizedImage;
    }
}
