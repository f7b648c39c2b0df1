package com.mivorio.dev841869.app995612;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1611630213_cb2f4e1114$17 implements TrackInfoListener {

	final Audioplayer_1611630213_cb2f4e1114 owner;
	final AudioItem item;

	Audioplayer_1611630213_cb2f4e1114$17(Audioplayer_1611630213_cb2f4e1114 mp, AudioItem audioitem) {
		owner = mp;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1611630213_cb2f4e1114.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives empty strings rather than nulls, and the dialog still opens with
		// title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1611630213_cb2f4e1114.access$5100(owner);
		// All fields and the showing flag are set before showDialog(2), so the dialog builds from
		// complete data.
		owner.trackInfoDialogShowing = true;
		Audioplayer_1611630213_cb2f4e1114.access$5500(owner);
		owner.showDialog(2);
	}
}
