/*
 * Pairs one value with a name array that the constructor fills with exactly that single name.
 */
package unnamed;

final class NameValue {
    private String[] names;
    private String value;
    
    NameValue(String name, String value) {
        this.names = new String[] {name};
        this.value = value;
    }
    
    public final String[] getNames() {
        return this.names;
    }
    
    public final String getValue() {
        return this.value;
    }
}
