/*
 * Caches the wrapped display lines of contact-list nodes in a table keyed by node, and builds
 * those lines for chat items and contact groups. getLines finds or creates an ItemTextCache,
 * registers this object as the node's change listener, and asks the cache for lines at a given
 * width. invalidate and clear discard stored layouts. A ChatEntry is resolved to its referenced
 * node, so an entry and the node it points to share one cache.
 */
package unnamed;

import com.ralnerex.messenger.Protocol;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.UiResources;

import java.util.Hashtable;

public final class MessageLayoutCache {

	private Hashtable layoutCache = new Hashtable();


	public MessageLayoutCache(ContactGroup contactGroup) {
		// Registers as the group's change listener as well, so changes to the group itself reach
		// this cache.
		contactGroup.setChangeListener(this);
	}

	public final void clear() {
		layoutCache.clear();
	}

    public final Object[] getLines(TreeNode node, int elementWidth, boolean hideOfflineMessages,
        int maxLines) {
		ItemTextCache cache = (ItemTextCache)layoutCache.get(node);
		if (cache == null) {
		    // A ChatEntry with no cache of its own falls back to its referenced node. A new cache
		    // is stored under that node, not under the entry.
		    if (node instanceof ChatEntry) {
		        node = ((ChatEntry)node).getReferencedNode();
                cache = (ItemTextCache)layoutCache.get(node);
		    }
            if (cache == null) {
			    cache = new ItemTextCache(node);
                // register for node changes
                node.setChangeListener(this);
                layoutCache.put(node, cache);
		    }
		}
		return cache.getCachedLines(elementWidth, hideOfflineMessages, maxLines);
	}

	public static Object[] layoutMessage(TreeNode node, int elementWidth, boolean hideOfflineMessages) {
		UiResources resources = UiResources.getInstance();
        // the layout of the items depend on their type
		int indent = indentOf(node);
		// Returns null for any node that is neither a ChatItem nor a ContactGroup.
		if (node instanceof ChatItem) {
			ChatItem chatItem = (ChatItem)node;

			// Format the chat item
			String chatItemText = buildLabel(chatItem, false);

			// Manage two lines of text if needed for chat items
			String[] lines = resources.wrapText(chatItemText, elementWidth,
				chatItem.getAccount().getProtocol(), indent);
			// wrapText is used here only to count lines. Text that needs more than one line is
			// laid out again by RichText.wrap with the same indent and protocol.
			if (lines.length > 1) {
				return RichText.wrap(indent, resources,
					elementWidth, chatItemText, chatItem.getAccount().getProtocol());
			} else {
				return new RichText(lines[0],
					chatItem.getAccount().getProtocol()).toLines(true);
			}

		} else if (node instanceof ContactGroup) {
            ContactGroup group = (ContactGroup)node;
			String text = "";
			// Add the tree icon: expanded, collapsed or empty group
			boolean oneLevelMenu = group instanceof RecentChatList;
			// A recent chat list always shows an expand or collapse icon. Other groups show the
			// empty icon when they have no children or, with hideOfflineMessages set, when every
			// child counts as selected.
			if (oneLevelMenu || (group.getChildCount() - (hideOfflineMessages ? group.getSelectedCount() : 0)) != 0) {
				if (group.isExpanded()) {
					text += "`itree.3/1` ";
				} else {
					text += "`itree.3/0` ";
				}
			} else {
				text += "`itree.3/2` ";
			}
			
			text += group.toString();

			// Add the counts depending on the group level
			if (group.getLevel() == 2) {
				// Level 2 shows unselected over total, so 10 children with 3 selected give (7/10).
				// Level 1 shows only the total.
				text += " (" + (group.getChildCount()
					- group.getSelectedCount()) + "/"
					+ group.getChildCount() + ")";
			} else if (group.getLevel() == 1) {
				text += " (" + group.getChildCount() + ")";
			}
			int availableSpace = elementWidth;
			// If the item is longer than the available
			// space, split it and add the rest as a second line
			if (resources.textWidth(text, Protocol.DEFAULT,
				indentOf(node)) > availableSpace) {
				// Splitting at the last parenthesis drops the space before it from the name line
				// and keeps it at the head of the count line. The name is wrapped into the width
				// left over after the count, and the count becomes the final line.
				int lastSpace = text.lastIndexOf('(');
				if (lastSpace != -1) {
					String nameLine = text.substring(0, lastSpace - 1);
					String countLine = text.substring(lastSpace - 1);
					Object first[] = RichText.wrap(indent, resources,
						availableSpace -
						resources.textWidth(countLine,
							Protocol.DEFAULT, indentOf(node)),
						nameLine, Protocol.DEFAULT);
					Object result[] = new Object[first.length + 1];
					System.arraycopy(first, 0,
						result, 0,
						first.length);
					result[first.length] = countLine;
					return result;
				}
				// With no parenthesis to split at, the whole text is wrapped.
				return RichText.wrap(indent, resources,
					availableSpace, text, Protocol.DEFAULT);
			}

			// Single line
			return new RichText(text).toLines(true);
		}

		return null;
	}

	protected static String buildLabel(ChatItem chatItem,
			boolean posted){
		// Icon tokens are written between backticks. Blocked items get the blocked icon instead of
		// their status icon, and both are followed by the protocol short name.
		String itemText = "";
		if (chatItem.isBlocked()) {
			itemText += "`istatus_blocked_"
				+ chatItem.getAccount().getProtocol().getShortName() + "` ";
		} else {
			itemText += "`i" +
				chatItem.getStatus().getIconName()
				+ "_" + chatItem.getAccount().getProtocol().getShortName()
				+ "` ";
		}

		// Add the star
		if (chatItem.isStarred()) {
			itemText += "`istar` ";
		}
		// Add the formatted text
		itemText += (posted? chatItem.getName() : chatItem.getFormatter().format(chatItem));
		return itemText;
	}

	public final void invalidate(TreeNode node) {
	    if (node instanceof ChatEntry) {
            node = ((ChatEntry)node).getReferencedNode();
	    }
		// Only the cache's contents are invalidated; the entry stays in the table.
		ItemTextCache cache = (ItemTextCache)layoutCache.get(node);
                if (cache != null) {
                    cache.invalidate();
                }
	}

	public static int indentOf(TreeNode node) {
		if (node instanceof ContactGroup) {
			return 1;
		}
		return 0;
	}
}
