/*
 * Re-encodes a JPEG through the AMMS media processor so that neither side exceeds 300 pixels, at
 * quality 70. The processor reads the given stream and writes into an in-memory buffer, and that
 * buffer's bytes become the result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Controllable;

public class JpegImageResizer implements ImageResizer {
    
    public final byte[] resize(InputStream imageStream, int imageSize, int resolution) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            MediaProcessor mediaProcessor = GlobalManager.createMediaProcessor("image/jpeg");
            mediaProcessor.setInput(imageStream, imageSize);
            mediaProcessor.setOutput(baos);

            ImageFormatControl imageFormatControl = (ImageFormatControl)((Controllable)mediaProcessor).getControl("javax.microedition.amms.control.ImageFormatControl");
            imageFormatControl.setFormat("image/jpeg");
            imageFormatControl.setParameter("version type", "JPEG");
            imageFormatControl.setParameter("quality", 70);

            ImageTransformControl imagetransform = (ImageTransformControl)((Controllable)mediaProcessor).getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
            int sourceWidth = imagetransform.getSourceWidth();
            int sourceHeight = imagetransform.getSourceHeight();
            // The result stays null for images already within 300x300. Every Throwable is
            // swallowed, so callers also get null when any step fails.
            if (sourceWidth > 300 || sourceHeight > 300) {
                
                // scale the larger side down to 300 px, keeping the aspect ratio
                
                int width = 0, height = 0;
                // Integer division truncates: a 640x480 source gives 300x225, and a square 400x400
                // source takes the else branch and gives 300x300.
                if (sourceWidth > sourceHeight) {
                    width = 300;
                    height = (sourceHeight * 300) / sourceWidth;
                } else {
                    width = (sourceWidth * 300) / sourceHeight;
                    height = 300;
                }

                imagetransform.setTargetSize(width, height, 0);
                // complete waits until processing ends, so the buffer holds the whole encoded
                // image before toByteArray copies it.
                mediaProcessor.complete();
                result = baos.toByteArray();
            }
        } catch (Throwable ex) {
        } finally {
            try {
                baos.close();
            } catch (Exception ex) {}
        }
        
        return result;
    }
}
