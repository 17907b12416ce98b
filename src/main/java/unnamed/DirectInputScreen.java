/*
 * A chat tab page that can show an inline multi-tap text field below its content while the direct
 * text input setting is on. Layout, sizing, painting and key handling all call ensureDirectInput
 * first, which creates the field lazily, so a change to the setting takes effect on the next call.
 * Keys are split three ways: up/down (1 and 6) move focus among the page and its children, other
 * keys go to the field, and select on the focused page opens the room. Typing state reaches the
 * session handler through setInputActive, and submitting raises an event that carries the text.
 */
package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.Room;
import com.ralnerex.messenger.Settings;

import javax.microedition.lcdui.Graphics;

public final class DirectInputScreen extends TabPage implements OnSubmitListener
{
    private MultiTapTextField directInput;
    private final Settings settings;
    private boolean inputActive;
    private final SoftKeys chatSettings;
    
    public DirectInputScreen(final String s) {
        super(s, "", "", null);
        this.childSpacing = 0;
        this.setAutoScroll(true);
        this.settings = MessengerController2.getInstance2().getSettings();
        this.chatSettings = MessengerController2.getInstance2().getUiController().getSoftKeys();
    }
    
    public final void layoutChildren() {
        super.layoutChildren();
        if (this.ensureDirectInput()) {
            // Puts the field 2 pixels below the page's own height, which matches the 2 pixels
            // setMaxHeight subtracts.
            this.directInput.setTop(this.height + 2);
        }
    }
    
    public final void setWidth(final int width) {
        super.setWidth(width);
        if (this.ensureDirectInput()) {
            this.directInput.setWidth(width);
        }
    }
    
    public final void setMaxHeight(final int n) {
        if (this.ensureDirectInput()) {
            // Reserves room for the field plus a 2 pixel gap; for example, n = 200 with a 30 pixel
            // field leaves 168 for the page.
            super.setMaxHeight(n - this.directInput.getHeight() - 2);
        }
        else {
            super.setMaxHeight(n);
        }
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        if (this.ensureDirectInput()) {
            this.directInput.paint(g);
        }
    }
    
    public final boolean handleKey(final int code, final int n) {
        final UiComponent focused = MessengerController2.getInstance2().getUiController().getFocusedComponent();
        final int size = this.getChildren().size();
        // Up/down cycle focus only when the page has no children or its last child is not a
        // message item; otherwise they drop to the final branch and are returned unhandled.
        if ((n == 1 || n == 6) && (this.getChildren().size() <= 0 || !(this.getChildren().lastElement() instanceof ReflowableItem))) {
            UiComponent uiComponent;
            // With one child, either key toggles focus between the page and that child.
            if (size == 1) {
                uiComponent = ((focused == this) ? ((UiComponent)this.getChildren().firstElement()) : this);
            }
            else if (size == 2) {
                // With two children, key 6 cycles page, first, last, page, and key 1 runs the
                // reverse; a focus outside these three restarts at the page.
                if (focused == this.getChildren().firstElement()) {
                    uiComponent = ((n == 1) ? this : ((UiComponent)this.getChildren().lastElement()));
                }
                else if (focused == this.getChildren().lastElement()) {
                    uiComponent = ((n == 1) ? ((UiComponent)this.getChildren().firstElement()) : this);
                }
                else {
                    uiComponent = this;
                    if (focused == this) {
                        uiComponent = ((n == 6) ? ((UiComponent)this.getChildren().firstElement()) : ((UiComponent)this.getChildren().lastElement()));
                    }
                }
            }
            else {
                // With zero or three or more children, focus simply returns to the page.
                uiComponent = this;
            }
            MessengerController2.getInstance2().getUiController().setFocusedComponent(uiComponent);
            // Returning false marks the key as consumed, the convention every handleKey here
            // follows.
            return false;
        }
        if (this.ensureDirectInput() && n != 2 && n != 5 && n != 1 && n != 6) {
            // Select submits only while the first soft key carries the same event id that onSubmit
            // raises.
            if (n == 8 && UiEvent.EVENT_TYPE_21 == this.chatSettings.getCommandId(1)) {
                this.onSubmit();
                return false;
            }
            final boolean handleKey = this.directInput.handleKey(code, n);
            // A key the field consumed that leaves non-empty text marks the user as typing;
            // setInputActive sends only on a change, so calling it per keystroke is cheap.
            if (!handleKey && !this.directInput.getText().equals("")) {
                this.setInputActive(true);
            }
            return handleKey;
        }
        else {
            // Reached without direct input or for keys 1, 2, 5 and 6; only select on the focused
            // page is acted on, and it asks the navigator to open the room's model.
            if (focused == this && n == 8) {
                // The payload must be a Room, since any other type throws ClassCastException at
                // this cast.
                final Room room = (Room)this.getPayload();
                MessengerController2.getInstance2().getNavigator().handleEvent(new UiEvent(MessengerController2.getInstance2().getUiController(), UiEvent.EVENT_TYPE_20, room.getRoomModel()));
                return false;
            }
            return true;
        }
    }
    
    private boolean ensureDirectInput() {
        // Turning the setting off does not discard an existing field; it is kept and reused when
        // the setting returns.
        final boolean directTextInput = this.settings.isDirectTextInput();
        if (directTextInput && this.directInput == null) {
            final MultiTapTextField directInput = new MultiTapTextField("directInputTxt", MessengerController2.getInstance2().getNavigator());
            directInput.setFitToParent(true);
            directInput.setSubmitListener(this);
            this.directInput = directInput;
        }
        return directTextInput;
    }
    
    public final MultiTapTextField getDirectInput() {
        return this.directInput;
    }
    
    public final boolean isInputActive() {
        return this.inputActive;
    }
    
    public final boolean isInputEmpty() {
        // A field that was never created counts as empty, and whitespace-only text counts as empty
        // too.
        return this.directInput == null || this.directInput.getText().trim().equals("");
    }
    
    public final void setInputActive(final boolean activeWriter) {
        if (activeWriter == this.inputActive) {
            return;
        }
        this.inputActive = activeWriter;
        final Room room = (Room)this.getPayload();
        // An initialized room is notified directly; otherwise the notice goes to its room model,
        // and nothing is sent when that model is null.
        if (room.isInitialized()) {
            MessengerController2.getInstance2().getSessionHandler().sendTypingState(room, activeWriter);
        }
        else if (room.getRoomModel() != null) {
            MessengerController2.getInstance2().getSessionHandler().sendTypingStateTo(room.getRoomModel(), activeWriter);
        }
    }
    
    public final boolean hasMessageItem() {
        // Stops at the first child that is a message item.
        final Enumeration elements = this.getChildren().elements();
        while (elements.hasMoreElements()) {
            if (elements.nextElement() instanceof ReflowableItem) {
                return true;
            }
        }
        return false;
    }
    
    @Override
	public final void onSubmit() {
        // The field's text is sent as it stands and is not cleared here; directInput must exist,
        // which holds when the field itself calls back.
        MessengerController2.getInstance2().getNavigator().handleEvent(new UiEvent(this, UiEvent.EVENT_TYPE_21, this.directInput.getText()));
    }
}
