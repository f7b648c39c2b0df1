/*
 * Failure Runnable for a track info fetch. It removes the getting-info dialog and shows a long
 * toast, using the activity as the toast's Context.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630548_68efce177a_TrackInfoFailedRunnable implements Runnable {
	Audioplayer_1611630548_68efce177a_TrackInfoFailedRunnable(final Audioplayer_1611630612_e517fa38aa outer) {
		this.outer = outer;
	}
	
	/* Called if the track info could not be fetched. */
	@Override
	public final void run() {
		// Only removes dialog 3 and shows a toast. Dialog 2 is not shown and showingTrackInfo is
		// not changed.
		outer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The activity whose dialog is removed; it also serves as the toast's Context.
	 */
	private final Audioplayer_1611630612_e517fa38aa outer;
}
