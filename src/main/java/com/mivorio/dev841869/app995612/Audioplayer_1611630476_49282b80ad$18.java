package com.mivorio.dev841869.app995612;

/**
 * Used when no track info is available: shows dialog 2 with only the item's title and path, and
 * every other field blank.
 */
final class Audioplayer_1611630476_49282b80ad$18 implements Runnable {

	final Audioplayer_1611630476_49282b80ad player;
	final AudioItem item;
	Audioplayer_1611630476_49282b80ad$18(Audioplayer_1611630476_49282b80ad audioplayer, AudioItem audioItem) {
		this.player = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		player.removeDialog(3);
		Audioplayer_1611630476_49282b80ad.access$5300(player);
		Audioplayer_1611630476_49282b80ad.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.path;
		Audioplayer_1611630476_49282b80ad.access$5100(player);
		player.hasTrackInfo = true;
		player.showDialog(2);

	}

}
