/*
 * Keeps a non-focusable title item as the first child of a StyledPanel, named after the container
 * with a _title suffix.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

/**
 * Basic implementation of titled container.
 */
public class TitledContainer extends StyledPanel {

    private final TextItem2 titleItem;

    public TitledContainer(String name, UiEventListener controller, String title) {
        super(name, controller, UiToolkit.getInstance());
        titleItem = new TextItem2(name + "_title", title, controller, UiToolkit.getInstance());

        titleItem.setFontIndex(1);
        titleItem.setFocusable(false);
        titleItem.setParent(this);
        // The title is inserted directly into the child list at index 0, with its parent set by
        // hand. setTitle puts it back there if it was removed.
        getChildren().insertElementAt(titleItem, 0);
    }

    public final TextItem2 deepestLastChild() {
        return titleItem;
    }

    public final void setTitle(String title) {
        titleItem.setText(title);
        titleItem.setFontIndex(1);
        titleItem.setFocusable(false);
        titleItem.setParent(this);
        if(!getChildren().contains(titleItem)) {
            getChildren().insertElementAt(titleItem, 0);
        }
    }
}
