/*
 * Shows one ad image from an AdModel as a focusable list row that centers the image and opens the
 * ad's link when activated. A pointer event of type 3 and onKeyScroll with item 8 both lead to
 * activate, which passes the model to AdManager.openLink. The tree and selection methods return
 * fixed values, so the row has no parent, has depth 0 and is never selectable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.UiToolkit;

public final class BannerAdView extends StyledPanel implements AdView {
   private final AdModel model;

   public BannerAdView(AdModel adModel, ChatScreen renderer) {
      this(adModel, AppController.getInstance2().getUiManager(), renderer);
   }

   private BannerAdView(AdModel adModel, UiEventListener eventListener, ChatScreen renderer) {
      super("BannerAd", eventListener, renderer);
      this.model = adModel;
      this.setFocusable(true);
      this.setHeight(adModel.getImage().getHeight());
   }

   public final void paintContent(Graphics g) {
      if(this.isAutoScroll() && !this.isSelected()) {
         // The fill starts 4 pixels left of x and is 4 pixels wider, so it also covers a strip
         // beside the row.
         this.resources.drawFill(g, this.x - 4, this.y, this.width + 4, this.height, this.resources.selectFromArray(UiToolkit.classicColors), this.resources.selectFromArray(UiToolkit.nightColors));
      }

      Image adImage = this.model.getImage();
      // Centers the image when the row is larger than it; e.g. a width of 240 and a 200-pixel
      // image give x + 20. Otherwise the image stays at the row's left or top edge.
      int x = this.width > adImage.getWidth()?this.x + (this.width - adImage.getWidth()) / 2:this.x;
      int y = this.height > adImage.getHeight()?this.y + (this.height - adImage.getHeight()) / 2:this.y;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(adImage, x, y, 20);
   }

   public final void paint(Graphics g) {
      this.paintContent(g);
   }

   public final void draw(Graphics g) {
      this.paint(g);
   }

   public final void pointerEvent(int x, int y, int t) {
      if(t == 3) {
         this.onKeyScroll(-1, 8);
      }

   }

   public final boolean onKeyScroll(int commandId, int item) {
      switch(item) {
      case 8:
         this.activate();
         return false;
      default:
         return true;
      }
   }

   public final TreeNode3 getParent() {
      return null;
   }

   public final int getDepth() {
      return 0;
   }

   public final void setExpanded(boolean expand) {
   }

   public final boolean isSelectable() {
      return false;
   }

   public final void setSelected(boolean selected) {
   }

   public final void setWidth(int w) {
      super.setWidth(w);
      // Every width change resets the height to the image height plus 4, while the constructor
      // uses the bare image height.
      this.setHeight(this.model.getImage().getHeight() + 4);
   }

   public final void activate() {
      AdManager.openLink(this.model);
   }
}
