package unnamed;

final class TagStartDelimiter implements Delimiter {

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
