/*
 * Handles a failed track-info lookup on the owner activity: removeDialog drops
 * DIALOG_GETTING_INFO, then Toast.makeText shows unable_to_get_track_info for LENGTH_LONG. The
 * owner's track-info fields stay unchanged.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audioplayer_1611630213_cb2f4e1114_TrackInfoFailedRunnable implements Runnable {

	Audioplayer_1611630213_cb2f4e1114_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa mp) {
		owner = mp;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1611630612_e517fa38aa owner;
}
