package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630612_e517fa38aa_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1611630612_e517fa38aa activity;

    Audioplayer_1611630612_e517fa38aa_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
