/*
 * Read-only view of a feed entry's times, text and flags.
 */
package unnamed;

public interface FeedEntry {

    public long getTimestamp();

    public long getUpdateTime();

    public boolean isLiked();

    public boolean isCommentable();

    public String getText();

}
