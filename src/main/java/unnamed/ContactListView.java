/*
 * Draws the messenger's contact tree as a scrolling list of fixed-height rows, with a selection
 * highlight, optional display pictures, an animated detail view for the selected contact, an
 * optional ad row and a scrollbar. rebuild wraps the item list in a ContactGroupAdapter, and
 * layoutFrom fills the rows window forwards and backwards around an anchor node placed at
 * selectedRow; paint draws only that window. Keys, pointer events, tree change notices, ad
 * arrivals and size changes all end by picking an anchor and calling layoutFrom. Navigation
 * methods rely on selectedRow, visibleCount and totalRows as the last layoutFrom left them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListView extends StyledPanel implements unnamed.Refreshable, unnamed.AdListener, unnamed.DirtyListener {
    private final com.ralnerex.messenger.AppController messenger;
    private final com.ralnerex.messenger.PauseGate lock;
    /**
     * Adapter over the messenger's item list, replaced on every rebuild; the top-level list is
     * mapped to it while walking parents during layout.
     */
    private ContactGroupAdapter tree;
    /**
     * Horizontal step in pixels per tree depth level, subtracted from the text width and added to
     * the text x of each row.
     */
    private final int indent;
    /**
     * Render cache bound to the current tree, so rebuild creates a new one whenever the tree is
     * replaced.
     */
    private TextRenderCache renderer;
    private final unnamed.QuickSearch hintBar;
    /**
     * Index into rows of the highlighted entry; layoutFrom places its anchor node here and may
     * shift it when the window cannot be filled around it.
     */
    private int selectedRow;
    /**
     * Window of nodes currently on screen, sized height / rowHeight + 1 so a partly visible bottom
     * row still has a slot; entries past visibleCount stay null.
     */
    private unnamed.TreeNode[] rows;
    /**
     * Number of leading slots of rows filled by the last layoutFrom.
     */
    private int visibleCount;
    /**
     * Height of the ad row beyond one normal row, set while painting and added to the y of the
     * highlight, of later rows and of pointer hits.
     */
    private int extraHeight;
    /**
     * Pixel offset from pointer dragging, kept within about half a row by the wrap logic in
     * pointerEvent.
     */
    private int scrollOffset = 0;
    private boolean onlineOnly = true;
    private int savedX = -1;
    private int savedY = -1;
    /**
     * Count of rows the whole tree yields under the current filter; zero switches paint to the
     * empty message and the scrollbar off.
     */
    private int totalRows = 0;
    /**
     * Position of rows[0] in the filtered tree, used to place the scrollbar thumb.
     */
    private int scrollThumbPos = 0;
    /**
     * Pointer travel since the press; a release activates the row only when it stays under half a
     * row.
     */
    private int dragDistance = 0;
    /**
     * Elapsed-time mark from which the one-second pauses of the detail and marquee animations are
     * measured.
     */
    private int animStart = -1;
    /**
     * Vertical scroll in pixels of the selected contact's detail lines; -1 marks the animation as
     * finished until the selection is reset.
     */
    private int animOffset = 0;
    /**
     * Horizontal scroll in pixels for text wider than its row, advanced by 3 per paint and reset
     * when the text has scrolled past.
     */
    private int marqueeOffset = 0;
    /**
     * Pointer y of the previous press or drag step, used to compute each drag delta.
     */
    private int lastPointerY = -1;
    private final int iconWidth;
    private final int rowHeight;
    private javax.microedition.lcdui.Image trackImage;
    private javax.microedition.lcdui.Image bufferImage;
    private unnamed.ItemPainter textRenderer;
    private final unnamed.ItemPainter iconRenderer;

    /**
     * Takes the UI manager from the controller as event listener and the shared PauseGate instance
     * as the lock.
     */
    public ContactListView(final String s, final com.ralnerex.messenger.AppController messenger, final com.ralnerex.messenger.ChatScreen theme) {
        this(s, messenger.getUiManager(), theme, messenger, com.ralnerex.messenger.PauseGate.getInstance());
    }

    private ContactListView(final String s, final unnamed.UiEventListener container, final com.ralnerex.messenger.ChatScreen theme, final com.ralnerex.messenger.AppController messenger, final com.ralnerex.messenger.PauseGate lock) {
        super(s, container, theme);
        this.messenger = messenger;
        this.lock = lock;
        // The icon column width is taken from the "msn" image, so the right-hand status icon area
        // matches that image.
        this.iconWidth = theme.loadImage("msn").getWidth();
        // rebuild runs before rows exists; since tree is still null here, rebuild skips
        // selectFirst, which would otherwise index rows.
        this.rebuild();
        messenger.getLayout().registerAdListener(this, unnamed.AdLocation.PRIMARY);
        this.hintBar = new unnamed.QuickSearch(this, theme);
        // Indent is 8 pixels plus half the width of one styled tree token.
        this.indent = 8 + this.resources.measureStyled("`itree.3/0` ", com.ralnerex.messenger.Network.UNKNOWN, 0) / 2;
        // A row is at least one text line tall and at least the icon height plus 4 pixels.
        this.rowHeight = Math.max(theme.getLineHeight(0), theme.loadImage("msn").getHeight() + 4);
        this.iconRenderer = new unnamed.ItemPainterAdapter(theme);
        // One extra slot beyond the whole rows that fit covers a partly visible row; layoutFrom
        // resizes this if the height changes.
        this.rows = new unnamed.TreeNode[this.height / this.rowHeight + 1];
        this.reloadImages(this.width);
        theme.addComponent(this);
    }

    /**
     * Replaces the tree with a fresh adapter over the current item list, appending the
     * recent-chats group when the setting is on, carrying over any ad from the old tree, and
     * registering this view for change notices. Each waitWhilePaused call blocks while the gate is
     * paused, so every step runs only while it is open. Synchronized so two rebuilds do not
     * interleave their tree and renderer swaps.
     */
    public final synchronized void rebuild() {
        AdView previousAd = null;
        final boolean hadTree = this.tree != null;
        // The ad lives in the tree, so it must be read from the old tree before the tree is
        // replaced, or it would be lost.
        if (hadTree) {
            previousAd = this.tree.getExtraItem();
        }
        this.lock.waitWhilePaused();
        this.tree = new ContactGroupAdapter(this.messenger.getItemList());
        this.lock.waitWhilePaused();
        if (this.messenger.getSettings().isShowRecentChats()) {
            this.lock.waitWhilePaused();
            final GroupNode group = this.messenger.getSessionDispatcher().getChatState().getScreenModel();
            this.tree.addGroup(group);
        }
        this.lock.waitWhilePaused();
        if (previousAd != null) {
            this.tree.setAd(previousAd);
        }
        this.lock.waitWhilePaused();
        this.tree.setListener((DirtyListener) this);
        this.renderer = new TextRenderCache(this.tree);
        this.lock.waitWhilePaused();
        // Only a real rebuild resets the selection to the top; the first call from the constructor
        // has no rows yet.
        if (hadTree) {
            this.selectFirst();
        }
    }

    /**
     * May return null when the selected slot is empty, for example when nothing is listed.
     */
    public final TreeNode getSelectedItem() {
        return this.rows[this.selectedRow];
    }

    /**
     * Stores the filter flag and the two coordinates, and only when at least one of them differs
     * forwards the coordinates to applyLayout and resets the selection to the top; repeated calls
     * with the same values do nothing.
     */
    public final void setContactViewOptions(final int x, final int y, final boolean onlineOnly) {
        boolean changed = false;
        if (this.onlineOnly != onlineOnly) {
            this.onlineOnly = onlineOnly;
            changed = true;
        }
        if (this.savedX != x) {
            this.savedX = x;
            changed = true;
        }
        if (this.savedY != y) {
            this.savedY = y;
            changed = true;
        }
        if (changed) {
            this.messenger.applyLayout(x, y);
            this.selectFirst();
        }
    }

    public final void configure(final int x, final int y, final boolean onlineOnly) {
        this.setContactViewOptions(x, y, onlineOnly);
    }

    public final boolean isHidingOffline() {
        return this.onlineOnly;
    }

    /**
     * Copies entries of a flat list from index start into rows from slot pos, stopping when rows
     * is full. When onlineOnly is set, entries reporting isSelectable() are skipped unless they
     * are ContactDecorator. Each placed node gets setExpanded(true), which layoutFrom clears
     * before refilling, so the flag follows which nodes occupy a row. Returns the next free slot.
     */
    private int fillForward(int pos, final Vector vector, int start) {
        for (int i = start; i < vector.size() && pos < this.rows.length; ++i) {
            final TreeNode treeNode = (TreeNode)vector.elementAt(i);
            if (!this.onlineOnly || !treeNode.isSelectable() || treeNode instanceof ContactDecorator) {
                treeNode.setExpanded(true);
                this.rows[pos++] = treeNode;
            }
        }
        return pos;
    }

    /**
     * Mirror of fillForward: walks the list from start towards index 0 and fills rows from pos
     * upwards, with the same filter. Returns the next free slot above, which is -1 when slot 0 was
     * filled.
     */
    private int fillBackward(int pos, final Vector vector, int start) {
        for (int i = start; i >= 0 && pos >= 0; --i) {
            final TreeNode treeNode = (TreeNode)vector.elementAt(i);
            if (!this.onlineOnly || !treeNode.isSelectable() || treeNode instanceof ContactDecorator) {
                treeNode.setExpanded(true);
                this.rows[pos--] = treeNode;
            }
        }
        return pos;
    }

    /**
     * Fills rows downward from a sibling list starting at start (negative treated as 0). Each open
     * folder is followed at once by its contents: a direct folder by its flat item list, any other
     * folder by recursing into its children. When onlineOnly is set, nodes reporting
     * isSelectable() are skipped here with no ContactDecorator exception. Returns the next free
     * slot.
     */
    private int fillDown(int pos, final Vector vector, int start) {
        if (start < 0) {
            start = 0;
        }
        while (pos < this.rows.length && start < vector.size()) {
            final TreeNode treeNode = (TreeNode)vector.elementAt(start++);
            if (this.onlineOnly && treeNode.isSelectable()) {
                continue;
            }
            treeNode.setExpanded(true);
            this.rows[pos++] = treeNode;
            if (!(treeNode instanceof TreeNode3)) {
                continue;
            }
            final TreeNode3 folder = (TreeNode3)treeNode;
            if (!folder.isOpen()) {
                continue;
            }
            if (folder.isDirect()) {
                pos = this.fillForward(pos, folder.getFlatItems(), 0);
            }
            else {
                pos = this.fillDown(pos, folder.getChildren(), 0);
            }
        }
        return pos;
    }

    /**
     * Upward counterpart of fillDown: walks siblings from start (clamped to the last index)
     * towards 0 and, for an open folder, places its contents first so that the folder header then
     * lands in the slot above them. If the contents use the last free slot, the loop stops before
     * the header is placed. Returns the next free slot above, -1 when the window is full.
     */
    private int fillUp(int pos, final Vector vector, int start) {
        if (start >= vector.size()) {
            start = vector.size() - 1;
        }
        while (pos >= 0 && start >= 0) {
            final TreeNode treeNode = (TreeNode)vector.elementAt(start--);
            if (this.onlineOnly && treeNode.isSelectable()) {
                continue;
            }
            if (treeNode instanceof TreeNode3) {
                final TreeNode3 folder = (TreeNode3)treeNode;
                if (folder.isOpen()) {
                    if (folder.isDirect()) {
                        final Vector flatItems = folder.getFlatItems();
                        pos = this.fillBackward(pos, flatItems, flatItems.size() - 1);
                    }
                    else {
                        final Vector children = folder.getChildren();
                        pos = this.fillUp(pos, children, children.size() - 1);
                    }
                }
            }
            if (pos < 0) {
                break;
            }
            treeNode.setExpanded(true);
            this.rows[pos--] = treeNode;
        }
        return pos;
    }

    /**
     * Rebuilds the rows window so that the anchor node sits at selectedRow: first forwards from
     * the anchor to the bottom, then backwards to the top, climbing from each sibling list to its
     * parent. If the forward pass leaves empty rows while more exist, or the backward pass leaves
     * empty rows above, selectedRow is shifted and the method calls itself again. Ends by updating
     * the scrollbar position.
     */
    private void layoutFrom(final TreeNode treeNode) {
        // With no height there is no window to fill; this also leaves the old rows untouched.
        if (this.height <= 0) {
            return;
        }
        int i;
        // Clearing the on-screen flag of every old row before refilling keeps it set only on nodes
        // placed by this pass.
        for (i = 0; i < this.rows.length; ++i) {
            if (this.rows[i] != null) {
                this.rows[i].setExpanded(false);
            }
            this.rows[i] = null;
        }
        i = this.height / this.rowHeight + 1;
        if (this.rows.length != i) {
            this.rows = new TreeNode[i];
        }
        TreeNode simpleList = treeNode;
        // A decorator is mapped to the tree's matching node; if that is still a decorator it
        // belongs to the recent-chats group, which is opened so the anchor can be shown.
        if (treeNode instanceof ContactDecorator) {
            simpleList = this.tree.resolve((ContactDecorator)treeNode);
            if (simpleList instanceof ContactDecorator) {
                final TreeNode3 group = this.messenger.getSessionDispatcher().getChatState().getScreenModel();
                if (!group.isOpen()) {
                    group.setOpen(true);
                }
            }
        }
        this.totalRows = this.tree.countItems(this.onlineOnly);
        final AdView ad = this.tree.getExtraItem();
        TreeNode node;
        TreeNode3 parent;
        int pos;
        // The anchor falls back to the first node at row 0 when none is given, when it is the ad,
        // or when the filter would hide it, since it could not be placed.
        if (simpleList == null || simpleList instanceof AdView || (this.onlineOnly && simpleList.isSelectable() && !(simpleList instanceof ContactDecorator))) {
            this.selectedRow = 0;
            node = this.tree.getFirstChild();
            if (node == null) {
                return;
            }
            parent = this.tree;
            pos = this.selectedRow;
        }
        else {
            node = simpleList;
            parent = node.getParent();
            pos = this.selectedRow;
        }
        // A node without a parent is no longer attached to the tree, so the view restarts from the
        // top instead.
        if (parent == null && (simpleList == null || simpleList != ad)) {
            this.selectFirst();
            return;
        }
        while (pos < this.rows.length) {
            Vector vector = null;
            // The switch over a constant is only a block that break can leave early; continue
            // restarts the outer loop after the ad row.
            switch (0) {
                default: {
                    // Contacts and text items fill forward from their place in the parent's flat
                    // list; if the node is no longer in that list, the view restarts from the top.
                    if (node instanceof Contact || node instanceof TextItem) {
                        final Vector flatItems = parent.getFlatItems();
                        final int index = flatItems.indexOf(node);
                        if (index == -1) {
                            this.selectFirst();
                            return;
                        }
                        pos = this.fillForward(pos, flatItems, index);
                        break;
                    }
                    if (node instanceof TreeNode3) {
                        // Folders at the wrapped top level are looked up in the adapter's own
                        // child list, which includes the recent-chats group appended in rebuild.
                        if (parent == this.tree.getWrapped()) {
                            vector = this.tree.getChildren();
                        }
                        else {
                            vector = parent.getChildren();
                        }
                        pos = this.fillDown(pos, vector, vector.indexOf(node));
                        break;
                    }
                    // The ad may only occupy slot 0; filling continues with the node after it in
                    // the adapter.
                    if (node instanceof AdView) {
                        if (pos != 0) {
                            throw new IllegalStateException("Invalid state!...arrPos != 0 and node == AdView");
                        }
                        this.rows[pos++] = node;
                        node = this.tree.nextSibling(node);
                        parent = this.tree;
                        continue;
                    }
                    break;
                }
            }
            // After a sibling list is used up, filling moves to the next sibling of the parent;
            // the item list at the top is replaced by the adapter so its extra children are walked
            // too. The loop stops at a node with no grandparent or once rows is full.
            if (parent != null && parent.getParent() != null) {
                final TreeNode current = parent;
                final TreeNode3 grandParent = current.getParent();
                parent = ((grandParent == this.messenger.getItemList()) ? this.tree : grandParent);
                node = parent.nextSibling(current);
            }
            else {
                break;
            }
        }
        this.visibleCount = pos;
        // The forward pass left empty rows although more exist, so the anchor is moved down by the
        // number of empty rows and the window rebuilt. Example: 10 slots, 7 filled, 20 in total
        // gives selectedRow += 3. With an ad present, one empty slot is accepted without shifting.
        if (ad == null) {
            if (this.visibleCount < this.rows.length && this.totalRows > this.visibleCount) {
                this.selectedRow += this.rows.length - this.visibleCount;
                this.layoutFrom(simpleList);
                return;
            }
        }
        else if (this.visibleCount < this.rows.length && this.visibleCount != this.rows.length - 1 && this.totalRows > this.visibleCount) {
            this.selectedRow += this.rows.length - this.visibleCount;
            this.layoutFrom(simpleList);
            return;
        }
        // Backward pass: fills the slots above selectedRow with earlier siblings of the anchor,
        // then each owning folder's header and that folder's earlier siblings, climbing until slot
        // 0 is filled or the top is reached.
        if (simpleList != null) {
            TreeNode current = simpleList;
            pos = this.selectedRow - 1;
            TreeNode3 owner = current.getParent();
            while (pos >= 0) {
                if (!this.onlineOnly || !current.isSelectable() || current instanceof ContactDecorator || current instanceof AdView || current instanceof TextItem) {
                    // For a contact or text item, earlier entries of the owner's flat list go
                    // above it and then the owner's header above those, when a slot is left.
                    if (current instanceof Contact || current instanceof TextItem) {
                        final Vector flatItems = owner.getFlatItems();
                        final int index = flatItems.indexOf(current);
                        if (index == -1) {
                            this.selectFirst();
                            return;
                        }
                        pos = this.fillBackward(pos, flatItems, index - 1);
                        if (pos >= 0) {
                            owner.setExpanded(true);
                            this.rows[pos--] = owner;
                        }
                    }
                    else if (current instanceof TreeNode3) {
                        Vector children;
                        // The top-level item list is again replaced by the adapter's child list;
                        // no header row is added for the adapter or the item list.
                        if (owner == this.messenger.getItemList()) {
                            children = this.tree.getChildren();
                        }
                        else {
                            children = owner.getChildren();
                        }
                        final int index = children.indexOf(current);
                        if (index != 0) {
                            pos = this.fillUp(pos, children, index - 1);
                        }
                        if (pos >= 0 && owner != this.tree && owner != this.messenger.getItemList()) {
                            owner.setExpanded(true);
                            this.rows[pos--] = owner;
                        }
                    }
                    else if (current instanceof AdView) {
                        if (pos != 0) {
                            throw new IllegalStateException("Invalid state!...arrPos != 0 and node == AdView");
                        }
                        this.rows[pos--] = current;
                        current = this.tree.previousSibling(current);
                        owner = this.tree;
                        continue;
                    }
                }
                if (owner.getParent() == null) {
                    break;
                }
                current = owner;
                owner = current.getParent();
            }
            // Empty slots remain above, so the anchor moves up by their count and the window is
            // rebuilt. Example: selectedRow 5 with the pass stopping at pos 2 leaves slots 0 to 2
            // empty, so selectedRow becomes 2.
            if (pos != -1) {
                this.selectedRow -= pos + 1;
                this.layoutFrom(simpleList);
                return;
            }
        }
        this.scrollThumbPos = this.tree.indexOf(this.rows[0], this.onlineOnly);
    }

    /**
     * Resizing only on a real change avoids rebuilding the row images on every layout call; the ad
     * is kept 5 pixels narrower for the scrollbar column at the right edge.
     */
    public final void setWidth(final int newWidth) {
        if (newWidth != this.getWidth()) {
            super.setWidth(newWidth);
            final AdView ad = this.tree.getExtraItem();
            if (ad != null) {
                ad.setWidth(newWidth - 5);
            }
            this.reloadImages(newWidth);
        }
    }

    /**
     * Recreates the selected-row gradient, the plain row image and the text painter at the current
     * width minus the 5-pixel scrollbar column, but at least 1 pixel wide.
     */
    private void reloadImages(final int newWidth) {
        final int max = Math.max(newWidth - 5, 1);
        this.trackImage = this.resources.createGradientImage(max, this.rowHeight, this.resources.selectFromArray(com.ralnerex.messenger.UiToolkit.classicColors), this.resources.selectFromArray(com.ralnerex.messenger.UiToolkit.nightColors), this.resources.selectFromArray(com.ralnerex.messenger.UiToolkit.darkColors));
        this.bufferImage = this.resources.createImage(max, this.rowHeight);
        this.textRenderer = this.resources.createText("contactTree");
    }

    private AdView getAdNode() {
        return this.tree.getExtraItem();
    }

    /**
     * If the selected row would no longer fit, the selected node is re-anchored near the middle of
     * the new window. Example: rowHeight 20 and newHeight 100 give (5 + 1) / 2 = row 3. Otherwise
     * the window is simply refilled around the same node.
     */
    public final void setHeight(final int newHeight) {
        super.setHeight(newHeight);
        if (newHeight < (this.selectedRow + 1) * this.rowHeight) {
            final TreeNode treeNode = this.rows[this.selectedRow];
            this.selectedRow = (newHeight / this.rowHeight + 1) / 2;
            this.layoutFrom(treeNode);
        }
        else {
            this.layoutFrom(this.rows[this.selectedRow]);
        }
    }

    /**
     * Searches the list holding the selected node, or the top level, for the first entry whose
     * name starts with a letter at or after the typed one, ignoring case. Example: typing 'M' over
     * "alice", "bob", "mike" stops at "mike". With no match the last entry examined is chosen. The
     * result is centred in the window and the detail animation restarts.
     */
    public final void jumpToLetter(final char c) {
        final char lowerCase = Character.toLowerCase(c);
        Object parent;
        if (this.rows[this.selectedRow] != null && this.rows[this.selectedRow].getParent() != null) {
            parent = this.rows[this.selectedRow].getParent();
        }
        else {
            parent = this.tree;
        }
        Vector vector;
        if (((TreeNode3)parent).isDirect()) {
            vector = ((TreeNode3)parent).getFlatItems();
        }
        else {
            vector = ((TreeNode3)parent).getChildren();
        }
        TreeNode treeNode = null;
        for (int i = 0; i < vector.size(); ++i) {
            // Only the isSelectable() filter applies here; entries that are neither contacts nor
            // folders keep an empty name and never match.
            if (!this.onlineOnly || !((TreeNode)vector.elementAt(i)).isSelectable()) {
                treeNode = (TreeNode)vector.elementAt(i);
                String name = "";
                if (treeNode instanceof Contact) {
                    name = ((TreeNode3)parent).getDisplayName((Contact)treeNode);
                }
                else if (treeNode instanceof TreeNode3) {
                    name = ((TreeNode3)treeNode).toString();
                }
                if (name.length() > 0 && lowerCase <= Character.toLowerCase(name.charAt(0))) {
                    break;
                }
            }
        }
        this.selectedRow = this.rows.length / 2;
        this.layoutFrom(treeNode);
        this.animStart = AppCanvas.getElapsedTime();
        this.animOffset = 0;
    }

    public final void paint(final javax.microedition.lcdui.Graphics graphics) {
        super.paint(graphics);
        // Nothing is listed under the current filter, so a wrapped message is drawn at 80% of the
        // width instead of rows.
        if (this.totalRows == 0) {
            final String[] lines = this.resources.wrapText(this.resources.lookup("%TXT_ALLOFFLINE%"), this.width * 8 / 10, com.ralnerex.messenger.Network.UNKNOWN, 0);
            for (int n = 0, y = 10; n < lines.length; ++n) {
                y += this.resources.drawStyledText(graphics, lines[n], this.width / 2, y, true, false, com.ralnerex.messenger.Network.UNKNOWN);
            }
        }
        else {
            final int selectionY = this.selectedRow * this.rowHeight;
            final AdView adNode = this.getAdNode();
            final boolean focused = this.isAutoScroll();
            if (adNode != null) {
                // The ad scrolls its own content only while this view is focused and the ad is the
                // selected row.
                adNode.setAutoScroll(focused && adNode.equals(this.rows[this.selectedRow]));
            }
            boolean highlightDrawn = false;
            final int elapsedTime = AppCanvas.getElapsedTime();
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            this.extraHeight = 0;
            for (int i = 0; i < this.rows.length; ++i) {
                final TreeNode treeNode = this.rows[i];
                int scrollAnim = 0;
                boolean selected = false;
                if (i == this.selectedRow && focused) {
                    this.resources.setColor(16777215);
                    // After a one-second pause the detail scroll advances 3 pixels per paint and
                    // pauses again at each row boundary. Example with rowHeight 20: 18 becomes 21,
                    // and 21 % 20 = 1 is below 3, so it snaps back to 20 and the timer restarts.
                    if (this.animOffset != -1 && elapsedTime != -1 && elapsedTime - this.animStart > 1000) {
                        this.animOffset += 3;
                        if (this.animOffset % this.rowHeight == 0) {
                            this.animStart = elapsedTime;
                            this.marqueeOffset = 0;
                        }
                        else if (this.animOffset % this.rowHeight < 3) {
                            this.animStart = elapsedTime;
                            this.animOffset -= this.animOffset % this.rowHeight;
                            this.marqueeOffset = 0;
                        }
                    }
                    selected = true;
                }
                else if (treeNode instanceof GroupNode) {
                    this.resources.setColor(39680);
                }
                else if (treeNode instanceof TextItem) {
                    this.resources.setColor(10066329);
                }
                else {
                    this.resources.setColor(0);
                }
                final javax.microedition.lcdui.Image image = selected ? this.trackImage : this.bufferImage;
                // The ad is drawn at its row position with the graphics origin moved and restored;
                // its height beyond one row is recorded so later rows and the highlight shift down
                // by that amount.
                if (treeNode instanceof AdView) {
                    final AdView adView = (AdView)treeNode;
                    this.extraHeight = adView.getHeight() - this.rowHeight;
                    final int adY = i * this.rowHeight + this.scrollOffset;
                    graphics.translate(0, adY);
                    adView.draw(graphics);
                    graphics.translate(0, -adY);
                }
                else {
                    // The highlight bar is drawn once, before the first ordinary row, so it sits
                    // beneath all row text; it is skipped when the ad is selected.
                    if (!highlightDrawn) {
                        if (focused && !(this.rows[this.selectedRow] instanceof AdView)) {
                            graphics.drawImage(this.trackImage, 0, selectionY + this.scrollOffset + this.extraHeight, 20);
                        }
                        highlightDrawn = true;
                    }
                    if (this.animOffset > 0 && i == this.selectedRow && treeNode instanceof Contact) {
                        scrollAnim = this.animOffset;
                    }
                    if (treeNode != null) {
                        final Contact contact = (treeNode instanceof Contact) ? ((Contact)treeNode) : null;
                        final boolean hasUpdate = contact != null && contact.hasLifestreamUpdate();
                        Object[] iconItems = null;
                        int iconX = 0;
                        javax.microedition.lcdui.Image picture = null;
                        final boolean showPictures = contact != null && com.ralnerex.messenger.AppController.getInstance2().getSettings().isShowDp();
                        // Text width is the panel width less the margins, the indent for the
                        // node's depth and the 5-pixel scrollbar column; with pictures on, the
                        // right icon column and the picture width come off as well.
                        int textWidth = this.width - 4 - treeNode.getDepth() * this.indent - 2 - 5;
                        int pictureWidth = 0;
                        if (showPictures) {
                            final String alias = (contact != null) ? contact.getAlias() : null;
                            picture = com.ralnerex.messenger.AppController.getInstance2().getHistory().getImageForRequest(new com.ralnerex.messenger.ImageRequest("_dp", alias));
                            if (picture != null) {
                                pictureWidth = picture.getWidth();
                            }
                            iconX = this.width - this.iconWidth - 4 - 5;
                            textWidth = iconX - pictureWidth - 4 - treeNode.getDepth() * this.indent + 4;
                        }
                        int lineCount = 1;
                        boolean skipIcon = false;
                        Object[] items;
                        if (treeNode instanceof TextItem) {
                            items = ((TextItem)treeNode).getLabels();
                        }
                        else {
                            items = this.renderer.getCached(treeNode, textWidth + (showPictures ? pictureWidth : 0), this.onlineOnly, 0);
                            setEmphasis(items, i == this.selectedRow && focused);
                            // With a picture shown, the leading image of the cached row moves to
                            // the right icon column and is skipped in the text.
                            if (picture != null && items[0] instanceof FrameImage) {
                                iconItems = new Object[] { (FrameImage)items[0] };
                                skipIcon = true;
                            }
                        }
                        int textOffset = 0;
                        final int centerY = i * this.rowHeight + this.scrollOffset + this.rowHeight / 2 + this.extraHeight;
                        boolean sameName = false;
                        if (showPictures) {
                            textOffset = pictureWidth * 6 / 10;
                        }
                        // The selected contact's detail view has at most 4 lines: the name row,
                        // the login name unless it equals the nickname, the status text unless
                        // empty or equal to the presence name, and the presence name unless online
                        // or offline. Example: login equal to nickname, status text set, presence
                        // online gives 4 - 1 - 1 = 2 lines.
                        if (scrollAnim != 0) {
                            sameName = contact == null || contact.getLoginName().equals(contact.getNickname());
                            lineCount = 4;
                            if (contact != null) {
                                if (contact.getStatusText() == null || contact.getStatusText().equals("") || contact.getStatusText().equals(contact.getPresence().getName())) {
                                    --lineCount;
                                }
                                if (contact.getPresence() == com.ralnerex.messenger.PresenceStatus.ONLINE || contact.getPresence() == com.ralnerex.messenger.PresenceStatus.OFFLINE) {
                                    --lineCount;
                                }
                            }
                            if (sameName) {
                                --lineCount;
                            }
                            // Once the scroll has passed every detail line and a second has
                            // elapsed, the animation ends with -1 and the row returns to its
                            // single-line form.
                            if (this.animOffset >= this.rowHeight * lineCount && elapsedTime - this.animStart > 1000) {
                                this.animOffset = -1;
                                scrollAnim = 0;
                                lineCount = 1;
                            }
                            // In the multi-line view the picture and icons are drawn once here,
                            // then clipping limits further drawing to the text area of the
                            // selected row so scrolled lines do not spill onto neighbouring rows;
                            // the clip is restored after the row.
                            if (lineCount > 1) {
                                skipIcon = true;
                                if (showPictures) {
                                    if (picture != null) {
                                        graphics.drawImage(picture, 4, centerY, 6);
                                    }
                                    if (contact != null && contact.isBlocked()) {
                                        graphics.drawImage(com.ralnerex.messenger.AppController.getInstance2().getHistory().getBlankImage(), 4, centerY, 6);
                                    }
                                    if (hasUpdate) {
                                        final javax.microedition.lcdui.Image overlay = this.resources.loadImage("lifestream_overlay");
                                        if (overlay != null) {
                                            graphics.drawImage(overlay, 4 + (pictureWidth - overlay.getWidth()), centerY + overlay.getHeight() / 2, 20);
                                        }
                                    }
                                    this.textRenderer.paintItems(graphics, iconItems, 0, -1, iconX, centerY, true, TextRenderCache.typeOf(this.rows[i]), image);
                                    graphics.clipRect(4 + treeNode.getDepth() * this.indent + textOffset, selectionY + this.scrollOffset + this.extraHeight, textWidth, this.trackImage.getHeight());
                                }
                                else {
                                    if (hasUpdate) {
                                        if (i == this.selectedRow && focused) {
                                            this.resources.drawStyledText(graphics, "`ilifestream_colored_icons.7/" + this.resources.getVariant() + "`", 1, centerY, false, true, com.ralnerex.messenger.Network.UNKNOWN);
                                        }
                                        else {
                                            this.resources.drawStyledText(graphics, "`ilifestream_notify`", 1, centerY, false, true, com.ralnerex.messenger.Network.UNKNOWN);
                                        }
                                    }
                                    this.textRenderer.paintItems(graphics, items, 0, 1, 4 + treeNode.getDepth() * this.indent, centerY, true, TextRenderCache.typeOf(this.rows[i]), image);
                                    textOffset = ((FrameImage)items[0]).getWidth();
                                    // Without pictures the status icon is drawn unscrolled at the
                                    // left and the clip starts after its width, so only the text
                                    // scrolls.
                                    graphics.clipRect(4 + treeNode.getDepth() * this.indent + textOffset, selectionY + this.scrollOffset + this.extraHeight, this.width - treeNode.getDepth() * this.indent - 2 - 5 - textOffset, this.trackImage.getHeight());
                                }
                            }
                        }
                        final boolean expanded = scrollAnim != 0 && lineCount != 1;
                        Object[][] details = null;
                        // True when the name the parent shows for this contact is exactly its
                        // login name.
                        final boolean nameIsAddress = contact != null && contact.getParent().getDisplayName(contact).equals(contact.getLoginName());
                        // Detail lines are built in the order counted above; the last line is the
                        // login name when it is the shown name, otherwise the cached mode-2
                        // rendering. Every detail row is a contact, because the scroll only starts
                        // for contacts.
                        if (expanded) {
                            details = new Object[lineCount][];
                            int line = 0;
                            if (!sameName) {
                                if (nameIsAddress) {
                                    details[line++] = this.renderer.getCached(treeNode, 0, this.onlineOnly, 2);
                                }
                                else {
                                    details[line++] = new String[] { " " + ((contact != null) ? contact.getLoginName() : "") };
                                }
                            }
                            if (contact != null) {
                                if (contact.getStatusText() != null && !contact.getStatusText().equals("") && !contact.getStatusText().equals(contact.getPresence().getName())) {
                                    details[line++] = this.renderer.getCached(treeNode, 0, this.onlineOnly, 1);
                                }
                                if (contact.getPresence() != com.ralnerex.messenger.PresenceStatus.ONLINE && contact.getPresence() != com.ralnerex.messenger.PresenceStatus.OFFLINE) {
                                    details[line++] = new String[] { " " + contact.getPresence().getName() };
                                }
                                if (nameIsAddress) {
                                    details[line] = new String[] { " " + contact.getLoginName() };
                                }
                                else {
                                    details[line] = this.renderer.getCached(treeNode, 0, this.onlineOnly, 2);
                                }
                            }
                        }
                        if (treeNode instanceof TextItem) {
                            final int itemsWidth = this.resources.widthOfRange(items, skipIcon ? 1 : 0, -1, 0);
                            // Text too wide for the row scrolls sideways 3 pixels per paint and is
                            // drawn twice, 10 pixels apart, so the start follows the end; the
                            // offset resets once the text has moved more than half the gap past
                            // its own width.
                            if (itemsWidth > this.width - 4 - treeNode.getDepth() * this.indent - 2 - 5 - textOffset) {
                                final int gap = 10;
                                if (itemsWidth - this.marqueeOffset > -gap / 2) {
                                    this.marqueeOffset += 3;
                                }
                                else {
                                    this.marqueeOffset = 0;
                                }
                                this.animStart = elapsedTime;
                                for (int pass = 0; pass < 2; ++pass) {
                                    final int offsetX = (pass == 0) ? 0 : (itemsWidth + gap);
                                    final int drawY = centerY - (expanded ? scrollAnim : 0) % (this.rowHeight * lineCount);
                                    this.textRenderer.paintItems(graphics, items, skipIcon ? 1 : 0, -1, offsetX + 4 + treeNode.getDepth() * this.indent + textOffset - this.marqueeOffset, drawY, true, 0, image);
                                }
                            }
                            else {
                                final int drawY = centerY - (expanded ? scrollAnim : 0) % (this.rowHeight * lineCount);
                                this.textRenderer.paintItems(graphics, items, skipIcon ? 1 : 0, -1, 4 + treeNode.getDepth() * this.indent + textOffset, drawY, true, 0, image);
                            }
                        }
                        else if (scrollAnim < this.rowHeight) {
                            final boolean hasDetails = details != null && details.length > 0;
                            final boolean plain = !selected || !hasDetails;
                            final unnamed.ItemPainter itemPainter = plain ? this.textRenderer : this.iconRenderer;
                            final int drawY = centerY - (expanded ? scrollAnim : 0) % (this.rowHeight * lineCount);
                            itemPainter.paintItems(graphics, items, skipIcon ? 1 : 0, -1, 4 + treeNode.getDepth() * this.indent + textOffset, drawY, true, TextRenderCache.typeOf(this.rows[i]), image);
                            if (showPictures) {
                                itemPainter.paintItems(graphics, iconItems, 0, -1, iconX, centerY, true, TextRenderCache.typeOf(this.rows[i]), image);
                                if (picture != null) {
                                    graphics.drawImage(picture, 4, centerY, 6);
                                }
                                if (contact != null && contact.isBlocked()) {
                                    graphics.drawImage(com.ralnerex.messenger.AppController.getInstance2().getHistory().getBlankImage(), 4, centerY, 6);
                                }
                            }
                        }
                        // Detail line k is drawn k + 1 rows below the main line and moves up with
                        // the scroll; the line currently in view scrolls sideways when wider than
                        // the space. Lines from the mode-2 rendering skip their first item.
                        if (expanded && details != null) {
                            for (int k = 0; k < details.length; ++k) {
                                final boolean skipFirstItem = (k == details.length - 1 && !nameIsAddress) || (k == 0 && nameIsAddress && !sameName);
                                final int lineWidth = this.resources.widthOfRange(details[k], skipFirstItem ? 1 : 0, -1, TextRenderCache.typeOf(this.rows[i]));
                                int available;
                                if (showPictures) {
                                    available = textWidth;
                                }
                                else {
                                    available = this.width - 4 - treeNode.getDepth() * this.indent - 2 - 5 - textOffset;
                                }
                                if (scrollAnim / this.rowHeight == k + 1 && lineWidth > available) {
                                    this.resources.drawFlowAt(graphics, details[k], skipFirstItem ? 1 : 0, -1, 4 + treeNode.getDepth() * this.indent + textOffset - this.marqueeOffset, (k + 1) * this.rowHeight + centerY - scrollAnim, false, true, TextRenderCache.typeOf(this.rows[i]));
                                    if (this.marqueeOffset + available < lineWidth) {
                                        this.marqueeOffset += 3;
                                        this.animStart = elapsedTime;
                                    }
                                }
                                else {
                                    this.resources.drawFlowAt(graphics, details[k], skipFirstItem ? 1 : 0, -1, 4 + treeNode.getDepth() * this.indent + textOffset, (k + 1) * this.rowHeight + centerY - scrollAnim, false, true, TextRenderCache.typeOf(this.rows[i]));
                                }
                            }
                        }
                        this.drawOverlayIcon(graphics, focused, i, hasUpdate, showPictures, pictureWidth, centerY);
                    }
                    // The clip was only narrowed in the multi-line branch, so it is restored only
                    // when the detail scroll is active.
                    if (scrollAnim != 0) {
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
            this.drawScrollbar(graphics);
            if (this.hintBar != null) {
                this.hintBar.paintOverlay(graphics);
            }
        }
    }

    /**
     * Uses fixed point with three decimals: scale is the track height per listed row times 1000.
     * Example: height 200 and 50 rows give scale 4000, so 11 slots make a 44-pixel thumb and row
     * 25 starts at y 100. The thumb is at least 3 pixels and stays at the top when everything
     * fits.
     */
    private void drawScrollbar(final javax.microedition.lcdui.Graphics graphics) {
        final int scale = this.height * 1000 / this.totalRows;
        int thumbHeight = this.rows.length * scale / 1000;
        if (thumbHeight < 3) {
            thumbHeight = 3;
        }
        graphics.setColor(11316396);
        graphics.drawLine(this.width - 5, 0, this.width - 5, this.height);
        graphics.drawLine(this.width - 1, 0, this.width - 1, this.height);
        graphics.setColor(16777215);
        graphics.fillRect(this.width - 4, 0, 3, this.height);
        graphics.setColor(0);
        int thumbY;
        if (this.totalRows < this.rows.length) {
            thumbY = 0;
        }
        else {
            thumbY = scale * this.scrollThumbPos / 1000;
        }
        graphics.fillRect(this.width - 4, thumbY, 3, thumbHeight);
    }

    /**
     * Marks a contact with an update: over the picture's corner when pictures are shown, otherwise
     * with a coloured icon on the selected focused row or a plain one on any other row.
     */
    private void drawOverlayIcon(final javax.microedition.lcdui.Graphics graphics, final boolean focused, final int row, final boolean hasUpdate, final boolean showPictures, final int pictureWidth, final int centerY) {
        if (hasUpdate) {
            if (showPictures) {
                final javax.microedition.lcdui.Image overlay = this.resources.loadImage("lifestream_overlay");
                if (overlay != null) {
                    graphics.drawImage(overlay, 4 + (pictureWidth - overlay.getWidth()), centerY + overlay.getHeight() / 2, 20);
                }
            }
            else if (row == this.selectedRow && focused) {
                this.resources.drawStyledText(graphics, "`ilifestream_colored_icons.7/" + this.resources.getVariant() + "`", 1, centerY, false, true, com.ralnerex.messenger.Network.UNKNOWN);
            }
            else {
                this.resources.drawStyledText(graphics, "`ilifestream_notify`", 1, centerY, false, true, com.ralnerex.messenger.Network.UNKNOWN);
            }
        }
    }

    /**
     * Action 1 selects the row above and action 6 the row below; action 2 closes the selected open
     * folder or the folder holding the selected entry; action 5 opens a closed non-empty folder;
     * action 8 dispatches event 32 with the node. It returns false after acting and true
     * otherwise, except that for a contact other keys return the hint bar's answer.
     */
    public final boolean onKeyScroll(final int keyCode, final int action) {
        int row = this.selectedRow;
        if (action == 1) {
            this.selectRow(row - 1);
            return false;
        }
        if (action == 6) {
            this.selectRow(row + 1);
            return false;
        }
        final TreeNode treeNode = this.rows[this.selectedRow];
        if (action == 2) {
            TreeNode3 folder = null;
            if (treeNode instanceof TreeNode3 && ((TreeNode3)treeNode).isOpen()) {
                folder = (TreeNode3)treeNode;
            }
            else if (treeNode.getParent() != this.tree && !(treeNode instanceof TreeNode3)) {
                folder = treeNode.getParent();
            }
            if (folder != null) {
                folder.setOpen(false);
                this.layoutFrom(folder);
                return false;
            }
        }
        else {
            if (action == 5 && treeNode instanceof TreeNode3 && !((TreeNode3)treeNode).isOpen()) {
                final TreeNode3 folder = (TreeNode3)treeNode;
                if (folder.getFirstChild() != null) {
                    folder.setOpen(true);
                    // On the last row, selectRow keeps the opened folder one row above the bottom
                    // so at least one of its children shows.
                    if (row < this.rows.length - 1) {
                        this.layoutFrom(folder);
                    }
                    else {
                        this.selectRow(row);
                    }
                }
                return false;
            }
            if (action == 8) {
                this.dispatchEvent(new unnamed.UiEvent(this, 32, treeNode));
                return false;
            }
            if (this.hintBar != null && treeNode instanceof Contact) {
                return this.hintBar.handleKey(keyCode);
            }
        }
        return true;
    }

    /**
     * A press on a new row selects it and sets dragDistance to a full row, so only a second tap on
     * the same row activates it on release. Dragging scrolls by pixels, and when the offset passes
     * half a row it wraps by one row and the selected node is re-anchored under the pointer. A
     * press in the 5-pixel column at the right jumps by scrollbar position instead.
     */
    public final void pointerEvent(final int x, final int y, final int type) {
        if (x < this.width - 5) {
            final AdView adNode = this.getAdNode();
            if (type == 1) {
                final int row = (y - this.scrollOffset - this.extraHeight) / this.rowHeight;
                if (row == this.selectedRow) {
                    this.dragDistance = 0;
                }
                else if (row < this.visibleCount) {
                    this.dragDistance = this.rowHeight;
                    this.selectRow(row);
                }
                else if (adNode != null && this.rows[0] == adNode && y - this.scrollOffset - (this.visibleCount - 1) * this.rowHeight < adNode.getHeight()) {
                    this.dragDistance = this.rowHeight;
                    this.selectRow(0);
                }
                this.lastPointerY = y;
                MainScreen.headerBar = this;
            }
            else if (type == 2) {
                // Dragging sets the detail scroll beyond its four-line maximum with a zero start
                // time, so painting ends the detail view.
                this.animOffset = this.rowHeight * 4;
                this.marqueeOffset = 0;
                this.animStart = 0;
                final int delta = y - this.lastPointerY;
                this.dragDistance += Math.abs(delta);
                // Dragging stops and the offset resets when everything fits, or when the first
                // node is already at the top and the drag goes further down.
                if (this.totalRows < this.rows.length || (this.rows[0] == this.tree.getFirstChild() && y > this.lastPointerY && this.scrollOffset >= this.lastPointerY - y)) {
                    this.scrollOffset = 0;
                    return;
                }
                // At the end of a long list the window is not full, so further upward drags are
                // ignored.
                if (this.totalRows > this.rows.length && this.visibleCount < this.rows.length && delta < 0) {
                    return;
                }
                final int previousOffset = this.scrollOffset;
                this.scrollOffset += delta;
                this.lastPointerY = y;
                final int halfRow = this.rowHeight / 2;
                boolean wrapped = false;
                // Example with rowHeight 20: an offset of 13 passes 10 and becomes 13 % 20 - 20 =
                // -7, moving the visible rows by one. If the row under the pointer is still the
                // selected one, the wrap is undone.
                if (this.scrollOffset > halfRow) {
                    this.scrollOffset = this.scrollOffset % this.rowHeight - this.rowHeight;
                    wrapped = true;
                }
                else if (this.scrollOffset < -halfRow) {
                    this.scrollOffset = this.scrollOffset % this.rowHeight + this.rowHeight;
                    wrapped = true;
                }
                final int row = (y - this.scrollOffset) / this.rowHeight;
                if (wrapped && row == this.selectedRow) {
                    this.scrollOffset = previousOffset;
                }
                if (this.selectedRow >= 0 && row >= 0 && this.selectedRow < this.rows.length && row < this.rows.length && this.selectedRow != row) {
                    final TreeNode treeNode = this.rows[this.selectedRow];
                    this.selectedRow = row;
                    this.layoutFrom(treeNode);
                }
                MainScreen.headerBar = this;
            }
            else if (type == 3) {
                if (this.dragDistance < this.rowHeight / 2) {
                    this.dispatchEvent(new unnamed.UiEvent(this, 32, this.rows[this.selectedRow]));
                }
            }
        }
        else {
            // nothing is listed, so there is no scrollbar to hit
            if (this.totalRows == 0) {
                return;
            }
            // Inverse of the thumb mapping in drawScrollbar. Example: height 200 and 50 rows give
            // 4000 thousandths per row, so y 100 maps to row 25, which is then centred.
            final int index = y * 1000 / (this.height * 1000 / this.totalRows);
            final TreeNode target = this.tree.getAt(index, this.onlineOnly);
            this.selectedRow = this.rows.length / 2;
            this.layoutFrom(target);
            this.animStart = AppCanvas.getElapsedTime();
            this.animOffset = 0;
        }
    }

    /**
     * Opens or closes the selected folder as the key actions do, and dispatches event 33 after
     * each change; an empty closed folder or a non-folder row is left alone.
     */
    public final void toggleExpand() {
        if (this.rows[this.selectedRow] instanceof TreeNode3) {
            final TreeNode3 folder = (TreeNode3)this.rows[this.selectedRow];
            if (folder.isOpen()) {
                folder.setOpen(false);
                this.layoutFrom(folder);
                this.dispatchEvent(new unnamed.UiEvent(this, 33, null));
            }
            else if (folder.getFirstChild() != null) {
                folder.setOpen(true);
                if (this.selectedRow < this.rows.length - 1) {
                    this.layoutFrom(folder);
                }
                else {
                    this.selectRow(this.selectedRow);
                }
                this.dispatchEvent(new unnamed.UiEvent(this, 33, null));
            }
        }
    }

    /**
     * Called through the tree's listener: a structural change returns to the top, any other
     * refills the window around the selected node.
     */
    public final void setDirty(final boolean structural) {
        if (structural) {
            this.selectFirst();
        }
        else {
            this.layoutFrom(this.rows[this.selectedRow]);
        }
    }

    /**
     * The leading image of a row shows state 1 when the row is emphasized and state 0 otherwise;
     * rows not starting with an image are unchanged.
     */
    private static void setEmphasis(final Object[] array, final boolean emphasized) {
        if (array[0] instanceof FrameImage) {
            ((FrameImage)array[0]).setState(emphasized ? 1 : 0);
        }
    }

    /**
     * Moving past the last filled row wraps to the first node, and moving above row 0 wraps to the
     * last. When onlineOnly is set, both walks skip nodes reporting isSelectable(), jumping past a
     * filtered parent as a whole. Inside the window one row of margin is kept at either edge
     * unless the first or last node is already there, so the window scrolls early. Example: 10
     * slots and row 9 not the last node gives selectedRow 8 and a relayout.
     */
    private void selectRow(final int row) {
        TreeNode node = null;
        if (row > this.visibleCount - 1) {
            this.selectedRow = 0;
            node = this.tree.getFirstChild();
            while (this.onlineOnly && node != null && node.isSelectable() && node.getParent() != null) {
                if (node.getParent().isSelectable()) {
                    if (node.getParent().getParent() != null) {
                        node = node.getParent().getParent().nextSibling(node.getParent());
                    }
                    else {
                        node = null;
                    }
                }
                else {
                    final TreeNode next = node.getParent().nextSibling(node);
                    if (next == null) {
                        if (node.getParent().getParent() != null) {
                            node = node.getParent().getParent().nextSibling(node.getParent());
                        }
                        else {
                            node = null;
                        }
                    }
                    else {
                        node = next;
                    }
                }
            }
        }
        else if (row < 0) {
            this.selectedRow = this.visibleCount - 1;
            node = this.tree.getLastChild(this.onlineOnly);
            while (this.onlineOnly && node != null && node.isSelectable() && node.getParent() != null) {
                if (node.getParent().isSelectable()) {
                    if (node.getParent().getParent() != null) {
                        node = ((TreeNode3)node.getParent().getParent().previousSibling((TreeNode)node.getParent())).getLastChild(this.onlineOnly);
                    }
                    else {
                        node = null;
                    }
                }
                else {
                    final TreeNode previous = node.getParent().previousSibling(node);
                    if (previous == null) {
                        node = node.getParent();
                    }
                    else {
                        node = previous;
                        if (node instanceof TreeNode3 && ((TreeNode3)node).isOpen()) {
                            node = ((TreeNode3)node).getLastChild(this.onlineOnly);
                        }
                    }
                }
            }
        }
        else {
            this.selectedRow = row;
            if (this.rows[this.selectedRow] != null) {
                node = this.rows[this.selectedRow];
            }
            if (this.selectedRow == 0 && this.rows[this.selectedRow] != this.tree.getFirstChild()) {
                this.selectedRow = 1;
            }
            if (this.selectedRow == this.rows.length - 1 && this.rows[this.selectedRow] != this.tree.getLastChild(this.onlineOnly)) {
                this.selectedRow = this.rows.length - 2;
            }
        }
        // The window is refilled only when the selected index differs from the requested one.
        if (this.selectedRow != row) {
            this.layoutFrom(node);
        }
        this.dispatchEvent(new unnamed.UiEvent(this, 33, null));
        this.animStart = AppCanvas.getElapsedTime();
        this.animOffset = 0;
    }

    public final boolean isAtTop() {
        return this.totalRows != 0 && this.selectedRow == 0;
    }

    public final boolean isAtBottom() {
        return this.totalRows != 0 && this.selectedRow == this.visibleCount - 1;
    }

    public final void selectLast() {
        // The last node is anchored at the final slot, or at the last listed row when fewer rows
        // exist than slots.
        this.selectedRow = Math.min(this.rows.length, this.totalRows) - 1;
        this.animOffset = 0;
        this.layoutFrom(this.tree.getLastChild(this.onlineOnly));
    }

    /**
     * A null anchor makes layoutFrom start at the first node in slot 0.
     */
    public final void selectFirst() {
        this.selectedRow = 0;
        this.layoutFrom((TreeNode)null);
    }

    /**
     * Builds a text ad for type 0 and a banner ad for any other type, at the list width minus the
     * scrollbar. The tree change and relayout run under the controller's lock; the render cache is
     * cleared, and if the old ad was selected the new ad is selected in its place.
     */
    public final void onAdReceived(final AdModel adModel) {
        AdView adView;
        if (adModel.getType() == 0) {
            adView = new TextAdItem(adModel, this.resources);
        }
        else {
            adView = new BannerAdView(adModel, this.resources);
        }
        adView.setWidth(this.width - 5);
        synchronized (com.ralnerex.messenger.AppController.getLock()) {
            final AdView currentAd = this.tree.getExtraItem();
            final boolean adSelected = currentAd != null && this.getSelectedItem() == currentAd;
            this.tree.setAd(adView);
            this.renderer.clear();
            if (adSelected) {
                this.layoutFrom(adView);
            }
            else {
                this.layoutFrom(this.getSelectedItem());
            }
            this.dispatchEvent(new unnamed.UiEvent(this, 33, null));
        }
    }

    /**
     * Disabling removes the ad and refills the window around the selected item; enabling changes
     * nothing here.
     */
    public final void onVisibilityChanged(final boolean enabled) {
        if (!enabled) {
            synchronized (com.ralnerex.messenger.AppController.getLock()) {
                this.tree.setAd((AdView)null);
                this.layoutFrom(this.getSelectedItem());
            }
        }
    }

    /**
     * Recreates the row images and text painter at the current width.
     */
    public final void refresh() {
        this.reloadImages(this.getWidth());
    }
}
