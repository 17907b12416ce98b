/*
 * Character predicate that accepts only the '<' character and rejects every other code.
 */
package unnamed;

final class TagStartDelimiter implements CharPredicate {

    private TagStartDelimiter() {
    }
    
    public final boolean accept(int i)
    {
        if (i == '<') return true;
        return false;
    }   

    TagStartDelimiter(byte b) {
        this();
    }
}
