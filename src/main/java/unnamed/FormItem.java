package unnamed;

/** A FormItem object is simply a label with style 4
    and a horizontal offset of four pixels. */
public final class FormItem extends Label {
    /**
     * Adds a 4 pixel horizontal offset to style 4.
     */
    public FormItem(String name, String labelText, EventListener listener) {
        super(name, labelText, listener);
        this.setStyle(4);
        this.offsetX = 4;
    }
}
