/*
 * getPlayerType reads one stored enum name from the default shared preferences and turns it back
 * into a PlayerType, falling back to STREAM.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings, read from the default preferences. Reading them also gives CachePreferences
 * its application context.
 */
public final class PodcastPreferences {

    /** The name of a PlayerType; STREAM unless set. */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Runs on every read, so CachePreferences has a context before anyone who asks for the
        // player type needs it.
        CachePreferences.init(context);
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // A stored name that matches no constant gives IllegalArgumentException, and so
            // STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
