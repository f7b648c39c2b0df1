/*
 * Turns one item's TrackInfo into the owner activity's track-info fields and opens
 * DIALOG_TRACK_INFO. Removing the progress dialog and clearing trackInfoTask come first. The title
 * and description come from the item, artist, album and year from the TrackInfo, and
 * trackInfoShoutcast is emptied.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630333_dca79707bb_TrackInfoListener
    implements TrackInfoListener
{
    Audioplayer_1611630333_dca79707bb_TrackInfoListener(Audioplayer_1611630333_dca79707bb activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(Audioplayer_1611630333_dca79707bb.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so the dialog still opens
        // with the item's own title and description.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(Audioplayer_1611630333_dca79707bb.DIALOG_TRACK_INFO) is called.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(Audioplayer_1611630333_dca79707bb.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1611630333_dca79707bb owner;
    final AudioItem item;
}
