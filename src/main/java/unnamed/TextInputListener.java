/*
 * Callback that TextInput invokes when its submit key is pressed.
 */
package unnamed;

interface TextInputListener {
   void onAction();
}
