/*
 * A plain form with Back and Clear commands that acts as its own command listener. Back shows the
 * application's main canvas again, and Clear empties the Appender given at construction.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class CommandForm extends Form implements CommandListener {

    private Command backCommand;
    private Command clearCommand;
    private Appender history;

    public CommandForm(String title, Appender history) {
        super(title);
        this.history = history;
        backCommand = new Command("Back", Command.BACK, 1);
        clearCommand = new Command("Clear", Command.SCREEN, 2);
        addCommand(backCommand);
        addCommand(clearCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Commands are compared by identity, so only the two Command objects created in the
        // constructor are acted on; any other command is ignored.
        if (cmd == backCommand) {
            Display.getDisplay(AppMIDlet.getInstance()).
                    setCurrent(AppController.getInstance2().getCanvas());
        } else if (cmd == clearCommand) {
            history.clear();
        }
    }
}
