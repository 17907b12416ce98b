/*
 * Strategy that places contacts into child group nodes and orders those groups.
 */
package unnamed;

public interface GroupingStrategy extends Comparer {
  
    void attach(TreeNode3 parent, boolean update);
    
    void groupItem(Contact item, RedBlackTreeSet items, TreeNode3 parent, boolean update);
     
}
