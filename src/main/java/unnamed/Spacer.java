/*
 * An empty, non-scrolling panel of style 1 whose height, fixed at construction, reserves vertical
 * space.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

public final class Spacer extends StyledPanel {

    public Spacer(final UiEventListener listener, final int height) {
        super("", listener, UiToolkit.getInstance());
        setStyle(1);
        this.scrollable = false;
        this.height = height;
    }
}
