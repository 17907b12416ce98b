/*
 * Keeps a tree of TreeNodes, running from root to accounts to groups to buddies, and shows it as a
 * flat list of its own children. Changes only set dirty. The next paint calls refresh, which
 * empties the list, re-adds the tree nodes and lays out the parent again. setFilter switches
 * between grouping by the account's own groups and gathering online buddies into a built-in
 * "__Online" group. Buddies with status 7 always go under "__Offline".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ContactList extends TextItem implements EventListener {

	/**
	 * Mode 1 groups online buddies under "__Online". When aliases is 1, MSN buddies are shown by
	 * user name instead of display name.
	 */
	private int mode = 0;
	private int aliases = 0;
	private TreeNode rootNode = new TreeNode("root", "", null, this);
	private Vector accounts = new Vector();

	private int iconWidth;

	/** <code>true</code> when the tree needs to be rebuilt. */
	public boolean dirty;

	private Widget selected;
	private QuickSearch quickSearch;

	public ContactList(String title, EventListener listener) {
		super(title,
			"`iebuddy_icon`",
			"`iebuddy_icon`",
			listener
		);
		// One indent unit is half the width of a fold icon plus a space. Groups are indented by
		// one unit and buddies by two.
		iconWidth = ResourceManager.getInstance().measureStringWidth("`itree_folded.5/0` ") / 2;
		quickSearch = new QuickSearch(this);
	}

	/**
	 * Must run before the account's setStatus, because this is where account.node is assigned.
	 */
	public final void addAccount(Account account) {
		accounts.addElement(account);
		TreeNode node = new TreeNode(account.service.name, account.service.name, account, this);
		node.sortOrder = 2;
		node.color = account.service.color;
		node.parentNode = null;
		account.node = node;
		attachNode(node, rootNode, true);
	}

	public final void clearAccount(Account account) {
		account.groups.removeAllElements();
		if(account.node.children != null) {
			for(Enumeration e = account.node.children.elements(); e.hasMoreElements(); ) {
				TreeNode node = (TreeNode) e.nextElement();
				node.visible = false;
			}
			account.node.children.removeAllElements();
			account.node.setLabel(null);
		}
		markDirty();
	}

	public final void addGroup(ContactGroup group, int type) {
		group.owner.addGroup(group);
		TreeNode node = new TreeNode(group.label, group.label, group, this);
		node.indent = iconWidth;
		node.sortOrder = type;
		node.color = group.owner.service.color;
		group.listView = node;
		attachNode(node, group.owner.node, true);
		node.visible = false;
		group.refreshLabel();
	}

	/**
	 * The buddy always joins its own group's data, but its tree node may sit under another group.
	 * Status 7 sends it to "__Offline". In mode 1, any other status sends it to "__Online" and
	 * hides its own group node. Missing built-in groups are created when first needed. With
	 * updateMode false, labels are left for the caller to refresh.
	 */
	public final void addBuddy(Buddy buddy, boolean updateMode) {
		buddy.group.addItem(buddy);
		String name = buddy.displayName;
		if(buddy.account.service == Network.MSN && aliases == 1)
			name = buddy.userName;
		ContactGroup grp = buddy.group;
		boolean isOnline = buddy.status != 7;
		if(!isOnline) {
			ContactGroup offline = buddy.account.findGroup("__Offline");
			if(offline == null) {
				offline = new ContactGroup(buddy.account, "__Offline", "Offline");
				offline.expanded = false;
				addGroup(offline, 2);
				offline.listView.visible = true;
			}
			grp = offline;
		}
		ContactGroup online = buddy.account.findGroup("__Online");
		if(mode == 1) {
			// group by online
			if(online == null) {
				online = new ContactGroup(buddy.account, "__Online", "Online");
				online.expanded = false;
				addGroup(online, 0);
			}
			online.listView.visible = true;
			buddy.group.listView.visible = false;
			if(isOnline)
				grp = online;
		} else {
			// group by contact list-groups
			if(online != null) {
				online.listView.visible = false;
			}
			buddy.group.listView.visible = true;
		}
		if(buddy.treeItem == null) {
			buddy.treeItem = new TreeNode(name, name, buddy, this);
			buddy.treeItem.color = buddy.account.service.color;
			buddy.treeItem.indent = iconWidth * 2;
		} else {
			buddy.treeItem.setLabel(name);
		}
		attachNode(buddy.treeItem, grp.listView, true);
		buddy.refreshTree();
		if(updateMode) {
			grp.refreshLabel();
			if(buddy.group != grp) {
				buddy.group.refreshLabel();
			}
		}
	}

	private void attachNode(TreeNode node, TreeNode parent, boolean update) {
		parent.addChild(node, update);
		markDirty();
	}

	/**
	 * The tree parent may be a built-in group rather than buddy.group, so both labels are
	 * refreshed. The parent node's data must be a ContactGroup.
	 */
	public final void removeBuddy(Buddy buddy) {
		buddy.group.removeItem(buddy);
		buddy.group.refreshLabel();
		buddy.treeItem.parentNode.removeChild(buddy.treeItem);
		((ContactGroup) buddy.treeItem.parentNode.data).refreshLabel();
		markDirty();
	}

	/**
	 * A negative argument keeps that setting. For example, setFilter(1, -1) with mode 0 sets mode
	 * 1, keeps aliases and rebuilds.
	 */
	public final void setFilter(int grouping, int showAlias) {
		boolean update = false;
		if(grouping >= 0) {
			update |= grouping != mode;
			mode = grouping;
		}
		if(showAlias >= 0) {
			update |= showAlias != aliases;
			aliases = showAlias;
		}
		if(update) {
			// Buddies are copied out before the groups are cleared, because addBuddy puts each one
			// back into its group's items. Labels are refreshed once at the end, since the re-adds
			// pass false.
			Vector buddies = new Vector();
			Vector groups = new Vector();
			for(Enumeration e1 = accounts.elements(); e1.hasMoreElements(); ) {
				Account account = (Account) e1.nextElement();
				account.node.expanded = true;
				account.node.setLabel(null);
				for(Enumeration e2 = account.groups.elements(); e2.hasMoreElements(); ) {
					ContactGroup group = (ContactGroup) e2.nextElement();
					group.listView.expanded = true;
					group.listView.setLabel(null);
					groups.addElement(group);
					for(Enumeration e3 = group.items.elements(); e3.hasMoreElements(); ) {
						buddies.addElement(e3.nextElement());
					}
					group.listView.reset();
				}
			}
			for(Enumeration e = groups.elements(); e.hasMoreElements(); ) {
				((ContactGroup) e.nextElement()).clearItems();
			}
			for(Enumeration e = buddies.elements(); e.hasMoreElements(); ) {
				addBuddy((Buddy) e.nextElement(), false);
			}
			for(Enumeration e1 = accounts.elements(); e1.hasMoreElements(); ) {
				Account account = (Account) e1.nextElement();
				for(Enumeration e2 = account.groups.elements(); e2.hasMoreElements(); ) {
					((ContactGroup) e2.nextElement()).refreshLabel();
				}
			}
		}
	}

	/**
	 * Marks the tree as "dirty" and forces a rebuild before the next repaint.
	 */
	public final void markDirty() {
		dirty = true;
	}

	/**
	 * Handles events from the internal tree nodes
	 * 
	 * @param evt event instance
	 */
	public final void onEvent(Event evt) {
		// Code 2 is passed on as code 3 with its data and remembered, so the next refresh scrolls
		// to it. Code 1 is passed on as code 2 with the target.
		if(evt.code == 2) {
			listener.onEvent(new Event(this, 3, evt.data));
			markDirty();
			selected = (Widget) evt.data;
		} else if(evt.code == 1) {
			listener.onEvent(new Event(this, 2, evt.target));
		}
	}

	/**
	 * Selects a contact list entry by keyboard shortcut.
	 * 
	 * @param parent node from which the containing node is looked up
	 * @param key the letter to select by
	 */
	public final void selectByKey(TreeNode parent, char key) {
		TreeNode node0 = rootNode.findParent(parent);
		if(node0 != null) {
			TreeNode node1 = node0.findByChar(key);
			listener.onEvent(new Event(this, 3, node1));
			markDirty();
			selected = node1;
		}
	}

	/**
	 * After each top-level node and the nodes below it, a StripedItem spacer is added, so accounts
	 * are kept apart in the flat list.
	 */
	private void refreshNodes(Vector items) {
		for(Enumeration e = items.elements(); e.hasMoreElements();) {
			TreeNode item = (TreeNode) e.nextElement();
			addChild(item);
			if(item.expanded && item.children != null)
				refreshNodes(item.children);
			if(items == rootNode.children)
				addChild(new StripedItem("", null));
		}
	}

	public final boolean handleKey(int keyCode, int eventType) {
		// Digits 2 to 9 reach the quick search only while a buddy node is focused, and they return
		// false either way. Other keys return true after the base handling.
		super.handleKey(keyCode, eventType);
		if(keyCode == Canvas.KEY_NUM2
			|| keyCode == Canvas.KEY_NUM3
			|| keyCode == Canvas.KEY_NUM4
			|| keyCode == Canvas.KEY_NUM5
			|| keyCode == Canvas.KEY_NUM6
			|| keyCode == Canvas.KEY_NUM7
			|| keyCode == Canvas.KEY_NUM8
			|| keyCode == Canvas.KEY_NUM9) {
			// pass key strokes to quick search
			Widget focused = AppCore.getInstance().settings.focused;
			if(focused instanceof TreeNode && ((TreeNode) focused).data instanceof Buddy) {
				quickSearch.onKey(keyCode);
			}
			return false;
		}
		return true;
	}

	public final void paint(Graphics g) {
		if(dirty) refresh();
		super.paint(g);
		quickSearch.paint(g);
	}

	/**
	 * selected is scrolled into view only after the layout, then cleared so this happens once.
	 */
	public final void refresh() {
		removeAll();
		refreshNodes(rootNode.children);
		if(parent != null)
			parent.layout();
		if(selected != null) {
			selected.ensureVisible();
			selected = null;
		}
		dirty = false;
	}
}
