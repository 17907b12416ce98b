/*
 * Manages the overlays shown above a host screen: two queues of screen items and an optional
 * context menu on top of both. Only the topmost layer is painted, receives key and pointer input
 * and chooses the softkeys. The head of primaryItems outranks the head of secondaryItems, and a
 * non-null activeMenu outranks both. Every method that changes a queue or the menu asks the host
 * to refresh so the change is repainted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Localization;

public final class DialogQueue {
    private final ScreenHost screen;
    private final Localization strings;
    /**
     * Its first element is the front item whenever this vector is non-empty, for painting, text,
     * value, input and softkeys alike.
     */
    private final Vector primaryItems;
    /**
     * Queue that addItem appends to; its head is only reached once primaryItems is empty.
     */
    private final Vector secondaryItems;
    /**
     * While non-null this menu takes all key and pointer input, is painted after the front item
     * and decides the softkeys.
     */
    private ContextMenu activeMenu;
    
    public DialogQueue(ScreenHost owner) {
        this.screen = owner;
        this.strings = Localization.getInstance();
        this.primaryItems = new Vector();
        this.secondaryItems = new Vector();
    }
    
    /**
     * Checks primary before secondary and returns the front item's text, or the empty string when
     * both queues are empty.
     */
    public final String getText() {
        if (!this.primaryItems.isEmpty())
            return ((ScreenItem)this.primaryItems.firstElement()).toString();
        
        if (!this.secondaryItems.isEmpty())
            return ((ScreenItem)this.secondaryItems.firstElement()).toString();
        
        return "";
    }
    
    /**
     * Same lookup order as getText but yields the front item's value, or null when nothing is
     * queued.
     */
    public final Object getFirstValue() {
        if (!this.primaryItems.isEmpty())
            return ((ScreenItem)this.primaryItems.firstElement()).getValue();
        
        if (!this.secondaryItems.isEmpty())
            return ((ScreenItem)this.secondaryItems.firstElement()).getValue();
        
        return null;
    }
    
    /**
     * Removes every item in either queue whose toString equals the argument exactly, not a
     * substring match, then refreshes even if nothing matched.
     */
    public final void removeByText(String contained) {
        int i;
        ScreenItem current;
        
        // After a removal, i-- makes the loop re-check the index the next element shifted into;
        // with matches at 0 and 1, i becomes -1, the increment brings it back to 0, and the second
        // match is removed too.
        if (!this.primaryItems.isEmpty())
            for (i = 0; i < this.primaryItems.size(); i++)
                if ((current = (ScreenItem)primaryItems.elementAt(i))
                        .toString().equals(contained))
                    primaryItems.removeElementAt(i--);
        
        if (!this.secondaryItems.isEmpty())
            for (i = 0; i < this.secondaryItems.size(); i++)
                if ((current = (ScreenItem)secondaryItems.elementAt(i))
                        .toString().equals(contained))
                    secondaryItems.removeElementAt(i--);
        
        this.screen.refresh();
    }
    
    /**
     * Lets an item take itself away: the active menu is cleared by identity, otherwise the item is
     * dropped from whichever queue holds it.
     */
    final void removeItem(ScreenItem item) {
        if (item == this.activeMenu)
            this.activeMenu = null;
        else {
            this.primaryItems.removeElement(item);
            this.secondaryItems.removeElement(item);
        }
        
        this.screen.refresh();
    }
    
    /**
     * With allItems false only the topmost layer closes: the menu if present, else the primary
     * head, else the secondary head. With allItems true the menu and both queues are cleared
     * together.
     */
    public final void dismiss(boolean allItems) {
        if (activeMenu != null) {
            this.activeMenu = null;
            // Returning here closes just the menu and skips the refresh call at the end of this
            // method.
            if (!allItems) return;
        }
        
        if (allItems) {
            this.primaryItems.removeAllElements();
            this.secondaryItems.removeAllElements();
        } else {
            if (!this.primaryItems.isEmpty())
                this.primaryItems.removeElementAt(0);
            else if (!this.secondaryItems.isEmpty())
                this.secondaryItems.removeElementAt(0);
        }
        
        this.screen.refresh();
    }
    
    /**
     * Clips to the band between the status bar and the bottom bar so the front item cannot draw
     * over either; a canvas 320 high with bars of 20 and 30 gives a clip starting at y=20 that is
     * 270 high.
     */
    public final void paint(Graphics g) {
        if (!this.primaryItems.isEmpty()) {
            g.setClip(0, this.screen.getStatusBar()
                    .getHeight(), MainCanvas.getCanvasWidth(), MainCanvas
                    .getCanvasHeight() - this.screen.getStatusBar().getHeight() - this.screen.getBottomBar().getBottomHeight());
            ((ScreenItem)this.primaryItems.firstElement()).paint(g);
        }
        else if (!this.secondaryItems.isEmpty()) {
            g.setClip(0, this.screen.getStatusBar().getHeight(), MainCanvas.getCanvasWidth(),
                    MainCanvas.getCanvasHeight() - this.screen.getStatusBar().getHeight() - this.screen.getBottomBar().getBottomHeight());
            ((ScreenItem)this.secondaryItems.firstElement()).paint(g);
        }
        
        // Drawn last so it sits above the queued item, and inside that item's clip; with both
        // queues empty it keeps whatever clip the caller set.
        if (this.activeMenu != null)
            this.activeMenu.paint(g);
    }
    
    /**
     * Returns true whenever a layer consumed the key, so the caller can skip its own handling;
     * false only when no menu is active and both queues are empty.
     */
    public final boolean handleKey(int keyGameAction,int keyType,int keyCode) {
        if (this.activeMenu != null) {
            this.activeMenu.handleKey(keyGameAction, keyType, keyCode);
            return true;
        }
        
        if (this.primaryItems.size() > 0) {
            ((ScreenItem)this.primaryItems.firstElement())
                    .handleKey(keyGameAction, keyType, keyCode);
            return true;
        }
        else if (!this.secondaryItems.isEmpty()) {
            ((ScreenItem)this.secondaryItems.firstElement())
                    .handleKey(keyGameAction, keyType, keyCode);
            return true;
        }
        
        return false;
    }
    
    /**
     * Fills the command bar for the topmost layer and returns whether it did so; false leaves the
     * caller to supply its own commands, which happens when nothing is shown or the front item is
     * neither a MessageBox nor a ContextMenu.
     */
    public final boolean populateCommands(CommandBar cb) {
        if (this.activeMenu != null) {
            cb.addCommand(0, this.strings.getString("%TXT_OPTIONS%"), 5, null);
            cb.addCommand(0, -1);
            cb.addCommand(1, this.strings.getString("%TXT_SELECT%"), 4, null);
            cb.addCommand(2, this.strings.getString("%TXT_CANCEL%"), 5, null);
            return true;
        }
        else {
            if (this.primaryItems.size() > 0 || this.secondaryItems.size() > 0) {
                ScreenItem topItem = null;
                
                if (!this.primaryItems.isEmpty())
                    topItem = (ScreenItem)this.primaryItems.firstElement();
                else if (!this.secondaryItems.isEmpty())
                    topItem = (ScreenItem)this.secondaryItems.firstElement();
                
                // Softkeys depend on the message box's button layout
                if (topItem instanceof MessageBox)
                    switch (((MessageBox)topItem).getButtonType()) {
                        case 0:
                            cb.addCommand(0, this.strings
                                    .getString("%TXT_OK%"), 6, null);
                            break;
                        case 1:
                            cb.addCommand(0, this.strings
                                    .getString("%TXT_YES%"), 8, null);
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_NO%"), 9, null);
                            break;
                        case 2:
                            cb.addCommand(0, this.strings
                                    .getString("%TXT_OK%"), 6, null);
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_CANCEL%"), 7, null);
                            break;
                        case 3:
                            cb.addCommand(0, this.strings
                                    .getString("%TXT_OK%"), 6, null);
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_RETRY%"), 53, null);
                            break;
                        case 4:
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_CANCEL%"), 7, null);
                            break;
                        case 5:
                            cb.addCommand(1, this.strings
                                    .getString("%TXT_RETRY%"), 47, null);
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_QUIT%"), 54, null);
                            break;
                        case 6:
                            cb.addCommand(0, this.strings
                                    .getString("%TXT_RETRY%"), 53, null);
                            cb.addCommand(1, this.strings
                                    .getString("%TXT_SEND%"), 6, null);
                            cb.addCommand(2, this.strings
                                    .getString("%TXT_CANCEL%"), 7, null);
                            break;
                        // An unrecognised button type adds no commands yet still returns true
                        // below, so the front item ends up with an empty command bar.
                        default:
                            break;
                    }
                
                else if (topItem instanceof ContextMenu) {
                    // A ContextMenu queued as an ordinary item gets the same commands as an active
                    // menu.
                    cb.addCommand(0, this.strings
                            .getString("%TXT_OPTIONS%"), 5, null);
                    cb.addCommand(0, -1);
                    cb.addCommand(1, this.strings
                            .getString("%TXT_SELECT%"), 4, null);
                    cb.addCommand(2, this.strings
                            .getString("%TXT_CANCEL%"), 5, null);
                }
                else
                    return false;
                
                return true;
            }
            return false;
        }
    }
    
    /**
     * True when at least one layer exists; callers use this to know whether the overlay covers the
     * screen.
     */
    public final boolean hasContent() {
        return this.activeMenu != null || this.primaryItems.size() > 0
        || this.secondaryItems.size() > 0;
    }
    
    /**
     * Replaces any current menu rather than stacking it, and passing null closes the menu.
     */
    public final void setActiveMenu(ContextMenu menu) {
        this.activeMenu = menu;
        this.screen.refresh();
    }
    
    /**
     * New items wait at the back of the secondary queue behind everything already queued.
     */
    public final void addItem(ScreenItem item) {
        this.secondaryItems.addElement(item);
        this.screen.refresh();
    }
    
    /**
     * Routes the pointer to the top layer only; returns false when the menu takes it, the front
     * item's own result otherwise, and true when nothing is shown.
     */
    public final boolean handlePointer(int x,int y) {
        if (this.hasContent()) {
            if (activeMenu != null) {
                this.activeMenu.handlePointer(x, y);
                return false;
            }
            
            if (!this.primaryItems.isEmpty())
                return ((ScreenItem)this.primaryItems.firstElement())
                        .handlePointer(x, y);
            
            if (!this.secondaryItems.isEmpty())
                return ((ScreenItem)this.secondaryItems.firstElement())
                        .handlePointer(x, y);
            
            return true;
        }
        else
            return true;
    }
}
