/*
 * When the alert's back command fires, returns the display to the controller's canvas; the stored
 * canvas is used only to look up the MIDlet's display.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *  command listener for back command on alert.
 */
final class BackCommandListener implements CommandListener {
	private final AppCanvas canvas;
	
	BackCommandListener(AppCanvas canvas){
		this.canvas = canvas;
	}

    public final void commandAction(Command command, Displayable d) {
    	Display.getDisplay(AppCanvas.getMidlet(canvas)).setCurrent(AppController.getInstance2().getCanvas());
    }
}
