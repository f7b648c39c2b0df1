/*
 * Completion callback for a track info lookup on one item. It swaps the getting-info dialog for
 * the track info dialog. The activity's track info fields are filled from the item and, when
 * present, from the fetched TrackInfo. Both the task and the pending item references are cleared,
 * so the activity holds neither once the call returns.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630612_e517fa38aa_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;

    Audioplayer_1611630612_e517fa38aa_TrackInfoListener(Audioplayer_1611630612_e517fa38aa activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. The fields are set and the scroll reset before
     * showingTrackInfo, the clearing of the pending item and showDialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        // The task is released as soon as the progress dialog is gone, before any field changes.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year are blanked so values from an earlier track do
        // not show.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This listener always clears the shoutcast field. The description always comes from the
        // item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each new item's info starts at the top of the dialog.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
