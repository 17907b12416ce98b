/*
 * Holds the state of one view built from a theme XML node: its component tree, the item with
 * focus, the title, an optional key filter and the soft key host. The constructor looks up the
 * node by name, builds the components with the given controller, and starts focus on the first
 * focusable direct child of the root, or on the root itself when none is focusable. The host is
 * set only from inside the package, and notifyHost asks it to show soft keys.
 */
package unnamed;

import com.ralnerex.messenger.UiTheme;

import java.util.Enumeration;
import java.util.Vector;

public final class MenuState {
    private UiComponent focusItem;
    private UiComponent rootItem;
    private String title;
    private KeyFilter2 keyFilter;
    private SoftKeyHandler host;
    private final String viewName;
    private boolean marked;
    private boolean titleVisible = true;
    private final boolean splashView;

    public MenuState(final String name, final UiEventListener controller, final SoftKeys softkeys) {
        viewName = name;
        final UiTheme theme = UiTheme.getInstance();
        // When no node matches, the root, title and focus stay null and the title stays visible.
        final XmlElement pair = theme.findNodeById(name, null);
        if (pair != null) {
            this.rootItem = theme.createComponent(pair, controller);
            title = theme.resolveText(pair, "title");
            // Only the value "false", in any case, hides the title; any other value keeps it
            // shown.
            titleVisible = !"false".equals(pair
                    .getAttributeOrEmpty("titlevisible").toLowerCase());
            focusItem = this.rootItem;
            if (this.rootItem != null) {
                final Vector panels = this.rootItem.getChildren();
                // Only direct children of the root are checked, not deeper descendants.
                for (final Enumeration i = panels.elements(); i
                        .hasMoreElements();) {
                    final UiComponent panel = (UiComponent) i.nextElement();
                    if (panel.isFocusable()) {
                        focusItem = panel;
                        break;
                    }
                }
            }
            // splashView is false only when the node's tag is "splash" in any case, and it is true
            // when no node was found.
            splashView = !"splash".equals(pair.getTagName().toLowerCase());
        } else {
            splashView = true;
        }
    }

    public final boolean isSplash() {
        return this.splashView;
    }

    public final void setKeyFilter(final KeyFilter2 listener) {
        this.keyFilter = listener;
    }

    public final UiComponent getFocusItem() {
        return focusItem;
    }

    public final void setFocusItem(final UiComponent item) {
        this.focusItem = item;
    }

    public final UiComponent getRootItem() {
        return this.rootItem;
    }

    public final boolean isTitleVisible() {
        return titleVisible;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Only the raw key code reaches the filter; gameAction is not used. Without a filter every key
     * is allowed.
     */
    public final boolean isKeyAllowed(final int keyCode, final int gameAction) {
        if (keyFilter != null) {
            return keyFilter.acceptsKey(keyCode);
        }
        return true;
    }

    public final void notifyHost() {
        if (this.host != null) {
            this.host.showSoftKeys();
        }
    }

    final void setHost(final SoftKeyHandler handler) {
        this.host = handler;
    }

    public final String toString() {
        return "View: " + viewName;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    public final void setMarked(final boolean value) {
        this.marked = value;
    }
}
