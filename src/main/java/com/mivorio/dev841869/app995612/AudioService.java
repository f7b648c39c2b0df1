package com.mivorio.dev841869.app995612;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. Only what the playlist managers and the playlist need for now; the playback
 * issue writes the service itself.
 */
public class AudioService extends Service {

    /** What the player is doing. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The playback issue fills this.
    }

    /** A playlist manager has expanded a playlist; the argument is the one before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // The playback issue fills this.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
