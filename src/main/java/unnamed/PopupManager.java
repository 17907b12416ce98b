/*
 * Manages what the main screen shows above its content: at most one option menu, plus two FIFO
 * queues of panels, high and low priority. Only the head of a queue is active. Input and soft-key
 * commands go first to the menu, then to the head of the high queue, then to the head of the low
 * queue. paint draws the active queue head, clipped between the search field and the soft-key bar,
 * then draws the menu over it. Adding, removing, dismissing and setting the menu all call
 * updateSoftKeys on the main screen; dismissing only the menu returns before that call. The show
 * methods build specific dialogs and enqueue them through addItem, which always uses the low
 * queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupManager { 

    // Main screen panel
    private final MainScreen parentPanel;

    // Container handed to the created dialogs
    private final UiEventListener rootPanel;

    // Text and resource lookup
    private final com.ralnerex.messenger.ChatScreen app;

    // Message queues
    private final Vector highQueue;
    private final Vector lowQueue;
    private OptionMenu menu;
    
    // Constructor
    public PopupManager(MainScreen screen, UiEventListener controlPanel, com.ralnerex.messenger.ChatScreen app) {
        parentPanel = screen;
        rootPanel = controlPanel;
        this.app = app;

        highQueue = new Vector();
        lowQueue = new Vector();
    }

    /**
     * Priority 1 goes to the high queue; any other value goes to the low queue.
     */
    private void internalAdd(PanelContent item, int priority) {
        if(priority == 1) {
            highQueue.addElement(item);
        } else {
            lowQueue.addElement(item);
        }
        parentPanel.updateSoftKeys();
    }
   
    /**
     * Uses the toString of the active head as its label. Returns an empty string when both queues
     * are empty.
     */
    public final String firstItemText() {
        if(!highQueue.isEmpty()) {
            return ((PanelContent)highQueue.firstElement()).toString();
        } else if(!lowQueue.isEmpty()) {
            return ((PanelContent)lowQueue.firstElement()).toString();
        }
        return "";
    }

    public final Object firstItemData() {
        if(!highQueue.isEmpty()) {
            return ((PanelContent)highQueue.firstElement()).getPayload();
        } else if(!lowQueue.isEmpty()) {
            return ((PanelContent)lowQueue.firstElement()).getPayload();
        }
        return null;
    }

    /**
     * Removes every item in both queues whose toString equals title. Decrementing index after a
     * removal re-checks the element that shifted into that slot, so adjacent matches are all
     * removed.
     */
    public final void removeByText(String title) {
        if(!highQueue.isEmpty()) {
            for(int index=0; index<highQueue.size(); index++) {
                if(((PanelContent)highQueue.elementAt(index)).toString().equals(title)) {
                    highQueue.removeElementAt(index--);
                }
            }
        }
        if(!lowQueue.isEmpty()) {
            for(int index=0; index<lowQueue.size(); index++) {
                if(((PanelContent)lowQueue.elementAt(index)).toString().equals(title)) {
                    lowQueue.removeElementAt(index--);
                }
            }
        }
        parentPanel.updateSoftKeys();
    }

    /**
     * The menu is matched by identity. Any other item is removed at its first occurrence from each
     * queue.
     */
    final void removeItem(PanelContent panelcontent) {
        if(panelcontent == menu) {
            menu = null;

        // Otherwise remove the item from the popup queues
        } else {
            highQueue.removeElement(panelcontent);
            lowQueue.removeElement(panelcontent);
        }
        parentPanel.updateSoftKeys();
    }

    /**
     * With flag true, clears the menu and both queues. With flag false, removes only the menu if
     * there is one; otherwise it removes the head of the high queue, or else the head of the low
     * queue.
     */
    public final void dismissCurrent(boolean flag) {
        if(menu != null) {
            menu = null;
            if(!flag) {
                return;
            }
        }
        if(flag) {
            highQueue.removeAllElements();
            lowQueue.removeAllElements();
        } else if(!highQueue.isEmpty()) {
            highQueue.removeElementAt(0);
        } else if(!lowQueue.isEmpty()) {
            lowQueue.removeElementAt(0);
        }
        parentPanel.updateSoftKeys();
    }
    
    /**
     * The clip spans from below the search field down to the soft-key bar. With a 320-pixel
     * screen, a 30-pixel field and a 40-pixel bar, the clip starts at y 30 and is 250 pixels tall.
     * The clip is set only when a queued panel is painted.
     */
    public final void paint(Graphics graphics) {
        int i = parentPanel.getSearchField().getHeight();
        int j = parentPanel.getSoftKeys().getBarHeight();
        
        if(!highQueue.isEmpty()) {
            graphics.setClip(0, i, (AppCanvas.getScreenWidth()), AppCanvas.getScreenHeight() - i - j);
            ((PanelContent)highQueue.firstElement()).paint(graphics);
        } else if(!lowQueue.isEmpty()) {
            graphics.setClip(0, i, (AppCanvas.getScreenWidth()), AppCanvas.getScreenHeight() - i - j);
            ((PanelContent)lowQueue.firstElement()).paint(graphics);
        }
        if(menu != null) {
            menu.paint(graphics);
            if(menu.isFlagSet()) {
                parentPanel.getSoftKeys();
            }
        }
    }

    /**
     * Reflows every queued panel, not just the heads, so panels further back are already sized for
     * the current screen when they become active.
     */
    public final void refreshLayout() {
        if(menu != null) {
            menu.reflow();
        }
        Enumeration elements = highQueue.elements();
        while(elements.hasMoreElements()) {
            ((PanelContent)elements.nextElement()).reflow();
        }
        elements = lowQueue.elements();
        while(elements.hasMoreElements()) {
            ((PanelContent)elements.nextElement()).reflow();
        }
    }

    /**
     * Returns true when the menu or a queue head received the event; coordinates are passed on
     * unchanged.
     */
    public final boolean handlePointer(int x, int y, int event) {
        if(menu != null) {
            menu.pointerEvent(x, y, event);
            return true;
        } else if(highQueue.size() > 0) {
            ((PanelContent)highQueue.firstElement()).pointerEvent(x, y, event);
            return true;
        } else if(!lowQueue.isEmpty()) {
            ((PanelContent)lowQueue.firstElement()).pointerEvent(x, y, event);
            return true;
        }
        return false;
    }
    
    /**
     * The menu and OptionMenu heads both get commands in slots 0 to 3. slot 0 focus is set right
     * after slot 0 is added.
     */
    public final boolean fillCommands(ViewScreen screen) {
        if(menu != null) {
            screen.addCommand(0, app.lookup("%TXT_OPTIONS%"), UiEvent.MENU_CLOSE, null);
            screen.setFocus(0, -1);
            screen.addCommand(1, app.lookup("%TXT_SELECT%"), UiEvent.MENU_SELECT, null);
            screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.MENU_CLOSE, null);
            screen.addCommand(3, "", UiEvent.MENU_CLOSE, null);
            return true;
        }
        // Among queue heads, only MessageDialog and OptionMenu add commands. Any other head type
        // falls through and returns false.
        if(highQueue.size() > 0 || lowQueue.size() > 0) {
            PanelContent item = null;
            if(!highQueue.isEmpty()) {
                item = (PanelContent)highQueue.firstElement();
            } else if(!lowQueue.isEmpty()) {
                item = (PanelContent)lowQueue.firstElement();
            }
            if(item instanceof MessageDialog) {
                int anInt4 = ((MessageDialog)item).getType();
                Object anObj = item.getPayload();
                // Each dialog type maps to its own labels in slots 0 to 3. Slot 3 always has an
                // empty label but a per-type event: type 1 repeats No, and type 3 repeats OK with
                // the payload. The payload is attached only for types 0, 3 and 9. A type outside 0
                // to 10 adds no commands but still returns true.
                switch(anInt4) {
                        case 0: // '\0'
                            screen.addCommandWithData(0, app.lookup("%TXT_OK%"), UiEvent.DIALOG_OK, null, anObj);
                            screen.addCommand(3, "", -1, null);
                            break;
                
                        case 1: // '\001'
                            screen.addCommand(0, app.lookup("%TXT_YES%"), UiEvent.DIALOG_YES, null);
                            screen.addCommand(2, app.lookup("%TXT_NO%"), UiEvent.DIALOG_NO, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_NO, null);
                            break;
                
                        case 2: // '\002'
                            screen.addCommand(0, app.lookup("%TXT_OK%"), UiEvent.DIALOG_OK, null);
                            screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.DIALOG_CANCEL, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_CANCEL, null);
                            break;
                
                        case 3: // '\003'
                            screen.addCommandWithData(0, app.lookup("%TXT_OK%"), UiEvent.DIALOG_OK, null, anObj);
                            screen.addCommand(2, app.lookup("%TXT_RETRY%"), UiEvent.DIALOG_RETRY, null);
                            screen.addCommandWithData(3, "", UiEvent.DIALOG_OK, null, anObj);
                            break;
                
                        case 4: // '\004'
                            screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.DIALOG_CANCEL, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_CANCEL, null);
                            break;
                
                        case 5: // '\005'
                            screen.addCommand(0, app.lookup("%TXT_GOTO%"), UiEvent.DIALOG_GOTO, null);
                            screen.addCommand(1, app.lookup("%TXT_RETRY%"), UiEvent.DIALOG_RETRY_CONNECTION, null);
                            screen.addCommand(2, app.lookup("%TXT_QUIT%"), UiEvent.DIALOG_QUIT, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_QUIT, null);
                            break;
                
                        case 6: // '\006'
                            screen.addCommand(0, app.lookup("%TXT_RETRY%"), UiEvent.DIALOG_RETRY, null);
                            screen.addCommand(1, app.lookup("%TXT_SEND%"), UiEvent.DIALOG_OK, null);
                            screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.DIALOG_CANCEL, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_CANCEL, null);
                            break;
                
                        case 7: // '\007'
                            screen.addCommand(0, app.lookup("%TXT_OK%"), UiEvent.DIALOG_OK, null);
                            screen.addCommand(2, app.lookup("%TXT_DONTSHOW%"), UiEvent.DIALOG_DONT_SHOW, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_OK, null);
                            break;

                        case 8:
                        	screen.addCommand(0, app.lookup("%TXT_YES%"), UiEvent.DIALOG_YES, null);
                            screen.addCommand(1, app.lookup("%TXT_VISITAD%"), UiEvent.DIALOG_VISIT_AD, null);
                            screen.addCommand(2, app.lookup("%TXT_NO%"), UiEvent.DIALOG_NO, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_NO, null);
                            break;

                        case 9:
                            screen.addCommandWithData(0, app.lookup("%TXT_CAMERA%"), UiEvent.PICTURE_FROM_CAMERA, null, item.getPayload());
                            screen.addCommandWithData(2, app.lookup("%TXT_PHONE_MEM%"), UiEvent.PICTURE_FROM_PHONE_MEMORY, null, item.getPayload());
                            screen.addCommand(3, "", UiEvent.DIALOG_CANCEL, null);
                            break;

                        case 10: // '\n'
                            screen.addCommand(0, app.lookup("%TXT_RETRY%"), UiEvent.DIALOG_RETRY, null);
                            screen.addCommand(1, app.lookup("%TXT_NEXT%"), UiEvent.DIALOG_OK, null);
                            screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.DIALOG_CANCEL, null);
                            screen.addCommand(3, "", UiEvent.DIALOG_CANCEL, null);
                            break;
                }
                return true;
            }
            if(item instanceof OptionMenu) {
                screen.addCommand(0, app.lookup("%TXT_OPTIONS%"), UiEvent.MENU_CLOSE, null);
                screen.setFocus(0, -1);
                screen.addCommand(1, app.lookup("%TXT_SELECT%"), UiEvent.MENU_SELECT, null);
                screen.addCommand(2, app.lookup("%TXT_CANCEL%"), UiEvent.MENU_CLOSE, null);
                screen.addCommand(3, "", UiEvent.MENU_CLOSE, null);
                return true;
            }
        }
        return false;
    }

    public final boolean hasItems() {
        // True when a menu is set or either queue is non-empty.
        return menu != null || highQueue.size() > 0 || lowQueue.size() > 0;
    }

    public final void setMenu(OptionMenu optionmenu) {
        menu = optionmenu;
        parentPanel.updateSoftKeys();
    }

    public final void addItem(PanelContent panelcontent) {
        internalAdd(panelcontent, 2);
    }

    /**
     * The menu takes the key, and the method then returns false. Otherwise the active queue head's
     * result is returned. With nothing shown, it returns true.
     */
    public final boolean handleKey(int keycode, int event) {

        if(hasItems()) {
            if(menu != null) {
                menu.onKeyScroll(keycode, event);
                return false;
            } else if (!highQueue.isEmpty()) {
                return ((PanelContent)highQueue.firstElement()).onKeyScroll(keycode, event);
            } else if(!lowQueue.isEmpty()) {
                return ((PanelContent)lowQueue.firstElement()).onKeyScroll(keycode, event);
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Type 4 offers only Cancel. A TimerBar one text line high and as wide as the dialog's view is
     * added under the text. Setting the width to its own value re-applies it after the child is
     * added.
     */
    public final void showReconnectDialog() {
        MessageDialog msgdialog = new MessageDialog("reconnecting", app.lookup("%TXT_RECONNECT1%"), app.lookup("%TXT_RECONNECT2%"),
                                                    "info", 4, rootPanel, null);
        TimerBar timerbar = new TimerBar("test", 20, rootPanel);
        timerbar.setHeight(app.getLineHeight(0));
        timerbar.setWidth(msgdialog.getViewWidth());
        msgdialog.addChild(timerbar);
        msgdialog.setWidth(msgdialog.getWidth());
        addItem(msgdialog);
    }

    public final void showRelogin(boolean relogged) {
        String msg = relogged ? app.lookup("%TXT_RELOGGED%") : app.lookup("%TXT_AUTO_RELOGIN%");
        addItem(new NoticePanel("relogged", msg, "info", rootPanel, null, this, app));
    }

    public final void showSendError(String sender, String handle) {
        String chatHandle = parentPanel.getRosterPanel().getSnapshotId();
        // Offer type 3 (OK/Retry) only when the failed message is the snapshot being sent. No
        // snapshot id or another handle gives type 0 with OK only.
        int type = chatHandle != null && chatHandle.equals(handle) ? 3 : 0;
        addItem(new MessageDialog("sendingerror", app.lookup("%TXT_SEND_FAILED%"), sender, "warning", type, rootPanel, handle, parentPanel, app));
    }

    public final void showFileImageFailed() {
        addItem(new MessageDialog("fileimagefail", app.lookup("%TXT_T_FILE_NOT_LOADED%"), app.lookup("%TXT_FILE_NOT_LOADED%"), "warning", 0, rootPanel, null));
    }

    /**
     * Type 9 puts the camera and phone-memory commands in the bar, each carrying vh as its data.
     */
    public final void showPicSourceDialog(Object vh) {
        MessageDialog dialog = new MessageDialog("selectpicsrc", app.lookup("%TXT_T_SEL_PIC_SRC%"), app.lookup("%TXT_SEL_PIC_SRC%"), "info",
                9, rootPanel, vh);
        dialog.setWidth(dialog.getWidth());
        addItem(dialog);
    }

    public final void showSendImage(byte[] data, ValueHolder vh, Image image) {
        showImageDialog(image, buildSendImageMessage(data, vh, image));
    }

    public final void showShareImage(byte[] data, ValueHolder vh, Image image) {
        showImageDialog(image, buildShareImageMessage(data, vh, image));
    }

    public final void showHappyImage(ValueHolder vh, Image image) {
        showImageDialog(image, buildHappyImageMessage(vh, image));
    }

    /**
     * Type 1 gives Yes and No. The payload is the pair {vh, image}, and a null image switches to
     * the no-image message.
     */
    private MessageDialog buildHappyImageMessage(ValueHolder vh, Image image) {
        String msg;
        if(image == null) {
            msg = app.lookup("%TXT_M_NOHAPPYIMG%");
        } else {
            msg = app.lookup("%TXT_M_HAPPYIMG%");
        }
        return new MessageDialog("fileimageok", app.lookup("%TXT_T_HAPPYIMG_FILE%"), msg, "info", 1, rootPanel, new Object[] {
                                 vh, image });
    }

    private MessageDialog buildShareImageMessage(byte[] data, ValueHolder vh, Image image) {
        // The size is shown in whole kilobytes by integer division, so 5000 bytes shows "(4kB)".
        // data must not be null.
        return new MessageDialog("fileimageok", app.lookup("%TXT_T_HAPPYIMG_FILE%"),
                                 new StringBuffer().append(app.lookup("%TXT_SHARETHISIMG%")).append(" (").append(data.length/1024).append("kB)").toString(),
                                 "camera", 1, rootPanel, new Object[] {vh, image});
    }

    private MessageDialog buildSendImageMessage(byte[] data, ValueHolder vh, Image image) {
        return new MessageDialog("fileimageok", app.lookup("%TXT_T_HAPPYIMG_FILE%"),
                                 new StringBuffer().append(app.lookup("%TXT_SENDTHISIMG%")).append(" (").append(data.length/1024).append("kB)").toString(),
                                 "camera", 1, rootPanel, new Object[] {vh, image});
    }

    /**
     * The picture is added below the dialog's text and is not focusable. The dialog's addChild
     * override lays it out immediately.
     */
    private void showImageDialog(Image image, MessageDialog msgdialog) {
        PictureItem pictureitem = new PictureItem("snapshot", image, rootPanel, app);
        pictureitem.setFocusable(false);
        pictureitem.setStyle(12);
        msgdialog.addChild(pictureitem);
        msgdialog.setWidth(msgdialog.getWidth());
        addItem(msgdialog);
    }

    public final void showShareFailed() {
        String msg = app.lookup("%TXT_UNABLE_TO_SHARE%");
        // Unlike the other dialogs, this one is created with a null container.
        addItem(new MessageDialog("sendfailed", app.lookup("%TXT_SEND_FAILED%"), msg, "warning", 0, null, null));
    }

    /**
     * Type 1 (Yes/No), with the link handle as the payload.
     */
    public final void showLinkDialog(String handle) {
        addItem(new MessageDialog("linkClick", app.lookup("%TXT_T_LINK%"), app.lookup("%TXT_M_LINK%"), "info", 1, rootPanel, handle, parentPanel, app));
    }
}
