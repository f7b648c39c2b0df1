/*
 * Runs after a failed track info fetch. It leaves the track info fields, showingTrackInfo and the
 * pending item as they were.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Audioplayer_1611630680_d28274fbc1_TrackInfoFailedRunnable implements Runnable {

    final Audioplayer_1611630680_d28274fbc1 activity;

    Audioplayer_1611630680_d28274fbc1_TrackInfoFailedRunnable(Audioplayer_1611630680_d28274fbc1 activity) {
        this.activity  = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // LENGTH_LONG is the longer of the two standard toast durations.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
