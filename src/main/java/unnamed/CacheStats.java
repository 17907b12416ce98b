/*
 * Read-only view of a named cache's hit and miss counts and its formatted hit percentage.
 */
package unnamed;

public interface CacheStats {
    long getMisses();

    long getHits();

    String getHitPercent();

    String getName();
}
