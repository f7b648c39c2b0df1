/*
 * Completes a track-info lookup for one item. It closes DIALOG_GETTING_INFO and clears
 * trackInfoTask. It then writes the title, artist, album, year, shoutcast text, description and
 * scroll value into the activity, sets showingTrackInfo, clears pendingTrackInfoItem and finally
 * shows DIALOG_TRACK_INFO. The empty-info runnable reaches the same state with blank fields and
 * differs only in when pendingTrackInfoItem is cleared.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630153_bda2bded26_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1611630612_e517fa38aa activity;
    final AudioItem item;
    
    Audioplayer_1611630153_bda2bded26_TrackInfoListener(final Audioplayer_1611630612_e517fa38aa activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog drops the activity's reference as well as dismissing the dialog, so a later
        // showDialog for DIALOG_GETTING_INFO creates it again.
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        this.activity.trackInfoTask = null;
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo and are blanked when it is null.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, so text from an earlier display does not remain.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset before dialog 2 is shown, so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
