/*
 * Runs when the owner's track-info lookup fails. It removes DIALOG_GETTING_TRACK_INFO so the
 * progress dialog does not stay open, then shows a long unable_to_get_track_info toast, and it
 * changes no track-info field.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630333_dca79707bb_TrackInfoFailedRunnable
    implements Runnable
{
    Audioplayer_1611630333_dca79707bb_TrackInfoFailedRunnable(Audioplayer_1611630333_dca79707bb activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1611630333_dca79707bb.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1611630333_dca79707bb owner;
}
