/*
 * Handles a failed track-info lookup: removeDialog closes DIALOG_GETTING_INFO and a long
 * unable_to_get_track_info toast is shown in place of the info dialog. trackInfoTask and
 * pendingTrackInfoItem keep their values here.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Removes dialog 3, like the other track-info callbacks, but shows a toast instead of the info
 * dialog.
 */
final class Audioplayer_1611630408_175f92c0e1_TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1611630612_e517fa38aa audioplayer;

	Audioplayer_1611630408_175f92c0e1_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa audioplayer)
	{
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
    	audioplayer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
