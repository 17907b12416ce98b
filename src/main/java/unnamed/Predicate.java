package unnamed;

// tests an int value
public interface Predicate {
  /**
   * Implementations decide whether the given int value passes.
   */
  public boolean accepts(int item);
}
