package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
    private final Audioplayer_1611630284_5a7300c912 player;

    TrackInfoFailedRunnable(Audioplayer_1611630284_5a7300c912 player) {
        super();
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1611630284_5a7300c912.DLG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
