package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.UiToolkit;

/**
 * Horizontal strip of tab headers. Only the selected tab is held as a child and laid out below the
 * header row. The other tabs live only in the tabs vector and are drawn as headers.
 */
public final class TabBar extends StyledPanel {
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
   private final int tabHeight;
   private final Vector tabs;
   private TabItem selected;
   private int scrollX;
   private boolean canScrollLeft;
   private boolean canScrollRight;
   private final ItemPainter headerDrawer;
   private Image normalBackground;
   private Image selectedBackground;

   public TabBar(String var1, UiEventListener var2, UiToolkit var3) {
      super(var1, var2, var3);
      this.margin = 10;
      this.setStyle(0);
      this.setFocusable(false);
      this.scrollable = false;
      this.leftArrow = var3.loadImage("arrow_left");
      this.rightArrow = var3.loadImage("arrow_right");
      this.tabBarBackground = var3.loadImage("tab-bottombar");
      this.tabLeftImage = var3.loadImage("tab-l");
      this.tabLeftActiveImage = var3.loadImage("tab-l_active");
      this.tabLeftUpperImage = var3.loadImage("tab-lu");
      this.tabLeftUpperActiveImage = var3.loadImage("tab-lu_active");
      this.tabRightImage = var3.loadImage("tab-r");
      this.tabRightActiveImage = var3.loadImage("tab-r_active");
      this.tabRightUpperImage = var3.loadImage("tab-ru");
      this.tabRightUpperActiveImage = var3.loadImage("tab-ru_active");
      this.tabUpperImage = var3.loadImage("tab-u");
      this.tabUpperActiveImage = var3.loadImage("tab-u_active");
      // The tab height is the bottom bar plus the upper tab corner plus the taller of one text
      // line and the reference icon, plus one pixel.
      int var4 = var3.getLineHeight(0);
      int var5 = var3.loadImage("acc_mngmnt").getHeight();
      // larger touch screens get taller tabs and wider padding
      if(AppCanvas.hasPointerEvents2() && AppCanvas.getScreenWidth() > 300 && AppCanvas.getScreenHeight() > 300) {
         var5 += 15;
         padding += 10;
      }

      this.tabHeight = this.tabBarBackground.getHeight() + this.tabLeftUpperImage.getHeight() + Math.max(var4, var5) + 1;
      // The selected tab's content starts below the header row.
      this.offsetY = this.tabHeight;
      this.tabs = new Vector();
      this.headerDrawer = var3.createText("TabHeaderDrawer");
      this.loadSelectionImages(var3);
   }

   /**
    * These are plain fill images, 50 wide and one tab high. paintTab passes them as label
    * backgrounds: the first for unselected tabs, the second for the selected tab.
    */
   private void loadSelectionImages(UiToolkit var1) {
      int var2 = 50;
      int var3 = this.tabHeight;
      this.normalBackground = var1.createFilledImage(var2, var3, 15329769);
      this.selectedBackground = var1.createFilledImage(var2, var3, 16777215);
   }

   public final int getTabHeight() {
      return this.tabHeight;
   }

   /**
    * Every tab gets the view size, not just the shown one, so switching tabs needs no fresh
    * layout.
    */
   public final void layoutChildren() {
      super.layoutChildren();
      Enumeration var1 = this.tabs.elements();

      while(var1.hasMoreElements()) {
         StyledPanel var2 = (TabItem)var1.nextElement();
         var2.setWidth(this.viewWidth);
         var2.setHeight(this.viewHeight);
         var2.layoutChildren();
      }

      this.updateScroll();
   }

   public final void setHeight(int var1) {
      super.setHeight(var1);
      // A new height is passed on to every tab through layoutChildren.
      this.layoutChildren();
   }

   /**
    * Returns the zero-based position of the tab whose toString matches, or -1 when the bar has no
    * tabs.
    */
   public final int indexOfTab(String var1) {
      int var2 = -1;
      Enumeration var3 = this.tabs.elements();

      while(var3.hasMoreElements()) {
         ++var2;
         if(((TabItem)var3.nextElement()).toString().equals(var1)) {
            break;
         }
      }

      return var2;
   }

   /**
    * Searches the children of each tab in order and returns the first match, or null.
    */
   public final UiComponent findChildByText(String var1) {
      Enumeration var2 = this.tabs.elements();

      UiComponent var4;
      do {
         if(!var2.hasMoreElements()) {
            return null;
         }

         TabItem var3 = (TabItem)var2.nextElement();
         var4 = var3.findChildByName(var1);
      } while(var4 == null);

      return var4;
   }

   public final TabItem findTab(String var1) {
      Enumeration var2 = this.tabs.elements();

      TabItem var3;
      do {
         if(!var2.hasMoreElements()) {
            return null;
         }

         var3 = (TabItem)var2.nextElement();
      } while(!var3.toString().equals(var1));

      return var3;
   }

   public final void addTab(TabItem var1) {
      // insertTab clamps Integer.MAX_VALUE to the end of the list.
      this.insertTab(var1, 2147483647);
   }

   /**
    * A null tab is ignored and the position is clamped to 0..size. The first tab added while
    * nothing is shown becomes selected.
    */
   public final void insertTab(TabItem var1, int var2) {
      if(var1 != null) {
         var1.setFocusable(false);
         if(var2 > this.tabs.size()) {
            var2 = this.tabs.size();
         } else if(var2 < 0) {
            var2 = 0;
         }

         this.tabs.insertElementAt(var1, var2);
         if(this.getChildren().size() == 0) {
            this.selectTab(var1);
         }

      }
   }

   public final TabItem getSelectedTab() {
      return this.selected;
   }

   public final int getSelectedIndex() {
      // -1 when nothing is selected.
      return this.tabs.indexOf(this.selected);
   }

   public final void selectTab(TabItem var1) {
      // A CardSwitcher that doesn't wrap and isn't on its first item refuses to be left, so
      // nothing happens.
      if(!(this.selected instanceof CardSwitcher) || ((CardSwitcher)this.selected).isWrapping() || ((CardSwitcher)this.selected).isFirstItemSelected()) {
         // remember which child of the outgoing tab was focused
         if(this.selected != null) {
            Enumeration var2 = this.selected.getChildren().elements();

            while(var2.hasMoreElements()) {
               UiComponent var3 = (UiComponent)var2.nextElement();
               if(var3.isAutoScroll()) {
                  this.selected.setActiveChild(var3);
                  break;
               }
            }
         }

         // An unknown tab or the already selected one changes nothing beyond the saved focus.
         if(this.tabs.contains(var1) && var1 != this.selected) {
            // The bar always holds exactly one child, the selected tab.
            this.getChildren().removeAllElements();
            this.addChild((UiComponent)var1);
            TabItem var4 = this.selected;
            this.selected = var1;
            this.updateScroll();
            // Event 1 goes out for the new tab before event 2 for the old one.
            this.dispatchEvent(new UiEvent(this, 1, var1));
            if(var4 != null) {
               this.dispatchEvent(new UiEvent(this, 2, var4));
            }

         }
      }
   }

   /**
    * Announces the current tab again with event 1 when the bar is shown.
    */
   protected final void showNotify() {
      if(this.selected != null) {
         this.dispatchEvent(new UiEvent(this, 1, this.selected));
      }

   }

   /**
    * If the removed tab was selected, the tab now at its index takes over, or the previous one
    * when the last tab went. With no tabs left, selected is cleared.
    */
   public final void removeTab(TabItem var1) {
      int var2 = this.tabs.indexOf(var1);
      if(var2 >= 0) {
         this.tabs.removeElementAt(var2);
         if(var2 >= this.tabs.size()) {
            --var2;
         }

         if(var2 >= 0) {
            if(this.selected.equals(var1)) {
               this.selectTab((TabItem)this.tabs.elementAt(var2));
            }
         } else {
            this.selected = null;
         }
      }

   }

   public final void removeAllTabs() {
      this.tabs.removeAllElements();
      this.removeAllChildren();
      this.selected = null;
   }

   // centres the selected tab and works out which scroll arrows to show
   private void updateScroll() {
      int var1 = 0;
      Enumeration var2 = this.tabs.elements();

      while(var2.hasMoreElements()) {
         TabItem var3 = (TabItem)var2.nextElement();
         int var4 = var3 == this.selected?var3.getTitleWidth():var3.getSubtitleWidth();
         if(var3 == this.selected) {
            // This centres the selected tab within width minus 20. Example: width 240, 60 px of
            // tabs before it, padding 4, title 40 gives -(60+4+20)+110 = 26, which is clamped to 0
            // below.
            this.scrollX = -(var1 + padding + (var4 >> 1)) + (this.width - 20 >> 1);
         }

         // Each tab takes its label width plus padding on both sides; this must match paint and
         // pointerEvent.
         var1 += 2 * padding + var4;
      }

      // All tabs fit between the 10 px margins, so there is no scrolling and no arrows.
      if(var1 < this.width - 20) {
         this.scrollX = 0;
         this.canScrollLeft = false;
         this.canScrollRight = false;
      } else {
         this.canScrollLeft = true;
         this.canScrollRight = true;
         // A positive offset would leave a gap before the first tab.
         if(this.scrollX > 0) {
            this.scrollX = 0;
            this.canScrollLeft = false;
         } else if(this.scrollX < -(var1 - this.width + 20)) {
            this.canScrollRight = false;
         }
      }

   }

   /**
    * Only eventType 3 inside the header row selects a tab; other types there are ignored. Touches
    * outside the header row go to the superclass.
    */
   public final void pointerEvent(int x, int y, int eventType) {
      if(y > 0 && y < this.tabHeight) {
         if(eventType == 3) {
            int var5 = this.x + 10 + this.scrollX;
            Enumeration var6 = this.tabs.elements();

            while(true) {
               while(var6.hasMoreElements()) {
                  TabItem var7 = (TabItem)var6.nextElement();
                  int var8 = var7 == this.selected?var7.getTitleWidth():var7.getSubtitleWidth();
                  // This matches the 10 px left shift paint applies when the left arrow is hidden.
                  int var9 = this.canScrollLeft?0:10;
                  // A tab's hit range spans its label plus both paddings, walked the same way as
                  // paint.
                  if(x + var9 >= var5 && x + var9 <= var5 + padding + var8 + padding) {
                     this.selectTab(var7);
                     break;
                  }

                  var5 += padding + var8 + padding;
               }

               return;
            }
         }
      } else {
         super.pointerEvent(x, y, eventType);
      }

   }

   /**
    * Modifiers 2 and 5 step to the previous and next tab without wrapping and return false. A
    * blocking CardSwitcher returns true. Any other input goes to the selected tab, or returns true
    * when none is selected.
    */
   public final boolean onKeyScroll(int keyCode, int modifiers) {
      if((modifiers == 2 || modifiers == 5) && this.getChildren().size() > 0) {
         if(this.selected instanceof CardSwitcher && !((CardSwitcher)this.selected).isWrapping() && !((CardSwitcher)this.selected).isFirstItemSelected()) {
            return true;
         }

         // The typing state moves with the selection: it is cleared on a ChatForm being left, and
         // set on the incoming one if it has unsent input.
         if(this.selected instanceof ChatForm) {
            ChatForm var3 = (ChatForm)this.selected;
            if(var3.isTyping2()) {
               var3.setTyping2(false);
            }
         }

         // The index comes from the shown child, which is always the selected tab.
         int var6 = this.tabs.indexOf(this.getChildren().firstElement()) + (modifiers == 2?-1:1);
         if(var6 >= 0 && var6 < this.tabs.size()) {
            TabItem var4 = (TabItem)this.tabs.elementAt(var6);
            if(var4 instanceof ChatForm) {
               ChatForm var5 = (ChatForm)var4;
               if(!var5.isInputEmpty() && !var5.isTyping2()) {
                  var5.setTyping2(true);
               }
            }

            this.selectTab(var4);
         }

         return false;
      } else {
         return this.selected == null || this.selected.onKeyScroll(keyCode, modifiers);
      }
   }

   /**
    * Draws one header at x = var2. The first tab gets no left edge images. Unselected headers sit
    * 4 px lower and are one pixel shorter than the selected one.
    */
   private void paintTab(Graphics var1, int var2, TabItem var3) {
      boolean var4 = this.tabs.firstElement() == var3;
      if(var3.getPayload() instanceof ChatRoom) {
         Contact var11 = ((ChatRoom)var3.getPayload()).getContact();
         if(var11 != null) {
            boolean var12 = false;
            long var8 = var11.getLastSeen();
            // a non-zero value is shown as "typing" until it has passed; -1 never expires
            if(var8 != 0L) {
               if(var8 != -1L && var8 <= AppController.currentTimeMillis()) {
                  // An expired value is reset to 0 so it isn't compared again.
                  var11.setLastSeen(0L);
               } else {
                  var12 = true;
               }
            }

            if(var12) {
               var3.setStatus("typing");
            } else {
               var3.setStatus((String)null);
            }
         }
      }

      boolean var5 = var3 == this.selected;
      Object[] var6;
      int var7;
      int var9;
      int var10;
      if(var5) {
         var6 = var3.getTitleLines();
         var7 = var3.getTitleWidth() + 1;
         int var18 = var3.getTitleOffsetX();
         // Centres the label vertically in the space above the bottom bar.
         int var21 = this.y + (this.tabHeight - this.tabBarBackground.getHeight() - var3.getTitleHeight()) / 2 + 1;
         int var22 = 2 * padding + var7;
         int var13;
         int var14;
         if(var4) {
            var13 = 0;
            var14 = 0;
         } else {
            var1.drawImage(this.tabLeftUpperActiveImage, var2, this.y, 20);
            var13 = this.tabLeftUpperActiveImage.getWidth();
            var14 = this.tabLeftActiveImage.getWidth();
         }

         UiToolkit.tileHorizontally(this.tabUpperActiveImage, var2 + var13, this.y, var22 - this.tabRightUpperActiveImage.getWidth() - var13, var1);
         var1.drawImage(this.tabRightUpperActiveImage, var2 + var22 - this.tabRightUpperActiveImage.getWidth(), this.y, 20);
         if(!var4) {
            UiToolkit.tileVertically(this.tabLeftActiveImage, var2, this.y + this.tabLeftUpperActiveImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabLeftUpperActiveImage.getHeight(), var1);
         }

         UiToolkit.tileVertically(this.tabRightActiveImage, var2 + var22 - this.tabRightActiveImage.getWidth(), this.y + this.tabRightUpperActiveImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabRightUpperActiveImage.getHeight(), var1);
         var1.setColor(16777215);
         var1.fillRect(var2 + var14, this.y + this.tabUpperActiveImage.getHeight(), var22 - this.tabRightActiveImage.getWidth() - var14, this.tabHeight - this.tabBarBackground.getHeight() - this.tabUpperActiveImage.getHeight());
         var9 = var21;
         var10 = var18;
      } else {
         var6 = var3.getSubtitleLines();
         var7 = var3.getSubtitleWidth() + 1;
         int var8 = var3.getSubtitleOffsetX();
         // The same centring, inside the lowered 4 px area.
         var9 = this.y + 4 + (this.tabHeight - this.tabBarBackground.getHeight() - 4 - var3.getSubtitleHeight()) / 2 + 1;
         int var22 = 2 * padding + var7;
         int var19;
         int var23;
         if(var4) {
            var19 = 0;
            var23 = 0;
         } else {
            var1.drawImage(this.tabLeftUpperImage, var2, this.y + 4, 20);
            var19 = this.tabLeftUpperImage.getWidth();
            var23 = this.tabLeftImage.getWidth();
         }

         UiToolkit.tileHorizontally(this.tabUpperImage, var2 + var19, this.y + 4, var22 - this.tabRightUpperImage.getWidth() - var19, var1);
         var1.drawImage(this.tabRightUpperImage, var2 + var22 - this.tabRightUpperImage.getWidth(), this.y + 4, 20);
         if(!var4) {
            UiToolkit.tileVertically(this.tabLeftImage, var2, this.y + 4 + this.tabLeftUpperImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabLeftUpperImage.getHeight() - 1 - 4, var1);
         }

         UiToolkit.tileVertically(this.tabRightImage, var2 + var22 - this.tabRightImage.getWidth(), this.y + 4 + this.tabRightUpperImage.getHeight(), this.tabHeight - this.tabBarBackground.getHeight() - this.tabRightUpperImage.getHeight() - 1 - 4, var1);
         var1.setColor(15329769);
         var1.fillRect(var2 + var23, this.y + 4 + this.tabUpperImage.getHeight(), var22 - this.tabRightImage.getWidth() - var23, this.tabHeight - this.tabBarBackground.getHeight() - this.tabUpperImage.getHeight() - 1 - 4);
         var10 = var8;
      }

      // while typing, the label blinks
      if(!var3.isTyping() || (var3.getTypingElapsed() & 512) != 0) {
         Image var20 = var5?this.selectedBackground:this.normalBackground;
         this.headerDrawer.paintItems(var1, var6, var2 + padding + var10 + 1, var9, false, 0, var20);
      }

   }

   public final void paint(Graphics var1) {
      super.paint(var1);

      int var2;
      // Tiles one image past the width so a partial tile covers the right edge.
      for(var2 = this.x; var2 < this.x + this.width + this.tabBarBackground.getWidth(); var2 += this.tabBarBackground.getWidth()) {
         var1.drawImage(this.tabBarBackground, var2, this.y + (this.tabHeight - this.tabBarBackground.getHeight()), 20);
      }

      if(this.canScrollLeft) {
         var1.drawImage(this.leftArrow, this.x + 1, this.y + (this.tabHeight - this.leftArrow.getHeight() >> 1), 20);
      }

      if(this.canScrollRight) {
         var1.drawImage(this.rightArrow, this.x + this.width - 1 - this.rightArrow.getWidth(), this.y + (this.tabHeight - this.rightArrow.getHeight() >> 1), 20);
      }

      // paint expects at least one tab, because firstElement throws on an empty vector.
      UiComponent var4 = (UiComponent)this.tabs.firstElement();
      int var6 = this.x + 10 + this.scrollX;
      int var3 = var6;

      // unselected tabs first; the selected one is drawn last so it overlaps its neighbours
      for(Enumeration var7 = this.tabs.elements(); var7.hasMoreElements(); var6 += var2) {
         TabItem var8 = (TabItem)var7.nextElement();
         var2 = var8 == this.selected?var8.getTitleWidth():var8.getSubtitleWidth();
         var2 = padding + var2 + padding;
         // Drawing stops at the first tab that would cross the right margin. Tabs scrolled off the
         // left are skipped but still advance x.
         if(var6 + var2 > this.x + this.width - 10) {
            break;
         }

         if(var6 >= this.x + 10) {
            if(var8 == this.selected) {
               if(var4 == var8) {
                  // The first tab is pulled left by the padding when selected, or by half of it
                  // when not. The shift carries to every later tab.
                  var6 -= padding;
               }

               var3 = var6;
            } else {
               if(var4 == var8) {
                  var6 -= padding / 2;
               }

               this.paintTab(var1, var6 - (this.canScrollLeft?0:10), var8);
            }
         }
      }

      // The separator is drawn before the selected tab so that tab covers it.
      var1.setColor(6710886);
      var1.drawLine(this.x, this.y + (this.tabHeight - this.tabBarBackground.getHeight()) - 1, this.x + this.width, this.y + (this.tabHeight - this.tabBarBackground.getHeight()) - 1);
      if(this.selected != null) {
         this.paintTab(var1, var3 - (this.canScrollLeft?0:10), this.selected);
      }

   }

   /**
    * The selected tab stands in as the deepest last child.
    */
   public final TabItem deepestLastChild() {
      return this.selected;
   }

   public final Vector getTabs() {
      return this.tabs;
   }
}
