/*
 * The contract for the soft-key bar that PopupManager fills. Callers put labelled commands into
 * numbered slots, each with an event code, optional secondary events and optional data. The bar
 * then paints itself, reflows, and handles back, key binding and pointer input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Command bar of a menu or dialog
public abstract interface ViewScreen extends PointerHandler {

    public abstract void clear();
    
    // Get the number of pixels reserved for the bottom softkeys
    public abstract int getBarHeight();
        
    public abstract boolean goBack();
    
    public abstract boolean isKeyBound(int keyCode);
    
    public abstract boolean handlePointer(int x, int y, int message);
    
    public abstract void setFocus(int x, int y);

    public abstract void addCommand(int slot, String label, int event, UiEvent[] secondaryEvents);
        
    public abstract void addCommandWithData(int slot, String label, int event, UiEvent[] secondaryEvents, Object object);
    
    public abstract void paint(Graphics graphics);

    public abstract void reflow();

    public abstract int getOptionIndex(int index);
    
    public abstract boolean isInitialized();

    public abstract void init();
}
