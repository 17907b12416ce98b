/*
 * Sorts contacts into two presence groups, online and offline, under a parent node. attach creates
 * both groups up front and marks the offline one selected, so the tree's row counting drops it
 * when invisible items are skipped. groupItem then files each contact into the matching existing
 * group, treating any presence other than OFFLINE as online. compare orders the group nodes by the
 * presence stored as their user object, with online first.
 */
package unnamed;

import com.ralnerex.messenger.PresenceStatus;
import java.util.Enumeration;

public final class EnumGrouper implements GroupingStrategy {
  
    /**
     * Comparer handed to each new group node to order the contacts inside it.
     */
    private final Comparer factory;
    
    public EnumGrouper(final Comparer factory) {
        if (factory == null) {
            throw new IllegalArgumentException();
        }
        this.factory = factory;
    }
    
    public final void attach(TreeNode3 parent, boolean update) {
        
       PresenceStatus new_status = PresenceStatus.ONLINE;
       TreeNode3 group = new TreeNode3(new_status.getName(), factory, parent);
       group.setStyle(1);
       group.setUserObject(new_status);
       parent.absorb(group, update);
       
       new_status = PresenceStatus.OFFLINE;
       group = new TreeNode3(new_status.getName(), factory, parent);
       group.setStyle(1);
       group.setUserObject(new_status);
       // The group already has its parent set, so marking it selected raises that parent's
       // selectedCount.
       group.setSelected(true, update);
       parent.absorb(group, update);
       
    }
   
    public final void groupItem(Contact item, RedBlackTreeSet items, TreeNode3 parent, boolean update) {
   
        final PresenceStatus offline = item.getPresence();
        // Any presence other than OFFLINE maps to the ONLINE group.
        final PresenceStatus lookFor = (offline == PresenceStatus.OFFLINE)? PresenceStatus.OFFLINE : PresenceStatus.ONLINE;
        Enumeration iterator = items.elements();

        while(iterator.hasMoreElements()) 
        {
            // look for the existing group of the same status
            TreeNode3 node = (TreeNode3)iterator.nextElement();
            PresenceStatus status = (PresenceStatus)node.getUserObject();
            // Groups are matched by identity of the stored PresenceStatus constant.
            if (status == lookFor) {
                node.addItem(item);
                 return;
            }
        }

        // if we get to this point, we can only create a new node
        final PresenceStatus new_status =  (offline == PresenceStatus.OFFLINE)? PresenceStatus.OFFLINE : PresenceStatus.ONLINE;
        TreeNode3 group = new TreeNode3(new_status.getName(), factory, parent);
        group.setStyle(1);
        group.setUserObject(new_status);
        group.setSelected((new_status == PresenceStatus.OFFLINE), update);
        parent.absorb(group, update);
        group.addItem(item);
        
    }
    
    // compare the two nodes specified by nodes
    public final int compare(final Object leftNode, final Object rightNode) {
        
       final PresenceStatus leftStatus = (PresenceStatus)((TreeNode3)leftNode).getUserObject();
       final PresenceStatus rightStatus = (PresenceStatus)((TreeNode3)rightNode).getUserObject();
       
       // Any pair that is neither online-versus-offline nor equal yields 1, so offline sorts after
       // online.
       int result = 1;
       
       if (leftStatus == PresenceStatus.ONLINE && rightStatus == PresenceStatus.OFFLINE) {
           return -1;
       }
       else if (leftStatus == rightStatus) {
           return 0;
       }

       return result;
    }
    
}
