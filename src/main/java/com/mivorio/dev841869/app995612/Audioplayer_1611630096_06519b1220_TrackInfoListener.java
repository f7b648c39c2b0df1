/*
 * Turns one item's lookup result into the activity's track-info display. The title and description
 * always come from the item captured at construction, and artist, album and year come from the
 * TrackInfo. trackInfoShoutcast is always emptied. trackInfoTask and gettingTrackInfoItem are both
 * cleared, so the activity no longer holds a running lookup, and TRACK_INFO_DIALOG opens last.
 */
package com.mivorio.dev841869.app995612;

@SuppressWarnings("all")
final class Audioplayer_1611630096_06519b1220_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. All fields are filled before showDialog,
        // so the dialog reads the current values.
        activity.removeDialog(Audioplayer_1611630096_06519b1220.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (null != trackInfo)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set only after every field has been assigned.
        activity.showingTrackInfo = true;
        // Cleared after showingTrackInfo is set, while the empty-info runnable clears it before
        // filling the fields.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(Audioplayer_1611630096_06519b1220.TRACK_INFO_DIALOG);
    }

    final Audioplayer_1611630096_06519b1220 activity;
    private final AudioItem item;

    Audioplayer_1611630096_06519b1220_TrackInfoListener(Audioplayer_1611630096_06519b1220 outer, AudioItem item)
    {
        activity = outer;
        this.item = item;
    }
}
