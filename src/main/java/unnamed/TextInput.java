/*
 * A single-line text entry that draws itself. Keys reach onKeyScroll and become characters, either
 * by multi-tap on digit keys or straight from their character code, depending on the device key
 * codes that initPlatformKeys picks once for all instances. Text lives in a buffer that starts as
 * a localized placeholder; the first typed or appended text replaces it, and getText reports it as
 * empty. paint ends a multi-tap cycle after its timeout, scrolls long text so its end stays
 * visible and blinks a cursor while focused. A listener, if set, is called on the submit key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

public final class TextInput extends StyledPanel {
   /**
    * Key codes are statics shared by every input and set once, by the first one constructed.
    */
   private static boolean platformKeysInitialized = false;
   private static boolean multiTapDisabled = false;
   private static boolean hasSpaceKey = false;
   private static int shiftKeyCode;
   private static int backspaceKeyCode;
   private static int spaceKeyCode;
   private static int submitKeyCode;
   private TextInputListener submitListener;
   // multi-tap characters for keys 0-9
   private static final char[][] keyMap = new char[][]{{' ', '0'}, {'1', '.', ',', '!', '?'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
   private final StringBuffer buffer;
   private boolean uppercase = false;
   private boolean disabled = false;
   /**
    * Time at which the current multi-tap cycle ends.
    */
   private long lastKeyTime;
   /**
    * Digit of the current multi-tap key, or -1 when the next digit press starts a new character.
    */
   private int lastKey = -1;
   /**
    * Position in keyMap[lastKey] of the last character written.
    */
   private int cycleIndex = 0;
   private int textPadding;

   public TextInput(String name, UiEventListener eventListener) {
      super(name, eventListener, UiToolkit.getInstance());
      this.setStyle(4);
      this.offsetX = 8;
      this.offsetY = 3;
      this.buffer = new StringBuffer();
      // Starts with the placeholder, which isDefaultText recognises through the same lookup.
      this.setText(UiToolkit.getInstance().lookup("%TXT_DTI_DEFAULT_TEXT%"));
      initPlatformKeys();
   }

   private static void initPlatformKeys() {
      if(!platformKeysInitialized) {
         hasSpaceKey = AppController.getDeviceInfo().isSeriesTwoOrSony();
         boolean nokiaSeriesOne = AppController.getDeviceInfo().hasNokiaSeriesOne();
         boolean lgOrNokiaSeriesTwo = AppController.getDeviceInfo().isLgOrNokiaSeriesTwo();
         // Where hasSpaceKey holds, * (42) toggles case, # (35) types a space and -8 deletes.
         // Where direct text input is supported, multi-tap is off and ASCII backspace (8) and
         // newline (10) delete and submit.
         if(hasSpaceKey) {
            shiftKeyCode = 42;
            spaceKeyCode = 35;
            backspaceKeyCode = -8;
         } else if(lgOrNokiaSeriesTwo) {
            shiftKeyCode = 42;
            spaceKeyCode = 35;
         } else {
            AppController.getInstance2().getSettings();
            if(AppSettings.isDirectTextInputSupported()) {
               backspaceKeyCode = 8;
               submitKeyCode = 10;
               spaceKeyCode = Integer.MIN_VALUE;
               multiTapDisabled = true;
            } else if(nokiaSeriesOne) {
               shiftKeyCode = 35;
               backspaceKeyCode = 42;
            } else {
               shiftKeyCode = 42;
               spaceKeyCode = 35;
            }
         }

         platformKeysInitialized = true;
      }

   }

   public final void setWidth(int width) {
      super.setWidth(width);
      this.textPadding = UiToolkit.getInstance().getLineHeight(0);
      // Height is one text line plus 8 px.
      this.setHeight(this.textPadding + 8);
   }

   public final void setText(String text) {
      // Setting empty text also ends any multi-tap cycle.
      if("".equals(text)) {
         this.lastKey = -1;
      }

      this.buffer.delete(0, this.buffer.length());
      this.buffer.append(text);
   }

   public final String getText() {
      // The placeholder reads as empty.
      return this.isDefaultText()?"":this.buffer.toString();
   }

   private boolean isDefaultText() {
      return this.buffer.toString().equals(UiToolkit.getInstance().lookup("%TXT_DTI_DEFAULT_TEXT%"));
   }

   public final boolean onKeyScroll(int keyCode, int action) {
      StringBuffer logMessage = new StringBuffer();
      logMessage.append("keyPressed (").append(keyCode).append(",").append(action).append(")");
      logMessage.toString();
      if(this.disabled) {
         return true;
      } else if(!multiTapDisabled && keyCode == shiftKeyCode) {
         this.uppercase = !this.uppercase;
         return false;
      } else if(keyCode != backspaceKeyCode && keyCode != -8) {
         if(hasSpaceKey && keyCode == spaceKeyCode) {
            this.addChar(' ');
            this.lastKey = -1;
            return false;
         } else {
            int digit = -1;
            // Codes 48 to 57 are the characters '0' to '9'.
            switch(keyCode){
            case 48:
               digit = 0;
               break;
            case 49:
               digit = 1;
               break;
            case 50:
               digit = 2;
               break;
            case 51:
               digit = 3;
               break;
            case 52:
               digit = 4;
               break;
            case 53:
               digit = 5;
               break;
            case 54:
               digit = 6;
               break;
            case 55:
               digit = 7;
               break;
            case 56:
               digit = 8;
               break;
            case 57:
               digit = 9;
            }

            // With multi-tap off, digit keys fall through and are typed as their own characters.
            if(multiTapDisabled) {
               digit = -1;
            }

            if(digit != -1) {
               // Example: pressing 2 three times within the timeout gives a, then b, then c;
               // pressing 3 in between starts a new character, d.
               if(digit != this.lastKey) {
                  this.addChar(keyMap[digit][0]);
                  this.lastKey = digit;
                  this.cycleIndex = 0;
               } else {
                  // same key pressed again: replace the last character with the next one
                  int previousIndex = this.cycleIndex;
                  this.cycleIndex = (this.cycleIndex + 1) % keyMap[digit].length;
                  if(previousIndex != this.cycleIndex) {
                     this.deleteLastChar();
                  }

                  this.addChar(keyMap[digit][this.cycleIndex]);
               }

               // Each press sets the end of the cycle one second ahead; paint ends the cycle after
               // that.
               this.lastKeyTime = AppController.currentTimeMillis() + 1000L;
               return false;
            } else if(keyCode >= 32 && keyCode <= 125 && keyCode != 96 && keyCode != spaceKeyCode) {
               this.addChar((char)keyCode);
               this.lastKey = -1;
               return false;
            } else if(keyCode == spaceKeyCode) {
               this.addChar(' ');
               this.lastKey = -1;
               return false;
            } else if(this.submitListener != null && keyCode == submitKeyCode) {
               this.submitListener.onAction();
               this.lastKey = -1;
               return false;
            } else {
               // Unused keys return true, as they do while disabled.
               return true;
            }
         }
      } else {
         this.clearText();
         return false;
      }
   }

   public final void clearText() {
      // Deletes one character but never any part of the placeholder.
      this.deleteLastChar();
      this.lastKey = -1;
   }

   private void deleteLastChar() {
      if(!this.isDefaultText() && this.buffer.length() > 0) {
         this.buffer.deleteCharAt(this.buffer.length() - 1);
      }

   }

   private void addChar(char c) {
      StringBuffer logMessage = new StringBuffer();
      logMessage.append("addCharacter (").append(c).append(")");
      logMessage.toString();
      // The placeholder is removed before the first real character is added.
      if(this.isDefaultText()) {
         this.buffer.delete(0, this.buffer.length());
      }

      // Case applies only to letters; toUpperCase leaves digits and punctuation as they are.
      char typed = this.uppercase?Character.toUpperCase(c):c;
      this.buffer.append(typed);
   }

   public final void appendText(String text) {
      if(this.isDefaultText()) {
         this.buffer.delete(0, this.buffer.length());
      }

      this.buffer.append(text);
   }

   public final void paint(Graphics g) {
      long now = AppController.currentTimeMillis();
      // multi-tap cycling ends once the key timeout has passed
      if(this.lastKey != -1 && this.lastKeyTime - now < 0L) {
         this.lastKey = -1;
      }

      int textX = this.x + this.offsetX;
      int textY = this.y + this.offsetY;
      // Focused, enabled inputs take their fill colours from the theme arrays; otherwise fixed
      // colours are used.
      int fromColor = this.isAutoScroll() && !this.disabled?this.resources.selectFromArray(UiToolkit.classicColors):7196919;
      int toColor = this.isAutoScroll() && !this.disabled?this.resources.selectFromArray(UiToolkit.nightColors):11986939;
      this.resources.drawFill(g, this.x, this.y, this.width, this.height, fromColor, toColor);
      super.paint(g);
      String text = this.buffer.toString();
      int textWidth = this.resources.measureStyled(text, Network.UNKNOWN, 0);
      // Text is clipped to the view width plus 2, and the saved clip is restored at the end.
      int clipWidth = this.viewWidth + 2;
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      g.clipRect(textX, textY, clipWidth, this.height);
      // shift the text left so its end stays visible
      int scrollOffset = textWidth + 3 > clipWidth?textWidth + 3 - clipWidth:0;
      // The placeholder, disabled text and unfocused text are drawn in a second colour.
      this.resources.setColor(this.isAutoScroll() && !this.isDefaultText() && !this.disabled?0:10066329);
      this.resources.drawStyledText(g, text, textX - scrollOffset, textY + 1, false, false, Network.UNKNOWN);
      // The cursor after the last character is shown for the first half of each second.
      if(this.isAutoScroll() && !this.disabled && now % 1000L < 500L) {
         g.setColor(0);
         g.drawLine(textX - scrollOffset + textWidth + 1, this.y + 4, textX - scrollOffset + textWidth + 1, this.y + this.height - 4 - 1);
      }

      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   public final boolean isDisabled() {
      return this.disabled;
   }

   /**
    * While disabled, keys are ignored and return true.
    */
   public final void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public final void setListener(TextInputListener listener) {
      this.submitListener = listener;
   }
}
