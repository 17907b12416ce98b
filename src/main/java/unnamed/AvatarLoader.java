/*
 * Background thread that gets a default avatar picture for an item's type off the paint path. It
 * stores the picture under the item's lock, then asks for relayout.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

final class AvatarLoader extends Thread {

    private final AvatarItem owner;

    AvatarLoader(AvatarItem owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        synchronized (owner) {
            AvatarItem.setCachedImage(owner,
                    AppController.getInstance2().getHistory().getDefaultImage(AvatarItem.getAvatarType(owner)));
        }
        // Relayout runs only after the item's monitor is released.
        owner.notifyParent();
    }

}
