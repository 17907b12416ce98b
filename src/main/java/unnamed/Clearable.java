package unnamed;

/**
 * This interface provides the clearing of a cache
 */
public interface Clearable {
  /**
   * TextRenderCache empties its whole cache here when its node changes.
   */
  public void clear();
}
