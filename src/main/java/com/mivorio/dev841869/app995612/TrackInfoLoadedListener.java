/*
 * Receives TrackInfo for one AudioItem, fills the activity's track-info fields from both the info
 * and the item, and replaces the getting-info dialog with the track-info dialog.
 */
package com.mivorio.dev841869.app995612;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1611630612_e517fa38aa activity;

    TrackInfoLoadedListener(Audioplayer_1611630612_e517fa38aa audioplayer,
                            AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the item's
        // title and description are shown anyway.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after the scroll position has been reset.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }

}
