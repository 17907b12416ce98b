/*
 * Groups contacts by the name of each contact's group, matching names without regard to case.
 * attach creates nothing, so groups appear only as groupItem meets new names. Each new group
 * stores the name as its user object and uses style 2 for an unselected/total count. It also
 * inherits the parent's deeper groupings through absorb. compare orders group nodes by their
 * lowercased names.
 */
package unnamed;

import java.util.Enumeration;

public final class NameGrouper implements GroupingStrategy {
  
    private final Comparer factory;
    
    public NameGrouper(final Comparer factory) {
        if (factory == null) {
            throw new IllegalArgumentException();
        }
        this.factory = factory;
    }
      
    public final void attach(TreeNode3 parent, boolean update) {
    }
  
    public final void groupItem(Contact item, RedBlackTreeSet items, TreeNode3 parent, boolean update) {
  
        Enumeration iterator = null;
         
        final String value = item.getGroup().getName();
        
        iterator = items.elements();

        while(iterator.hasMoreElements()) 
        {
            // look for an existing group with the same name, ignoring case
            TreeNode3 node = (TreeNode3)iterator.nextElement();
            // Case-insensitive match, so "Work" and "work" share one group, which keeps the
            // spelling of whichever name created it.
            if (((String)node.getUserObject()).toLowerCase().equals(value.toLowerCase())) {
                node.addItem(item);
                 return;
            }
        }

        // if we get to this point, we can only create a new node
        TreeNode3 group = new TreeNode3(value, factory, parent);
        group.setUserObject(value);
        group.setStyle(2);
        parent.absorb(group, update);
        group.addItem(item);
        
    }
 
    public final int compare(final Object thisNode, final Object thatNode) {
        
        String thisValue = (String)((TreeNode3)thisNode).getUserObject();
        String thatValue = (String)((TreeNode3)thatNode).getUserObject();
        
        final int result = thisValue.toLowerCase().compareTo(thatValue.toLowerCase());
        return result;
    }
    
}
