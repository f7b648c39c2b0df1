/*
 * Shows the activity's TRACK_INFO_DIALOG for an item without lookup data.
 * GETTING_TRACK_INFO_DIALOG is removed first, and trackInfoTask and gettingTrackInfoItem are
 * cleared so no lookup stays marked as running. Every field is then reset, and showingTrackInfo is
 * set just before showDialog.
 */
package com.mivorio.dev841869.app995612;

@SuppressWarnings("all")
final class Audioplayer_1611630096_06519b1220_EmptyTrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but with no lookup result. Only the title and
        // description come from the item, and the other fields are blank.
        activity.removeDialog(Audioplayer_1611630096_06519b1220.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set to 0 for every new display, the same as in the result callback.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audioplayer_1611630096_06519b1220.TRACK_INFO_DIALOG);
    }

    final Audioplayer_1611630096_06519b1220 activity;
    private final AudioItem item;

    Audioplayer_1611630096_06519b1220_EmptyTrackInfoRunnable(Audioplayer_1611630096_06519b1220 outer, AudioItem item)
    {
        activity = outer;
        this.item = item;
    }
}
