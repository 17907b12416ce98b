/*
 * Shows a level bar of ten ticks under a hint line, with left and right arrows; keys 2 and 5 or
 * pointer drags lower and raise a level held between 0 and 10. layout stacks the hint label and
 * the bar to get the height. paint draws rising ticks centred in the inner width. pointerEvent
 * maps taps near the arrows onto handleKey and maps horizontal drags to one step per tick pitch.
 */
package unnamed;

import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSlider extends BaseAdView {
	
	private final Image arrowLeft;
	private final Image arrowRight;
	private final TextItem hintLabel;
	private final int barHeight;
	private final int tickGap;
	private final int tickWidth;
	private int lastX;
	private int level;
	
	public LevelSlider(String label, String hintText, UiEventListener listener) {
		super(label, listener);
		
		setMode(0);
		setFocusable(true);
		innerLeft = 0x4;
		innerTop = 0x2;
		
		// sizes scale with the screen width, rounded up
		tickWidth = (0x3 * ScreenInfo.getScreenWidth() + 127) / 128;
    	
		barHeight = (0xc * (ScreenInfo.getScreenWidth()) + 127) / 128;
    	
    	tickGap = (0x1 * (ScreenInfo.getScreenWidth()) + 127) / 128;
    	
    	hintLabel = new TextItem("", hintText, null);
    	hintLabel.setFocusable(false);
    	((UiComponent) hintLabel).innerLeft = 0;
    	hintLabel.setFontSize(1);
    	hintLabel.setColor(0x666666);
    	addChild(hintLabel);
    	
    	arrowLeft = UiTheme.getInstance().getImage("arrow_left");
    	arrowRight = UiTheme.getInstance().getImage("arrow_right");
	}
	
	public void layout(int width) {
		super.layout(width);
		
		layoutChildren();
		
		viewHeight = ((UiComponent) hintLabel).top + hintLabel.height + (barHeight + 
				0x0);
		
		// The outer height adds a 4-pixel margin below the content height.
		height = viewHeight + 0x4;
	}
	
	public void pointerEvent(int x, int y, int type) {
    	if (type == 1) {
    		// A tap within 30 pixels plus the arrow width of either edge acts like key 2 or 5; any
    		// other tap records where a drag starts.
    		if (x < 0x1e + arrowLeft.getWidth()) {
    			handleKey(-0x1, 2);
    		} else if (x > left + width - 0x1e
    				- arrowRight.getWidth()) {
    			handleKey(-0x1, 5);	
    		} else if (listener != null) {
    			lastX = x;
    		}
    		listener.onEvent(new UiEvent(this,
    				1, null));
    	} else if (type == 2) {
    		// A drag changes the level only after moving more than one tick pitch from the last
    		// recorded x, then resets that point, so each further pitch moves one more step.
    		if (x < lastX - (tickWidth + tickGap)) {
    			if (level > 0) {
    				--level;
    			}
    			lastX = x;
    		} else if (x > lastX + (tickWidth + tickGap)) {
    			if (level < 0xa) {
    				++level;
    			}
    			lastX = x;
    		}
    	}
    }
    
    public boolean handleKey(int action, int key) {
    	// Returns false when the key is taken as a level change, even at the end of the range, and
    	// true for any other key.
    	if (key == 2) {
    		if (level > 0) {
    			level--;
    		}
    		return false;
    	}
    	else if (key == 5) {
    		if (level < 0xa) {
    			level++;
    		}
    		return false;
    	}
    	return true;
    }

	public void paint(Graphics g) {
		super.paint(g);
		
		// Starts x so that the ten ticks, each tickWidth+tickGap wide, sit centred within the
		// inner width.
		int k = left + innerLeft + (innerWidth >> 0x1)
				- ((tickWidth + tickGap) * 0xa >> 0x1);
		int l = top + innerTop + viewHeight - 2;
		
		if (isFitToParent()) {
			UiTheme.drawGradient(g, left, top + ((UiComponent) hintLabel).top
				+ hintLabel.height +
				0x2, width, barHeight, theme.getColor(UiTheme.classicPalette),
			theme.getColor(UiTheme.nightPalette));
		}
		
		g.setColor(0x0);
		// Tick heights grow by (barHeight-1)/10 in 8.8 fixed point; with barHeight 23, i1 =
		// 5632/10 = 563, so tick 3 is 1689>>8 = 6 pixels tall and tick 0 has height 0.
		int i1 = ((barHeight - 0x1) << 0x8) / 0xa;
		int j1 = 0;
		for (int k1 = 0; k1 < 0xa; k1++) {
			g.fillRect(k, l - (j1 >> 0x8), tickWidth, j1 >> 0x8);
			// Ticks up to and including the current level are black; the colour turns grey after
			// that tick is drawn, so the later ticks are grey.
			if (k1 == level) {
				g.setColor(0xbbbbbb);
			}
			j1 += i1;
			k += tickWidth + tickGap;
		}
		
		if (isFitToParent()) {
			final int arrowY = top + ((UiComponent) hintLabel).top +
					hintLabel.height +
					0x2 + (barHeight - arrowLeft.getHeight()) / 2;
			g.drawImage(arrowLeft, left + 0x3, arrowY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRight, left + width - 0x3 - arrowRight.getWidth(),
					arrowY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getLevel() {
		return level;
	}
	
	public void setValue(int value) {
		this.level = value;
	}
	
}
