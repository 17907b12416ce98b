/*
 * A form that keeps an unfocusable small-font title item as its first child, put straight into the
 * child list. setTitle changes the title text and puts the item back at the front if it has been
 * taken out of the children.
 */
package unnamed;

public class TitledForm extends BaseAdView {
	private final TextItem title;

	public TitledForm(String name, UiEventListener listener, String title) {
		super(name, listener);
		this.title = new TextItem(name + "_title", title, listener);
		this.title.setFontSize(1);
		this.title.setFocusable(false);
		this.title.setParent(this);
		getChildren().insertElementAt(this.title, 0);
	}

	public final TextItem getTitle() {
		return title;
	}

	public final void setTitle(String s) {
		title.setText(s);
		title.setFontSize(1);
		title.setFocusable(false);
		title.setParent(this);
		if (!getChildren().contains(title))
			getChildren().insertElementAt(title, 0);
	}

}
