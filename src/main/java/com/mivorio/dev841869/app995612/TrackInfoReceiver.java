/*
 * Takes the track info fetched for one audio item, fills the player's track-info fields and shows
 * dialog 2. It clears the task and the pending item, so the player no longer treats the request as
 * running.
 */
package com.mivorio.dev841869.app995612;

final class TrackInfoReceiver implements TrackInfoListener {

    final Audioplayer_1611630736_d81ce3dfc3 player;

    final AudioItem item;

    TrackInfoReceiver(Audioplayer_1611630736_d81ce3dfc3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so only the title and description come from the item.
        if (trackInfo!= null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoItem = null;
        player.showDialog(2);
    }
}
