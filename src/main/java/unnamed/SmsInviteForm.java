/*
 * LCDUI form that takes a phone number and sends a fixed invite text by SMS. Send with an empty
 * number shows a prompt and refocuses the field. Otherwise sending starts on a new thread, which
 * later posts Event 11 on success or 12 on an IO or security failure. At the same time the form
 * posts 10 and returns to returnScreen in full-screen mode. Back does the same without sending.
 * isSmsSupported checks whether the messaging API exists.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// sms invite screen

public final class SmsInviteForm extends javax.microedition.lcdui.Form implements CommandListener {
  private final EventListener listener;
  private final Displayable returnScreen;

  private final TextField numberField;
  private final StringItem instructionItem;

  private final Command backCommand, sendCommand;

  public SmsInviteForm(EventListener listener, Displayable returnScreen) {
    super(ResourceManager.getInstance().getString("%TXT_SMSAFRIEND%"));

    this.listener = listener;
    this.returnScreen = returnScreen;

    setCommandListener(this);

    ResourceManager s = ResourceManager.getInstance();

    sendCommand = new Command(s.getString("%TXT_SEND%"), Command.OK, 1);
    backCommand = new Command(s.getString("%TXT_BACK%"), Command.CANCEL, 1);

    instructionItem = new StringItem(null, s.getString("%TXT_SMSINSTRUCTION%") + "\n\n");
    append(instructionItem);

    // Up to 16 characters under the phone-number constraint; its label is the same string shown
    // when no number is entered.
    numberField = new TextField(s.getString("%TXT_SMSNONUMBER%"), "", 16, TextField.PHONENUMBER);
    append(numberField);

    append("\n" + s.getString("%TXT_SMS_CONTENT%") + "\n\"" + s.getString("%TXT_SMSTEXT%") + "\"");

    addCommand(sendCommand);
    addCommand(backCommand);
  }

  public final void commandAction(Command command, Displayable displayable) {
    AppCore core = AppCore.getInstance2();
    ResourceManager s = ResourceManager.getInstance();

    if (command == sendCommand) {
      if (numberField.getString().length() == 0) {
        // Replaces the instructions with the missing-number prompt; nothing is sent.
        instructionItem.setText(s.getString("%TXT_SMSNONUMBER%") + "\n\n");
        Display.getDisplay(AppMIDlet.getInstance()).setCurrentItem(numberField);
        return;
      }

      // send SMS async
      new Thread() {
        public final void run() {
          String url = "sms://" + numberField.getString().trim();
          MessageConnection c = null;
          try {
            c = (MessageConnection) Connector.open(url);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(ResourceManager.getInstance().getString("%TXT_SMSTEXT%"));
            c.send(m);
            // Events 11 and 12 come from the worker thread and may arrive after the 10 below.
            listener.onEvent(new Event(null, 11, null));
          } catch (IOException ex) {
            listener.onEvent(new Event(null, 12, null));
          } catch (SecurityException ex) {
            listener.onEvent(new Event(null, 12, null));
          } finally {
            if (c != null) {
              try {
                c.close();
              } catch (IOException ex2) {}
            }
          }
        }
      }.start();

      // Event 10 and the screen switch do not wait for the send to finish.
      listener.onEvent(new Event(null, 10, null));
      Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
      core.appCanvas.setFullScreenMode(true);

    } else if (command == backCommand) {
      listener.onEvent(new Event(null, 10, null));
      Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
      core.appCanvas.setFullScreenMode(true);
    }
  }

  public final void focusNumberField() {
    Display.getDisplay(AppMIDlet.getInstance()).setCurrentItem(numberField);
  }

  /**
   * Looks up the messaging class by name, so devices without the API report false instead of
   * failing.
   */
  public static boolean isSmsSupported() {
    try {
      Class.forName("javax.wireless.messaging.MessageConnection");
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }
}
