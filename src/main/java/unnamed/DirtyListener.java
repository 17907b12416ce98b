/*
 * Callback a tree node calls after its contents or state change.
 */
package unnamed;

public interface DirtyListener {
    
    void setDirty(final boolean defer);
    
}
