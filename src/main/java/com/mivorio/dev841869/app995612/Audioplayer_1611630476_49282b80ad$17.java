package com.mivorio.dev841869.app995612;

/**
 * Fills the player's track info for one item. A null info blanks artist, album and genre rather
 * than keeping values from an earlier track.
 */
final class Audioplayer_1611630476_49282b80ad$17 implements TrackInfoListener {

    final Audioplayer_1611630476_49282b80ad player;
	final AudioItem item;
	Audioplayer_1611630476_49282b80ad$17(Audioplayer_1611630476_49282b80ad audioplayer, AudioItem audioItem) {
		this.player = audioplayer;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {

		player.removeDialog(3);
		Audioplayer_1611630476_49282b80ad.access$5300(player);
		player.infoTitle = item.title;
		if (info != null) {
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		Audioplayer_1611630476_49282b80ad.access$5100(player);
		// Set only after every info field is filled.
		player.hasTrackInfo = true;
		Audioplayer_1611630476_49282b80ad.access$5500(player);
		player.showDialog(2);

	}

}
