/*
 * A fixed group, always direct, that shows a placeholder text row while it holds no contacts. The
 * constructor seeds the item set with the placeholder and sets style 0. The first insert switches
 * to style 2 and drops the placeholder, and removing the last contact or clearing puts it back.
 * Inserted contacts are wrapped in a ContactDecorator bound to this node unless they already are
 * one. Row counting, indexing and children are flattened to one level: the node is its own only
 * child and its depth is 0.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class GroupNode extends TreeNode3 {
  
    /**
     * Row shown while the group is empty; because it sits in items, isEmpty is false while it is
     * present.
     */
    private final TextItem placeholder;
    
    public GroupNode(String name, String placeholder) {
        super(name, new RecentFirstComparator(), null);
        this.placeholder = new TextItem(placeholder);
        this.placeholder.setParent(this);
        super.items.add(this.placeholder);
        this.setStyle(0);
    }

    /**
     * Insert an item, replacing the placeholder when the group is empty
     */
    public final void insertItem(Contact contact, final boolean update) {
        
        // Style 0 marks the placeholder state, so this branch runs only on the first insert after
        // construction, clear or emptying.
        if (getStyle() == 0) {
            this.setStyle(2);
            super.items.remove(placeholder);
        }
        ContactDecorator decorator = ((contact instanceof ContactDecorator))? (ContactDecorator)contact : new ContactDecorator(contact, this);
        super.items.add(decorator);
        // Bumping version makes getFlatItems rebuild its cached copy.
        super.version++;
        // The node listens to the decorator; removeFrom later detaches it with removeListener.
        decorator.addListener(this);
        // A contact that is already selected raises the count used for the unselected/total label.
        if (decorator.isSelectable())
            selectedCount++;
        if ( !super.suppressNotify) {
           if (super.listener != null && update)
                super.listener.setDirty(false);             
        }   
        
    }
    
    public final void addItem(Contact contact) {
        insertItem(contact, true);
    }
    
    public final void clear() {
        super.clear();
        super.items.add(this.placeholder);
        this.setStyle(0);
        this.setOpen(false);
    }
    
    public final int getDepth() {
        return 0;
    }
    
    public final int countItems(boolean ignoreInvisible) {
        // One row for the header plus one per item when open; the placeholder counts as an item,
        // so an open empty group gives 2.
        return isOpen()? 1 + this.size() : 1;
    }
    
    public final boolean isEmpty() {
        return this.items.isEmpty();
    }
   
    public final boolean removeItem(Contact contact) {
        boolean ok = super.removeItem(contact);
        // The style check keeps a second placeholder from being added; ok is false when the
        // contact was not here.
        if (ok && isEmpty() && getStyle() != 0) {
            super.items.add(placeholder);
            this.setStyle(0);
        }
        return ok;
    }
    
    public final TreeNode getFirstChild() {
        // First item, which is the placeholder while the group is empty.
        return (TreeNode)super.items.firstElement();
    }
    
    public final Vector getChildren() {
        // The group stands in as its own single child.
        Vector vector = new Vector(1);
        vector.addElement(this);
        return vector;  
    }
    
    public final boolean isDirect() {
        return true;
    }
   
    /**
     * Returns 0 for null, -1 when node is not an item, and otherwise its position in item order
     * counting every item; ignoreInvisible is not used.
     */
    public final int indexOf(final TreeNode node, boolean ignoreInvisible) {
   
        if (node == null)
            return 0;
        
        int pos = 0;
        
        //  check that node is here
        if ( !super.items.contains(node)) {
            return -1;
        }
      
        Enumeration e = super.items.elements();
        while(e.hasMoreElements()) {
            TreeNode item = (TreeNode)e.nextElement();
            if (item == node) {
                return pos;
            }
            pos++;
        }
        return pos;
        
    }
    
    public final String getCountedLabel() {
        // Uses the open/closed marker even when every item is selected, unlike the base class.
        return getDisplayLabel();
    }
    
}
