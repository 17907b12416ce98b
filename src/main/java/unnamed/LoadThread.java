/*
 * Runs a load for its owning ChangeableItem on a separate thread, storing the result while holding
 * the owner's lock, then calls notifyLoaded after releasing it.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;

final class LoadThread
    extends Thread
{
    private final ChangeableItem owner;

    LoadThread(ChangeableItem owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        synchronized (owner)
        {
        	ChangeableItem.setValue(owner, MessengerController.getInstance2().getConnectionListener().load(ChangeableItem.getRequest(owner)));
        }
        owner.notifyLoaded();
    }
}
