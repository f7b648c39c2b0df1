/*
 * Completes a track info lookup for one item. It removes the getting-info dialog and clears
 * trackInfoTask. It copies the item's title and description, plus the fetched artist, album and
 * year, into the activity, then shows the track info dialog.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1619841735_64829febd9_TrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1611630612_e517fa38aa activity;

    Audioplayer_1619841735_64829febd9_TrackInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so nothing from an earlier track stays.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after showingTrackInfo is set.
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
