/*
 * Handles the two commands of a dialog: exit quits the application, and the web command asks the
 * platform to open a web page that carries the device setting, then quits whether or not that
 * request succeeded.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class OomDialogListener implements CommandListener {
    private final Command exitCommand;

    private final Command openWebCommand;

    OomDialogListener(final AppCore core, final Command exit, final Command openWeb) {
        exitCommand = exit;
        openWebCommand = openWeb;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == exitCommand) {
            AppMIDlet.getInstance().requestExit();
        } else if (command == openWebCommand) {
            try {
                AppMIDlet.getInstance().platformRequest("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=" + UiManager.getInstance().getSetting("device"));
            } catch (Exception e) {
            }
            // Reached even when platformRequest throws, because that exception is discarded.
            AppMIDlet.getInstance().requestExit();
        }
    }
}
