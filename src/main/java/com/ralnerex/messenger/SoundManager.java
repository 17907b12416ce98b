/*
 * Singleton that plays the message and buzz sounds and vibrates. Each sound is loaded as a player,
 * trying MIDI first and then OTT. A failure while loading or playing raises the fallback level,
 * and a playing failure also closes and reloads every player. Once both formats have failed, the
 * system info alert sound plays instead. Where prefetchOnly is set, players are prefetched once
 * and kept; otherwise they are prefetched before each start and a listener deallocates them
 * afterwards.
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

public final class SoundManager {

    private static SoundManager instance = null;

    /**
     * Maps index 0 to the message player and 1 to the buzz player; an index is absent when its
     * sound failed to load.
     */
    private final Hashtable soundsByIndex;
    private final boolean soundEnabled;
    private final boolean vibrateSupported;
    // index of the sound format currently tried in extensions and mimeTypes
    private int fallbackLevel;

    /**
     * Entries at the same index in extensions and mimeTypes are tried together as one format.
     */
    private final String[] extensions = {"mid", "ott"};
    private final String[] mimeTypes = {"audio/midi", "audio/ott"};

    private Player currentPlayer;
    /**
     * players and playerKeys are parallel arrays; each store grows both by one.
     */
    private Player[] players;
    private String[] playerKeys;
    private int volume;
    private boolean vibrateOn;
    // when set, players are prefetched once and kept; otherwise they are deallocated after playing
    private final boolean prefetchOnly;
    private final PlayerListener playerListener;

    private SoundManager() {
        currentPlayer = null;
        players = new Player[0];
        playerKeys = new String[0];
        volume = 100;
        vibrateOn = false;
        soundsByIndex = new Hashtable(2);
        // vibrate(0) is called here only for its return value, which tells whether the device
        // supports vibration.
        vibrateSupported = Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
        soundEnabled = true;
        prefetchOnly = AppController.getDeviceInfo().isNotNokiaSeriesTwo();
        playerListener = prefetchOnly ? null : new PlayerEndListener(this);
    }

    /**
     * Synchronized, so only one instance is ever built and preloaded.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
            instance.preloadSounds();
        }
        return instance;
    }

    private void preloadSounds() {
        Object sound = loadPlayer("/message");
        if (sound != null) {
            soundsByIndex.put(new Integer(0), sound);
        }
        sound = loadPlayer("/buzz");
        if (sound != null) {
            soundsByIndex.put(new Integer(1), sound);
        }
    }

    /**
     * True once fallbackLevel reaches 2, the number of formats.
     */
    private boolean isFallbackExhausted() {
        return fallbackLevel >= extensions.length;
    }

    public final void vibrate() {
        if (vibrateOn) {
            Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
        }
    }

    /**
     * Linear search by exact string match; returns null when the name was never stored.
     */
    private synchronized Player findPlayer(String cacheKey) {
        for (int i = 0; i < playerKeys.length; i++) {
            if (cacheKey.compareTo(playerKeys[i]) == 0) {
                return players[i];
            }
        }
        return null;
    }

    /**
     * Copies both arrays into ones one element longer and appends the pair at the end.
     */
    private synchronized void storePlayer(String cacheKey, Player player) {
        Player[] expandedPlayers = new Player[players.length + 1];
        String[] expandedKeys = new String[players.length + 1];
        System.arraycopy(players, 0, expandedPlayers, 0, players.length);
        System.arraycopy(playerKeys, 0, expandedKeys, 0, players.length);
        players = expandedPlayers;
        playerKeys = expandedKeys;
        players[players.length - 1] = player;
        playerKeys[playerKeys.length - 1] = cacheKey;
    }

    /**
     * Returns the cached player for the name or builds one from the name plus the current
     * extension. For example, "/message" at level 0 opens "/message.mid" as audio/midi. On any
     * failure it closes what it opened, advances the fallback and retries. The retry returns null
     * once level 2 is reached.
     */
    private Object loadPlayer(String resourceName) {
        if (!isFallbackExhausted()) {
            Player player = null;
            InputStream stream = null;
            try {
                player = findPlayer(resourceName);
                if (player == null) {
                    String fileName = resourceName + "." + extensions[fallbackLevel];
                    String mime = mimeTypes[fallbackLevel];
                    player = Manager.createPlayer(stream = getClass().getResourceAsStream(fileName), mime);
                    player.realize();
                    if (prefetchOnly) {
                        player.prefetch();
                    } else {
                        player.addPlayerListener(playerListener);
                    }
                    storePlayer(resourceName, player);
                }
                return player;
            } catch (Exception exception) {
                if (player != null) {
                    player.close();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                // Raising the level here affects every later load and play, not only this
                // resource.
                if (advanceFallback()) {
                    return loadPlayer(resourceName);
                }
            }
        }
        return null;
    }

    /**
     * Moves 0 to 1 and 1 to 2, returning true; at 2 or beyond it returns false and leaves the
     * level unchanged.
     */
    private boolean advanceFallback() {
        switch (fallbackLevel) {
            case 0:
            case 1:
                fallbackLevel++;
                return true;
            default:
                return false;
        }
    }

    /**
     * Volume 0 mutes everything, including the system fallback sound.
     */
    public final synchronized void play(int soundIndex) {
        if (volume == 0) {
            return;
        }
        if (isFallbackExhausted()) {
            AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
            return;
        }
        try {
            Object sound = soundsByIndex.get(new Integer(soundIndex));
            if (currentPlayer != null) {
                // 400 is the Player STARTED state, so a previous sound still running is stopped
                // before the new one starts.
                if (currentPlayer.getState() == 400) {
                    currentPlayer.stop();
                }
                currentPlayer = null;
            }
            if (sound != null) {
                // The level is applied on every play, so setVolume takes effect at the next sound.
                VolumeControl volumeControl = ((VolumeControl) ((Player) sound).getControl("VolumeControl"));
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                }
                Player player = (Player) sound;
                if (!prefetchOnly) {
                    player.prefetch();
                }
                player.start();
                currentPlayer = player;
            }
        } catch (Exception exception) {
            // A failing start advances to the next format, rebuilds all players and retries. After
            // the last format fails, the retried call plays the system alert sound.
            if (advanceFallback()) {
                reloadSounds();
                play(soundIndex);
            }
        }
    }

    /**
     * Closes every cached player and empties all caches, then loads both sounds again at the
     * current fallback level.
     */
    private synchronized void reloadSounds() {
        for (int i = 0; i < players.length; i++) {
            players[i].close();
        }
        players = new Player[0];
        playerKeys = new String[0];
        currentPlayer = null;
        soundsByIndex.clear();
        preloadSounds();
    }

    /**
     * The value goes to VolumeControl.setLevel at the next play; 0 makes play return early.
     */
    public final void setVolume(int volumeValue) {
        volume = volumeValue;
    }

    public final boolean canVibrate() {
        return vibrateSupported;
    }

    /**
     * While this is on, vibrate() vibrates for 500 ms.
     */
    public final void setVibrate(boolean vibrateState) {
        vibrateOn = vibrateState;
    }
}
