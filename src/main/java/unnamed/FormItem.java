package unnamed;

import com.ralnerex.messenger.UiToolkit;

/** A FormItem object is simply a label with style 4
    and a horizontal offset of four pixels. */
public final class FormItem extends TextItem2 {
    /**
     * Adds a 4 pixel horizontal offset to style 4.
     */
    public FormItem(String name, String labelText, UiEventListener listener) {
        super(name, labelText, listener, UiToolkit.getInstance());
        this.setStyle(4);
        this.offsetX = 4;
    }
}
