/*
 * Run on the player, it removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1611630736_d81ce3dfc3 player;

    TrackInfoErrorRunnable(Audioplayer_1611630736_d81ce3dfc3 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
