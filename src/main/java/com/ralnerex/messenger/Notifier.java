/*
 * Plays the messenger's two notification sounds and its vibration through one shared instance.
 * getInstance builds that instance and loads "/message" and "/buzz" as MMAPI players, keyed 0 and
 * 1; playSound looks one up and starts it. Every sound shares one fallbackIndex. When a player
 * fails to build or start, the index moves from MIDI to OTT and then to the system INFO alert, and
 * reloadSounds rebuilds all players in the new format. Created players are cached by resource name
 * in two parallel arrays.
 */
package com.ralnerex.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Notifier {
	private static Notifier instance = null;
	private final Hashtable soundsByType;
	private final boolean vibrateSupported;
	/**
	 * Index i of extensions pairs with index i of mimeTypes, and fallbackIndex selects the pair; a
	 * value of 2 or more means neither format is left to try.
	 */
	private final String[] extensions = { "mid", "ott" };
	private final String[] mimeTypes = { "audio/midi", "audio/ott" };
	private int fallbackIndex;
	private Player currentPlayer = null;
	/**
	 * players[i] was built from resource playerNames[i], and storePlayer grows both arrays
	 * together to keep this pairing.
	 */
	private Player[] players = new Player[0];
	private String[] playerNames = new String[0];
	/**
	 * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100; a value of 0 makes
	 * playSound return without any sound.
	 */
	private int volume = 100;
	private boolean vibrateOn = false;
	private final boolean prefetchOnCreate;
	private final PlayerListener playerListener;

	private Notifier() {
		soundsByType = new Hashtable(
				2);

		UiTheme.getInstance();
		// MIDP vibrate returns false when the device cannot vibrate, so a zero-length call only
		// probes for support.
		vibrateSupported = Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
		prefetchOnCreate = MessengerController2.getCore().isNotNokiaS60();
		if (prefetchOnCreate) {
			playerListener = null;
		} else {
			playerListener = new SoundPlayerListener(this);
		}
	}

	public static synchronized Notifier getInstance() {
		if (instance == null) {
			instance = new Notifier();
			Object messageSound;
			if ((messageSound = instance.createPlayer("/message")) != null) {
				instance.soundsByType.put(new Integer(0), messageSound);
			}
			Object buzzSound;
			if ((buzzSound = instance.createPlayer("/buzz")) != null) {
				// This second call finds the player stored by the first call through findPlayer,
				// so the same instance is what gets stored.
				instance.soundsByType.put(new Integer(1), instance.createPlayer("/buzz"));
			}
		}

		return instance;
	}

	private boolean isFallbackExhausted() {
		if (fallbackIndex >= extensions.length) {
			return true;
		}
		return false;
	}

	public final void vibrate() {
		if (vibrateOn) {
			Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
		}
	}

	private synchronized Player findPlayer(String path) {
		for (int i = 0; i < playerNames.length; ++i) {
			if (path.compareTo(playerNames[i]) == 0) {
				return players[i];
			}
		}
		return null;
	}

	private synchronized void storePlayer(final String resourceName, final Player player) {
		final int length = players.length;
		final Player[] newPlayers = new Player[length + 1];
		final String[] newPlayerNames = new String[length + 1];
		System.arraycopy(
				players,
				0,
				newPlayers,
				0,
				length);
		System.arraycopy(
				playerNames,
				0,
				newPlayerNames,
				0,
				length);
		players = newPlayers;
		playerNames = newPlayerNames;
		players[length] = player;
		playerNames[length] = resourceName;
	}

	private Object createPlayer(String resourceName) {
		while (!isFallbackExhausted()){
			Player player = null;
			InputStream stream = null;
			try {
				// The lookup uses the resource name without its extension, so a cached player is
				// returned whatever format built it; reloadSounds empties the cache before a
				// format change.
				if ((player = findPlayer(resourceName)) == null) {
					final String path = resourceName + "." + extensions[fallbackIndex];
					final String mimeType = mimeTypes[fallbackIndex];
					(player = Manager
							.createPlayer(
							stream = getClass().getResourceAsStream(path),
							mimeType)).realize();
					if (prefetchOnCreate) {
						player.prefetch();
					}
					else {
						player.addPlayerListener(playerListener);
					}
					this.storePlayer(
							resourceName,
							player);
				}
				return player;
			}
			catch (Exception ex) {
				if (player != null) {
					player.close();
				}
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException e) {
					}
				}
				// At index 0 or 1 this advances the index and retries; after the step to 2, the
				// loop condition ends the retries and null is returned.
				if (tryNextFallback()) {
					continue;
				}
				return null;
			}
		}
		return null;
	}

	private boolean tryNextFallback() {
		switch (fallbackIndex) {
			case 0: {
				++fallbackIndex;
				MessengerController2.log("SM", "midi>ott");
				return true;
			}
			case 1: {
				++fallbackIndex;
				MessengerController2.log("SM", "ott>system");
				return true;
			}
			default: {
				return false;
			}
		}
	}

	public final synchronized void playSound(int id) {
		if (volume == 0){
			return;
		}
		if (isFallbackExhausted()) {
			AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
			return;
		}
		try {
			Object o = soundsByType.get(new Integer(id));
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}
			if (o == null) {
				return;
			}
			VolumeControl vc;
			if ((vc = (VolumeControl) ((Player) o).getControl("VolumeControl")) != null) {
				vc.setLevel(volume);
			}
			if (!prefetchOnCreate) {
				((Player) o).prefetch();
			}
			((Player) o).start();
			currentPlayer = (Player) o;
		}
		catch (Exception ex) {
			// The recursion is bounded: from index 1, the step to 2 makes reloadSounds store no
			// players, and the retry reaches the exhausted branch and plays the system alert.
			if (tryNextFallback()) {
				reloadSounds();
				playSound(id);
			}
		}
	}

	private void reloadSounds() {
		for (int i = 0; i < players.length; ++i) {
			players[i].close();
		}
		players = new Player[0];
		playerNames = new String[0];
		soundsByType.clear();
		currentPlayer = null;
		Object sound;
		if ((sound = createPlayer("/message")) != null) {
			soundsByType.put(new Integer(0), sound);
		}
		if ((sound = createPlayer("/buzz")) != null) {
			soundsByType.put(new Integer(1), sound);
		}
	}

	public final void setVolume(int v) {
		volume = v;
	}

	public final boolean isVibrateSupported() {
		return vibrateSupported;
	}

	public final void setVibrateEnabled(boolean on) {
		vibrateOn = on;
	}
}
