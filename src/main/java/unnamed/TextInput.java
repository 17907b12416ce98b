package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiToolkit;

/**
 * Single-line text input with multi-tap on the number keys. It shows the localized default text
 * until the first edit.
 */
public final class TextInput extends StyledPanel {
   private static boolean platformKeysInitialized = false;
   private static boolean multiTapDisabled = false;
   private static boolean hasSpaceKey = false;
   private static int shiftKeyCode;
   private static int backspaceKeyCode;
   private static int spaceKeyCode;
   private static int submitKeyCode;
   private TextInputListener listener4;
   // multi-tap characters for keys 0-9
   private static final char[][] keyMap = new char[][]{{' ', '0'}, {'1', '.', ',', '!', '?'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
   private final StringBuffer buffer;
   private boolean uppercase = false;
   private boolean disabled = false;
   private long lastKeyTime;
   private int lastKey = -1;
   private int cycleIndex = 0;
   private int textPadding;

   public TextInput(String var1, UiEventListener var2) {
      super(var1, var2, UiToolkit.getInstance());
      this.setStyle(4);
      this.offsetX = 8;
      this.offsetY = 3;
      this.buffer = new StringBuffer();
      this.setText(UiToolkit.getInstance().lookup("%TXT_DTI_DEFAULT_TEXT%"));
      initPlatformKeys();
   }

   /**
    * Runs once per process from device info. 42 and 35 are the MIDP star and pound key codes.
    */
   private static void initPlatformKeys() {
      if(!platformKeysInitialized) {
         hasSpaceKey = AppController.getDeviceInfo().isSeriesTwoOrSony();
         boolean var0 = AppController.getDeviceInfo().hasNokiaSeriesOne();
         boolean var1 = AppController.getDeviceInfo().isLgOrNokiaSeriesTwo();
         if(hasSpaceKey) {
            shiftKeyCode = 42;
            spaceKeyCode = 35;
            backspaceKeyCode = -8;
         } else if(var1) {
            shiftKeyCode = 42;
            spaceKeyCode = 35;
         } else {
            AppController.getInstance2().getSettings();
            if(AppSettings.isDirectTextInputSupported()) {
               backspaceKeyCode = 8;
               submitKeyCode = 10;
               // With direct text input, keys arrive as characters: 8 is backspace and 10 is line
               // feed. MIN_VALUE makes no key count as space, and shift and multi-tap are off.
               spaceKeyCode = Integer.MIN_VALUE;
               multiTapDisabled = true;
            } else if(var0) {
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

   /**
    * The height follows one text line plus 8 px.
    */
   public final void setWidth(int var1) {
      super.setWidth(var1);
      this.textPadding = UiToolkit.getInstance().getLineHeight(0);
      this.setHeight(this.textPadding + 8);
   }

   public final void setText(String var1) {
      // Clearing the text also ends multi-tap cycling.
      if("".equals(var1)) {
         this.lastKey = -1;
      }

      this.buffer.delete(0, this.buffer.length());
      this.buffer.append(var1);
   }

   public final String getText() {
      // The default text reads as empty.
      return this.isDefaultText()?"":this.buffer.toString();
   }

   private boolean isDefaultText() {
      return this.buffer.toString().equals(UiToolkit.getInstance().lookup("%TXT_DTI_DEFAULT_TEXT%"));
   }

   /**
    * Returns false when the key was consumed and true to leave it to the caller. Checks run in
    * order: shift, backspace, space key, digits, printable ASCII, space, submit.
    */
   public final boolean onKeyScroll(int var1, int var2) {
      StringBuffer var3 = new StringBuffer();
      var3.append("keyPressed (").append(var1).append(",").append(var2).append(")");
      var3.toString();
      if(this.disabled) {
         return true;
      } else if(!multiTapDisabled && var1 == shiftKeyCode) {
         this.uppercase = !this.uppercase;
         return false;
      } else if(var1 != backspaceKeyCode && var1 != -8) {
         if(hasSpaceKey && var1 == spaceKeyCode) {
            this.addChar(' ');
            this.lastKey = -1;
            return false;
         } else {
            int var4 = -1;
            switch(var1){
            case 48:
               var4 = 0;
               break;
            case 49:
               var4 = 1;
               break;
            case 50:
               var4 = 2;
               break;
            case 51:
               var4 = 3;
               break;
            case 52:
               var4 = 4;
               break;
            case 53:
               var4 = 5;
               break;
            case 54:
               var4 = 6;
               break;
            case 55:
               var4 = 7;
               break;
            case 56:
               var4 = 8;
               break;
            case 57:
               var4 = 9;
            }

            // With direct input, digit codes fall through to the printable-character branch.
            if(multiTapDisabled) {
               var4 = -1;
            }

            if(var4 != -1) {
               // Example: pressing 2 gives 'a', again 'b', then 'c', then '2', and a fifth press
               // wraps back to 'a'.
               if(var4 != this.lastKey) {
                  this.addChar(keyMap[var4][0]);
                  this.lastKey = var4;
                  this.cycleIndex = 0;
               } else {
                  // same key pressed again: replace the last character with the next one
                  int var5 = this.cycleIndex;
                  this.cycleIndex = (this.cycleIndex + 1) % keyMap[var4].length;
                  if(var5 != this.cycleIndex) {
                     this.deleteLastChar();
                  }

                  this.addChar(keyMap[var4][this.cycleIndex]);
               }

               // Sets a deadline 1000 ms ahead. Once paint sees it pass, the same key starts a new
               // character.
               this.lastKeyTime = AppController.currentTimeMillis() + 1000L;
               return false;
            } else if(var1 >= 32 && var1 <= 125 && var1 != 96 && var1 != spaceKeyCode) {
               this.addChar((char)var1);
               this.lastKey = -1;
               return false;
            } else if(var1 == spaceKeyCode) {
               this.addChar(' ');
               this.lastKey = -1;
               return false;
            } else if(this.listener4 != null && var1 == submitKeyCode) {
               this.listener4.onAction();
               this.lastKey = -1;
               return false;
            } else {
               return true;
            }
         }
      } else {
         // Backspace removes only the last character.
         this.clearText();
         return false;
      }
   }

   public final void clearText() {
      this.deleteLastChar();
      this.lastKey = -1;
   }

   private void deleteLastChar() {
      if(!this.isDefaultText() && this.buffer.length() > 0) {
         this.buffer.deleteCharAt(this.buffer.length() - 1);
      }

   }

   private void addChar(char var1) {
      StringBuffer var2 = new StringBuffer();
      var2.append("addCharacter (").append(var1).append(")");
      var2.toString();
      // The first typed character replaces the default text.
      if(this.isDefaultText()) {
         this.buffer.delete(0, this.buffer.length());
      }

      // Shift stays on until it is pressed again, and only changes letters.
      char var3 = this.uppercase?Character.toUpperCase(var1):var1;
      this.buffer.append(var3);
   }

   public final void appendText(String var1) {
      if(this.isDefaultText()) {
         this.buffer.delete(0, this.buffer.length());
      }

      this.buffer.append(var1);
   }

   public final void paint(Graphics var1) {
      long var2 = AppController.currentTimeMillis();
      // multi-tap cycling ends once the key timeout has passed
      if(this.lastKey != -1 && this.lastKeyTime - var2 < 0L) {
         this.lastKey = -1;
      }

      int var4 = this.x + this.offsetX;
      int var5 = this.y + this.offsetY;
      // A focused, enabled field uses the theme colours; otherwise fixed colours are used.
      int var6 = this.isAutoScroll() && !this.disabled?this.resources.selectFromArray(UiToolkit.classicColors):7196919;
      int var7 = this.isAutoScroll() && !this.disabled?this.resources.selectFromArray(UiToolkit.nightColors):11986939;
      this.resources.drawFill(var1, this.x, this.y, this.width, this.height, var6, var7);
      super.paint(var1);
      String var8 = this.buffer.toString();
      int var9 = this.resources.measureStyled(var8, Network.UNKNOWN, 0);
      // Example: 150 px of text in a 120 px view gives a 122 px clip and a shift of 150+3-122 =
      // 31.
      int var10 = this.viewWidth + 2;
      int var11 = var1.getClipX();
      int var12 = var1.getClipY();
      int var13 = var1.getClipWidth();
      int var14 = var1.getClipHeight();
      var1.clipRect(var4, var5, var10, this.height);
      // shift the text left so its end stays visible
      int var15 = var9 + 3 > var10?var9 + 3 - var10:0;
      this.resources.setColor(this.isAutoScroll() && !this.isDefaultText() && !this.disabled?0:10066329);
      this.resources.drawStyledText(var1, var8, var4 - var15, var5 + 1, false, false, Network.UNKNOWN);
      // The cursor at the text end shows for the first 500 ms of each second.
      if(this.isAutoScroll() && !this.disabled && var2 % 1000L < 500L) {
         var1.setColor(0);
         var1.drawLine(var4 - var15 + var9 + 1, this.y + 4, var4 - var15 + var9 + 1, this.y + this.height - 4 - 1);
      }

      // Restores the caller's clip so later painting isn't cut.
      var1.setClip(var11, var12, var13, var14);
   }

   public final boolean isDisabled() {
      return this.disabled;
   }

   public final void setDisabled(boolean var1) {
      this.disabled = var1;
   }

   public final void setListener(TextInputListener var1) {
      this.listener4 = var1;
   }
}
