/*
 * A tab page: a panel with its children and two labels, a title used while selected and a subtitle
 * otherwise. rebuildLayout parses each label into lines and caches its width, offset and height.
 * setStatus can put a status word in place of the title's first back-quoted part while keeping the
 * stored title. The class also holds an active child for restoring focus, an opaque payload and a
 * timed alert flag that TabBar reads to blink the header.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.StringParser;

public class TabItem extends StyledPanel {
   private Object[] titleLines;
   private Object[] subtitleLines;
   private String text;
   private String subtext;
   /**
    * Status now shown in the title; null while the plain title is shown.
    */
   private String statusText = null;
   private int titleWidth;
   private int subtitleWidth;
   private int titleOffsetX;
   private int subtitleOffsetX;
   private int titleHeight;
   private int subtitleHeight;
   /**
    * Child to focus again; the first child added, unless set otherwise.
    */
   protected UiComponent activeChild;
   private Object attachment;
   private boolean alert = false;
   private boolean alertPending = false;
   private long alertStartTime;
   /**
    * Vector returned by getAlertContacts; nothing in this class adds to it.
    */
   private final Vector children2;

   public TabItem(String name, String title, String subtitle, UiEventListener listener, ChatScreen screen) {
      super(name, listener, screen);
      this.setStyle(1);
      this.setFilled(true);
      this.setText(title, subtitle);
      this.children2 = new Vector();
   }

   public final void setText(String title, String subtitle) {
      this.text = title;
      this.subtext = subtitle;
      this.rebuildLayout(title, subtitle);
   }

   private void rebuildLayout(String title, String subtitle) {
      this.titleLines = (new StringParser(title)).parseAll(false);
      // The title width gets 10 px of margin and a 5 px offset; the subtitle gets 2 px and 1 px.
      this.titleWidth = resources.totalWidth(this.titleLines, 0) + 10;
      this.titleOffsetX = 5;
      this.titleHeight = resources.maxHeight(this.titleLines, 0);
      this.subtitleLines = (new StringParser(subtitle)).parseAll(false);
      this.subtitleWidth = resources.totalWidth(this.subtitleLines, 0) + 2;
      this.subtitleOffsetX = 1;
      this.subtitleHeight = resources.maxHeight(this.subtitleLines, 0);
   }

   public final void setStatus(String status) {
      // Rebuilds only when the status changes, so repeated calls with the same value, as TabBar
      // makes on each paint, do no parsing.
      if(status != null && !status.equals(this.statusText) || status == null && this.statusText != null) {
         this.statusText = status;
         if(status != null) {
            // replace the first back-quoted segment of the title with the status
            int closingQuote = this.text.indexOf("`", this.text.indexOf("`") + 1);
            this.rebuildLayout((new StringBuffer()).append("`i").append(status).append("`").append(this.text.substring(closingQuote + 1)).toString(), this.subtext);
         } else {
            this.rebuildLayout(this.text, this.subtext);
         }

      }
   }

   /**
    * The first child added becomes active unless another was set first.
    */
   public void addChild(UiComponent child) {
      super.addChild(child);
      if(this.activeChild == null) {
         this.activeChild = child;
      }

   }

   public final Object[] getTitleLines() {
      return this.titleLines;
   }

   public final Object[] getSubtitleLines() {
      return this.subtitleLines;
   }

   public final int getTitleWidth() {
      return this.titleWidth;
   }

   public final int getSubtitleWidth() {
      return this.subtitleWidth;
   }

   public final int getTitleOffsetX() {
      return this.titleOffsetX;
   }

   public final int getSubtitleOffsetX() {
      return this.subtitleOffsetX;
   }

   public final int getTitleHeight() {
      return this.titleHeight;
   }

   public final int getSubtitleHeight() {
      return this.subtitleHeight;
   }

   public UiComponent getActiveChild() {
      return this.activeChild;
   }

   public final void setActiveChild(UiComponent child) {
      this.activeChild = child;
   }

   public final Object getPayload() {
      return this.attachment;
   }

   /**
    * Same value as getPayload.
    */
   public final Object getData() {
      return this.attachment;
   }

   public final Vector getItems() {
      return this.getChildren();
   }

   public final void addItem(UiComponent item) {
      this.addChild(item);
   }

   public final UiComponent getFocusedChild() {
      return this.getActiveChild();
   }

   public final void setFocusedChild(UiComponent child) {
      this.setActiveChild(child);
   }

   public final void setDefaultAttribute(Object attachment) {
      this.attachment = attachment;
   }

   /**
    * When alertPending is set, the alert ends once more than 3500 units have passed since
    * setAlert(true).
    */
   public final boolean isAlert() {
      if(this.alertPending && this.getAlertElapsed() > 3500L) {
         this.alert = false;
         this.alertPending = false;
         this.alertStartTime = 0L;
      }

      return this.alert;
   }

   public final void setAlert(boolean alert) {
      this.alert = alert;
      if(alert) {
         // The start time comes from the canvas elapsed clock, the same one getAlertElapsed and
         // TabBar's blink read.
         this.alertStartTime = AppCanvas.getElapsedTime();
      }

   }

   public final int getAlertElapsed() {
      // Narrowed to int; before any setAlert(true) it measures from 0.
      return (int)(AppCanvas.getElapsedTime() - this.alertStartTime);
   }

   public final Vector getAlertContacts() {
      return this.children2;
   }
}
