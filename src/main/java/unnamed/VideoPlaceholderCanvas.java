package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Empty canvas shown briefly before the capture canvas is set current again.
 */
final class VideoPlaceholderCanvas extends Canvas 
{
    private final VideoCapture video; 
    
    VideoPlaceholderCanvas(VideoCapture owner) 
    {
        video =owner; 
    }
    /**
     * Draws nothing, so the display is blank while this canvas is current.
     */
    protected final void paint(Graphics g) {}
}
