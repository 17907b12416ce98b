/*
 * Starts the application. The constructor builds the main canvas, a 30-rate FrameLoop that drives
 * it, the device profile and feature flags, and adds a Back softkey only when the profile reports
 * a key code for it. startApp reads the NokiaDeepLink system property to set share mode and then
 * starts the loop. getSharedFilePath reads the same property again to extract the file. destroyApp
 * hands exit to the active controller when there is one; otherwise exitApp stops the loop and
 * notifies the platform. A static instance reference lets other code reach this object through
 * getInstance.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCanvas;
import unnamed.DeviceProfile;
import unnamed.Utils;

public class AppMIDlet extends MIDlet implements
      CommandListener
{

   private final FrameLoop scheduler;
   private final Display display = Display.getDisplay(this);
   private final AppCanvas mainScreen;
   private final FeatureFlags session;
   private final PauseGate config;
   private final DeviceProfile storageManager;

   /**
    * Set in the constructor, so getInstance returns null until the platform has built this object.
    */
   private static AppMIDlet instance;

   private boolean shareMode;
   /* Variables that deal with softkey Back command */
   private final Command backCommand;
   private final Integer backTarget;

   /**
    * Forwards the Back softkey to the canvas as a key press with the code supplied by the device
    * profile. The listener is only registered when backCommand exists, so backCommand is never
    * null here.
    */
   public void commandAction(Command command, Displayable screen)
   {
      if (backCommand.equals(command))
         mainScreen.handleKey(backTarget);
   }

   public AppMIDlet()
   {
      // Assigned before any other step, so getInstance returns this object for the rest of
      // construction.
      instance = this;
      storageManager = new DeviceProfile(this);
      mainScreen = new AppCanvas(AppController.getDeviceInfo());

      scheduler = new FrameLoop(30, mainScreen, new Clock());
      session = new FeatureFlags();
      config = PauseGate.getInstance();

      backTarget = storageManager.getSoftkeyBack();
      // With no softkey code from the profile, no command is created and the canvas gets no
      // listener.
      backCommand = (backTarget == null) ? null : new Command("Back",
            Command.BACK, 0);
      if (backCommand != null)
      {
         mainScreen.addCommand(backCommand);
         mainScreen.setCommandListener(this);
      }

      display.setCurrent(mainScreen);
   }

   public static AppMIDlet getInstance()
   {
      return instance;
   }

   public final DeviceProfile getStorageManager()
   {
      return storageManager;
   }

   private static String readDeepLink()
   {
      return System.getProperty("NokiaDeepLink");
   }

   public void startApp()
   {
      String nokiaDeepLink = readDeepLink();
      session.isEnabled();
      // Share mode needs a link that starts exactly with "action=share&"; a missing property or
      // any other action leaves it false.
      shareMode = (nokiaDeepLink != null && nokiaDeepLink.startsWith("action=share&"));
      scheduler.start();
   }

   public final boolean isShareMode()
   {
      return shareMode;
   }

   /**
    * Splits the deep link on '&' and returns the first "file=" value with backslashes turned into
    * slashes. For example "action=share&file=E:\Pics\a.jpg" gives "E:/Pics/a.jpg". Returns null
    * when not in share mode or when there is no file item.
    */
   public final String getSharedFilePath()
   {
      if (shareMode)
      {
         String[] items = Utils.split(readDeepLink(), "&");
         for (int i = 0; i < items.length; i++)
            if (items[i].startsWith("file="))
               return items[i].substring("file=".length()).replace('\\', '/');
      }
      return null;
   }

   public final void clearShareMode()
   {
      shareMode = false;
   }

   public final void onNoSavedSession()
   {
      // share mode stays: the photo is offered once the user has signed in
   }

   public void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional)
   {
      config.pause();

      AppController activeController = null;
      try
      {
         // Throws IllegalStateException when no controller is active; that case is caught so
         // control falls through to exitApp.
         activeController = AppController.getInstance2();
      }
      catch (IllegalStateException e)
      { // no active instance available at the moment
      }

      if (activeController != null)
         activeController.getViewManager().requestExit(false);
      else
         exitApp();
   }

   public final void exitApp()
   {
      // The frame loop is stopped before the platform is told the MIDlet is destroyed.
      scheduler.stop();
      notifyDestroyed();
   }

   public final String getProperty(String key)
   {
      // Returns an empty string instead of the descriptor value while the PauseGate reports
      // paused.
      return config.isPaused() ? "" : getAppProperty(key);
   }
}
