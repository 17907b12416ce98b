/*
 * A selectable label that, once updateTime has run, shows the current time in 24-hour hours and
 * minutes at the right of its title. updateTime builds the time as rich-text items, sets ready and
 * rewraps the text. setWidth then right-aligns the time, and paint draws it only while the item is
 * focused. When the item is taller than its parent's visible area, the up and down keys scroll the
 * parent one line at a time instead of moving focus.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class ClockItem extends Label {
    private ResourceManager toolkit = ResourceManager.getInstance();
    private Object[] timeChars;
    private boolean ready = false;
    private int timeX, timeY;
    
    public ClockItem(String name, String labelText, EventListener listener) {
        super(name, labelText, listener);
        this.selectable = true;
    }
    
    public final void refreshText() {
        super.refreshText();
        // Once the time is known, the title text wraps beside the clock
        // while the label text uses the full width.
        if (ready) {
            // The title wraps in the width left after the time. For example, with innerWidth 100
            // and a time 30 pixels wide it wraps at 70 pixels.
            String[] words = toolkit.wrapText(titleText, innerWidth - toolkit.measureWidth(timeChars));
            String[] defaultWords = toolkit.wrapText(labelText, innerWidth);
            String[] mergedSet = new String[words.length + defaultWords.length];
            System.arraycopy(words, 0, mergedSet, 0, words.length);
            System.arraycopy(defaultWords, 0, mergedSet, words.length, defaultWords.length);
            this.lines = new Object[mergedSet.length][];
            totalHeight = 0;
            for (int i = 0; i < mergedSet.length; i++) {
                lines[i] = new RichTextParser(mergedSet[i]).parse(true);
                totalHeight += toolkit.maxLineHeight(lines[i]);
            }
        }
    }
    
    public final void updateTime() {
        Calendar calendar = Calendar.getInstance(); 
        String hours;
        int temp;
        // Values below ten get a leading zero, so 9 becomes "09" while 14 stays "14".
        if ((temp = calendar.get(Calendar.HOUR_OF_DAY)) < 10) { 
            hours = "0" + temp; 
        } else { 
            hours = temp + ""; 
        } 
        String minutes; 
        if ((temp = calendar.get(Calendar.MINUTE)) < 10) { 
            minutes = "0" + temp; 
        } else { 
            minutes = temp + ""; 
        } 
        // The time text starts with a markup color code, which the parser turns into drawable
        // items.
        timeChars = new RichTextParser("`c" + Integer.toHexString(0xfa5800) + "`" + hours + ":" + minutes).parse(false); 
        ready = true; 
        // Rewraps now that ready is set, so the title makes room for the time.
        refreshText(); 
    } 
  
    public final void setWidth(int value) { 
        skipFocus = !focused; 
        super.setWidth(value); 
        if (ready) { 
            // Right-aligns the time inside the inner area. With x 0, offsetX 4, innerWidth 100 and
            // a time 30 wide, timeX is 74. Until setWidth runs after updateTime, the position
            // stays at zero.
            timeX = x + offsetX + innerWidth - toolkit.measureWidth(timeChars);
            timeY = y + offsetY;
        }
    }
    
    public final void ensureVisible() {
        if (parent != null) {
            // The parent is laid out again first, so the scroll below uses current positions.
            parent.layout();
            if (parent instanceof TextItem && focused) {
                ((TextItem)parent).linkedItem = this;
            }
        }
        super.ensureVisible();
    }
    
    public final void handleEvent(int px, int py, int event) {
        if (event == 1) {
            listener.onEvent(new Event(this, 11, null));
        }
        super.handleEvent(px, py, event);
    }
    
    public final boolean handleKey(int keyCode, int keyChar) {
        // Scroll values are 16.16 fixed point. With y 40 and a line height of 12, a scroll of 45
        // pixels would go to 33, which is past the top. It is clamped to 35, five pixels above the
        // item.
        if (height> parent.innerHeight) {
            if (keyChar == 1) {
                int top = y<< 16;
                if (parent.scrollPos < top) {
                    return true;
                } else if (parent.scrollPos - (toolkit.getLineHeight()<< 16) < top) {
                    parent.scrollPos = top - (5<< 16);
                } else {
                    parent.scrollPos -= toolkit.getLineHeight()<< 16;
                }
                // Keeping scrollTarget equal to scrollPos stops paint from easing the scroll back.
                parent.scrollTarget = parent.scrollPos>> 16;
                return false;
            } else if (keyChar == 6) {
                int bottom = (y + height - parent.innerHeight)<< 16;
                if (parent.scrollPos > bottom) {
                    return true;
                } else if (parent.scrollPos + (toolkit.getLineHeight()<< 16) > bottom) {
                    parent.scrollPos = bottom + (5<< 16);
                } else {
                    parent.scrollPos += toolkit.getLineHeight()<< 16;
                }
                parent.scrollTarget = parent.scrollPos>> 16;
                return false;
            }
        }
        return super.handleKey(keyCode, keyChar);
    }
    
    public final void paint(Graphics g) {
        super.paint(g);
        if (ready && focused) {
            toolkit.drawItems(g, timeChars, timeX, timeY, false, false);
        }
    }
}
