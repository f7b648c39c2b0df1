/*
 * Runnable for a lookup that produced nothing. It closes the getting-info dialog, drops the task
 * and the pending item, fills the activity's track info fields from the item alone and then opens
 * the track info dialog.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630548_68efce177a_EmptyTrackInfoRunnable implements Runnable {
	Audioplayer_1611630548_68efce177a_EmptyTrackInfoRunnable(final Audioplayer_1611630612_e517fa38aa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/*
	 * Runs when no info was received about the music track
	 */
	@Override
	public final void run() {
		// Same result as a missing track info: only the title and description come from the item.
		outer.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		// Clear Dialog2 fields, switch to Dialog2

		outer.trackInfoTask = null;
		// The pending item is cleared before the fields are filled, whereas the matching listener
		// clears it only after setting showingTrackInfo.
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Empty strings, not null, so dialog 2 can show them directly.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens at its top rather than at an earlier track's scroll position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}

	private final Audioplayer_1611630612_e517fa38aa outer;
	private final AudioItem item;
}
