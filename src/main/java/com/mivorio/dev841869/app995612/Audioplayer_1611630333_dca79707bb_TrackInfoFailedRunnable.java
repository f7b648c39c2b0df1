package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630333_dca79707bb_TrackInfoFailedRunnable
    implements Runnable
{
    Audioplayer_1611630333_dca79707bb_TrackInfoFailedRunnable(Audioplayer_1611630333_dca79707bb this$0)
    {
        owner = this$0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1611630333_dca79707bb owner;
}
