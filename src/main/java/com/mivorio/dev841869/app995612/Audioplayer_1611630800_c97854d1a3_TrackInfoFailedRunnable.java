/*
 * Failure Runnable for a track info fetch on the player. It removes dialog 3, shows a long toast
 * and changes no track info state.
 */
package com.mivorio.dev841869.app995612;

import android.widget.Toast;

	final class Audioplayer_1611630800_c97854d1a3_TrackInfoFailedRunnable implements Runnable {
		final Audioplayer_1611630800_c97854d1a3 player;
		
		Audioplayer_1611630800_c97854d1a3_TrackInfoFailedRunnable(final Audioplayer_1611630800_c97854d1a3 player) {
			this.player = player;
		}
		
		@Override
		public final void run() {
			// Dialog 3 shows progress while loading info.
			player.removeDialog(3);
			Toast.makeText(player,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
