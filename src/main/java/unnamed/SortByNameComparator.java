/*
 * Orders chat items by name, then by key, both ignoring case, and last by the chat type's sort
 * key; both arguments must be ChatItems.
 */
package unnamed;

public final class SortByNameComparator implements SortOrder {

    public final int compare(Object o1, Object o2) {
        ChatItem first = (ChatItem) o1;
        ChatItem second = (ChatItem) o2;
        int result;
        if ((result = first.getName().toLowerCase().compareTo(second.getName().toLowerCase())) != 0) return result;
        if ((result = first.getKey().toLowerCase().compareTo(second.getKey().toLowerCase())) != 0) return result;
        return first.getChatType().getSortKey().compareTo(second.getChatType().getSortKey());
    }
}
