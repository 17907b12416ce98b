/*
 * Makes the controller's canvas the current screen on the application's display for any command at
 * all; the command and its source screen are ignored.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ShowMainScreenListener implements CommandListener
{
    ShowMainScreenListener(final AppCanvas mainCanvas) {
    }
    
    public final void commandAction(final Command cmd, final Displayable screen) {
        final AppMIDlet instance = AppMIDlet.getInstance();
        Display.getDisplay(instance).setCurrent(AppController.getInstance2().getCanvas());
    }
}
