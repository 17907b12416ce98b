/*
 * Models a node of a contact tree that is either a leaf holding ChatItems in a sorted list or,
 * once a GroupOwner is added, an inner node whose items are handed to that owner for placement
 * into child groups. Tree walking (getNext, sibling lookups, indexOf, countItems) flattens
 * expanded groups into rows, and visibleOnly skips nodes whose isSelected() is true. Each change
 * to the items bumps version, which makes the cached item snapshot stale. Unless silent is set,
 * changes are also reported to the ContactListView and the MessageLayoutCache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ContactGroup implements TreeNode {

	/**
	 * Sorted item store used while the group is a leaf; it is emptied when the first owner is
	 * added.
	 */
	protected final ItemList items;
	private ContactGroup parent;
	/**
	 * Child groups, created only by the first addOwner call; null while the group is a leaf.
	 */
	private ItemList children;
	protected ContactListView listener;
	private MessageLayoutCache changeListener;
	private GroupOwner owner;
	/**
	 * Every owner ever added, in order; the first one is also kept in owner.
	 */
	private Vector owners;
	private String name;
	private Object userData;
	private boolean expanded = false;
	private boolean selected = false;
	/**
	 * For a leaf, the number of direct items whose isSelected() is true; for an inner group,
	 * adjusted by updateSelectedCount as child groups flip their selected flag. countItems
	 * subtracts it when visibleOnly is set.
	 */
	protected int selectedCount = 0;
	/**
	 * Bumped on changes to items so getItems knows its snapshot is stale; cachedVersion starts at
	 * -1, so the first call always builds it.
	 */
	protected int version = 0;
	private int cachedVersion = -1;
	private Vector cachedItems;
	/**
	 * While true, listener and changeListener get no callbacks.
	 */
	protected boolean silent = false;
	private int level = 0;

	public ContactGroup() {
		this(null, new SortByNameComparator(), null);
	}

	public ContactGroup(String name, SortOrder comparator, ContactGroup parent) {
		this.name = name;
		this.parent = parent;
		this.items = new ItemList(comparator);
		this.owners = new Vector();
	}

	public final void setSilent(boolean silent) {
		this.silent = silent;
		// Switching silence off sends one onDataChanged(false) so the view catches up with changes
		// made while silent.
		if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
	}

	/**
	 * Returns the group to an empty leaf with no owners; name, parent, level and both listeners
	 * are kept.
	 */
	public void reset() {
		this.items.clear();
		this.version++;
		this.owners.removeAllElements();
		this.owner = null;
		this.userData = null;
		this.children = null;
		this.expanded = false;
		this.selected = false;
		this.selectedCount = 0;
		if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
		if (!this.silent && this.changeListener != null) this.changeListener.clear();
	}

	public final ContactGroup getParent() {
		return this.parent;
	}

	/**
	 * ChatItems are looked up among the direct items and anything else among the child groups;
	 * with no child list the answer is null.
	 */
	public TreeNode getNextSibling(TreeNode item) {
		return item instanceof ChatItem ? (TreeNode)this.items.nextOf(item) : this.children != null ? (TreeNode)this.children.nextOf(item) : null;
	}

	public TreeNode getFirst() {
		if (this.isLeaf()) return (TreeNode) this.items.getFirst();
		return this.children.isEmpty() ? null : (TreeNode) this.children.getFirst();
        }

	/**
	 * Finds the first row under this group, skipping nodes with isSelected() true when visibleOnly
	 * is set; an expanded child group is descended into, and if nothing qualifies the group
	 * returns itself.
	 */
	public TreeNode getNext(boolean visibleOnly) {
		if (this.isLeaf()) {
			TreeNode node;
			if ((node = (TreeNode) this.items.firstItem()) == null || (visibleOnly && node.isSelected())) {
                                for (int i = 0; i < this.items.size(); i++) {
                                	if ((node = (TreeNode) this.items.nextOf(node)) != null && (!visibleOnly || !node.isSelected())) return node;
                                }
			} else {
                        	return node;
			}
			return this;
		}
		if (this.children.isEmpty()) return null;
		ContactGroup group;
		loop : {
                        if ((group = (ContactGroup)this.children.firstItem()) == null || (visibleOnly && group.selected)) {
				        break loop;
                        }
                        else {
                        	if (group.expanded) return group.getNext(visibleOnly);
                        	return group;
                        }
		}
		for (int i = 0; i < this.children.size(); i++) {
			if ((group = (ContactGroup)this.children.nextOf(group)) == null || (visibleOnly && group.selected)) continue;
			if (group.expanded) return group.getNext(visibleOnly);
			return group;
		}
		return this;
	}

	public TreeNode getPreviousSibling(TreeNode item) {
		return item instanceof ChatItem ? (ChatItem)this.items.previousOf(item) : this.children != null ? (TreeNode)this.children.previousOf(item) : null;
	}

	/**
	 * Counts ancestors above the parent, not counting the root: with root -> A -> B, A gets 0 and
	 * B gets 1, because the loop stops at the node whose parent is null.
	 */
	public int getDepth() {
		ContactGroup p = this.parent;
		int depth = 0;
		while (p != null && p.parent != null) {
			p = p.parent;
			++depth;
		}
		return depth;
	}

	public void setListener(ContactListView listener) {
		this.listener = listener;
	}

	public Vector getChildren() {
		if (this.children == null) return new Vector(0);
		Vector copy = new Vector(this.children.size());
		Enumeration iter = this.children.elements();
		while (iter.hasMoreElements()) {
			copy.addElement(iter.nextElement());
		}
		return copy;
	}

	/**
	 * The returned Vector is the same instance on every call until version changes, so all callers
	 * share it.
	 */
	public final Vector getItems() {
		if (this.cachedVersion != this.version) {
			this.cachedItems = new Vector(this.items.size());
			this.items.collectInto(cachedItems);
			this.cachedVersion = this.version;
		}
		return this.cachedItems;
	}

	/**
	 * Gathers the items of every leaf group below this one, depth first, into a new Vector.
	 */
	public final Vector collectItems() {
		Vector returnData = new Vector();
		this.collect(returnData);
		return returnData;
	}

	public final int getChildCount() {
		if (this.isLeaf()) return items.size();
		return this.children.size();
	}

	private void collect(Vector vector) {
		if (this.isLeaf()) {
			this.items.collectInto(vector);
		} else {
			Enumeration iter = this.children.elements();
			while (iter.hasMoreElements()) {
				ContactGroup group = (ContactGroup) iter.nextElement();
				group.collect(vector);
			}
		}
	}

	/**
	 * The child receives every owner from index 1 on; the first owner is not passed to it.
	 * Requires children to exist, so addOwner must have run first.
	 */
	final void attachChild(ContactGroup child) {
		for (int n = 1; n < this.owners.size(); ++n) {
			child.addOwner((GroupOwner) this.owners.elementAt(n));
		}
		this.children.append(child);
		notifyChanged();
		if (!this.silent && this.listener != null) this.listener.onDataChanged(true);
	}

	/**
	 * The first owner turns a leaf into an inner group: each current item goes to placeItem,
	 * selected items are taken off selectedCount as they leave, and items is cleared. Later owners
	 * are forwarded to each existing child group instead.
	 */
	public final void addOwner(GroupOwner owner) {
		this.owners.addElement(owner);
		if (this.owner == null) {
			this.owner = owner;
			this.children = new ItemList(owner);
			owner.attachGroup(this);
			for (Enumeration iter = this.items.elements(); iter.hasMoreElements();) {
				ChatItem item = (ChatItem) iter.nextElement();
				if (item.isSelected()) --this.selectedCount;
				owner.placeItem(item, this.children, this);
			}
			this.items.clear();
			++this.version;
		} else {
			Enumeration iter = this.children.elements();
			while (iter.hasMoreElements()) {
				((ContactGroup) iter.nextElement()).addOwner(owner);
			}
		}
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
		this.notifyChanged();
	}

	public final boolean isExpanded() {
		return this.expanded;
	}

	public boolean isLeaf() {
		if (this.owner == null) return true;
		return false;
	}

	/**
	 * An item belongs to one group, so it is first detached from its previous group without
	 * notifying that group's listeners. An inner group lets its owner choose the child.
	 */
	public void addItem(ChatItem item) {
		if (item.getGroup() != null) item.getGroup().tryRemove(item);
		if (this.isLeaf()) {
			this.items.append(item);
			++this.version;
			item.setGroup(this);
			if (item.isSelected()) ++this.selectedCount;
			notifyChanged();
		} else {
			this.owner.placeItem(item, this.children, this);
		}
		if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
	}

	public boolean removeItem(ChatItem item) {
		boolean removed;
		if ((removed = this.tryRemove(item))) {
			if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
			notifyChanged();
		}
		return removed;
	}

	private boolean tryRemove(ChatItem item) {
		// A null item counts as removed.
		if (item == null) return true;
		boolean removed = false;
		if (this.isLeaf()) {
			removed = this.items.remove(item);
			// version rises even when the item was not found, so the next getItems call rebuilds
			// its snapshot.
			++this.version;
			if (removed) {
				item.setGroup((ContactGroup)null);
				item.setOwner(this);
			}
			if (removed && item.isSelected()) --this.selectedCount;
		} else {
			Enumeration iter = this.children.elements();
			while (iter.hasMoreElements() && !(removed = ((ContactGroup) iter.nextElement()).removeItem(item)));
		}
		return removed;
	}

	/**
	 * Depth-first search for an item of the given type whose key equals name ignoring case; name
	 * must not be null.
	 */
	public final ChatItem findItem(String name, ChatType type) {
		if (this.isLeaf()) {
			Enumeration iter = this.items.elements();
			ChatItem item;
			while (iter.hasMoreElements()) {
				if ((item = (ChatItem) iter.nextElement()).getChatType() != type || !item.getKey().toLowerCase().equals(name.toLowerCase())) continue;
				return item;
			}
			return null;
		}
		Enumeration iter = this.children.elements();
		while (iter.hasMoreElements()) {
			ContactGroup group;
			ChatItem item;
			if ((item = (group = (ContactGroup) iter.nextElement()).findItem(name, type)) == null) continue;
			return item;
		}
		return null;
	}

	/**
	 * Returns the flattened row index of findNode within this group, counting an expanded child
	 * group as one row plus its countItems, or -1 when absent; a null node gives 0.
	 */
	public int indexOf(TreeNode findNode, boolean visibleOnly) {
		if (findNode == null) return 0;
		int index = 0;
		boolean hasNode = this.isLeaf() ? this.items.contains(findNode) : this.children.contains(findNode);
		if (!hasNode) {
			// Not a direct member: each visible child group adds one row for itself, and an
			// expanded one either yields the nested index or adds all its rows. E.g. expanded
			// children A with 3 rows and B holding the node second: 1 + 3 + 1 + 1 = 6.
			if (!this.isLeaf()) {
				Enumeration iter = this.children.elements();
				while (iter.hasMoreElements()) {
					ContactGroup group = (ContactGroup)iter.nextElement();
					if (visibleOnly && group.selected) continue;
					++index;
					if (group.expanded) {
                                        	int found;
						if ((found = group.indexOf(findNode, visibleOnly)) == -1) {
							index += group.countItems(visibleOnly);
						} else {
							index += found;
							return index;
						}
					}
				}
				return -1;
			}
			return -1;
		}
		Enumeration iter = this.isLeaf() ? this.items.elements() : this.children.elements();
		ContactGroup def;
		while (iter.hasMoreElements()) {
			TreeNode obj = (TreeNode) iter.nextElement();
			if (visibleOnly && obj.isSelected()) continue;
			if (obj == findNode) {
				return index;
			}
			if (obj instanceof ContactGroup && (def = (ContactGroup)obj).expanded) {
				index += 1 + ((ContactGroup)obj).countItems(visibleOnly);
				continue;
			}
			++index;
		}
		return -1;
	}

	/**
	 * Picks the field matching the comparator in use: the key for AlphaSortMode, the name for name
	 * or recency ordering, otherwise null.
	 */
	public final String getSortKey(ChatItem item) {
		SortOrder sort;
		if ((sort = this.items.getOrder()) instanceof AlphaSortMode) {
			return item.getKey();
		}
		if (sort instanceof SortByNameComparator || sort instanceof RecentTimeComparator) {
			return item.getName();
		}
		return null;
	}

	public String toString() {
		return this.name;
	}

	public final Object getUserData() {
		return this.userData;
	}

	public final void setUserData(Object data) {
		this.userData = data;
	}

	public void setChangeListener(MessageLayoutCache listener) {
		this.changeListener = listener;
	}

	public final void notifyChanged() {
		if (!this.silent && this.changeListener != null) this.changeListener.invalidate(this);
	}

	/**
	 * Only a real change is propagated, so the parent's selectedCount moves by exactly one per
	 * flip.
	 */
	public final void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			if (this.parent != null) this.parent.updateSelectedCount(this);
			if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
			notifyChanged();
		}
	}

	public final boolean isSelected() {
		return this.selected;
	}

	public final int getSelectedCount() {
		return this.selectedCount;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(int level) {
		this.level = level;
		notifyChanged();
	}

	/**
	 * Rows below this group: its direct members, minus selected ones when visibleOnly is set, plus
	 * the rows of each expanded child group not skipped. E.g. three children, one expanded with 4
	 * items, nothing selected: 4 + 3 = 7.
	 */
	public int countItems(boolean visibleOnly) {
		int count = 0;
		if (!this.isLeaf()) {
			Enumeration iter = this.children.elements();
			while (iter.hasMoreElements()) {
				ContactGroup group = (ContactGroup)iter.nextElement();
				if (visibleOnly && group.selected || !group.expanded) continue;
				count += group.countItems(visibleOnly);
			}
		}
		return count + (this.getChildCount() - (visibleOnly ? this.selectedCount : 0));
	}

	/**
	 * Called after a child's selected flag flips; adds one when the node is now selected and
	 * subtracts one otherwise.
	 */
	public final void updateSelectedCount(TreeNode node) {
		this.selectedCount += node.isSelected() ? 1 : -1;
		this.notifyChanged();
		if (!this.silent && this.listener != null) this.listener.onDataChanged(false);
	}

	public final void setParent(ContactGroup parent) {
		this.parent = parent;
	}
}
