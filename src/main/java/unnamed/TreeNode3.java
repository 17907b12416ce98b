/*
 * Holds contacts in a tree that can be regrouped at several levels and maps that tree to flat
 * display rows. A node starts direct, keeping contacts in a sorted items set. setGrouping moves
 * them into child group nodes built by a GroupingStrategy, and later strategies are pushed down so
 * each level groups again. Inserts and removals route through the grouping to the leaf group and
 * keep selectedCount, version and an optional lookup index in step. countItems, getAt and indexOf
 * share one row model: each group is one row, followed by its rows when open, and selected nodes
 * are dropped when ignoreInvisible is set.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TreeNode3 implements TreeNode, NodeListener {
   
    // Attributes
    private GroupingStrategy grouping;
    private Object userObject;
    private final String name;
    private boolean locked, selected, open;
    /**
     * Contacts of a direct node, sorted by the constructor's comparer; emptied when the first
     * grouping is set, after which children holds the content.
     */
    protected final RedBlackTreeSet items;
    /**
     * Copy of items handed out by getFlatItems, rebuilt whenever version differs from
     * cachedVersion.
     */
    private Vector cachedLeaves;
    private TreeNode3 parent;
    /**
     * version bumps on changes to items; selectedCount counts entries whose selected flag is set
     * and is what ignoreInvisible subtracts.
     */
    protected int version, selectedCount;
    /**
     * 0 shows just the name, 1 appends the size in parentheses, 2 appends unselected over size.
     */
    private int style;
    /**
     * Every strategy given to setGrouping, in order; element 0 is this node's own grouping and the
     * rest are reapplied by absorb to groups made later.
     */
    private Vector groupingChain;
    /**
     * Group nodes ordered by the grouping's compare; null until the first setGrouping and again
     * after clear.
     */
    private RedBlackTreeSet children;
    private Clearable changeListener;
    
    // Indexing and dirty listening support
    protected boolean suppressNotify;
    private int cachedVersion;
    /**
     * Contact lookup table, present only when the boolean constructor gets true; lookups go
     * through Contact's equals and hashCode.
     */
    private Hashtable index;   
    protected DirtyListener listener;
    
    /**
     * Constructor
     */
    public TreeNode3(final boolean location) {        
        // Unnamed node with no parent.
        this(null, new LabelFirstComparator(), null);
        this.index = (location)? new Hashtable() : null;
    }
    
    /**
     * Constructor
     */
    public TreeNode3(String name) {
        this(name, new LabelFirstComparator(), null);
    }
  
    /**
     * Constructor
     */
    public TreeNode3(String name, Comparer factory, TreeNode3 parent) {
        // -1 never matches a version, so the first getFlatItems call builds the cache.
        this.cachedVersion = -1;
        this.locked = this.selected = this.open = false;
        this.selectedCount = this.version = this.style = 0;
        this.suppressNotify = false;
        this.name = name;
        this.parent = parent;
        this.items = new RedBlackTreeSet(factory);
        this.groupingChain = new Vector();
    }

    /**
     * Switching suppression off sends one setDirty(false) so the listener catches up on changes
     * made while suppressed.
     */
    public final void setSuppressNotify(final boolean suppress) {
        this.suppressNotify = suppress;
        if ( !this.suppressNotify) {
            if (this.listener != null)
                this.listener.setDirty(false);             
        }
    }
    
    /**
     * Returns the node to the direct, empty, closed state with no grouping; the version bump also
     * invalidates the flat copy.
     */
    public void clear() {
        this.items.clear();
        if (index != null)
            index.clear();
        this.version++;
        this.groupingChain.removeAllElements();
        this.grouping = null;
        this.userObject = null;
        this.children = null;
        this.locked = this.open = this.selected = false;
        this.selectedCount = 0;
        if ( !this.suppressNotify) {
            if (this.listener != null) 
                this.listener.setDirty(false);
            if (this.changeListener != null)
                this.changeListener.clear();
        }
    }
   
    /**
     * Returns the node at visible row k below this one, using the same row model as countItems;
     * with open group A of 3 contacts then B, k=0 is A, k=1 to 3 are A's contacts and k=4 is B.
     */
    public TreeNode getAt(int k, boolean ignoreInvisible) {
        // Only rows past the count are rejected up front; k equal to the count falls through and
        // yields null.
        if (k > countItems(ignoreInvisible))
            return null;
        
        int found = 0;
        if ( !isDirect()) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                TreeNode3 node = (TreeNode3)e.nextElement();
                // Selected group nodes and their rows are skipped entirely when hiding.
                if (ignoreInvisible && node.isSelectable())
                   continue;
                
                if (found == k)
                    return node;
                
                found++;
                if (node.isOpen()) {
                    int subCount = node.countItems(ignoreInvisible);
                    // The row falls inside this open group, so the search continues in it with a
                    // relative index.
                    if ((k - found) < subCount) {
                        return node.getAt(k - found, ignoreInvisible);
                    }
                    found += subCount;
                }
            }
        }
        else {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                TreeNode node = (TreeNode)e.nextElement();
                if (node.isSelectable()) {    
                    if (ignoreInvisible)
                        continue;
                }
                if (found == k)
                    return node;
                found++;
            }
        }
        return null;
    }
    
    /**      
     * Returns the parent node, which is null if this is the root
     */
    public final TreeNode3 getParent() {
        return parent;
    }
    
    /**    
     * Get the first child node or null if empty
     */
    public TreeNode getFirstChild() {
        if (isDirect())
            return (TreeNode)items.firstElement();
        return children.isEmpty() ? null : (TreeNode)children.firstElement(); 
    }
    
    /**
     * Return the last child node in the tree
     */
    public TreeNode getLastChild(boolean ignoreInvisible) {
        
         // Direct nodes
         if (isDirect()) {
             
            // Takes the last visible item; when the last item is hidden, predecessors are tried,
            // and this node is returned if none qualifies.
            TreeNode child = (TreeNode)items.lastElement();
            
            if ( !(child == null || (ignoreInvisible && child.isSelectable()))) {
                return child;
            }
            
            int i = 0;
            while(i < items.size()) {
                child = (TreeNode)items.predecessor(child);
                if ( !(child == null || (ignoreInvisible && child.isSelectable()))) {
                    return child;
                }
                i++;
            }  
            return this;
        }

        // Return null if no children
        if (children.isEmpty())
            return null;
        
        TreeNode3 child = (TreeNode3)children.lastElement();
        
        if ( !(child == null || (ignoreInvisible && child.isSelectable()))) {
            // An open last group yields its own last row rather than its header.
            if (child.open)
                return child.getLastChild(ignoreInvisible);
            return child;
        }
        
        int i = 0;
        // Same backward scan over the groups, descending into an open one.
        while(i < children.size()) {
            child = (TreeNode3)children.predecessor(child);
            if ( !(child == null || (ignoreInvisible && child.isSelectable()))) {
                if (child.open)
                    return child.getLastChild(ignoreInvisible);
                return child;
                    
            }
            i++;
        }
        return this;
    }
   
    /**
     * Returns the next sibling item for the specified node or null  
     */  
    public TreeNode nextSibling(TreeNode node) {
        // Contacts are siblings within items; anything else is looked up among the child groups.
        if (node instanceof Contact)
            return (TreeNode)items.successor(node);
        return (children != null)? (TreeNode)children.successor(node) : null;
    }
    
    /**
     * Returns the previous sibling item for the specified node or null 
     */
    public TreeNode previousSibling(TreeNode node) {
        if (node instanceof Contact)
            return (Contact)items.predecessor(node);
        return (children != null)? (TreeNode)children.predecessor(node) : null;
    }
    
    /**
     * Gets the tree depth at this position in the tree
     */
    public int getDepth() {
        // Counts ancestors minus one, skipping any ancestor above the direct parent that is a
        // ContactGroupAdapter; a contact in a group under the root gets 1.
        TreeNode3 current = parent;
        int count = -1;
        while (current != null) {
            current = current.parent;
            if (current instanceof ContactGroupAdapter)
                continue;
            count++;
        }
        return count;
    }

    /**
     * Bind the dirty listener to this node only
     */
    public void setListener(DirtyListener listener) {
        this.listener = listener;
    }
    
    /**
     * Get the child items for this node
     */
    public Vector getChildren() { 
        if (children == null)
            return new Vector(0);
        
        Vector vector = new Vector(children.size());
        Enumeration iterator = children.elements();
        while(iterator.hasMoreElements())
            vector.addElement(iterator.nextElement());   
        return vector;
    }
    
    /**
     * Get the flattened list excluding any grouping nodes  
     */
    public final Vector getFlatItems() {
        // Returns the cached Vector itself, so callers see the same instance until items next
        // changes.
        if (cachedVersion != version) {
            cachedLeaves = new Vector(items.size());
            items.addAllTo(cachedLeaves);
            cachedVersion = version;
        }
        return cachedLeaves;
    }
    
    /**
     * Get the list of leaves excluding group nodes
     */
    public final Vector getLeaves() {
        Vector list = new Vector();
        collectLeaves(list);
        return list;
    }
  
    /**
     * Gets the size of this node
     */
    public int size() {
       // Number of contacts when direct, otherwise number of child groups.
       return isDirect()? items.size() : getChildren().size();
    }
    
    /**
     * Collect the leaf items excluding group nodes into the given vector
     */
    private void collectLeaves(Vector pile) {   
        // Depth-first walk, so leaves come out grouped in children order.
        if (isDirect())
            items.addAllTo(pile);
        else 
        {
            Enumeration iterator = children.elements();
            while(iterator.hasMoreElements())
                ((TreeNode3)iterator.nextElement()).collectLeaves(pile);
        }
    }

    /**
     * Absorb the specified group into children
     */
    final void absorb(final TreeNode3 group, final boolean notify) {
       // Starting at 1 skips this node's own grouping, so a group created after later setGrouping
       // calls gets the same deeper levels as its siblings before any contact lands in it.
       for (int i = 1; i < groupingChain.size(); ++i)
           group.setGrouping((GroupingStrategy)groupingChain.elementAt(i), notify);
       this.children.add(group); 
       this.fireInfoUpdated();
       if ( !this.suppressNotify) {
            // Only absorb passes true to setDirty.
            if (this.listener != null && notify)
                this.listener.setDirty(true);             
        }
    }
    
    /**
     * Bind the specified grouper to this node
     */
    public final void setGrouping(GroupingStrategy grouping, final boolean notify) {
        
        // The first call groups this node; each later call is forwarded to the existing groups, so
        // successive calls build nested levels in call order.
        groupingChain.addElement(grouping); 
        if (this.grouping != null) {
            Enumeration e = children.elements();
            while(e.hasMoreElements())
               ((TreeNode3)e.nextElement()).setGrouping(grouping, notify);
        }
        else {
            // Existing contacts are redistributed through groupItem, then items is cleared and
            // version bumped so cached flat lists are rebuilt.
            this.grouping = grouping;
            this.children = new RedBlackTreeSet(grouping);
            grouping.attach(this, notify);
            Enumeration e = items.elements();
            while(e.hasMoreElements())
                grouping.groupItem((Contact)e.nextElement(), children, this, notify);
            this.items.clear();
            this.version++;
        }    
    }
    
    /**
     * Open state decides whether a group's rows are counted by countItems, getAt and indexOf.
     */
    public final void setOpen(final boolean state) {
        this.open = state;
        this.fireInfoUpdated();
    }
  
    /**
     * Whether or not the node is open or closed
     */
    public final boolean isOpen() { 
        return this.open;
    }
    
   /** 
    * Whether or not this node is the direct grouping of contacts 
    */
   public boolean isDirect() {
        // Direct means no grouping yet: items holds contacts, otherwise children holds groups.
        return this.grouping == null;
   };
    
    /**
     * Add an item to this grouping
     */
    public void addItem(Contact item) {
        insertItem(item, true);
    }
    
    /**
     * Insert an item into the group
     */
    public void insertItem(Contact inserted, final boolean update) {
       
        boolean found = false;
        
        // A non-null put result means an equal contact was already indexed, and selectedCount is
        // then not raised again unless the contact is leaving this same node.
        if (index != null) 
            found = (index.put(inserted, inserted) != null);
        
        // A contact already in a node is removed from it first, which also lowers that node's
        // selectedCount if the contact is selected.
        if (inserted.getParent() != null) {
            found = found && inserted.getParent() != this;
            inserted.getParent().removeFrom(inserted);
        }
        if (isDirect()) {
            this.items.add(inserted);
            this.version++;
            // The parent link lets later inserts and removals find the owning node.
            inserted.setParent(this);
            if (inserted.isSelectable() && !found)
                this.selectedCount++;
            this.fireInfoUpdated();
        }
        else {
            // Grouped nodes hand the contact to the strategy, which reaches a leaf group's addItem
            // and its own counting.
            this.grouping.groupItem(inserted, children, this, update); 
        }
        if ( !this.suppressNotify) {
            if (this.listener != null && update) 
                 this.listener.setDirty(false);             
        }
    }
    
    /**
     * Notify infoUpdated.
     */
    public final void notifyChanged() {
        this.fireInfoUpdated();
        if ( !this.suppressNotify) {
            if (this.listener != null)
                 this.listener.setDirty(false);             
        }
    }
    
    public boolean removeItem(Contact item) {
        // The index entry is dropped even if the contact is not found in the tree.
        if (index != null) {
            index.remove(item);
        }
        boolean ok = removeFrom(item);
        if (ok) {
            if ( !this.suppressNotify) {
                if (this.listener != null)
                   this.listener.setDirty(false);             
            }
            this.fireInfoUpdated();
        }
        return ok;
    }
    
    /** 
     * Removes the item specified from the current node
     */
    private boolean removeFrom(Contact item) {
        
        // Null counts as removed, so removeItem reports success and notifies.
        if (item == null)
            return true;
        
        boolean ok = false;
        
        if ( !isDirect()) {
            Enumeration e = children.elements();
            while(e.hasMoreElements()) {
               // Each child group's removeItem notifies its own listener; the walk stops at the
               // first group that held the contact.
               if ((ok = ((TreeNode3)e.nextElement()).removeItem(item)) == true)
                   return ok;
            }
            return ok;
        }
        
        ok = items.remove(item);
    
        // version moves even on a miss, which only forces a flat-list rebuild.
        this.version++;
        
        if (ok) {
            item.setParent((TreeNode3)null);
            item.removeListener(this);
        }
        
        if (ok && item.isSelectable()) {
            selectedCount--;
        }
        
        return ok;
    }
    
    /**
     * Gets the contact specified        
     */
    public final Contact getOrCreate(String login, Buddy user, final boolean create) {
       // Returns the existing contact; with create set, it makes one and files it through addItem
       // so grouping and counts apply, and without it a miss returns null.
       Contact item = find(login, user);
       if (item == null && create) {
           item = new Contact(user, login);
           // Like a list entry without a group, it joins the account's "Other contacts" group.
           if (user.findResource("") == null) {
               user.addResource(new KeyNamePair("", UiToolkit.getInstance().lookup("%TXT_OCON%")));
           }
           // The contact's group is set before addItem so a name grouping can file it under that
           // resource.
           item.setGroup(user.findResource(""));
           addItem(item);
       }
       return item;
    }
                            
    /**
     * Find the contact with the same login name and user specified in current node. 
     */
    public final Contact find(String login, Buddy user) {
      
        Enumeration e = null;
        
        if (index != null) {
            // Lookup succeeds only if an indexed Contact equals this probe, built from the account
            // and the lowercased login.
            Contact key = new Contact(user, login.toLowerCase());
            return (Contact)index.get(key);
        }
    
        if (isDirect()) {
            e = items.elements();
            while(e.hasMoreElements()) {
                Contact candidate = (Contact)e.nextElement();
                // Scan fallback matches the same account and a login equal ignoring case; login
                // must not be null.
                if (candidate.getAccount().equals(user) && candidate.getLoginName().toLowerCase().equals(login.toLowerCase())) {
                    return candidate;
                }
            }
            return null;
        }
        else {
            e = children.elements();
            while(e.hasMoreElements()) {
               Contact found =  ((TreeNode3)e.nextElement()).find(login, user);
               if (found != null)
                   return found;
            }
        }
        return null;
    }
    
    /**
     * Returns the visible position of the node specified, 0 for null.
     * A direct node that does not hold the node returns -1.
     */
    public int indexOf(final TreeNode node, boolean ignoreInvisible) {
           
        if (node == null)
            return 0;
        
        int pos = 0;
        
        // make sure this node is in this one!
        if ( !(isDirect()? items.contains(node) : children.contains(node))) {
            if ( !isDirect()) {
                // search the open groups below this node
                Enumeration e = children.elements();
                while(e.hasMoreElements()) {
                    TreeNode3 child = (TreeNode3)e.nextElement();
                    if (ignoreInvisible && child.isSelectable())
                        continue;
                    pos++;
                    if (child.isOpen()) {
                        // Closed groups take one row. An open group that does not hold the node
                        // adds its row count. Example: A open
                        // with 3 contacts, B open: the second contact of B is at 1+3+1+1 = 6.
                        int subPos = child.indexOf(node, ignoreInvisible);
                        if (subPos == -1) {
                            pos += child.countItems(ignoreInvisible);
                            continue;
                        }
                        return pos + subPos;
                    }
                }
                // A grouped node that does not find the node returns -1.
                return -1;
            }
            return -1; 
        }
      
        // The position counts each visible entry before node, with an open group counting its
        // header plus its rows.
        Enumeration e = (isDirect())? items.elements() : children.elements();
        while(e.hasMoreElements()) {
            TreeNode item = (TreeNode)e.nextElement();
            if ( !(ignoreInvisible && item.isSelectable())) {
                if (item == node) {
                    return pos;
                }
                if (item instanceof TreeNode3 && ((TreeNode3)item).isOpen()) {
                    pos += 1 + ((TreeNode3)item).countItems(ignoreInvisible);
                }
                else pos++;
            }
        }
        return -1;
        
    }
    
    public final String getDisplayName(final Contact node) {
        
        // The text shown for a contact depends on the type of comparer sorting items; other
        // comparers yield null.
        final Comparer comparer = this.items.getComparator();
        
        if (comparer instanceof UsernameFirstComparator) 
            return node.getDisplayName();
        
        if (comparer instanceof LabelFirstComparator || comparer instanceof RecentFirstComparator)
            return node.getNickname();
        
        return null;
    }
    
    public String toString() {
        return name;
    }
   
    /**
     * Get the user object
     */
    public final Object getUserObject() {
        return userObject;
    }
    
    /**
     * Set the user object
     */
    public final void setUserObject(final Object obj) {
        userObject = obj;
    }
    
    public final void setExpanded(boolean state) {
        this.locked = state;
    }
    
    /**
     * Set the change listener for the current item
     */
    public void setChangeListener(Clearable changeListener) {
        this.changeListener = changeListener;
    }
   
    public final void fireInfoUpdated() {
       if (!this.suppressNotify) {
            if (this.changeListener != null) {
            }
        }
    }
    /**
     * Set this item as selected
     */
    public final void setSelected(final boolean selected, final boolean update) {
        // Does nothing when the flag is unchanged, so the parent's selectedCount moves only once
        // per real change.
        if (this.selected != selected) {
            this.selected = selected;
            if (parent != null)
                parent.onNodeSelectionChanged(this, update);
            if ( !this.suppressNotify) {
                if (this.listener != null && update) 
                     this.listener.setDirty(false);             
            }
            this.fireInfoUpdated();
        }
    }
    
    /**
     * Whether or not current node is selectable
     */
    public final boolean isSelectable() {
        return this.selected;
    }
   
    public final String getDisplayLabel() {
        StringBuffer buf = new StringBuffer(32);
        buf.append((isOpen())? "`itree.3/1` " : "`itree.3/0` ");
        appendLabel(buf);
        return buf.toString();
    }
    
    public String getCountedLabel() {
        StringBuffer buf = new StringBuffer(32);
        // A third marker is used when every item is selected, which includes an empty node.
        if (size() - getSelectedCount() == 0) {
            buf.append("`itree.3/2` ");
        }
        else {
            buf.append((isOpen())? "`itree.3/1` " : "`itree.3/0` ");
        }
        appendLabel(buf);
        return buf.toString();
    }
    
    private void appendLabel(StringBuffer buf) {
        buf.append(toString());
        // With style 2, size 5 and 2 selected, the label reads name (3/5); style 1 gives name (5).
        if (getStyle() != 0) {
            buf.append(" (");
            if (getStyle() == 2) {
                 buf.append(size() - getSelectedCount()).append("/");
            }
            buf.append(size()).append(")");
        }
    }
    
    public final void onNodeSelectionChanged(TreeNode node, final boolean update) {
        // Adjusts by one per change, relying on setSelected to report only real flips.
        selectedCount += (node.isSelectable())? 1 : -1;
        this.fireInfoUpdated();
        if ( !this.suppressNotify) {
            if (this.listener != null && update)
                 this.listener.setDirty(false);             
        }
    }
    
    public final int getSelectedCount() {
        return this.selectedCount;
    }
    
    public final int getStyle() {
        return this.style;
    }
    
    public final void setStyle(int style) {
        this.style = style;
        this.fireInfoUpdated();
    }
    
    public int countItems(boolean ignoreInvisible) {
        
        int count = 0;
        
        // Open visible groups add their rows; closed groups contribute only their header through
        // size below.
        if ( !isDirect()) {
            Enumeration e = children.elements();
            while(e.hasMoreElements()) {
                TreeNode3 child = (TreeNode3)e.nextElement();
                if (child.isOpen() && ( ! (ignoreInvisible && child.isSelectable()))) {
                    count += child.countItems(ignoreInvisible);
                }
            }
        }
    
        // Grouped example: open A with 3 contacts and closed B gives 3 rows plus 2 headers, 5
        // rows.
        count += size() - ((ignoreInvisible)? selectedCount : 0);  
        return count;
    }
    
    /**
     * Only sets the link; it does not move the node between sets.
     */
    public final void setParent(final TreeNode3 node) {
        this.parent = node;
    }

}
