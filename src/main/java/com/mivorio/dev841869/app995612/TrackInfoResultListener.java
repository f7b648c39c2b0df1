package com.mivorio.dev841869.app995612;

/**
 * Listener for a finished track-info lookup. It clears the player's pending task, fills the
 * player's track-info fields from the result and the item given at construction, then opens the
 * track-info dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    private final AudioItem item;
    private final Audioplayer_1611630284_5a7300c912 player;

    TrackInfoResultListener(Audioplayer_1611630284_5a7300c912 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(Audioplayer_1611630284_5a7300c912.DLG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the dialog with artist, album and year blanked. Title and
        // description come from the item in both cases, and the shoutcast field is always emptied.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;

        player.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before dialog 2 is shown.
        this.player.showingTrackInfo = true;
        player.gettingTrackItem = null;
        this.player.showDialog(Audioplayer_1611630284_5a7300c912.DLG_TRACK_INFO);
    }
}
