package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.ChatScreen;

/**
 * Implementation of the chat panel. Add Messages and handle direct text input.
 * Scroll by sending UP and Down key presses
 *  
 */
public final class ChatForm extends TabItem implements TextInputListener {

    private final AppSettings settings;
    private TextInput directInputField;
    private boolean typing;
    private final ViewScreen chatSettings;

    /**
     * Constructor.
     * 
     * @param text title
     * @param uitk UI toolkit
     */
    public ChatForm(String text, ChatScreen uitk) {
        super(text, "", "", null, uitk);
        // Children are stacked with no gap.
        spacing = 0;
        setAutoScroll(true);
        settings = AppController.getInstance2().getSettings();
        chatSettings = AppController.getInstance2().getViewManager().getSoftKeys();

    }

    public final void layoutChildren() {
        super.layoutChildren();
        if (isDirectInputEnabled()) {
            // The input field sits 2 px below the message area. setHeight reserves the field's
            // height plus this gap.
            directInputField.setY(height + 2);
        }
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        if (isDirectInputEnabled()) {
            directInputField.setWidth(width);
        }
    }

    public final void setHeight(int height) {
        if (isDirectInputEnabled()) {
            // For example, a height of 200 with a 20 px field leaves 178 for the messages.
            super.setHeight(height - directInputField.getHeight() - 2);
        } else {
            super.setHeight(height);
        }
    }

    /**
     * Paints the item.
     * 
     * @param graphics graphics device
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (isDirectInputEnabled()) {
            directInputField.paint(graphics);
        }
    }

    public final boolean onKeyScroll(int keyCode, int gameAction) {
        UiComponent focused = AppController.getInstance2().getViewManager().getFocused();        
        int nbrOfChildren = getChildren().size();
        // Up/Down cycle focus only when the last child is not a MessageItem. With two children,
        // DOWN goes this → first → last → this, and UP goes the reverse. With one child, focus on
        // the panel moves to the child, and anything else returns to the panel. With none, or with
        // three or more, focus goes to the panel.
        if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN)
                && !(getChildren().size() > 0 && getChildren().lastElement() instanceof MessageItem)) {
            UiComponent itemToFocus = this;
            if (nbrOfChildren == 1) {
                if (focused == this) {
                    itemToFocus = (UiComponent) getChildren().firstElement();
                }
            } else if (nbrOfChildren == 2) {
                if (focused == getChildren().firstElement()) {
                    itemToFocus = gameAction == Canvas.UP ? this : (UiComponent) getChildren().lastElement();
                } else if (focused == getChildren().lastElement()) {
                    itemToFocus = gameAction == Canvas.UP ? (UiComponent) getChildren().firstElement() : this;
                } else if (focused == this) {
                    itemToFocus = gameAction == Canvas.DOWN ? (UiComponent) getChildren().firstElement() : (UiComponent) getChildren().lastElement();
                }
            }
            AppController.getInstance2().getViewManager().setFocusedItem(itemToFocus);
            return false;
        }
        // All keys except the four directions go to the direct input. FIRE sends the text instead
        // when soft-key option 1 is the send-text event.
        if (isDirectInputEnabled() && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT
                && gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            if (gameAction == Canvas.FIRE && UiEvent.EVENT_SEND_TEXT == chatSettings.getOptionIndex(1)) {
                onAction();
                return false;
            }
            boolean keyProcessed = directInputField.onKeyScroll(keyCode, gameAction);
            // Whether the user counts as typing depends on what the field reports for the key and
            // on whether the field holds any text.
            if (!keyProcessed && !directInputField.getText().equals("")) {
                setTyping(true);
            }
            return keyProcessed;
        }
        if (focused == this && gameAction == Canvas.FIRE) {
            // FIRE on the panel itself opens the chat's contact.
            ChatRoom chatRoom = (ChatRoom) getPayload();
            AppController.getInstance2().getUiManager().handleEvent(new UiEvent(AppController.getInstance2().getViewManager(), UiEvent.EVENT_CONTACT, chatRoom.getContact()));
            return false;
        }
        return true;
    }

    /**
     * Returns if the direct text input is displayed.
     * 
     * @return true - the direct text input is displayed
     */
    private boolean isDirectInputEnabled() {
        boolean isEnabled = settings.isDirectTextInput();
        // The field is created the first time the setting is found on, and kept if it is later
        // turned off. Until then, getDirectInputField returns null.
        if (isEnabled && directInputField == null) {
            directInputField = new TextInput("directInputTxt", AppController.getInstance2().getUiManager());
            directInputField.setDisabled(false);
            directInputField.setListener(this);
        }
        return isEnabled;
    }

    /**
     * Returns the link to the direct text input field.
     * 
     * @return Direct Text Input
     */
    public final TextInput getDirectInputField() {
        return directInputField;
    }

    /**
     * Returns if the user is typing
     * 
     * @return true - typing
     */
    public final boolean isTyping() {
        return typing;
    }

    /**
     * Returns if the text field is empty or does not exist
     * 
     * @return true - text field does not exist, false - data has been entered
     */
    public final boolean isInputEmpty() {
        // A missing field, or one holding only whitespace, counts as empty.
        return directInputField == null ? true : directInputField.getText().trim().equals("");
    }

    /**
     * Sets the typing state. The new state is only propagated if it is
     * different to the current one.
     * 
     * @param typingNow - current state
     */
    public final void setTyping(boolean typingNow) {
        // Only changes are sent. A chat with messages reports typing for the room; otherwise it
        // reports for the contact, if there is one. With neither, only the local flag changes.
        if (typingNow == typing) {
            return;
        }
        typing = typingNow;
        ChatRoom chatRoom = (ChatRoom) getPayload();
        if (chatRoom.hasMessages()) {
            AppController.getInstance2().getCommunicator().sendTypingRoom(chatRoom, typingNow);
        } else if (chatRoom.getContact() != null) {
            AppController.getInstance2().getCommunicator().sendTyping(chatRoom.getContact(), typingNow);
        }
    }

    /**
     * Determines if a message exists within this chat panel.
     * 
     * @return true - messages exist in the chat view
     */
    public final boolean hasMessageItems() {
        Enumeration messages = getChildren().elements();
        while (messages.hasMoreElements()) {
            if (messages.nextElement() instanceof MessageItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see TextInputListener#onAction()
     * Posts the text of the direct input field.
     */
    public final void onAction() {
        // This relies on the field existing, which isDirectInputEnabled ensures before the FIRE
        // path calls it.
        AppController.getInstance2().getUiManager().handleEvent(new UiEvent(this, UiEvent.EVENT_SEND_TEXT, directInputField.getText()));
    }
}
