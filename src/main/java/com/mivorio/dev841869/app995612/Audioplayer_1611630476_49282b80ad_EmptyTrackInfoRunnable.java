/*
 * Shows DIALOG_TRACK_INFO for an item without lookup data. DIALOG_GETTING_INFO is removed and
 * trackInfoTask and pendingTrackInfoItem are cleared first. The title then comes from the item and
 * trackInfoDescription from item.path. Artist, album, year and shoutcast text are emptied before
 * showingTrackInfo is set and the dialog is requested.
 */
package com.mivorio.dev841869.app995612;

/**
 * Used when no track info is available: shows dialog 2 with only the item's title and path, and
 * every other field blank.
 */
final class Audioplayer_1611630476_49282b80ad_EmptyTrackInfoRunnable implements Runnable {

	final Audioplayer_1611630612_e517fa38aa player;
	final AudioItem item;
	Audioplayer_1611630476_49282b80ad_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa audioplayer, AudioItem audioItem) {
		this.player = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		player.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
		player.trackInfoTask = null;
		player.pendingTrackInfoItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.path;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);

	}

}
