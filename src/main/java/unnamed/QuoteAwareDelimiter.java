package unnamed;

final class QuoteAwareDelimiter implements CharPredicate {
    /** true while inside a quoted value, toggled at every quotation mark */
    private boolean afterEnd = false;
    
    public final boolean accept(int i)
    {
        if (i == '"') afterEnd = !afterEnd;
        if (i != '>' && !(i == ' ' && !afterEnd)) return false;
        return true;
    }    
}
