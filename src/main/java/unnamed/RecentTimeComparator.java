/*
 * Orders chat items newest first, breaking ties by name, then key, both ignoring case, then by
 * chat type sort key.
 */
package unnamed;

public final class RecentTimeComparator implements SortOrder {

    public final int compare(Object o1, Object o2) {
        ChatItem first = (ChatItem) o1;
        ChatItem second = (ChatItem) o2;
        long dTime;
        // E.g. times 500 and 900 give 400, so the older first item sorts after.
        if ((dTime = (second.getTime() - first.getTime())) > 0) return 1;
        else if (dTime < 0) return -1;
        int result;
        if ((result = first.getName().toLowerCase().compareTo(second.getName().toLowerCase())) != 0) return result;
        if ((result = first.getKey().toLowerCase().compareTo(second.getKey().toLowerCase())) != 0) return result;
        return first.getChatType().getSortKey().compareTo(second.getChatType().getSortKey());
    }
}
