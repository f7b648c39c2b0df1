/*
 * Runnable for an item with no track info. It removes dialog 3, clears the activity's task and
 * pending item, fills the track info fields and then shows dialog 2.
 */
package com.mivorio.dev841869.app995612;

/**
 * Shows the item's own title and description only, clearing the other fields so an earlier track's
 * values are not displayed.
 */
final class Audioplayer_1611630680_d28274fbc1_EmptyTrackInfoRunnable implements Runnable {

    final Audioplayer_1611630680_d28274fbc1 activity;
    final AudioItem item;

    Audioplayer_1611630680_d28274fbc1_EmptyTrackInfoRunnable(Audioplayer_1611630680_d28274fbc1 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // Show the track info dialog with the item's own title and description only.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Resetting the scroll makes the dialog start at its top, not where an earlier track left
        // it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
