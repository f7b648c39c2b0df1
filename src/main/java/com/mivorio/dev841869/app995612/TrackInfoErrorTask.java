/*
 * Runnable that closes the getting-info dialog and shows a long toast saying track info could not
 * be fetched. It leaves the activity's track-info fields untouched.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1611630612_e517fa38aa activity;

    TrackInfoErrorTask(
            final Audioplayer_1611630612_e517fa38aa audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
