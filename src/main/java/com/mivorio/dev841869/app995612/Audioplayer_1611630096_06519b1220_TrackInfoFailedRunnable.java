/*
 * Handles a failed track-info lookup by removing GETTING_TRACK_INFO_DIALOG and showing a long
 * unable_to_get_track_info toast. Unlike the success path, it leaves trackInfoTask and
 * gettingTrackInfoItem as they are.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

@SuppressWarnings("all")
final class Audioplayer_1611630096_06519b1220_TrackInfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the failure toast so it does not stay open.
        activity.removeDialog(Audioplayer_1611630096_06519b1220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1611630096_06519b1220 activity;

    Audioplayer_1611630096_06519b1220_TrackInfoFailedRunnable(Audioplayer_1611630096_06519b1220 outer)
    {
        activity = outer;
    }
}
