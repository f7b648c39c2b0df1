package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Audioplayer_1611630680_d28274fbc1_TrackInfoFailedRunnable implements Runnable {

    final com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0;

    Audioplayer_1611630680_d28274fbc1_TrackInfoFailedRunnable(com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0) {
        this.this$0  = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
