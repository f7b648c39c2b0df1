package com.mivorio.dev841869.app995612;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audioplayer_1611630736_d81ce3dfc3 player;

    final AudioItem item;

    EmptyTrackInfoRunnable(Audioplayer_1611630736_d81ce3dfc3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the null-info path in TrackInfoReceiver, except the pending item is cleared
        // before the fields are filled.
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
