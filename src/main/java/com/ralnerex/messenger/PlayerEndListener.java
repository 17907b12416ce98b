/*
 * Releases a player's resources once it reports end of media or a stop, so players that are not
 * kept prefetched are freed after each sound.
 */
package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerEndListener implements PlayerListener {

    private final SoundManager manager;

    PlayerEndListener(SoundManager soundManager) {
        manager = soundManager;
    }

    public final void playerUpdate(Player player, String handshakeParams, Object extra) {
        if ("endOfMedia".equals(handshakeParams) || "stopped".equals(handshakeParams)) {
            player.deallocate();
        }
    }
}
