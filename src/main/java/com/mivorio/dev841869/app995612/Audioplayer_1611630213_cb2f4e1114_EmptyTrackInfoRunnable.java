/*
 * Builds the activity's track-info state for an item without lookup data and opens
 * DIALOG_TRACK_INFO. trackInfoTask and pendingTrackInfoItem are cleared first, so the request
 * counts as finished before the dialog appears. The item supplies only the title and description.
 */
package com.mivorio.dev841869.app995612;

/**
 * Opens the track-info dialog with only the item's title and description. Artist, album, genre and
 * comment are blank.
 */
final class Audioplayer_1611630213_cb2f4e1114_EmptyTrackInfoRunnable implements Runnable {

	final Audioplayer_1611630612_e517fa38aa owner;
	final AudioItem item;

	Audioplayer_1611630213_cb2f4e1114_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa mp, AudioItem audioitem) {
		owner = mp;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the TrackInfo listener.
		owner.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Zeroed for each display, the same as in the listener.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}
}
