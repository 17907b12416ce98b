/*
 * Draws a one-pixel-high strip of alternating white and grey columns across the screen width. The
 * strip is kept in an offscreen image that is built in the constructor and rebuilt in paint
 * whenever the screen width changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StripedBackground extends BaseAdView {
	private Image stripeImage;
	
	public StripedBackground(String label, UiEventListener listener) {
		super(label, listener);
		
		setMode(1);
		scrollable = false;
		
		// A height of 1 makes the image a single row, with white even columns and grey odd ones.
		height = 1;
		stripeImage = Image.createImage(ScreenInfo.getScreenWidth(),
				height);
		Graphics stripeGraphics = stripeImage.getGraphics();
		final int w = stripeImage.getWidth();
	    final int h = stripeImage.getHeight();
		stripeGraphics.setColor(0x999999);
	    stripeGraphics.fillRect(0, 0, w, h);
	    stripeGraphics.setColor(0xffffff);
	    for (int x = 0; x < w; x += 2) {
	    	stripeGraphics.drawLine(x, 0, x, h);
	    }
	}
    
    public void paint(Graphics g) {

    	super.paint(g);
    	
        // The cached strip is redrawn only when the screen width differs, so most paints just blit
        // it; the new image uses the current height.
        if (stripeImage.getWidth() != ScreenInfo.getScreenWidth()) {
            stripeImage = Image.createImage(ScreenInfo.getScreenWidth(),
                    height);
            Graphics stripeGraphics = stripeImage.getGraphics();
            final int w = stripeImage.getWidth();
            final int h = stripeImage.getHeight();
        	stripeGraphics.setColor(0x999999);
            stripeGraphics.fillRect(0, 0, w, h);
            stripeGraphics.setColor(0xffffff);
            for (int x = 0; x < w; x += 2) {
                stripeGraphics.drawLine(x, 0, x, h);
            }
        }
        g.drawImage(stripeImage, left, top,
                Graphics.LEFT | Graphics.TOP);
    }
}
