/*
 * Callback through which a node tells its parent its selected flag changed.
 */
package unnamed;

public interface NodeListener {
  
    void onNodeSelectionChanged(final TreeNode node, final boolean update);
    
}
