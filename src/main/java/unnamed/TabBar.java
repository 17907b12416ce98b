/*
 * Shows a row of tab headers above one content area. Tabs are kept in order in a Vector, but only
 * the selected TabItem is a child of the panel; selectTab swaps it in and fires event type 1 for
 * the shown tab and type 2 for the hidden one. updateScroll works out a horizontal offset that
 * centres the selected header and decides which arrows appear; it runs after layout and after each
 * selection change. paint tiles the bar, draws the unselected headers through paintTab and then
 * draws the selected one. Taps on the header strip and the scroll keys (modifiers 2 and 5) both
 * choose tabs through selectTab.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.UiToolkit;

public final class TabBar extends StyledPanel {
   /**
    * Space on each side of a header label; it grows by 10 on large touch screens, and every header
    * width sum below uses this value.
    */
   private int padding = 4;
   private final int margin;
   private final Image leftArrow;
   private final Image rightArrow;
   private final Image tabBarBackground;
   private final Image tabLeftImage;
   private final Image tabLeftActiveImage;
   private final Image tabLeftUpperImage;
   private final Image tabLeftUpperActiveImage;
   private final Image tabRightImage;
   private final Image tabRightActiveImage;
   private final Image tabRightUpperImage;
   private final Image tabRightUpperActiveImage;
   private final Image tabUpperImage;
   private final Image tabUpperActiveImage;
   /**
    * Height of the header strip: bar background, upper edge image and the taller of a text line or
    * an icon, plus one pixel. It is also the top offset of the content area.
    */
   private final int tabHeight;
   private final Vector tabs;
   /**
    * Tab whose content is the panel's only child; null before the first tab is added and after all
    * tabs are removed.
    */
   private TabItem selected;
   /**
    * Horizontal shift added to every header's x; zero or negative after updateScroll.
    */
   private int scrollX;
   private boolean canScrollLeft;
   private boolean canScrollRight;
   /**
    * Draws the parsed title or subtitle lines of each header.
    */
   private final ItemPainter headerDrawer;
   /**
    * Solid images in the same fill colours paintTab uses for unselected and selected headers,
    * passed as backgrounds when header text is drawn.
    */
   private Image normalBackground;
   private Image selectedBackground;

   public TabBar(String name, UiEventListener listener, UiToolkit toolkit) {
      super(name, listener, toolkit);
      this.margin = 10;
      this.setStyle(0);
      this.setFocusable(false);
      this.scrollable = false;
      this.leftArrow = toolkit.loadImage("arrow_left");
      this.rightArrow = toolkit.loadImage("arrow_right");
      this.tabBarBackground = toolkit.loadImage("tab-bottombar");
      this.tabLeftImage = toolkit.loadImage("tab-l");
      this.tabLeftActiveImage = toolkit.loadImage("tab-l_active");
      this.tabLeftUpperImage = toolkit.loadImage("tab-lu");
      this.tabLeftUpperActiveImage = toolkit.loadImage("tab-lu_active");
      this.tabRightImage = toolkit.loadImage("tab-r");
      this.tabRightActiveImage = toolkit.loadImage("tab-r_active");
      this.tabRightUpperImage = toolkit.loadImage("tab-ru");
      this.tabRightUpperActiveImage = toolkit.loadImage("tab-ru_active");
      this.tabUpperImage = toolkit.loadImage("tab-u");
      this.tabUpperActiveImage = toolkit.loadImage("tab-u_active");
      // The strip must fit either one text line or an icon, and the acc_mngmnt image height serves
      // as the icon size.
      int lineHeight = toolkit.getLineHeight(0);
      int iconHeight = toolkit.loadImage("acc_mngmnt").getHeight();
      // larger touch screens get taller tabs and wider padding
      if(AppCanvas.hasPointerEvents2() && AppCanvas.getScreenWidth() > 300 && AppCanvas.getScreenHeight() > 300) {
         iconHeight += 15;
         padding += 10;
      }

      // Example: a 4 px bar, a 3 px upper edge, a 14 px line and a 16 px icon give 4 + 3 + 16 + 1
      // = 24.
      this.tabHeight = this.tabBarBackground.getHeight() + this.tabLeftUpperImage.getHeight() + Math.max(lineHeight, iconHeight) + 1;
      // Content is laid out below the header strip.
      this.offsetY = this.tabHeight;
      this.tabs = new Vector();
      this.headerDrawer = toolkit.createText("TabHeaderDrawer");
      // Runs last because the selection images need tabHeight.
      this.loadSelectionImages(toolkit);
   }

   /**
    * Both images are 50 px wide and tabHeight tall.
    */
   private void loadSelectionImages(UiToolkit toolkit) {
      int width = 50;
      int height = this.tabHeight;
      this.normalBackground = toolkit.createFilledImage(width, height, 15329769);
      this.selectedBackground = toolkit.createFilledImage(width, height, 16777215);
   }

   public final int getTabHeight() {
      return this.tabHeight;
   }

   /**
    * Every tab, not just the shown one, is sized to the view area, so a later switch finds it
    * already laid out. Scroll state is then recomputed because updateScroll reads the bar's width.
    */
   public final void layoutChildren() {
      super.layoutChildren();
      Enumeration tabEnum = this.tabs.elements();

      while(tabEnum.hasMoreElements()) {
         StyledPanel tab = (TabItem)tabEnum.nextElement();
         tab.setWidth(this.viewWidth);
         tab.setHeight(this.viewHeight);
         tab.layoutChildren();
      }

      this.updateScroll();
   }

   /**
    * A height change lays out all tabs again at once.
    */
   public final void setHeight(int height) {
      super.setHeight(height);
      this.layoutChildren();
   }

   /**
    * Returns the zero-based position of the tab whose toString matches, or -1 when no tab
    * matches.
    */
   public final int indexOfTab(String name) {
      int index = -1;
      Enumeration tabEnum = this.tabs.elements();

      while(tabEnum.hasMoreElements()) {
         ++index;
         if(((TabItem)tabEnum.nextElement()).toString().equals(name)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Asks each tab in order through findChildByName and returns the first match, or null when no
    * tab has one.
    */
   public final UiComponent findChildByText(String name) {
      Enumeration tabEnum = this.tabs.elements();

      UiComponent child;
      do {
         if(!tabEnum.hasMoreElements()) {
            return null;
         }

         TabItem tab = (TabItem)tabEnum.nextElement();
         child = tab.findChildByName(name);
      } while(child == null);

      return child;
   }

   /**
    * Matches on toString, as indexOfTab does; returns the first matching tab, or null.
    */
   public final TabItem findTab(String name) {
      Enumeration tabEnum = this.tabs.elements();

      TabItem tab;
      do {
         if(!tabEnum.hasMoreElements()) {
            return null;
         }

         tab = (TabItem)tabEnum.nextElement();
      } while(!tab.toString().equals(name));

      return tab;
   }

   public final void addTab(TabItem tab) {
      // Integer.MAX_VALUE is clamped by insertTab to the end of the list.
      this.insertTab(tab, 2147483647);
   }

   /**
    * Null is ignored. The index is clamped to 0..size, so -3 inserts first and 99 appends to a
    * list of three. Tabs are made non-focusable, and when the panel shows no tab yet the inserted
    * tab is selected.
    */
   public final void insertTab(TabItem tab, int index) {
      if(tab != null) {
         tab.setFocusable(false);
         if(index > this.tabs.size()) {
            index = this.tabs.size();
         } else if(index < 0) {
            index = 0;
         }

         this.tabs.insertElementAt(tab, index);
         if(this.getChildren().size() == 0) {
            this.selectTab(tab);
         }

      }
   }

   public final TabItem getSelectedTab() {
      return this.selected;
   }

   /**
    * -1 when nothing is selected, because insertTab never stores null.
    */
   public final int getSelectedIndex() {
      return this.tabs.indexOf(this.selected);
   }

   /**
    * A CardSwitcher tab that does not wrap blocks leaving unless its first item is selected. The
    * outgoing tab records its first auto-scroll child as active so focus can come back to it
    * later. For a tab not in the list, or the current one, only that recording happens.
    */
   public final void selectTab(TabItem tab) {
      if(!(this.selected instanceof CardSwitcher) || ((CardSwitcher)this.selected).isWrapping() || ((CardSwitcher)this.selected).isFirstItemSelected()) {
         // remember which child of the outgoing tab was focused
         if(this.selected != null) {
            Enumeration childEnum = this.selected.getChildren().elements();

            while(childEnum.hasMoreElements()) {
               UiComponent child = (UiComponent)childEnum.nextElement();
               if(child.isAutoScroll()) {
                  this.selected.setActiveChild(child);
                  break;
               }
            }
         }

         if(this.tabs.contains(tab) && tab != this.selected) {
            // The panel holds one tab at a time, so the old child is dropped before the new one is
            // added.
            this.getChildren().removeAllElements();
            this.addChild((UiComponent)tab);
            TabItem previous = this.selected;
            this.selected = tab;
            // Scroll is recomputed because the selected header is measured by its title width
            // instead of its subtitle width.
            this.updateScroll();
            // The shown tab is announced with type 1 before the hidden tab with type 2.
            this.dispatchEvent(new UiEvent(this, 1, tab));
            if(previous != null) {
               this.dispatchEvent(new UiEvent(this, 2, previous));
            }

         }
      }
   }

   /**
    * Announces the selected tab again with a type 1 event when the bar is shown.
    */
   protected final void showNotify() {
      if(this.selected != null) {
         this.dispatchEvent(new UiEvent(this, 1, this.selected));
      }

   }

   /**
    * If the removed tab was selected, the tab now at its index takes over, or the previous one
    * when the last tab went. With no tabs left, the shown tab and selected are cleared.
    */
   public final void removeTab(TabItem tab) {
      int index = this.tabs.indexOf(tab);
      if(index >= 0) {
         this.tabs.removeElementAt(index);
         // Example: removing index 2 of three tabs leaves two, so index falls back to 1; removing
         // the only tab gives -1.
         if(index >= this.tabs.size()) {
            --index;
         }

         if(index >= 0) {
            // Removing a tab that is not selected leaves the selection as it is.
            if(this.selected.equals(tab)) {
               this.selectTab((TabItem)this.tabs.elementAt(index));
            }
         } else {
            this.removeAllChildren();
            this.selected = null;
         }
      }

   }

   /**
    * Clears the list, the shown child and the selection together, so no removed tab stays
    * selected.
    */
   public final void removeAllTabs() {
      this.tabs.removeAllElements();
      this.removeAllChildren();
      this.selected = null;
   }

   // centres the selected tab and works out which scroll arrows to show
   private void updateScroll() {
      int totalWidth = 0;
      Enumeration tabEnum = this.tabs.elements();

      while(tabEnum.hasMoreElements()) {
         TabItem tab = (TabItem)tabEnum.nextElement();
         // The selected header is measured by its title and the others by their subtitles, as
         // paint and pointerEvent do.
         int labelWidth = tab == this.selected?tab.getTitleWidth():tab.getSubtitleWidth();
         if(tab == this.selected) {
            // Offset that puts the middle of the selected header at the middle of the width minus
            // the 20 px arrow margins. Example: width 220, earlier headers totalling 80, padding
            // 4, label 40 give -(80 + 4 + 20) + 100 = -4.
            this.scrollX = -(totalWidth + padding + (labelWidth >> 1)) + (this.width - 20 >> 1);
         }

         totalWidth += 2 * padding + labelWidth;
      }

      // When all headers fit, there is no scrolling and no arrows.
      if(totalWidth < this.width - 20) {
         this.scrollX = 0;
         this.canScrollLeft = false;
         this.canScrollRight = false;
      } else {
         this.canScrollLeft = true;
         this.canScrollRight = true;
         // Clamps so the first header never moves right of its start; then only the right arrow
         // shows.
         if(this.scrollX > 0) {
            this.scrollX = 0;
            this.canScrollLeft = false;
         } else if(this.scrollX < -(totalWidth - this.width + 20)) {
            this.canScrollRight = false;
         }
      }

   }

   /**
    * A tap (event type 3) with y strictly between 0 and tabHeight selects the header under x by
    * walking the same widths paint uses. Other event types in the strip are dropped, and events
    * outside it go to the superclass.
    */
   public final void pointerEvent(int x, int y, int eventType) {
      if(y > 0 && y < this.tabHeight) {
         if(eventType == 3) {
            int tabX = this.x + 10 + this.scrollX;
            Enumeration tabEnum = this.tabs.elements();

            while(true) {
               while(tabEnum.hasMoreElements()) {
                  TabItem tab = (TabItem)tabEnum.nextElement();
                  int labelWidth = tab == this.selected?tab.getTitleWidth():tab.getSubtitleWidth();
                  // Without a left arrow, paint draws headers 10 px further left, so x is shifted
                  // by 10 to match.
                  int arrowShift = this.canScrollLeft?0:10;
                  if(x + arrowShift >= tabX && x + arrowShift <= tabX + padding + labelWidth + padding) {
                     this.selectTab(tab);
                     // break leaves only the inner loop; the outer loop then returns.
                     break;
                  }

                  tabX += padding + labelWidth + padding;
               }

               return;
            }
         }
      } else {
         super.pointerEvent(x, y, eventType);
      }

   }

   /**
    * Modifiers 2 and 5 move to the previous and the next tab. Other keys go to the selected tab,
    * or return true when there is none. Like TextInput, it returns false after acting on a key.
    */
   public final boolean onKeyScroll(int keyCode, int modifiers) {
      if((modifiers == 2 || modifiers == 5) && this.getChildren().size() > 0) {
         // A non-wrapping CardSwitcher away from its first item keeps the key, matching the guard
         // in selectTab.
         if(this.selected instanceof CardSwitcher && !((CardSwitcher)this.selected).isWrapping() && !((CardSwitcher)this.selected).isFirstItemSelected()) {
            return true;
         }

         // The typing flag of a ChatForm is cleared when leaving it, and set when entering one
         // whose input holds text.
         if(this.selected instanceof ChatForm) {
            ChatForm leftForm = (ChatForm)this.selected;
            if(leftForm.isTyping()) {
               leftForm.setTyping(false);
            }
         }

         // The position comes from the shown child. Moving past either end selects nothing.
         int newIndex = this.tabs.indexOf(this.getChildren().firstElement()) + (modifiers == 2?-1:1);
         if(newIndex >= 0 && newIndex < this.tabs.size()) {
            TabItem nextTab = (TabItem)this.tabs.elementAt(newIndex);
            if(nextTab instanceof ChatForm) {
               ChatForm nextForm = (ChatForm)nextTab;
               if(!nextForm.isInputEmpty() && !nextForm.isTyping()) {
                  nextForm.setTyping(true);
               }
            }

            this.selectTab(nextTab);
         }

         return false;
      } else {
         return this.selected == null || this.selected.onKeyScroll(keyCode, modifiers);
      }
   }

   /**
    * Draws one header at x = tabX. The first tab gets no left edge images. Unselected headers sit
    * 4 px lower and are one pixel shorter than the selected one.
    */
   private void paintTab(Graphics g, int tabX, TabItem tab) {
      boolean isFirst = this.tabs.firstElement() == tab;
      // Chat room tabs show the "typing" status in their title through setStatus while the
      // contact's last-seen value is active.
      if(tab.getPayload() instanceof ChatRoom) {
         Contact contact = ((ChatRoom)tab.getPayload()).getContact();
         if(contact != null) {
            boolean contactTyping = false;
            long typingUntil = contact.getLastSeen();
            // a non-zero value is shown as "typing" until it has passed; -1 never expires
            if(typingUntil != 0L) {
               if(typingUntil != -1L && typingUntil <= AppController.currentTimeMillis()) {
                  // An expired value is reset to 0, so later paints skip the time check.
                  contact.setLastSeen(0L);
               } else {
                  contactTyping = true;
               }
            }

            if(contactTyping) {
               tab.setStatus("typing");
            } else {
               tab.setStatus((String)null);
            }
         }
      }

      boolean isSelected = tab == this.selected;
      Object[] lines;
      int labelWidth;
      int labelY;
      int labelOffsetX;
      if(isSelected) {
         lines = tab.getTitleLines();
         labelWidth = tab.getTitleWidth() + 1;
         int titleOffsetX = tab.getTitleOffsetX();
         // Centres the title in the strip above the bar background, one pixel lower.
         int titleY = this.y + (this.tabHeight - this.tabBarBackground.getHeight() - tab.getTitleHeight()) / 2 + 1;
         // Header width is the label plus padding on both sides.
         int tabWidth = 2 * padding + labelWidth;
         int upperLeftWidth;
         int leftWidth;
         if(isFirst) {
            upperLeftWidth = 0;
            leftWidth = 0;
         } else {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left
            // corner.
            g.drawImage(this.tabLeftUpperActiveImage, tabX, this.y, 20);
            upperLeftWidth = this.tabLeftUpperActiveImage.getWidth();
            leftWidth = this.tabLeftActiveImage.getWidth();
         }

         // The top edge is tiled between the corner images, and the side images are tiled below
         // their corners.
         UiToolkit.tileHorizontally(this.tabUpperActiveImage, tabX + upperLeftWidth, this.y, tabWidth - this.tabRightUpperActiveImage.getWidth() - upperLeftWidth, g);
         g.drawImage(this.tabRightUpperActiveImage, tabX + tabWidth - this.tabRightUpperActiveImage.getWidth(), this.y, 20);
         if(!isFirst) {
            UiToolkit.tileVertically(this.tabLeftActiveImage, tabX, this.y + this.tabLeftUpperActiveImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabLeftUpperActiveImage.getHeight(), g);
         }

         UiToolkit.tileVertically(this.tabRightActiveImage, tabX + tabWidth - this.tabRightActiveImage.getWidth(), this.y + this.tabRightUpperActiveImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabRightUpperActiveImage.getHeight(), g);
         g.setColor(16777215);
         // The fill starts under the top edge, stops above the bar background and lies between the
         // side images.
         g.fillRect(tabX + leftWidth, this.y + this.tabUpperActiveImage.getHeight(), tabWidth - this.tabRightActiveImage.getWidth() - leftWidth, this.tabHeight - this.tabBarBackground.getHeight() - this.tabUpperActiveImage.getHeight());
         labelY = titleY;
         labelOffsetX = titleOffsetX;
      } else {
         lines = tab.getSubtitleLines();
         labelWidth = tab.getSubtitleWidth() + 1;
         int subtitleOffsetX = tab.getSubtitleOffsetX();
         // Unselected labels are centred in the strip shortened by the 4 px drop.
         labelY = this.y + 4 + (this.tabHeight - this.tabBarBackground.getHeight() - 4 - tab.getSubtitleHeight()) / 2 + 1;
         int tabWidth = 2 * padding + labelWidth;
         int upperLeftWidth;
         int leftWidth;
         if(isFirst) {
            upperLeftWidth = 0;
            leftWidth = 0;
         } else {
            g.drawImage(this.tabLeftUpperImage, tabX, this.y + 4, 20);
            upperLeftWidth = this.tabLeftUpperImage.getWidth();
            leftWidth = this.tabLeftImage.getWidth();
         }

         UiToolkit.tileHorizontally(this.tabUpperImage, tabX + upperLeftWidth, this.y + 4, tabWidth - this.tabRightUpperImage.getWidth() - upperLeftWidth, g);
         g.drawImage(this.tabRightUpperImage, tabX + tabWidth - this.tabRightUpperImage.getWidth(), this.y + 4, 20);
         if(!isFirst) {
            UiToolkit.tileVertically(this.tabLeftImage, tabX, this.y + 4 + this.tabLeftUpperImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabLeftUpperImage.getHeight() - 1 - 4, g);
         }

         UiToolkit.tileVertically(this.tabRightImage, tabX + tabWidth - this.tabRightImage.getWidth(), this.y + 4 + this.tabRightUpperImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabRightUpperImage.getHeight() - 1 - 4, g);
         g.setColor(15329769);
         g.fillRect(tabX + leftWidth, this.y + 4 + this.tabUpperImage.getHeight(), tabWidth - this.tabRightImage.getWidth() - leftWidth, this.tabHeight - this.tabBarBackground.getHeight() - this.tabUpperImage.getHeight() - 1 - 4);
         labelOffsetX = subtitleOffsetX;
      }

      // while the alert is on, the label blinks
      if(!tab.isAlert() || (tab.getAlertElapsed() & 512) != 0) {
         // The label is drawn at tabX plus padding, plus the title or subtitle offset, plus one
         // pixel.
         Image background = isSelected?this.selectedBackground:this.normalBackground;
         this.headerDrawer.paintItems(g, lines, tabX + padding + labelOffsetX + 1, labelY, false, 0, background);
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);

      int var2;
      // Tiles the bar background along the bottom of the strip, running one tile width past the
      // right edge so a partial last tile is covered.
      for(var2 = this.x; var2 < this.x + this.width + this.tabBarBackground.getWidth(); var2 += this.tabBarBackground.getWidth()) {
         g.drawImage(this.tabBarBackground, var2, this.y + (this.tabHeight - this.tabBarBackground.getHeight()), 20);
      }

      if(this.canScrollLeft) {
         // Arrows are centred vertically in the whole header strip.
         g.drawImage(this.leftArrow, this.x + 1, this.y + (this.tabHeight - this.leftArrow.getHeight() >> 1), 20);
      }

      if(this.canScrollRight) {
         g.drawImage(this.rightArrow, this.x + this.width - 1 - this.rightArrow.getWidth(), this.y + (this.tabHeight - this.rightArrow.getHeight() >> 1), 20);
      }

      // An empty bar, as removeTab leaves it after the last tab, paints no tabs.
      UiComponent firstTab = this.tabs.isEmpty() ? null : (UiComponent)this.tabs.firstElement();
      // Headers start 10 px in from the left, shifted by scrollX.
      int tabX = this.x + 10 + this.scrollX;
      int selectedX = tabX;

      // unselected tabs first; the selected one is drawn last so it overlaps its neighbours
      for(Enumeration tabEnum = this.tabs.elements(); tabEnum.hasMoreElements(); tabX += var2) {
         TabItem tab = (TabItem)tabEnum.nextElement();
         var2 = tab == this.selected?tab.getTitleWidth():tab.getSubtitleWidth();
         var2 = padding + var2 + padding;
         // Stops at the first header that would cross the right 10 px margin, so no later header
         // is drawn.
         if(tabX + var2 > this.x + this.width - 10) {
            break;
         }

         // Headers left of the left margin are not drawn but still advance tabX.
         if(tabX >= this.x + 10) {
            if(tab == this.selected) {
               if(firstTab == tab) {
                  // The first header is pulled left, by padding when it is selected and by half
                  // the padding otherwise. tabX keeps this shift, so every later header moves with
                  // it.
                  tabX -= padding;
               }

               // The selected header's position is only stored here, so it can be drawn after the
               // divider line.
               selectedX = tabX;
            } else {
               if(firstTab == tab) {
                  tabX -= padding / 2;
               }

               this.paintTab(g, tabX - (this.canScrollLeft?0:10), tab);
            }
         }
      }

      // A line along the top of the bar background, drawn before the selected header so that
      // header covers it.
      g.setColor(6710886);
      g.drawLine(this.x, this.y + (this.tabHeight - this.tabBarBackground.getHeight()) - 1, this.x + this.width, this.y + (this.tabHeight - this.tabBarBackground.getHeight()) - 1);
      if(this.selected != null) {
         this.paintTab(g, selectedX - (this.canScrollLeft?0:10), this.selected);
      }

   }

   /**
    * The selected tab, or null when there is none.
    */
   public final TabItem deepestLastChild() {
      return this.selected;
   }

   /**
    * The list itself, not a copy; changing it skips insertTab and all selection handling.
    */
   public final Vector getTabs() {
      return this.tabs;
   }
}
