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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
