/*
 * Shows the track-info display when no lookup result is used. It closes DIALOG_GETTING_INFO and
 * forgets trackInfoTask and pendingTrackInfoItem. It then fills the activity's fields from the
 * item, with artist, album, year and shoutcast text empty. All fields are assigned before
 * DIALOG_TRACK_INFO is requested, so by then they all belong to this item.
 */
package com.mivorio.dev841869.app995612;

/**
 * The same display as Audioplayer_1611630153_bda2bded26_TrackInfoListener, but with no track info:
 * only the title and description are filled in.
 */
final class Audioplayer_1611630153_bda2bded26_EmptyTrackInfoRunnable implements Runnable
{
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;
    
    Audioplayer_1611630153_bda2bded26_EmptyTrackInfoRunnable(final Audioplayer_1611630612_e517fa38aa activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        this.activity.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set.
        // Audioplayer_1611630153_bda2bded26_TrackInfoListener clears it afterwards.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Zeroed for every new display, matching the result listener.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
