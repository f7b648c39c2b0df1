/*
 * Applies one item's lookup result to the owner activity and opens DIALOG_TRACK_INFO. The item
 * gives the title and description, and the TrackInfo gives the artist, album and trackInfoYear
 * values. trackInfoTask is cleared at the start and pendingTrackInfoItem just before showDialog.
 */
package com.mivorio.dev841869.app995612;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1611630213_cb2f4e1114_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1611630612_e517fa38aa owner;
	final AudioItem item;

	Audioplayer_1611630213_cb2f4e1114_TrackInfoListener(Audioplayer_1611630612_e517fa38aa mp, AudioItem audioitem) {
		owner = mp;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives empty strings rather than nulls, and the dialog still opens with
		// title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Emptied on every display so shoutcast text from an earlier track does not carry over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// All fields and the showing flag are set before showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO), so the dialog builds from
		// complete data.
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
	}
}
