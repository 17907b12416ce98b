package unnamed;

/**
 * A clickable button.
 */
public final class ButtonItem extends TextItem {
    // constructors
    public ButtonItem(String source, String caption, EventHandler target) {
        super(source, caption, target);
    }
    
    public final void pointerEvent(int x, int y, int mode) {
        if (mode == 1)
            this.handleKey(-1, 8);
    }
}
