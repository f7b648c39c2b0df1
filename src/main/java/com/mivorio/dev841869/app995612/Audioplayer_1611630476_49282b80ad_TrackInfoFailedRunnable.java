/*
 * Runnable for a failed track info fetch. It does nothing beyond the dialog removal and the toast,
 * so the player's track info fields and flags keep their values.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1611630476_49282b80ad_TrackInfoFailedRunnable implements Runnable {

    final Audioplayer_1611630612_e517fa38aa player;
	Audioplayer_1611630476_49282b80ad_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa audioplayer) {
        player = audioplayer;
	}
	@Override
	public final void run() {
		
		player.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		// The player is passed as the toast's Context.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
