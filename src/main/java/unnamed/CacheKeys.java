package unnamed;

final class CacheKeys {
  /**
   * Computes the cache key from the render type, the width, the time stamp
   * flag and the state of the node that the type depends on.
   *
   * @param stamp  the render type: 0, 1 or 2
   * @param width  width of text
   * @param hasTimeStamps
   * @param node   the node
   */
  static long buildCacheKey(final int stamp, final int width, final boolean hasTimeStamps, final TreeNode node) {
    final HashCodeBuilder builder = new HashCodeBuilder();
    // The render type and node come first, then only the state that this type's rendering reads.
    builder.appendInt(stamp).append(node);
    switch (stamp) {
      case 0: {
        if (node instanceof Contact) {
          Contact contact = (Contact)node;
          // For contacts, blocked, starred, nickname, selectability and presence icon change the
          // key.
          builder.appendBoolean(contact.isBlocked()).appendBoolean(contact.isStarred()).append(contact.getNickname()).
          appendBoolean(contact.isSelectable()).append(contact.getPresence().getIconName());
        } else {
          final TreeNode3 node3 = (TreeNode3)node;
          // For groups, selected count, size, open state and style change the key.
          builder.appendInt(node3.getSelectedCount()).appendInt(node3.size()).appendBoolean(node3.isOpen()).appendInt(node3.getStyle());
        }
        builder.appendInt(width).appendBoolean(hasTimeStamps);
        break;
      }
      case 1: {
        Contact node2 = (Contact)node;
        // The status text rendering depends on the width, the flag and the status text.
        builder.appendInt(width).appendBoolean(hasTimeStamps).append(node2.getStatusText());
        break;
      }
      case 2:{
        Contact node2 = (Contact)node;
        builder.appendInt(width).appendBoolean(hasTimeStamps).appendBoolean(node2.isBlocked()).appendBoolean(node2.isStarred()).append(node2.getNickname());
      }
    }
    // Render types other than 0, 1 and 2 are keyed on type and node only.
    return builder.getHashCode();
  }
}
