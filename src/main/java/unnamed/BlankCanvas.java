/*
 * Paints nothing; startCapture shows it for a moment before setting the main canvas current again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {

    BlankCanvas(final VideoCapture view) {
        super();
    }

    protected final void paint(final Graphics g) {
    }

}
