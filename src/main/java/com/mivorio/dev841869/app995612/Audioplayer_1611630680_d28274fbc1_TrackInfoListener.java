/*
 * Completes a track info lookup for one item. It removes dialog 3, clears the activity's task and
 * fills the track info fields from the item's title and description, adding the fetched values
 * when there are any. It then shows dialog 2. The pending item is cleared only after
 * showingTrackInfo is set, right before the dialog is shown.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630680_d28274fbc1_TrackInfoListener implements TrackInfoListener {

    final Audioplayer_1611630680_d28274fbc1 activity;
    final AudioItem item;

    Audioplayer_1611630680_d28274fbc1_TrackInfoListener(Audioplayer_1611630680_d28274fbc1 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    /**
     * Called when the track info fetching is complete.
     *
     * @param trackInfo     The trackinfo that was fetched, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched info.
        activity.removeDialog(3);

        // Show the newly fetched info in the track info dialog.
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;
        // Without fetched info, the fields are set to empty strings rather than null. This also
        // clears values left over from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whether or not info came back.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Each new item starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
