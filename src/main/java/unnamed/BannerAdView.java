package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Messenger;
import com.ralnerex.messenger.UiUtils;

public final class BannerAdView extends Panel implements ViewLayer {
   private final AdModel model;

   public BannerAdView(AdModel adModel) {
      this(adModel, Messenger.getInstance().getEventListener());
   }

   private BannerAdView(AdModel adModel, UiEventListener eventListener) {
      super("BannerAd", eventListener);
      this.model = adModel;
      this.setFocusable(true);
      this.setHeight(adModel.getImage().getHeight());
   }

   public final void paintContent(Graphics g) {
      if(this.isFitToParent() && !this.isMarked()) {
         UiUtils.fillGradient(g, this.left - 4, this.top, this.width + 4, this.height, super.app.getColor(UiUtils.GRADIENT_START_COLOR), super.app.getColor(UiUtils.GRADIENT_END_COLOR));
      }

      Image adImage = this.model.getImage();
      int x = this.width > adImage.getWidth()?(this.width - adImage.getWidth()) / 2:this.left;
      int y = this.height > adImage.getHeight()?this.top + (this.height - adImage.getHeight()) / 2:this.top;
      g.drawImage(adImage, x, y, 20);
   }

   public final void paint(Graphics g) {
      this.paintContent(g);
   }

   public final void pointerEvent(int x, int y, int t) {
      if(t == 3) {
         this.onCommand(-1, 8);
      }

   }

   public final boolean onCommand(int commandId, int item) {
      switch(item) {
      case 8:
         this.updateLayout();
         return false;
      default:
         return true;
      }
   }

   public final void setRenderer(ItemRenderer itemRenderer) {
   }

   public final ContactGroup getItem() {
      return null;
   }

   public final int getCount() {
      return 0;
   }

   public final void setSelected(boolean selected) {
   }

   public final boolean isSelected() {
      return false;
   }

   public final void setWidth(int w) {
      super.setWidth(w);
      this.setHeight(this.model.getImage().getHeight() + 4);
   }

   public final void updateLayout() {
      Messenger.getInstance().onAdClicked();
      AdManager.openLink(this.model);
   }
}
