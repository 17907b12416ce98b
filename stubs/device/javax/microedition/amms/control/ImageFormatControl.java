/*
 * Stand-in for a device API: JSR-234 (AMMS) ImageFormatControl, which no registry serves.
 * Only the members the project calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface ImageFormatControl extends Control {
    void setFormat(String format);

    int setParameter(String parameter, int value);

    void setParameter(String parameter, String value);
}
