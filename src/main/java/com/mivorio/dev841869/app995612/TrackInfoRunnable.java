package com.mivorio.dev841869.app995612;

/**
 * Runnable that closes the getting-track-info dialog, clears the pending task and item, fills the
 * track-info fields from the item's title and description only, with artist, album, year and
 * shoutcast empty, resets the scroll position and opens the track-info dialog.
 */
final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audioplayer_1611630284_5a7300c912 player;

    TrackInfoRunnable(Audioplayer_1611630284_5a7300c912 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1611630284_5a7300c912.DLG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        player.gettingTrackItem = null;
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1611630284_5a7300c912.DLG_TRACK_INFO);
    }
}
