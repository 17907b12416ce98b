/*
 * Counts hits and misses for a named cache and reports the hit rate as a percent string with two
 * decimals.
 */
package unnamed;

public final class HitCounter implements CacheStats {
    private long hits;
    private long misses;
    private final String name;

    public HitCounter(String str) {
        this.name = str;
    }

    public final void recordHit() {
        this.hits++;
    }

    public final void recordMiss() {
        this.misses++;
    }

    @Override
    public final long getMisses() {
        return this.misses;
    }

    @Override
    public final long getHits() {
        return this.hits;
    }

    @Override
    public final String getHitPercent() {
        long j = 0;
        long j2 = this.hits + this.misses;
        if (j2 != 0) {
            // Works in hundredths of a percent. 1 hit in 3 lookups gives 10000/3=3333, shown as
            // 33.33; 1 in 20 gives 500, shown as 5.00. No lookups gives 0.00.
            j = (this.hits * 10000) / j2;
        }
        return new StringBuffer().append(Long.toString(j / 100)).append(".").append(j % 100 < 10 ? "0" : "").append(Long.toString(j % 100)).toString();
    }

    @Override
    public final String getName() {
        return this.name;
    }
}
