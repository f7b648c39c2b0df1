/*
 * Finishes a failed track-info request: DIALOG_GETTING_INFO is removed and a long
 * unable_to_get_track_info toast is shown instead of the info dialog. trackInfoTask and
 * pendingTrackInfoItem are not touched here.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630153_bda2bded26_TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1611630612_e517fa38aa activity;
    
    Audioplayer_1611630153_bda2bded26_TrackInfoFailedRunnable(final Audioplayer_1611630612_e517fa38aa activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
