/*
 * Holds one object reference that callers read or clear under the holder's lock.
 */
package unnamed;

public final class ValueHolder
{
  private Object value;

  public ValueHolder(final Object element)
  {
    this.value = element;
  }

  public final synchronized Object get()
  {
    return value;
  }

  public final synchronized void clear()
  {
    this.value = null;
  }
}
