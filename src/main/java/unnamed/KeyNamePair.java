/*
 * Pair of a key and a display name; getOrCreate stores one on an account as a resource.
 */
package unnamed;

public final class KeyNamePair {
    private final String key, name;

    public KeyNamePair(final String key, final String name) {
        this.key = key;
        this.name = name;
    }
    
    public final String getKey() { 
        return this.key; 
    }
    
    public final String getName() { 
        return this.name; 
    }
    
}
