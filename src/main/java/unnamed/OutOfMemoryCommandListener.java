package unnamed;

import com.ralnerex.messenger.AppController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Command listener for out of memory error.
 */
final class OutOfMemoryCommandListener implements CommandListener {

	private final Command exitCommand;
	private final Command downloadCommand;
	private final AppCanvas canvas;

    /**
     * Constructor.
     *
     * @param canvas the canvas showing the alert.
     * @param exit the command for exiting.
     * @param download the command for downloading.
     */
    OutOfMemoryCommandListener(AppCanvas canvas, Command exit, Command download) {
    	this.canvas = canvas;
    	exitCommand = exit;
        downloadCommand = download;
    }

    /**
     * Commands are matched by identity. Both commands exit the app; Download first asks the
     * platform to open the download page with the device profile name.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
        	AppCanvas.getMidlet(canvas).exitApp();
        } else if (c == downloadCommand) {
            // The controller was destroyed before the alert showed, so the MIDlet asks directly.
            try {
                AppCanvas.getMidlet(canvas).platformRequest("http://get.examplechat.example/index.php?&v=" +
                    "0.94&reason=oom&dev=" + AppController.getDeviceInfo().getDeviceProfileName());
            } catch (Exception e) {
                // the device cannot open the page
            }
            AppCanvas.getMidlet(canvas).exitApp();
        }
    }
}
