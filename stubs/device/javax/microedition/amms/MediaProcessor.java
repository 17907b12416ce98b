/*
 * Stand-in for a device API: JSR-234 (AMMS) MediaProcessor, which no registry serves.
 * Only the members the project calls.
 */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

public interface MediaProcessor extends Controllable {
    void setInput(InputStream input, int length) throws MediaException;

    void setOutput(OutputStream output);

    void complete() throws MediaException;
}
