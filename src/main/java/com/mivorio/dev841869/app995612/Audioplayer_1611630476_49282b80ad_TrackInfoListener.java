/*
 * Callback run when a track info lookup ends. It closes the getting-info dialog and clears the
 * player's task reference. It then copies the item's title and path, plus any fetched values, into
 * the player's track info fields and opens the track info dialog.
 */
package com.mivorio.dev841869.app995612;

/**
 * Fills the player's track info for one item. A null info blanks artist, album and genre rather
 * than keeping values from an earlier track.
 */
final class Audioplayer_1611630476_49282b80ad_TrackInfoListener implements TrackInfoListener {

    final Audioplayer_1611630612_e517fa38aa player;
	final AudioItem item;
	Audioplayer_1611630476_49282b80ad_TrackInfoListener(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem audioItem) {
		this.player = audioplayer;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {

		player.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		// The player no longer holds the finished task once this callback has run.
		player.trackInfoTask = null;
		player.trackInfoTitle = item.title;
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.genre;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		// In this class the description is taken from item.path, not from a description field.
		player.trackInfoDescription = item.path;
		player.trackInfoScrollY = 0;
		// Set only after every info field is filled.
		player.showingTrackInfo = true;
		player.pendingTrackInfoItem = null;
		player.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);

	}

}
