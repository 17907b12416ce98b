/*
 * Callback that MultiTapTextField runs when its submit key is pressed.
 */
package unnamed;

interface OnSubmitListener
{
	void onSubmit ();
}
