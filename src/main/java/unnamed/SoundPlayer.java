/*
 * Plays named sounds and vibrates the device through the MIDP display. A lazily created singleton
 * reads the sound file extension, MIME type and vibration flag from ResourceManager settings once.
 * getPlayer creates a Player for a bundled resource, realizes and prefetches it, and caches it by
 * name. playSound stops the last started player before starting the given one at the current
 * volume. With no extension configured, no players are created and playSound plays the system
 * information alert sound instead.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private static SoundPlayer instance = null;
	private final String mimeType;
	private final String fileExtension;
	public final boolean vibrationSupported;
	private final boolean silent;
	private Player currentPlayer;
	private Player[] players;
	private String[] playerNames;
	public int volume;
	public boolean vibrateEnabled;

	private SoundPlayer() {
		currentPlayer = null;
		players = new Player[0];
		playerNames = new String[0];
		volume = 100;
		vibrateEnabled = false;
		ResourceManager res;

		fileExtension = (res = ResourceManager.getInstance()).getSetting("soundext");
		mimeType = res.getSetting("soundmime");
		// Without a sound file extension only the system alert sound is used
		silent = fileExtension.equals("");
		// Display.vibrate(0) reports whether the device can vibrate, so this checks for support
		// without vibrating.
		vibrationSupported = res.getSetting("vibrate").equals("1") && Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SoundPlayer getInstance() 
	{
		if(instance == null)
		{
			instance = new SoundPlayer();
		}

		return instance;
	}

	public final void vibrate2()
	{
		if(vibrateEnabled)
		{
			// Vibrates for 500 milliseconds, and only when the vibrateEnabled flag is set.
			Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
		}
	}

	/**
	 * Linear search by exact name; returns null when nothing is cached under that name.
	 */
	private Player findPlayer(String alertName)
	{
		for(int i = 0; i < playerNames.length; ++i)
		{
			if(alertName.compareTo(playerNames[i]) == 0)
			{
				return players[i];
			}
		}

		return null;
	}

	/**
	 * Each call grows both parallel arrays by one slot, keeping a name and its player at the same
	 * index.
	 */
	private void addPlayer(String playerName, Player player)
	{
		int oldLen = players.length;
		Player[] newPlayers = new Player[oldLen + 1];
		String[] newNames = new String[oldLen + 1];
		System.arraycopy(players, 0, newPlayers, 0, oldLen);
		System.arraycopy(playerNames, 0, newNames, 0, oldLen);
		players = newPlayers;
		playerNames = newNames;
		players[oldLen] = player;
		playerNames[oldLen] = playerName;
	}

	/**
	 * Returns null in silent mode or when the resource cannot be loaded or prepared. A successful
	 * player is reused for later requests with the same name.
	 */
	public final synchronized Object getPlayer(String playerName)
	{
		if(silent)
		{
			return null;
		} 
		else
		{
			InputStream stream = null;
			try
			{
				Player player;
				if((player = findPlayer(playerName)) == null)
				{
					// The resource name is the player name, a dot and the configured extension.
					player = Manager.createPlayer(stream = this.getClass().getResourceAsStream(playerName + "." + this.fileExtension), this.mimeType);
					try
					{
						player.realize();
						player.prefetch();
					}
					catch(MediaException e)
					{
						// A player that fails to realize or prefetch is closed and not cached, and
						// the rethrown exception leads to a null return.
						player.close();
						throw e;
					}
					this.addPlayer(playerName, player);
				}

				return player;
			}
			catch(MediaException e)
			{
				// The stream is closed only on failure; on success it stays with the player.
				closeStream(stream);
				return null;
			}
			catch(IOException e)
			{
				closeStream(stream);
				return null;
			}
		}
	}

	private static void closeStream(InputStream stream)
	{
		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	public final synchronized void playSound(Object pl)
	{
		// A volume of zero suppresses all sound, including the silent-mode alert.
		if(volume != 0)
		{
			if(!silent)
			{
				try
				{
					if(currentPlayer != null)
					{
						// Stopping the previous player first means only one sound plays at a time.
						currentPlayer.stop();
						currentPlayer = null;
					}

					VolumeControl volumeControl;
					if(pl == null)
					{
						// A null player, as getPlayer returns on failure, still stops the previous
						// sound but plays nothing.
						return;
					}

					// VolumeControl levels run from 0 to 100, the same scale as the volume field.
					if((volumeControl = (VolumeControl)((Player)pl).getControl("VolumeControl")) != null)
					{
						volumeControl.setLevel(volume);
					}

					((Player)pl).start();
					// Kept so that the next playSound call can stop it.
					currentPlayer = (Player)pl;
				}
				catch(MediaException e)
				{

				}
			} 
			else
			{
				AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
			}
		}
	}
}
