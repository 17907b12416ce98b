/*
 * Change callback: addChild passes true, and other group changes pass false.
 */
package unnamed;

public interface ExpansionListener {
   void onChanged(boolean structural);
}
