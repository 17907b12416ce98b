/*
 * Runs AppCore.runUpdates for its owner on its own thread once started.
 */
package unnamed;

final class UpdateThread extends Thread {
    private final AppCore owner;

    UpdateThread(AppCore owner) {
        this.owner = owner;
    }

    @Override 
    public final void run() {
        AppCore.runUpdates(this.owner);
    }
}
