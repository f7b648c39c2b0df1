/*
 * Ends a failed track-info lookup: it closes the activity's DIALOG_GETTING_INFO and shows a long
 * toast with R.string.unable_to_get_track_info, leaving every track-info field unchanged.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1611630612_e517fa38aa activity;

	AudioplayerActivity_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
