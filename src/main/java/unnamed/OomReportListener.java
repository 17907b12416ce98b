/*
 * Handles the two commands of an out-of-memory report screen by comparing the incoming command by
 * reference against the two instances given to the constructor. Exit quits the application at
 * once. Report builds a query string with the device name appended, hands it to the controller's
 * platformRequest, and then quits.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerController2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class OomReportListener implements CommandListener
{
    private final Command reportCommand;
    private final Command exitCommand;
    
    /**
     * Creates a new OOM Report Listener
     */
    OomReportListener(final AppCanvas mainCanvas, final Command exitCommand, final Command reportCommand) 
    {
        this.exitCommand = exitCommand;
        this.reportCommand = reportCommand;
    }
    
    public final void commandAction(final Command cmd, final Displayable screen)
    {
        if (cmd == this.exitCommand) {
            AppMIDlet.getInstance().quit();
        }
        else if (cmd == this.reportCommand) {
            final MessengerController2 controller = MessengerController2.getInstance2();
            final StringBuffer stringBuffer = new StringBuffer("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=");
            MessengerController2.getCore();
            // The device name goes at the end of the query, after the fixed parameters, and quit
            // runs straight after the request is issued.
            controller.platformRequest(stringBuffer.append(PlatformDetector.getDeviceName()).toString());
            AppMIDlet.getInstance().quit();
        }
    }
}
