package unnamed;

/**
 * Takes the statistics of a cache, so they can be shown with the others.
 */
public interface StatsRegistry {
    void register(CacheStats stats);
}
