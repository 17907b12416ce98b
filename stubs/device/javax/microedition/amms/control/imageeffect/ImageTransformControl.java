/*
 * Stand-in for a device API: JSR-234 (AMMS) ImageTransformControl, which no registry serves.
 * Only the members the project calls.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageTransformControl extends Control {
    int getSourceWidth();

    int getSourceHeight();

    void setTargetSize(int width, int height, int rotation);
}
