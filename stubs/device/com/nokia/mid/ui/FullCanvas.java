/*
 * Stand-in for a device API: the Nokia UI full-screen canvas, which no registry serves.
 * Only what the project calls: a Canvas that asks for full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
