package unnamed;

/**
 * Task class to rebuild lifestream list.
 */
final class RebuildTask implements Runnable {
    /** The target (screen) owning this task. */
    private final ConversationListScreen owner;

    /**
     * Instantiate a new RebuildTask.
     *
     * @param rebuildTarget Screen whose list is rebuilt.
     */
    RebuildTask(final ConversationListScreen rebuildTarget) {
        owner = rebuildTarget;
    }

    /**
     * Perform the refresh of the component targeted by this task.
     */
    public void run() {
        ConversationListScreen.rebuild(owner);
    }
}
