/*
 * A tab container that keeps every page in its own list but holds only the selected page as a real
 * child, swapping it in through selectIndex. Adding a page makes it unfocusable and sets mode 11
 * on BaseAdView pages, and the first page added becomes selected. Selecting a page sizes it to the
 * panel. getParentTabBar then moves the fit-to-parent mark onto that page or one of its children
 * and clears it from the one that held it before. Removing or replacing pages keeps the selected
 * index on the same page, or falls back to the first page.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TabPanel extends TabItem {
	/**
	 * The list of every page; the base class's children hold at most the selected one, and
	 * selected is -1 when no page is shown.
	 */
	private final Vector children2 = new Vector();
	private int selected = -1;
	private boolean sealed;

	public TabPanel(String name, String title, String subtitle,
			UiEventListener listener) {
		super(name, title, subtitle, listener);
		scrollable = false;
		setMode(11);
	}

	public final void addChild(UiComponent component) {
		component.setFocusable(false);
		if (component instanceof BaseAdView)
			((BaseAdView) component).setMode(11);
		children2.addElement(component);
		if (children2.size() == 1)
			selectIndex(0);
	}

	public final boolean replaceChild(UiComponent newChild) {
		// Pages are matched by name, and only the first match is replaced, in the same position.
		// If that page was on screen it is selected again so the new page gets swapped in.
		for (int index = 0; index < children2.size(); ++index) {
			UiComponent oldChild = (UiComponent) children2.elementAt(index);
			if (newChild.getName().equals(oldChild.getName())) {
				children2.removeElementAt(index);
				children2.insertElementAt(newChild, index);
				if (selected == index) {
					selectIndex(index);
				}
				return true;
			}
		}
		return false;
	}

	private void selectIndex(int index) {
		// An index at or past the end is ignored. Otherwise the shown child is replaced and sized
		// to the panel before the index is recorded.
		if (children2.size() > index) {
			super.removeAllChildren();
			UiComponent child = (UiComponent) children2.elementAt(index);
			super.addChild(child);
			if (child.getHeight() != height) {
				child.setHeight(height);
			}
			if (child.getWidth() != width) {
				child.setWidth(width);
			}
			child.layoutChildren();
			selected = index;
			// This is called for its side effect of moving the fit-to-parent mark; the result is
			// not used.
			getParentTabBar();
			layoutChildren();
		}
	}

	public final void selectByName(String name) {
		for (int index = 0; index < children2.size(); ++index) {
			UiComponent child = (UiComponent) children2.elementAt(index);
			if (child.getName().equals(name)) {
				selectIndex(index);
				return;
			}
		}
	}

	public final BaseAdView findChildByName(String name) {
		for (int index = 0; index < children2.size(); ++index) {
			UiComponent child = (UiComponent) children2.elementAt(index);
			if (child instanceof BaseAdView && child.getName().equals(name)) {
				return (BaseAdView) child;
			}
		}
		return null;
	}

	public final void removeChild(UiComponent child) {
		// The selected page is read before removal because indexes shift. For example, with pages
		// A, B, C and C selected, removing A leaves C at index 1, which indexOf finds. Removing
		// the selected page selects the first one left, or nothing if none remain.
		UiComponent selectedChild = getSelected();
		children2.removeElement(child);
		if (selected != -1 && selectedChild == child) {
			if (children2.size() > 0) {
				selectIndex(0);
			} else {
				super.removeAllChildren();
				selected = -1;
			}
		} else if (selected != -1) {
			selected = children2.indexOf(selectedChild);
		}
	}

	public final void removeAllChildren() {
		children2.removeAllElements();
		super.removeAllChildren();
		selected = -1;
	}

	public final UiComponent findDescendant(String name) {
		// Only the children of each page are searched, in page order; the pages themselves are not
		// matched.
		for (int index = 0; index < children2.size(); ++index) {
			UiComponent child = (UiComponent) children2.elementAt(index);
			Enumeration e = child.getChildren().elements();
			while (e.hasMoreElements()) {
				UiComponent grandchild = (UiComponent) e.nextElement();
				if (grandchild.getName().equals(name)) {
					return grandchild;
				}
			}
		}
		return null;
	}

	public final void setHeight(int height) {
		// The selected page is resized and laid out before the panel itself takes the new size.
		if (selected >= 0) {
			getSelected().setHeight(height);
			getSelected().layoutChildren();
		}
		super.setHeight(height);
	}

	public final void setWidth(int width) {
		if (selected >= 0) {
			getSelected().setWidth(width);
			getSelected().layoutChildren();
		}
		super.setWidth(width);
	}

	public final boolean isFirstSelected() {
		return selected == 0;
	}

	// Moves the fit-to-parent flag to the selected child, or to its first
	// focusable child when the selected child itself is not among them.
	public final UiComponent getParentTabBar() {
		// The page is marked if it is focusable. If it has children and is not one of them, the
		// first focusable child takes the mark instead and every other child is cleared. When no
		// child is focusable the page keeps the mark, if it had it.
		if (selected >= 0 && selected < children2.size()) {
			Vector vector = getSelected().getChildren();

			if (parentTabBar != null) {
				parentTabBar.setFitToParent(false);
			}
			parentTabBar = null;
			if (getSelected().isFocusable()) {
				parentTabBar = getSelected();
			}

			if (!vector.isEmpty() && !vector.contains(parentTabBar)) {
				boolean found = false;
				for (int index = 0; index < vector.size(); ++index) {
					UiComponent child = (UiComponent) vector.elementAt(index);
					if (!found && child.isFocusable()) {
						found = true;
						parentTabBar = child;
					} else {
						child.setFitToParent(false);
					}
				}
				getSelected().updateLayout();
			}
			if (parentTabBar != null) {
				parentTabBar.setFitToParent(true);
			}
		}
		return parentTabBar;
	}

	public final UiComponent getSelected() {
		// Callers must make sure a page is selected, since Vector.elementAt throws for -1;
		// getSelectedName checks the range and returns null instead.
		return (UiComponent) children2.elementAt(selected);
	}

	public final String getSelectedName() {
		if (selected >= 0 && selected < children2.size()) {
			UiComponent selectedUi = getSelected();
			return selectedUi.getName();
		} else {
			return null;
		}
	}

	public final boolean isSealed() {
		return sealed;
	}

	public final void seal(boolean seal) {
		// The sealed flag is only stored here and read back through isSealed.
		sealed = seal;
	}
}
