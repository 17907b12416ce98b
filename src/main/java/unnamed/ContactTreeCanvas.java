/*
 * Keeps a fixed-size window of visible rows over a collapsible tree of groups, contacts and
 * message rows, and paints it with a selection bar, animated detail text and a scroll indicator.
 * rebuildRows does the central work: it takes an anchor node and the slot in selectedIndex, fills
 * rows forward from the anchor while climbing through parent groups, then fills backward above it,
 * and retries with a shifted slot whenever the window would be left partly empty. Keys, pointer
 * events, letter jumps, option changes and footer updates all change selectedIndex and then call
 * rebuildRows or moveSelection. paint only reads rows, rowCount, totalCount and scrollOffset, and
 * it advances the animation fields. An optional footer row from the item-selected callback is
 * appended after the tree rows and is swapped under the application lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ImageId;
import com.ralnerex.messenger.ImageStore;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PinnedGroups;
import com.ralnerex.messenger.Statistics;
import com.ralnerex.messenger.TextStyles;

/**
 * Renders the contact tree as a screen. The constructor registers it with the application's
 * notifier and sets it as the tree root's listener, so tree changes and selection callbacks arrive
 * through the interface methods below.
 */
public final class ContactTreeCanvas extends Screen implements ViewListener, ContactListView {
    /**
     * Application singleton. It supplies the settings, the contact root, the notifier and
     * saveViewOptions.
     */
    private final MessengerApp messenger;
    /**
     * Accumulated drag distance since the last type-1 pointer event. A type-3 event posts a
     * selection only while its magnitude stays under half a row.
     */
    private int px = 0;
    /**
     * Optional extra row placed after the last tree row. It is counted as present only while its
     * height is non-zero (see hasFooter).
     */
    private ExtraRow footer;
    /**
     * Horizontal pixels added per tree depth level when positioning row text and clip rectangles.
     */
    private final int indentWidth;
    /**
     * Either the contact root itself or a MergedGroup that combines the pinned group with the
     * contact root, depending on the merged-view setting.
     */
    private TreeGroup rootGroup;
    /**
     * Produces the drawable item arrays for each row. It is recreated in initTree whenever
     * rootGroup changes.
     */
    private RowCache2 treeView;
    /**
     * Visible window of nodes, one per slot. The length is height / rowHeight + 1 so a partly
     * scrolled row can still show. For example, height 200 and rowHeight 20 give 11 slots. Slots
     * past rowCount are null.
     */
    private TreeNode[] rows;
    /**
     * Pixel shift applied to every row when painting. Dragging and clampScroll keep it close to
     * zero, within about one row either way.
     */
    private int scrollOffset = 0;
    /**
     * Slot index into rows, not a position in the tree. rebuildRows uses it as the slot where the
     * anchor node must land.
     */
    private int selectedIndex;
    private Image selectionImage;
    /**
     * Number of filled slots after the last rebuild, including the footer when it was appended.
     */
    private int rowCount;
    private boolean hideOffline = true;
    private final ScrollBar scrollBar;
    /**
     * Starts at -1, as does sortMode, so the first setViewOptions call treats both modes as
     * changed and triggers a save and rebuild.
     */
    private int displayMode = -1;
    private int sortMode = -1;
    /**
     * Count of nodes the tree reports as visible under the current filter. Zero makes paint show
     * the all-offline message and return early.
     */
    private int totalCount = 0;
    /**
     * Tree position of rows[0]. paint uses it to place the scroll indicator thumb.
     */
    private int scrollPosition = 0;
    /**
     * Y of the previous pointer event. Each type-2 event adds only the movement since this point.
     */
    private int pointerYbase = -1;
    /**
     * Clock time of the last animation step. The vertical detail scroll advances only after 1000
     * ms have passed since this time.
     */
    private int animStartTime = -1;
    /**
     * Vertical pixel offset of the selected contact's detail lines. 0 restarts the cycle and -1
     * stops it until the selection changes.
     */
    private int textScrollPos = 0;
    /**
     * Horizontal marquee offset, used for wide message rows and for the detail line currently in
     * view.
     */
    private int textScrollPx = 0;
    /**
     * Width of a named sprite, used to reserve the right-hand icon column when display pictures
     * are shown.
     */
    private final int spriteWidth;

    public ContactTreeCanvas(String caption, ThemeStyle themeStyles) {
        super(caption, themeStyles);
        messenger = MessengerApp.getInstance();
        spriteWidth = ImageStore.getInstance().getImage("msn").getWidth();
        // rootGroup is still null at this point, so initTree skips resetSelection. This matters
        // because rows is not allocated until the array is created below.
        initTree();
        messenger.getNotifier().addListener(this, 0);
        scrollBar = new ScrollBar(this);
        // 8 pixels plus half the measured width of a fixed marker string.
        indentWidth = 8 + painter.stringWidth("`itree.3/0` ", TextStyles.DEFAULT, 0) / 2;
        rows = new TreeNode[height / Screen.rowHeight + 1];
        selectionImage = ImageStore.createGradient(
                width - 5,
                Screen.rowHeight,
                painter.color(ImageStore.SELECTION_TOP),
                painter.color(ImageStore.SELECTION_MIDDLE),
                painter.color(ImageStore.SELECTION_BOTTOM)
                );
    }

    /**
     * Chooses the root from the merged-view setting and attaches this screen as its listener. It
     * is synchronized so a re-initialisation cannot interleave with another call to it.
     */
    public synchronized void initTree() {
        boolean treeInitialized = rootGroup != null;

        // In merged view the pinned group and the contact root are presented under one
        // MergedGroup. Otherwise the contact root is used directly.
        if (messenger.getSettings().isMergedView()) {
            rootGroup = new MergedGroup(PinnedGroups.getInstance().getGroup(), messenger.getContactRoot());
        } else {
            rootGroup = messenger.getContactRoot();
            // Clearing the parent makes the root the top of every upward walk, since rebuildRows
            // and moveSelection stop climbing at a null parent.
            rootGroup.setParent(null);
        }
        rootGroup.setListener(this);
        treeView = new RowCache2(rootGroup);
        // Only a re-initialisation rebuilds from the top. The first call from the constructor
        // happens before rows exists.
        if (treeInitialized) {
            resetSelection();
        }
    }

    public TreeNode getSelectedRow() {
        // May return null when the selected slot is empty, for example after a rebuild of an empty
        // tree.
        return rows[selectedIndex];
    }

    /**
     * Applies each of the three options only if it differs from the stored value. It optionally
     * tracks a statistics label per change, and if anything changed it saves the sort and display
     * modes and rebuilds from the top.
     */
    public void setViewOptions(int sortMode, int displayMode, boolean hideOffline,
                               boolean logStats) {
        boolean modeUpdated = false;

        if (this.hideOffline != hideOffline) {
            this.hideOffline = hideOffline;
            modeUpdated = true;
            if (logStats) {
                Statistics stats = Statistics.getInstance();
                if (hideOffline) {
                    stats.track("hideoff");
                } else {
                    stats.track("showoff");
                }
            }
        }

        if (this.sortMode != sortMode) {
            this.sortMode = sortMode;
            modeUpdated = true;
            if (logStats) {
                Statistics stats = Statistics.getInstance();
                // Only modes 0, 1 and 2 have a tracked label. Other values are still stored and
                // still trigger the save and rebuild.
                switch (sortMode) {
                    case 0:
                        stats.track("sortonoff");
                        break;
                    case 1:
                        stats.track("sortgroup");
                        break;
                    case 2:
                        stats.track("sortacc");
                        break;
                }
            }
        }

        if (this.displayMode != displayMode) {
            this.displayMode = displayMode;
            modeUpdated = true;
            if (logStats) {
                Statistics stats = Statistics.getInstance();
                switch (displayMode) {
                    case 0:
                        stats.track("showbynick");
                        break;
                    case 1:
                        stats.track("showbyemail");
                        break;
                }
            }
        }

        if (modeUpdated) {
            messenger.saveViewOptions(sortMode, displayMode);
            resetSelection();
        }
    }

    /**
     * Same as the four-argument version but never tracks statistics.
     */
    public void setViewOptions(int sortMode, int displayMode, boolean hideOffline) {
        setViewOptions(sortMode, displayMode, hideOffline, false);
    }

    public boolean isHideOffline() {
        return hideOffline;
    }

    /**
     * Copies nodes from startIndex onward into rows starting at slot index. Offline nodes are
     * skipped under hideOffline unless they are pinned. It stops when rows is full and returns the
     * next free slot. Example: 5 slots, index 3, nodes [online a, offline b, c] with hideOffline
     * set fills slots 3 and 4 with a and c and returns 5.
     */
    private int fillItemsForward(int index, Vector nodes, int startIndex) {
        for (int i = startIndex; i < nodes.size() && index < rows.length; i++) {
            TreeNode row = (TreeNode) nodes.elementAt(i);
            if (!hideOffline || !row.isOffline() || row instanceof PinnedNode) {
                row.setShown(true);
                rows[index++] = row;
            }
        }
        return index;
    }

    /**
     * Mirror of fillItemsForward. It walks nodes from startIndex down to 0 and writes slots
     * downward from index, and it returns -1 once slot 0 has been filled.
     */
    private int fillItemsBackward(int index, Vector items, int startIndex) {
        for (int i = startIndex; i >= 0 && index >= 0; i--) {
            TreeNode item = (TreeNode) items.elementAt(i);
            if (hideOffline && item.isOffline() && !(item instanceof PinnedNode)) {
                continue;
            }
            item.setShown(true);
            rows[index--] = item;
        }
        return index;
    }

    /**
     * Fills groups in order, each followed by its expanded content. An open group with contacts
     * lists only its contacts, and child groups are recursed into only when it has none. A
     * negative startIndex, as indexOf returns for a missing node, is clamped to 0.
     */
    private int fillGroupsForward(int index, Vector groups, int startIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        while (index < rows.length && startIndex < groups.size()) {
            TreeGroup group = (TreeGroup) groups.elementAt(startIndex++);
            if (hideOffline && group.isOffline()) {
                continue;
            }
            group.setShown(true);
            rows[index++] = group;
            if (group.isOpen()) {
                if (group.hasContacts()) {
                    index = fillItemsForward(index, group.getContacts(), 0);
                    continue;
                }
                Vector children = group.getGroups();
                index = fillGroupsForward(index, children, 0);
            }
        }
        return index;
    }

    /**
     * Fills groups upward from startIndex. Because rows are written bottom to top, an open group's
     * children are placed first and its header row last, so the header ends up above them.
     */
    private int fillGroupsBackward(int index, Vector groups, int startIndex) {
        // Clamps an index past the end to the last group. An empty list gives -1, which skips the
        // loop.
        if (startIndex >= groups.size()) {
            startIndex = groups.size() - 1;
        }

        while (index >= 0 && startIndex >= 0) {
            TreeGroup group = (TreeGroup) groups.elementAt(startIndex--);
            if (hideOffline && group.isOffline()) {
                continue;
            }
            if (group.isOpen()) {
                if (group.hasContacts()) {
                    Vector items = group.getContacts();
                    index = fillItemsBackward(index, items, items.size() - 1);
                } else {
                    Vector children = group.getGroups();
                    index = fillGroupsBackward(index, children, children.size() - 1);
                }
            }
            // The children may have used up the remaining slots, and writing the header then would
            // index rows[-1].
            if (index < 0) {
                break;
            }
            group.setShown(true);
            rows[index--] = group;
        }
        return index;
    }

    /**
     * A footer whose height is zero occupies no slot and is ignored in counts and alignment.
     */
    private boolean hasFooter() {
        if (footer != null && footer.getHeight() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Refills the visible rows so that the anchor node ends up at the selected index,
     * filling forward from the anchor and then backward above it.
     */
    private void rebuildRows(TreeNode anchor) {
        // Each pass rebuilds the window from scratch. The continue statements below retry with an
        // adjusted selectedIndex until the anchor's slot leaves no empty rows at the top or bottom
        // while more tree nodes exist.
        rebuild:
        while (true) {
            // Clears the shown flag of every node in the old window so only nodes placed in this
            // pass end up marked as shown.
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null) {
                    rows[i].setShown(false);
                }
                rows[i] = null;
            }

            // Reallocates when the screen height changed since the array was sized.
            if (rows.length != height / Screen.rowHeight + 1) {
                rows = new TreeNode[height / Screen.rowHeight + 1];
            }

            // In merged view a pinned anchor is first mapped through the MergedGroup. If it is
            // still pinned, its group is opened so the anchor can actually appear.
            if (rootGroup instanceof MergedGroup && anchor instanceof PinnedNode) {
                anchor = ((MergedGroup) rootGroup).resolve((PinnedNode) anchor);
                if (anchor instanceof PinnedNode) {
                    TreeGroup ownerGroup = PinnedGroups.getInstance().getGroup();
                    if (!ownerGroup.isOpen()) {
                        ownerGroup.setOpen(true);
                    }
                }
            }

            totalCount = rootGroup.countVisible(hideOffline);
            int itemIndex;
            TreeNode currentNode;
            TreeGroup parentGroup;
            // The anchor is kept only if the current filter would show it. Otherwise the window
            // starts from the root's first child in slot 0, and selection moves off the footer.
            if (anchor != null && (!hideOffline || !anchor.isOffline() || anchor instanceof PinnedNode)) {
                currentNode = anchor;
                itemIndex = selectedIndex;
                parentGroup = currentNode.getParent();
            } else {
                selectedIndex = 0;
                if (footer != null) {
                    footer.setSelected(false);
                }

                // With no child under the root the rows stay cleared and the method returns
                // without posting.
                if ((currentNode = rootGroup.getFirstChild()) != null) {
                    itemIndex = selectedIndex;
                    parentGroup = rootGroup;
                } else {
                    return;
                }
            }

            // A non-footer anchor without a parent cannot be located among siblings, so the
            // selection restarts from the top.
            if (anchor == null || anchor != footer) {
                if (parentGroup == null) {
                    resetSelection();
                    return;
                }
            } else {
                footer.setSelected(true);
            }

            // Forward fill: places the anchor and its following siblings, then climbs one level
            // and continues with the parent's next sibling. Repeating this continues the tree
            // order downward until the window is full or the top level is exhausted.
            while (itemIndex < rows.length) {
                TreeNode parent = null;
                int newIndex = 0;

                if (currentNode instanceof Contact || currentNode instanceof MessageRow) {
                    Vector items;
                    // The anchor is missing from its parent's contact list when the tree changed
                    // under it, so the selection resets instead of guessing a position.
                    if ((newIndex = (items = parentGroup.getContacts()).indexOf(currentNode)) == -1) {
                        resetSelection();
                        return;
                    }
                    itemIndex = fillItemsForward(itemIndex, items, newIndex);
                } else if (currentNode instanceof TreeGroup) {
                    // When the parent is the contact root, sibling groups are taken from
                    // rootGroup, so merged view lists its combined top-level groups.
                    Vector groups = parentGroup == messenger.getContactRoot() ? rootGroup.getGroups()
                            : parentGroup.getGroups();
                    itemIndex = fillGroupsForward(itemIndex, groups, groups.indexOf(currentNode));
                }

                if (parentGroup != null && parentGroup.getParent() != null) {
                    parent = parentGroup;
                    parentGroup = parentGroup.getParent();
                    // The contact root is replaced by rootGroup so that, in merged view, the climb
                    // continues through the merged top level.
                    if (parentGroup == messenger.getContactRoot()) {
                        parentGroup = rootGroup;
                    }
                    currentNode = parentGroup.getNext(parent);
                } else {
                    break;
                }
            }

            rowCount = itemIndex;

            // Without a footer, a short window while the tree holds more nodes means the anchor
            // sits too high. Example: 11 slots, rowCount 7, selectedIndex 2 moves the anchor to
            // slot 6, and the next pass fills to slot 11 going forward.
            if (!hasFooter()) {
                if (rowCount < rows.length && totalCount > rowCount) {
                    selectedIndex += rows.length - rowCount;
                    continue;
                }
            } else if (rowCount < rows.length) {
                if (rowCount != rows.length - 1 && totalCount > rowCount) {
                    selectedIndex += rows.length - rowCount - 1;
                    continue;
                }
                rows[rowCount] = footer;
                rowCount++;
            }

            // Starting from the top leaves nothing to fill above slot 0.
            if (anchor == null) {
                break;
            }

            TreeNode anchorNode = anchor;
            int backIndex = selectedIndex - 1;
            // With the footer as anchor, the slot above it gets the tree's last visible node, and
            // backward filling starts one slot higher.
            if (anchorNode == footer && footer != null) {
                anchorNode = rootGroup.getLastVisible(hideOffline);
                if (selectedIndex > 0) {
                    rows[selectedIndex - 1] = anchorNode;
                }
                backIndex = selectedIndex - 2;
            }

            // walk up the tree, filling the rows above the anchor
            while (true) {
                TreeGroup nodeParent = anchorNode.getParent();
                if (backIndex >= 0) {
                    if (!hideOffline || !anchorNode.isOffline() || anchorNode instanceof PinnedNode) {
                        if (anchorNode instanceof Contact || anchorNode instanceof MessageRow) {
                            Vector vector;
                            int position;
                            if ((position = (vector = nodeParent.getContacts()).indexOf(anchorNode)) == -1) {
                                resetSelection();
                                return;
                            }
                            if ((backIndex = fillItemsBackward(backIndex, vector, position - 1)) >= 0) {
                                nodeParent.setShown(true);
                                rows[backIndex--] = nodeParent;
                            }
                        } else if (anchorNode instanceof TreeGroup) {
                            Vector vector;
                            int position;
                            // Position 0 means there are no earlier sibling groups to fill.
                            if ((position = (vector = nodeParent == messenger.getContactRoot() ? rootGroup.getGroups()
                                    : nodeParent.getGroups()).indexOf(anchorNode)) != 0) {
                                backIndex = fillGroupsBackward(backIndex, vector, position - 1);
                            }
                            // Neither the root nor the contact root is ever shown as a row.
                            if (backIndex >= 0 && nodeParent != rootGroup && nodeParent != messenger.getContactRoot()) {
                                nodeParent.setShown(true);
                                rows[backIndex--] = nodeParent;
                            }
                        }
                    }

                    if (nodeParent.getParent() != null) {
                        anchorNode = nodeParent;
                        continue;
                    }
                }

                // Slots 0 to backIndex are still empty because the top of the tree was reached.
                // The anchor is moved up by that many slots and the window is rebuilt. Example:
                // selectedIndex 5 with backIndex 1 leaves slots 0 and 1 empty, so selectedIndex
                // becomes 3.
                if (backIndex != -1) {
                    selectedIndex -= backIndex + 1;
                    continue rebuild;
                }
                break;
            }
            break;
        }

        // After a completed pass, records the tree position of the top row for the scroll
        // indicator, settles scrollOffset and posts a screen event. The early returns above skip
        // all three.
        scrollPosition = rootGroup.indexOfNode(rows[0], hideOffline);
        clampScroll();
        post(new ScreenEvent(this, 33, null));
    }

    /**
     * Keeps the footer and the selection gradient 5 pixels narrower than the screen, leaving room
     * for the scroll indicator drawn at the right edge.
     */
    public void setWidth(int width) {
        super.setWidth(width);
        if (footer != null) {
            footer.setWidth(width - 5);
        }
        selectionImage = ImageStore.createGradient(
                width - 5,
                Screen.rowHeight,
                painter.color(ImageStore.SELECTION_TOP),
                painter.color(ImageStore.SELECTION_MIDDLE),
                painter.color(ImageStore.SELECTION_BOTTOM)
                );
    }

    public void scrollTo(int y) {
        super.scrollTo(y);
        // A target above the bottom of the selected row moves the selected node to slot (y /
        // rowHeight + 1) / 2. For example, y 100 with rowHeight 20 gives slot 3. Otherwise the
        // window is rebuilt around the same slot.
        if (y < (selectedIndex + 1) * Screen.rowHeight) {
            TreeNode anchorNode = rows[selectedIndex];
            selectedIndex = (y / Screen.rowHeight + 1) / 2;
            rebuildRows(anchorNode);
        } else {
            rebuildRows(rows[selectedIndex]);
        }
    }

    /**
     * Looks only among the selected row's siblings, or among the root's children when the row has
     * no parent. It picks the first visible node whose name starts with a letter at or after the
     * typed one, ignoring case.
     */
    public void jumpToLetter(char c) {
        char letterLower = Character.toLowerCase(c);
        TreeGroup parent;
        if (rows[selectedIndex] != null && rows[selectedIndex].getParent() != null) {
            parent = rows[selectedIndex].getParent();
        } else {
            parent = rootGroup;
        }
        Vector candidates;
        if (parent.hasContacts()) {
            candidates = parent.getContacts();
        } else {
            candidates = parent.getGroups();
        }

        TreeNode target = null;
        for (int i = 0; i < candidates.size(); i++) {
            // Each visible candidate is assigned to target before its name is tested. If no name
            // qualifies, target stays on the last visible candidate, or null when every candidate
            // was skipped, which rebuilds from the top. Example: Anna, Bob, Carl with 'b' picks
            // Bob, and with 'z' picks Carl.
            if (!(hideOffline && ((TreeNode) candidates.elementAt(i)).isOffline())) {
                target = (TreeNode) candidates.elementAt(i);
                String nodeName = "";
                if (target instanceof Contact) {
                    nodeName = parent.getDisplayName((Contact) target);
                } else if (target instanceof TreeGroup) {
                    nodeName = ((TreeGroup) target).toString();
                }
                if (nodeName.length() > 0 && letterLower <= Character.toLowerCase(nodeName.charAt(0))) {
                    break;
                }
            }
        }

        // Places the found node in the middle slot and restarts its text animation.
        selectedIndex = rows.length / 2;
        rebuildRows(target);
        animStartTime = Clock.now();
        textScrollPos = 0;
    }

    public void paint(Graphics bg) {
        super.paint(bg);
        // With nothing visible, paint wraps a localized message to 80% of the width, draws it
        // centered line by line, and skips the rows and the scroll indicator.
        if (totalCount == 0) {
            String allOfflineMsg = painter.localize("%TXT_ALLOFFLINE%");
            String[] lines = painter.wrapText(allOfflineMsg, width * 8 / 10, TextStyles.DEFAULT, 0);
            int yPos = 10;
            for (String line : lines) {
                yPos += painter.drawString(bg, line, width / 2, yPos, true, false, TextStyles.DEFAULT);
            }
            return;
        }
        int selectionY = selectedIndex * Screen.rowHeight;
        // No gradient is drawn behind the footer, which draws itself.
        if (hasFocus() && rows[selectedIndex] != footer) {
            bg.drawImage(selectionImage, 0, selectionY + scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
        int now = Clock.now();
        // The original clip is saved because rows with scrolling detail text narrow it, and it is
        // restored at the end of those rows.
        int clipX = bg.getClipX();
        int clipY = bg.getClipY();
        int clipW = bg.getClipWidth();
        int clipH = bg.getClipHeight();
        for (int index = 0; index < rows.length; index++) {
            TreeNode rowItem = rows[index];
            int anchorX = 0;
            int numLines = 1;
            if (index == selectedIndex && hasFocus()) {
                painter.setColor(0xffffff);
                // after a pause, scroll the selected row vertically through its extra lines
                if (textScrollPos != -1 && now != -1) {
                    if (now - animStartTime > 1000) {
                        textScrollPos += 3;
                        if (textScrollPos % Screen.rowHeight == 0) {
                            animStartTime = now;
                            textScrollPx = 0;
                        } else if (textScrollPos % Screen.rowHeight < 3) {
                            animStartTime = now;
                            textScrollPos -= textScrollPos % Screen.rowHeight;
                            textScrollPx = 0;
                        }
                    }
                }
            } else {
                if (rowItem instanceof HighlightNode) {
                    painter.setColor(0x009b00);
                } else if (rowItem instanceof MessageRow) {
                    painter.setColor(0x999999);
                } else {
                    painter.setColor(0);
                }
            }

            // Extra rows draw themselves in their own coordinates, so the graphics origin is
            // shifted to the row's top and shifted back afterwards.
            if (rowItem instanceof ExtraRow) {
                int rowY = index * Screen.rowHeight + scrollOffset;
                bg.translate(0, rowY);
                ((ExtraRow) rowItem).draw(bg);
                bg.translate(0, -rowY);
                continue;
            }

            boolean showShadow = false;
            // Only a focused, selected contact gets the vertical detail scroll. For other rows
            // anchorX stays 0.
            if (textScrollPos > 0 && index == selectedIndex && rowItem instanceof Contact) {
                anchorX = textScrollPos;
            }

            if (rowItem != null) {
                Contact leaf = rowItem instanceof Contact ? (Contact) rowItem : null;

                showShadow = leaf != null ? leaf.hasLifestream() : false;

                Object treeIcon[] = null;
                int iconX = 0;
                Image accountIcon = null;
                // Display pictures are used only for contact rows and only when the setting is on.
                boolean useIcon = leaf != null && MessengerApp.getInstance().getSettings().showDisplayPictures();

                // Text width equals the screen width minus the 5-pixel indicator margin, a 4-pixel
                // left and 2-pixel right margin, and the indent. Example: width 240, depth 1,
                // indentWidth 14 gives 215.
                int rowWidth = width - 4 - (rowItem.getDepth()) * indentWidth - 2 - 5;
                int accountWidth = 0;

                if (useIcon) {
                    String accountId = leaf != null ? leaf.getPictureId() : null;
                    accountIcon = MessengerApp.getInstance().getImageCache().getImage(new ImageId("_dp", accountId));
                    accountWidth = accountIcon != null ? accountIcon.getWidth() : 0;

                    // The icon column sits at the right edge, left of the indicator margin, and
                    // the text width shrinks to end before it.
                    iconX = width - spriteWidth - 4 - 5;
                    rowWidth = iconX - accountWidth - 4 - (rowItem.getDepth()) * indentWidth + 4;
                }

                int startIndex = 0;
                Object displayItems[];
                if (rowItem instanceof MessageRow) {
                    displayItems = ((MessageRow) rowItem).getItems();
                } else {
                    displayItems = treeView.getRowData(rowItem, rowWidth
                            + (useIcon ? accountWidth : 0), hideOffline, 0);
                    setSelectedFlag(displayItems, index == selectedIndex && hasFocus());
                    // When a display picture is drawn, the row's leading icon item is moved to the
                    // right column and text drawing starts at item 1.
                    if (accountIcon != null && displayItems[0] instanceof IconItem) {
                        treeIcon = new Object[]{(IconItem) displayItems[0]};
                        startIndex = 1;
                    }
                }

                int textOffsetX = 0;
                int baseY = index * Screen.rowHeight + scrollOffset + Screen.rowHeight / 2;
                boolean noOverflow = false;

                if (useIcon) {
                    // Text is pushed right by 60% of the picture's width.
                    textOffsetX = accountWidth * 6 / 10;
                }

                if (anchorX > 0) {
                    // No address line is needed when the address equals the nickname.
                    noOverflow = (leaf == null)
                            || leaf.getAddress().equals(leaf.getNickname());

                    // Counts the detail lines built further down. There is one each for the
                    // address (unless noOverflow), the status text (unless empty or equal to the
                    // network name), the network name (unless SYSTEM or INTERNAL) and a closing
                    // line.
                    numLines = 4;

                    if (leaf != null) {
                        if ((leaf.getStatusText() == null)
                                || leaf.getStatusText().equals("")
                                || leaf.getStatusText().equals(leaf.getNetwork().getName())) {
                            numLines--;
                        }
                        if ((leaf.getNetwork() == Network.SYSTEM)
                                || (leaf.getNetwork() == Network.INTERNAL)) {
                            numLines--;
                        }
                    }

                    if (noOverflow) {
                        numLines--;
                    }

                    // Once the offset has passed every line and the next 1000 ms pause has
                    // elapsed, the animation stops at -1 and the row returns to its plain
                    // single-line form.
                    if (textScrollPos >= (Screen.rowHeight * numLines)) {
                        if (now - animStartTime > 1000) {
                            textScrollPos = -1;
                            anchorX = 0;
                            numLines = 1;
                        }
                    }

                    // While details scroll, icons are drawn at the fixed row position. The clip is
                    // then narrowed to the text area of this row, so lines moving up do not draw
                    // over the neighbouring rows or the icons.
                    if (numLines > 1) {
                        startIndex = 1;
                        if (useIcon) {
                            painter.drawItems(bg,
                                    treeIcon,
                                    0,
                                    -1,
                                    iconX,
                                    baseY,
                                    false,
                                    true, RowCache2.styleOf(rows[index]));

                            if (accountIcon != null) {
                                bg.drawImage(accountIcon, 4, baseY, Graphics.VCENTER | Graphics.LEFT);
                            }

                            if (leaf != null && leaf.getNetwork() == Network.FLAGGED) {
                                bg.drawImage(MessengerApp.getInstance().getImageCache().getOverlay(),
                                        4,
                                        baseY,
                                        Graphics.VCENTER | Graphics.LEFT);
                            }

                            if (showShadow) {
                                Image lifeStreamIcon = ImageStore.getInstance().getImage("lifestream_overlay");
                                if (lifeStreamIcon != null) {
                                    bg.drawImage(lifeStreamIcon,
                                            4 + (accountWidth - lifeStreamIcon.getWidth()),
                                            baseY + (lifeStreamIcon.getHeight() / 2),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            bg.clipRect(4 + rowItem.getDepth() * indentWidth + textOffsetX,
                                    index * Screen.rowHeight + scrollOffset,
                                    rowWidth,
                                    selectionImage.getHeight());
                        } else {
                            // Without a picture, only the first item (the icon) is drawn at the
                            // indent, and the text is offset by its width.
                            textOffsetX = ((IconItem) displayItems[0]).getWidth();
                            painter.drawItems(bg,
                                    displayItems,
                                    0,
                                    1,
                                    rowItem.getDepth() * indentWidth + 4,
                                    baseY,
                                    false,
                                    true, RowCache2.styleOf(rows[index]));

                            if (showShadow) {
                                if (index == selectedIndex && hasFocus()) {
                                    painter.drawString(bg,
                                            new StringBuffer("`ilifestream_colored_icons.7/").append(painter.animationFrame())
                                                .append("`")
                                                .toString(),
                                            1,
                                            baseY,
                                            false,
                                            true,
                                            TextStyles.DEFAULT);
                                } else {
                                    painter.drawString(bg,
                                            "`ilifestream_notify`",
                                            1,
                                            baseY,
                                            false,
                                            true,
                                            TextStyles.DEFAULT);
                                }
                            }

                            bg.clipRect(4 + rowItem.getDepth() * indentWidth + textOffsetX,
                                    index * Screen.rowHeight + scrollOffset,
                                    width - rowItem.getDepth() * indentWidth - 2 - 5 - textOffsetX,
                                    selectionImage.getHeight());
                        }
                    }
                }

                int itemYOffset = baseY;
                // Message rows wider than the space use a marquee. The offset grows 3 pixels per
                // paint until the text has moved 5 pixels past its own width, then it restarts at
                // 0. A second copy drawn rowTextWidth + 10 further right fills the gap.
                if (rowItem instanceof MessageRow) {
                    int rowTextWidth = painter.itemsWidth(displayItems, startIndex, -1, 0);
                    if (rowTextWidth > width - 4 - rowItem.getDepth() * indentWidth - 2 - 5 - textOffsetX) {
                        // marquee: draw the text twice, one copy following the other
                        if (rowTextWidth - textScrollPx > -5) {
                            textScrollPx += 3;
                        } else {
                            textScrollPx = 0;
                        }
                        animStartTime = now;
                        for (int copy = 0; copy < 2; copy++) {
                            int copyOffset = copy == 0 ? 0 : rowTextWidth + 10;
                            painter.drawItems(bg,
                                    displayItems,
                                    startIndex,
                                    -1,
                                    copyOffset + 4 + rowItem.getDepth() * indentWidth + textOffsetX - textScrollPx,
                                    itemYOffset - (numLines > 1 ? anchorX : 0) % (Screen.rowHeight * numLines),
                                    false,
                                    true, 0);
                        }
                    } else {
                        painter.drawItems(bg,
                                displayItems,
                                startIndex,
                                -1,
                                4 + rowItem.getDepth() * indentWidth + textOffsetX,
                                itemYOffset - (numLines > 1 ? anchorX : 0) % (Screen.rowHeight * numLines),
                                false,
                                true, 0);
                    }
                } else if (anchorX < Screen.rowHeight) {
                    painter.drawItems(bg,
                            displayItems,
                            startIndex,
                            -1,
                            4 + rowItem.getDepth() * indentWidth + textOffsetX,
                            itemYOffset - (numLines > 1 ? anchorX : 0) % (Screen.rowHeight * numLines),
                            false,
                            true, RowCache2.styleOf(rows[index]));
                    if (useIcon) {
                        painter.drawItems(bg, treeIcon, 0, -1, iconX, itemYOffset, false, true,
                                RowCache2.styleOf(rows[index]));
                        if (accountIcon != null) {
                            bg.drawImage(accountIcon, 4, itemYOffset, Graphics.VCENTER | Graphics.LEFT);
                        }
                        if (leaf != null && leaf.getNetwork() == Network.FLAGGED) {
                            bg.drawImage(MessengerApp.getInstance().getImageCache().getOverlay(),
                                    4,
                                    itemYOffset,
                                    Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                }

                // Builds the detail lines in order: address or name line, status, network name,
                // and a closing line. Each is drawn one row lower than the previous and shifted up
                // by anchorX.
                if (anchorX != 0 && numLines != 1) {
                    Object textRows[][] = new Object[numLines][];
                    int nameRowIndex = 0;

                    boolean showSameName = false;

                    if (leaf != null) {
                        // showSameName swaps the order. The row data comes first and the plain
                        // address comes last instead of the other way round.
                        showSameName = (leaf.getParent().getDisplayName(leaf)).equals(leaf.getAddress());
                    }

                    if (!noOverflow) {
                        if (showSameName) {
                            textRows[nameRowIndex++] = treeView.getRowData(rowItem, 0, hideOffline,
                                    2);
                        } else {
                            textRows[nameRowIndex++] = new String[]{
                                new StringBuffer(" ")
                                    .append((leaf != null) ? leaf.getAddress() : "").toString()
                            };
                        }
                    }

                    if (leaf != null) {
                        if ((leaf.getStatusText() != null)
                                && !leaf.getStatusText().equals("")
                                && !leaf.getStatusText().equals(leaf.getNetwork().getName())) {
                            textRows[nameRowIndex++] = treeView.getRowData(rowItem, 0, hideOffline,
                                    1);
                        }

                        if ((leaf.getNetwork() != Network.SYSTEM)
                                && (leaf.getNetwork() != Network.INTERNAL)) {
                            textRows[nameRowIndex++] = new String[]{
                                new StringBuffer(" ")
                                    .append(leaf.getNetwork().getName()).toString()
                            };
                        }

                        if (showSameName) {
                            textRows[nameRowIndex] = new String[]{
                                new StringBuffer(" ")
                                    .append(leaf.getAddress()).toString()
                            };
                        } else {
                            textRows[nameRowIndex] = treeView.getRowData(rowItem, 0, hideOffline, 2);
                        }
                    }

                    for (int line = 0; line < textRows.length; line++) {
                        // Lines produced by getRowData with the last argument 2 are drawn from
                        // item 1, skipping their first item.
                        boolean showAccount = (line == textRows.length - 1 && !showSameName)
                                || (line == 0 && showSameName && !noOverflow);

                        int lineWidth = painter.itemsWidth(textRows[line],
                                showAccount ? 1 : 0,
                                -1, RowCache2.styleOf(rows[index]));
                        int maxWidth = useIcon
                                ? rowWidth : (width - 4 - rowItem.getDepth() * indentWidth - 2 - 5 - textOffsetX);

                        // The line currently centred (anchorX / rowHeight == line + 1) scrolls
                        // horizontally when it is too wide. Each step also resets animStartTime,
                        // so the vertical scroll waits until the line's end is visible.
                        if (((anchorX / Screen.rowHeight) == (line + 1)) && lineWidth > maxWidth) {
                            painter.drawItems(bg,
                                    textRows[line],
                                    showAccount ? 1 : 0,
                                    -1,
                                    4 + rowItem.getDepth() * indentWidth + textOffsetX - textScrollPx,
                                    itemYOffset + (line + 1) * Screen.rowHeight - anchorX,
                                    false,
                                    true, RowCache2.styleOf(rows[index]));
                            if (textScrollPx + maxWidth < lineWidth) {
                                textScrollPx += 3;
                                animStartTime = now;
                            }
                        } else {
                            painter.drawItems(bg,
                                    textRows[line],
                                    showAccount ? 1 : 0,
                                    -1,
                                    4 + rowItem.getDepth() * indentWidth + textOffsetX,
                                    itemYOffset + (line + 1) * Screen.rowHeight - anchorX,
                                    false,
                                    true, RowCache2.styleOf(rows[index]));
                        }
                    }
                }

                // Lifestream marker: an overlay on the display picture when one is shown,
                // otherwise an animated icon on the focused selected row and a static icon
                // elsewhere.
                if (showShadow) {
                    if (useIcon) {
                        Image lifeStreamIcon = ImageStore.getInstance().getImage("lifestream_overlay");
                        if (lifeStreamIcon != null) {
                            bg.drawImage(lifeStreamIcon,
                                    4 + (accountWidth - lifeStreamIcon.getWidth()),
                                    itemYOffset + (lifeStreamIcon.getHeight() / 2),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (index == selectedIndex && hasFocus()) {
                        painter.drawString(bg,
                                new StringBuffer("`ilifestream_colored_icons.7/")
                                    .append(painter.animationFrame())
                                    .append("`")
                                    .toString(),
                                1,
                                itemYOffset,
                                false,
                                true,
                                TextStyles.DEFAULT);
                    } else {
                        painter.drawString(bg,
                                "`ilifestream_notify`",
                                1,
                                itemYOffset,
                                false,
                                true,
                                TextStyles.DEFAULT);
                    }
                }
            }

            // Only rows that went through the detail scroll had their clip narrowed, so only they
            // need it restored.
            if (anchorX == 0) {
                continue;
            }

            bg.setClip(clipX, clipY, clipW, clipH);
        }

        // The indicator uses values scaled by 1000 to keep integer precision. The early return for
        // totalCount 0 keeps the divisor non-zero. Example: height 200, 40 nodes, no footer gives
        // 5000, an 11-slot thumb of 55 pixels, and a top at 5 pixels per node before rows[0].
        int dispHeight = 1000 * height / (totalCount + (hasFooter() ? 1 : 0));
        int scrollHeight = dispHeight * rows.length / 1000;
        if (scrollHeight < 3) {
            scrollHeight = 3;
        }

        bg.setColor(0xACACAC);
        bg.drawLine(width - 5, 0, width - 5, height);
        bg.drawLine(width - 1, 0, width - 1, height);
        bg.setColor(0xffffff);
        bg.fillRect(width - 4, 0, 3, height);
        bg.setColor(0x0);
        bg.fillRect(width - 4, dispHeight * scrollPosition / 1000, 3, scrollHeight);

        if (scrollBar != null) {
            scrollBar.draw(bg);
        }
    }

    /**
     * Returns false for each key it acts on, true for other keys, and the scroll bar's result for
     * other keys while a contact is selected.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        int dir = selectedIndex;
        if (gameAction == Canvas.UP) {
            moveSelection(dir - 1);
            return false;
        }
        if (gameAction == Canvas.DOWN) {
            moveSelection(dir + 1);
            return false;
        }

        TreeNode row = rows[selectedIndex];
        // LEFT collapses the selected group if it is open, or else the parent of a non-group row
        // unless that parent is rootGroup. It then rebuilds with the collapsed group in the same
        // slot.
        if (gameAction == Canvas.LEFT) {
            TreeGroup nextGroup = null;
            if (row instanceof TreeGroup && ((TreeGroup) row).isOpen()) {
                nextGroup = (TreeGroup) row;
            } else if (row.getParent() != rootGroup && !(row instanceof TreeGroup)) {
                nextGroup = row.getParent();
            }
            if (nextGroup != null) {
                nextGroup.setOpen(false);
                rebuildRows(nextGroup);
                return false;
            }
        } else if ((gameAction == Canvas.RIGHT) && (row instanceof TreeGroup)
                && !((TreeGroup) row).isOpen()) {
            TreeGroup treeGroup = (TreeGroup) row;
            if (treeGroup.getFirstChild() != null) {
                treeGroup.setOpen(true);
                if (selectedIndex < rows.length - 1) {
                    rebuildRows(treeGroup);
                } else {
                    moveSelection(selectedIndex);
                }
            }
            return false;
        } else if (gameAction == Canvas.FIRE) {
            post(new ScreenEvent(this, 32, row));
            return false;
        } else if ((scrollBar != null) && (row instanceof Contact)) {
            return scrollBar.handleKey(keyCode);
        }

        return true;
    }

    public void pointerEvent(int x, int y, int eventType) {
        // Touches left of the 5-pixel indicator strip act on rows, and touches on the strip jump
        // proportionally.
        if (x < width - 5) {
            if (eventType == 1) {

                int row = (y - scrollOffset) / Screen.rowHeight;

                // Type 1 selects the touched row. Setting px to a full row after a selection
                // change keeps a following type-3 event from posting a selection. A touch below
                // the tree rows still counts if it falls within the footer's own height.
                if (row == selectedIndex) {
                    px = 0;
                } else if (row < rowCount) {
                    px = Screen.rowHeight;
                    moveSelection(row);
                } else if ((footer != null) && (rows[rowCount - 1] == footer) &&
                        ((y - scrollOffset - (rowCount - 1) * Screen.rowHeight) < footer.getHeight())) {
                    px = Screen.rowHeight;
                    moveSelection(rowCount - 1);
                }

                pointerYbase = y;
                MainScreen.pointerTarget = this;
            } else if (eventType == 2) {

                // No dragging happens while the window is not full, or while at the top and the
                // movement is downward past the current offset. The offset just resets to 0.
                if (rowCount < rows.length
                        || ((rows[0] == rootGroup.getFirstChild())
                            && (y > pointerYbase && scrollOffset >= pointerYbase - y))) {
                    scrollOffset = 0;
                    return;
                }

                px += (y - pointerYbase);
                scrollOffset += (y - pointerYbase);
                pointerYbase = y;

                int targetRow;

                if (footer != null && rows[rows.length - 1] == footer) {
                    // After the offset moves more than half a row down, it is wrapped to the
                    // equivalent offset one row up, and below minus half a row it is reduced
                    // modulo rowHeight. Example with rowHeight 20: 13 becomes -7. The slot under
                    // the pointer is then recomputed.
                    if (scrollOffset > Screen.rowHeight / 2) {
                        scrollOffset = (scrollOffset % Screen.rowHeight) - Screen.rowHeight;
                    } else if (scrollOffset < -(Screen.rowHeight / 2)) {
                        scrollOffset = scrollOffset % Screen.rowHeight;
                    }
                    targetRow = (y - scrollOffset) / Screen.rowHeight;
                } else {
                    if (scrollOffset > Screen.rowHeight / 2) {
                        scrollOffset = (scrollOffset % Screen.rowHeight) - Screen.rowHeight;
                    } else if (scrollOffset < -(Screen.rowHeight / 2)) {
                        scrollOffset = scrollOffset % Screen.rowHeight;
                    }
                    targetRow = (y - scrollOffset) / Screen.rowHeight;
                }

                // A target slot outside the window selects the last node or resets to the top.
                // Otherwise the selected node is rebuilt into the slot under the pointer, so the
                // list follows the drag.
                if ((selectedIndex < 0) || (targetRow < 0)) {
                    selectLast();
                } else if ((selectedIndex >= rows.length) || (targetRow >= rows.length)) {
                    resetSelection();
                } else if (selectedIndex != targetRow) {
                    TreeNode selectedNode = rows[selectedIndex];
                    selectedIndex = targetRow;
                    rebuildRows(selectedNode);
                }
                MainScreen.pointerTarget = this;
            } else if ((eventType == 3) && (Math.abs(px) < Screen.rowHeight / 2)) {
                post(new ScreenEvent(this, 32, rows[selectedIndex]));
            }
        } else if (totalCount != 0) {
            // tap on the scroll bar: jump to the proportional position
            int scrollY = (y * 1000) / ((height * 1000) / totalCount);
            TreeNode startNode = rootGroup.getNodeAt(scrollY, hideOffline);
            selectedIndex = rows.length / 2;
            rebuildRows(startNode);
            animStartTime = Clock.now();
            textScrollPos = 0;
        }
    }

    /**
     * Collapses an open group or opens a closed one that has children, with the same slot handling
     * as the LEFT and RIGHT keys.
     */
    public void toggleSelected() {
        if (rows[selectedIndex] instanceof TreeGroup) {
            TreeGroup nodeToToggle = (TreeGroup) rows[selectedIndex];
            if (nodeToToggle.isOpen()) {
                nodeToToggle.setOpen(false);
                rebuildRows(nodeToToggle);
                return;
            }
            if (nodeToToggle.getFirstChild() != null) {
                nodeToToggle.setOpen(true);
                if (selectedIndex < rows.length - 1) {
                    rebuildRows(nodeToToggle);
                } else {
                    moveSelection(selectedIndex);
                }
            }
        }
    }

    /**
     * true restarts from the top. false rebuilds with the selected node kept in its slot.
     */
    public void refresh(boolean active) {
        if (active) {
            resetSelection();
        } else {
            rebuildRows(rows[selectedIndex]);
        }
    }

    /**
     * Settles scrollOffset after a rebuild. Slot 0 shows with no offset. The last slot without a
     * footer aligns the last row with the bottom edge, for example 200 - 20 * 11 = -20. A footer
     * in the last slot aligns its own bottom edge. An offset beyond one row up is reduced modulo
     * rowHeight.
     */
    private void clampScroll() {
        if (selectedIndex == 0) {
            scrollOffset = 0;
        } else if (selectedIndex == rows.length - 1 && footer == null) {
            scrollOffset = height - Screen.rowHeight * rows.length;
        } else if (footer != null && rows[rows.length - 1] == footer) {
            scrollOffset = height - footer.getHeight() - Screen.rowHeight * (rows.length - 1);
        } else if (scrollOffset < -Screen.rowHeight) {
            scrollOffset = scrollOffset % Screen.rowHeight;
        }
        // An offset at least as large as the selected slot's row count is reduced modulo
        // rowHeight.
        if (scrollOffset / Screen.rowHeight >= selectedIndex) {
            scrollOffset = scrollOffset % Screen.rowHeight;
        }
    }

    /**
     * Writes the state on both branches, so an icon item that lost the selection goes back to
     * state 0.
     */
    private static void setSelectedFlag(Object rowItem[], boolean selected) {
        if (selected) {
            if (rowItem[0] instanceof IconItem) {
                IconItem icon = (IconItem) rowItem[0];
                icon.setState(1);
            }
        } else if (rowItem[0] instanceof IconItem) {
            IconItem icon = (IconItem) rowItem[0];
            icon.setState(0);
        }
    }

    private void moveSelection(int newIndex) {
        TreeNode anchor = null;

        // Moving past the last filled slot wraps to the top. Under hideOffline, offline nodes are
        // skipped: a node under an offline parent moves to the parent's next sibling, otherwise to
        // its own next sibling or its parent's next sibling. The walk ends at null, at an online
        // node or at a parentless node.
        if (newIndex > rowCount - 1) {
            // wrap around to the first visible node
            selectedIndex = 0;
            anchor = rootGroup.getFirstChild();

            while (hideOffline) {
                if (anchor == null || !anchor.isOffline() || anchor.getParent() == null) {
                    break;
                }
                if (anchor.getParent().isOffline()) {
                    if (anchor.getParent().getParent() != null) {
                        anchor = anchor.getParent().getParent().getNext(anchor.getParent());
                    } else {
                        anchor = null;
                    }
                } else {
                    TreeNode next = anchor.getParent().getNext(anchor);
                    if (next == null) {
                        if (anchor.getParent().getParent() != null) {
                            anchor = anchor.getParent().getParent().getNext(anchor.getParent());
                        } else {
                            anchor = null;
                        }
                    } else {
                        anchor = next;
                    }
                }
            }
        } else if (newIndex < 0) {
            // wrap around to the last visible node
            selectedIndex = rowCount - 1;
            anchor = rootGroup.getLastVisible(hideOffline);

            while (hideOffline) {
                if (anchor == null || !anchor.isOffline() || anchor.getParent() == null) {
                    break;
                }

                if (anchor.getParent().isOffline()) {
                    if (anchor.getParent().getParent() != null) {
                        anchor = ((TreeGroup) anchor.getParent().getParent().getPrevious(anchor.getParent()))
                                .getLastVisible(hideOffline);
                    } else {
                        anchor = null;
                    }
                } else {
                    TreeNode previous = anchor.getParent().getPrevious(anchor);
                    if (previous == null) {
                        anchor = anchor.getParent();
                    } else {
                        anchor = previous;
                        if (anchor instanceof TreeGroup && ((TreeGroup) anchor).isOpen()) {
                            anchor = ((TreeGroup) anchor).getLastVisible(hideOffline);
                        }
                    }
                }
            }
        } else {
            selectedIndex = newIndex;
            if (rows[selectedIndex] != null) {
                anchor = rows[selectedIndex];
            }

            // One row of context is kept at both edges. Selecting slot 0 or the last slot, unless
            // it holds the very first or last node, moves the target one slot inward. Since that
            // differs from newIndex, the window rebuilds and scrolls by one row.
            if (selectedIndex == 0) {
                if (rows[selectedIndex] != rootGroup.getFirstChild()) {
                    selectedIndex = 1;
                }
            }

            if (selectedIndex == rows.length - 1) {
                if (rows[selectedIndex] != (hasFooter() ? footer : rootGroup.getLastVisible(hideOffline))) {
                    selectedIndex = rows.length - 2;
                }
            }
        }

        // A slot change triggers a full rebuild around the anchor. Otherwise only the offset is
        // settled, the event is posted and the footer's selected flag follows the selection.
        if (selectedIndex != newIndex) {
            rebuildRows(anchor);
        } else {
            clampScroll();
            post(new ScreenEvent(this, 33, null));
            if (footer != null) {
                if (rows[selectedIndex] == footer) {
                    footer.setSelected(true);
                } else {
                    footer.setSelected(false);
                }
            }
        }
        // Any selection move restarts the detail-text animation timer.
        animStartTime = Clock.now();
        textScrollPos = 0;
    }

    public boolean isAtTop() {
        // Refers to the slot, not the tree position.
        if (totalCount == 0 || selectedIndex != 0) {
            return false;
        }
        return true;
    }

    public boolean isAtBottom() {
        if (totalCount == 0 || selectedIndex != (rowCount - 1)) {
            return false;
        }
        return true;
    }

    public void selectLast() {
        // Targets the last slot the content can fill. Example: 4 visible nodes, no footer and 11
        // slots give slot 3. The rebuild is anchored on the footer when present, otherwise on the
        // last visible node.
        selectedIndex = Math.min(rows.length, totalCount + (hasFooter() ? 1 : 0)) - 1;
        textScrollPos = 0;
        if (hasFooter()) {
            rebuildRows(footer);
        } else {
            rebuildRows(rootGroup.getLastVisible(hideOffline));
        }
    }

    public void resetSelection() {
        selectedIndex = 0;
        rebuildRows(null);
    }

    /**
     * Kind 0 makes an image row and any other kind a text row. The footer is swapped under the
     * application lock, and the check for whether the old footer was selected runs before the
     * replacement, which changes what getSelectedRow is compared against.
     */
    public void onItemSelected(AdModel adModel) {
        ExtraRow newFooter;

        if (adModel.getKind() == 0) {
            newFooter = new AdImageRow(adModel);
        } else {
            newFooter = new AdTextRow(adModel);
        }
        newFooter.setWidth(width - 5);
        synchronized (MessengerApp.getLock()) {
            boolean wasFooterSelected = footer != null && getSelectedRow() == footer;
            footer = newFooter;
            if (wasFooterSelected) {
                // If the old footer was selected, the selection stays on the footer slot.
                // Otherwise the selected node stays in place.
                rebuildRows(footer);
            } else {
                rebuildRows(getSelectedRow());
            }
        }
    }

    public void setActive(boolean active) {
        // Deactivation drops the footer and rebuilds around the current selection under the same
        // lock used for footer replacement.
        if (!active) {
            synchronized (MessengerApp.getLock()) {
                footer = null;
                rebuildRows(getSelectedRow());
            }
        }
    }
}
