/*
 * LruCache whose get records a hit or a miss in a HitCounter named at construction. getStats
 * exposes that counter as CacheStats.
 */
package unnamed;

public final class CountingCache extends LruCache {
    private final HitCounter counter;

    public CountingCache(int i, String str) {
        super(i);
        this.counter = new HitCounter(str);
    }

    @Override
    public final Object get(Object obj) {
        Object obj2 = super.get(obj);
        // A null result counts as a miss, whatever the cause.
        if (obj2 == null) {
            this.counter.recordMiss();
        } else {
            this.counter.recordHit();
        }
        return obj2;
    }

    public final CacheStats getStats() {
        return this.counter;
    }
}
