/*
 * Immutable holder that pairs a key string with a name, both fixed at construction.
 */
package unnamed;

public final class DisplayName {
   private final String value;
   private final String name;

   public DisplayName(String key, String name) {
      this.value = key;
      this.name = name;
   }

   public final String getKey() {
      return this.value;
   }

   public final String getName() {
      return this.name;
   }
}
