/*
 * Draws and dispatches a bar of soft keys along the bottom of the screen: slot 0 on the left, slot
 * 1 in the center and slot 2 on the right. Slot 3 is never painted and is reached only through key
 * codes. addCommandWithData stores a label, an event id, optional sub-menu events and data for
 * each slot, and paint draws the pre-built bar image with each visible slot's parsed label. Key
 * presses go through isKeyBound and touches through handlePointer, and both end in openKeyTarget.
 * openKeyTarget either opens an OptionMenu of sub-menu events or sends a UiEvent with the slot's
 * id. init takes the physical key codes from DeviceProfile or from saved settings; until they are
 * known, isKeyBound runs a two-step key test that learns and stores them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar implements ViewScreen {
    /**
     * barImage is the full-width background. pressedBarImage is a highlight one key wide, drawn
     * under any slot whose pressedFlags entry is non-zero.
     */
    private Image barImage;
    private int barHeight;
    /**
     * The y at which labels are drawn and below which touches count as hits on the bar.
     */
    private int barTop;
    private final com.ralnerex.messenger.ChatScreen helper;
    private int keyWidth;
    /**
     * These per-slot arrays are indexed 0..3. keyCommandIds uses -1 for no event, keyText holds
     * the parsed label, and keyLabels holds the plain label, which is compared to avoid parsing
     * the same label again.
     */
    private final Object[] keyData;
    private final int[] keyCommandIds;
    private final UiEvent[][] keyCommands;
    private final Object[][] keyText;
    private final String[] keyLabels;
    private final MainScreen screen;
    private final com.ralnerex.messenger.AppController settings;
    private final int[] xPositions;
    private Image pressedBarImage;
    private final int[] pressedFlags;
    /**
     * Becomes true once the left and right key codes are known; leftValue, rightValue and
     * defaultValue hold those codes, with defaultValue being the back key.
     */
    private boolean initialized = false;
    private int leftValue;
    private int rightValue;
    private int defaultValue;
    private final DeviceProfile dataSource;
    private final ItemPainter menuRenderer;

    public SoftKeyBar(MainScreen mainScreen, com.ralnerex.messenger.AppController appController, com.ralnerex.messenger.ChatScreen chatScreen, DeviceProfile deviceProfile) {
        this.settings = appController;
        this.screen = mainScreen;
        this.helper = chatScreen;
        this.dataSource = deviceProfile;
        this.xPositions = new int[4];
        // The bar's text line sits one line height plus 2 above the bottom of the screen, and each
        // side key gets a third of the screen width.
        this.barTop = AppCanvas.getScreenHeight() - chatScreen.getLineHeight(0) - 2;
        this.keyWidth = AppCanvas.getScreenWidth() / 3;
        this.keyLabels = new String[4];
        this.keyData = new Object[4];
        this.pressedFlags = new int[4];
        this.keyText = new Object[4][];
        this.keyCommandIds = new int[4];
        this.keyCommands = new UiEvent[4][];
        this.barHeight = chatScreen.getLineHeight(0) + 4;
        this.menuRenderer = chatScreen.createText("menu");
        // Must come after barHeight and keyWidth are set, because both images are sized from them.
        rebuild();
    }

    public final void init() {
        boolean z;
        Integer softkeyLeft = this.dataSource.getSoftkeyLeft();
        Integer softkeyRight = this.dataSource.getSoftkeyRight();
        Integer softkeyBack = this.dataSource.getSoftkeyBack();
        // Profile codes are used only when both the left and right codes exist. Otherwise the
        // saved settings are used, where a saved left code of 0 means the key test has not run
        // yet.
        if (softkeyLeft == null || softkeyRight == null) {
            z = true;
        } else {
            z = false;
        }
        // The back code is taken whenever the profile has one, whichever branch follows.
        if (softkeyBack != null) {
            this.defaultValue = softkeyBack.intValue();
        }
        if (z) {
            if (this.settings.getSettings().getLeftSoftKey() == 0) {
                this.initialized = false;
                return;
            }
            this.leftValue = this.settings.getSettings().getLeftSoftKey();
            this.rightValue = this.settings.getSettings().getRightSoftKey();
            this.initialized = true;
            return;
        }
        this.leftValue = softkeyLeft.intValue();
        this.rightValue = softkeyRight.intValue();
        this.initialized = true;
    }

    private void rebuild() {
        buildBarImage();
        buildPressedBar();
    }

    private void buildPressedBar() {
        // The highlight is 4 pixels wider than a key, and paint draws it starting 2 pixels left of
        // the label.
        this.pressedBarImage = this.helper.createImage(this.keyWidth + 4, this.barHeight);
        this.helper.drawFill(this.pressedBarImage.getGraphics(), 0, 0, this.keyWidth + 4, this.barHeight, 6316128, 5066061);
    }

    private void buildBarImage() {
        int screenWidth = AppCanvas.getScreenWidth();
        // Builds the bar from a filled background, a half-height strip at the bottom with a
        // quarter-height strip above it, and two one-pixel lines along the top edge.
        Image createSolidImage = this.helper.createSolidImage(screenWidth, this.barHeight / 2, 1973790, 0);
        Image createSolidImage2 = this.helper.createSolidImage(screenWidth, this.barHeight / 4, 3355443, 1973790);
        this.barImage = this.helper.createImage(screenWidth, this.barHeight);
        Graphics graphics = this.barImage.getGraphics();
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, this.barImage.getWidth(), this.barImage.getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(createSolidImage, 0, this.barHeight - createSolidImage.getHeight(), 20);
        graphics.drawImage(createSolidImage2, 0, (this.barHeight - createSolidImage2.getHeight()) - createSolidImage.getHeight(), 20);
        graphics.setColor(0);
        graphics.drawLine(0, 0, screenWidth, 0);
        graphics.setColor(6513507);
        graphics.drawLine(0, 1, screenWidth, 1);
    }

    @Override
    public final void clear() {
        // Clears the three visible slots and leaves slot 3 as it is.
        addCommand(0, null, -1, null);
        addCommand(1, null, -1, null);
        addCommand(2, null, -1, null);
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public final void addCommandWithData(int i, String str, int i2, UiEvent[] uiEventArr, Object obj) {
        // A null label or an empty command array clears the slot. Stale commands stay behind,
        // but openKeyTarget checks the label first.
        if (str == null || (uiEventArr != null && uiEventArr.length == 0)) {
            this.keyLabels[i] = null;
            this.keyCommandIds[i] = -1;
            this.keyText[i] = null;
            this.keyData[i] = null;
            this.pressedFlags[i] = 0;
            return;
        }
        // A label wider than a key is cut to the first wrapped line that still leaves room for a
        // trailing dot.
        if (this.helper.measureStyled(str, com.ralnerex.messenger.Network.UNKNOWN, 0) > this.keyWidth) {
            str = this.helper.wrapText(str, this.keyWidth - this.helper.measureStyled(".", com.ralnerex.messenger.Network.UNKNOWN, 0), com.ralnerex.messenger.Network.UNKNOWN, 0)[0] + ".";
        }
        // The label is parsed and positioned again only when it changes, but the id, events and
        // data are replaced on every call.
        if (!str.equals(this.keyLabels[i])) {
            this.keyLabels[i] = str;
            // Each visible slot puts a backtick color prefix in front of its label before parsing.
            // Slot 3 is parsed without a prefix and gets no x position.
            if (i == 0) {
                str = "`c" + Integer.toHexString(16777215) + "`" + str;
                this.xPositions[i] = 2;
            } else if (i == 1) {
                str = "`c" + Integer.toHexString(15297823) + "`" + str;
                // Centered using the width of the text including the prefix. Example: a label 60
                // wide on a 240-wide screen gets x=(240-60)>>1=90.
                this.xPositions[i] = (AppCanvas.getScreenWidth() - this.helper.measureStyled(str, com.ralnerex.messenger.Network.UNKNOWN, 0)) >> 1;
            } else if (i == 2) {
                str = "`c" + Integer.toHexString(16777215) + "`" + str;
                this.xPositions[i] = (AppCanvas.getScreenWidth() - this.helper.measureStyled(str, com.ralnerex.messenger.Network.UNKNOWN, 0)) - 2;
            }
            this.keyText[i] = new com.ralnerex.messenger.StringParser(str).parseAll(false);
        }
        this.keyCommandIds[i] = i2;
        this.keyCommands[i] = uiEventArr;
        this.keyData[i] = obj;
    }

    @Override
    public final void addCommand(int i, String str, int i2, UiEvent[] uiEventArr) {
        addCommandWithData(i, str, i2, uiEventArr, null);
    }

    /**
     * setKey and setSoftKey are addCommand, setSoftKeyWithParam is addCommandWithData, under the
     * names the screen and its menus use.
     */
    public final void setKey(int slot, String label, int event, UiEvent[] secondaryEvents) {
        addCommandWithData(slot, label, event, secondaryEvents, null);
    }

    public final void setKey(int slot, String label, int event, UiEvent[] secondaryEvents, Object object) {
        addCommandWithData(slot, label, event, secondaryEvents, object);
    }

    public final void setSoftKey(int slot, String label, int event, UiEvent[] secondaryEvents) {
        addCommandWithData(slot, label, event, secondaryEvents, null);
    }

    public final void setSoftKeyWithParam(int slot, String label, int event, UiEvent[] secondaryEvents, Object object) {
        addCommandWithData(slot, label, event, secondaryEvents, object);
    }

    @Override
    public final void reflow() {
        // Recomputes the key width, the images and barTop for the current screen size, then places
        // the three labels again from keyLabels. keyText itself is not parsed again.
        this.keyWidth = AppCanvas.getScreenWidth() / 3;
        rebuild();
        this.barTop = AppCanvas.getScreenHeight() - this.helper.getLineHeight(0) - 2;
        this.xPositions[0] = 2;
        String str = "`c" + Integer.toHexString(11127788) + "`" + this.keyLabels[1];
        this.xPositions[1] = (AppCanvas.getScreenWidth() - this.helper.measureStyled(str, com.ralnerex.messenger.Network.UNKNOWN, 0)) >> 1;
        String str2 = "`c" + Integer.toHexString(16777215) + "`" + this.keyLabels[2];
        this.xPositions[2] = (AppCanvas.getScreenWidth() - this.helper.measureStyled(str2, com.ralnerex.messenger.Network.UNKNOWN, 0)) - 2;
    }

    @Override
    public final void pointerEvent(int i, int i2, int i3) {
        handlePointer(i, i2, i3);
    }

    @Override
    public final boolean handlePointer(int i, int i2, int i3) {
        boolean z = false;
        if (i3 == 1 && i2 >= this.barTop) {
            if (i < this.keyWidth) {
                if (!this.initialized) {
                    z = !isKeyBound(this.leftValue);
                } else {
                    openKeyTarget(0);
                    z = true;
                }
            } else if (i > (AppCanvas.getScreenWidth() * 2) / 3) {
                if (!this.initialized) {
                    z = !isKeyBound(this.rightValue);
                } else {
                    openKeyTarget(2);
                    z = true;
                }
            } else {
                z = !goBack();
            }
            if (z) {
                MainScreen.headerBar = this;
            }
        }
        return z;
    }

    /**
     * Returns false when the code was handled. Before initialization, a press on the KEYTEST_LEFT
     * screen becomes the left code. A press on KEYTEST_RIGHT becomes the right code, saves the
     * settings and sets initialized. On any other screen it returns true.
     */
    public final boolean isKeyBound(int i) {
        if (!this.initialized) {
            if (this.screen.getCurrentScreen() == ScreenId.KEYTEST_LEFT) {
                // A code of 0 is stored as -999 because init treats a saved left code of 0 as not
                // yet tested.
                int i2 = i == 0 ? -999 : i;
                this.leftValue = i2;
                this.settings.getSettings().setLeftSoftKey(i2);
                openKeyTarget(0);
            } else if (this.screen.getCurrentScreen() != ScreenId.KEYTEST_RIGHT) {
                return true;
            } else {
                int i3 = i == 0 ? -999 : i;
                this.rightValue = i3;
                this.settings.getSettings().setRightSoftKey(i3);
                this.settings.saveSettings();
                this.initialized = true;
                openKeyTarget(2);
            }
            return false;
        }
        // The back code fires slot 3 without returning, so a code equal to the left or right code
        // also fires that slot afterwards.
        if (i == this.defaultValue) {
            openKeyTarget(3);
        }
        if (i == this.leftValue) {
            openKeyTarget(0);
            return false;
        } else if (i == this.rightValue) {
            openKeyTarget(2);
            return false;
        } else {
            return true;
        }
    }

    public final boolean goBack() {
        return openKeyTarget(1);
    }

    /**
     * Returns true when the slot did nothing: it has no label, or it has no sub-menu events and a
     * negative id. Sub-menu events take priority over the id; each one's getData must be a String,
     * which becomes a menu item label.
     */
    private boolean openKeyTarget(int i) {
        if (this.keyLabels[i] == null) {
            return true;
        }
        if (this.keyCommands[i] != null) {
            String[] strArr = new String[this.keyCommands[i].length];
            for (int i2 = 0; i2 < strArr.length; i2++) {
                strArr[i2] = (String) this.keyCommands[i][i2].getData();
            }
            OptionMenu optionMenu = new OptionMenu("", strArr, this.keyCommands[i], this.settings.getUiManager(), true, 0, this.screen, this.helper);
            // The menu is 80 percent of the screen width (192 on a 240-wide screen) and sits at x
            // 1.
            optionMenu.setFixedWidth((AppCanvas.getScreenWidth() * 80) / 100);
            optionMenu.setX(1);
            this.screen.addNotification(optionMenu);
            return false;
        } else if (this.keyCommandIds[i] < 0) {
            return true;
        } else {
            this.settings.getUiManager().handleEvent(new UiEvent(this.screen, this.keyCommandIds[i], this.keyLabels[i], this.keyData[i]));
            return false;
        }
    }

    public final void resize() {
        // With a large font the text area is 1.4 line heights. Example: line height 20 gives i=28,
        // barHeight 32 and barTop at screen height minus 24.
        if (this.helper.isLargeFont()) {
            int i = ((this.helper.getLineHeight(0) * 2) * 7) / 10;
            this.barHeight = i + 4;
            this.barTop = (AppCanvas.getScreenHeight() - i) + 4;
        } else {
            this.barHeight = this.helper.getLineHeight(0) + 4;
            this.barTop = AppCanvas.getScreenHeight() - this.helper.getLineHeight(0) - 2;
        }
        rebuild();
    }

    @Override
    public final int getBarHeight() {
        return this.barHeight;
    }

    @Override
    public final void paint(Graphics graphics) {
        // The background is placed from barHeight while labels use barTop, which with the normal
        // font lies 2 pixels below the image's top edge.
        int screenHeight = AppCanvas.getScreenHeight() - this.barHeight;
        graphics.drawImage(this.barImage, 0, screenHeight, 20);
        for (int i = 0; i < 3; i++) {
            if (this.keyText[i] != null) {
                // A pressed slot draws the highlight under its label and passes that image to the
                // renderer as the background.
                boolean z = this.pressedFlags[i] != 0;
                if (z) {
                    graphics.drawImage(this.pressedBarImage, this.xPositions[i] - 2, screenHeight + 2, 20);
                }
                Image image = z ? this.pressedBarImage : this.barImage;
                // Parsed labels with fewer than two parts are not drawn.
                if (this.keyText[i].length >= 2) {
                    this.menuRenderer.paintItems(graphics, this.keyText[i], this.xPositions[i], this.barTop, false, 0, image);
                }
            }
        }
    }

    @Override
    public final void setFocus(int i, int i2) {
        // Uses the focus hook to set a slot's pressed flag; a non-zero i2 shows the highlight.
        this.pressedFlags[i] = i2;
    }

    @Override
    public final int getOptionIndex(int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
                return this.keyCommandIds[i];
            default:
                return -1;
        }
    }

    @Override
    public final int getItemX(int i) {
        // The bar has no scrollable content, so item positions come back unchanged and content
        // sizes are 0.
        return i;
    }

    @Override
    public final int getItemY(int i) {
        return i;
    }

    @Override
    public final int getContentHeight() {
        return 0;
    }

    @Override
    public final int getContentWidth() {
        return 0;
    }
}
