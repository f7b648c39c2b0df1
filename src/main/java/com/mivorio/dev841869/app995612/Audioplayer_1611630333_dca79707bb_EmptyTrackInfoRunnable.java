/*
 * Shows DIALOG_TRACK_INFO on the owner activity for an item without track data. It first removes
 * DIALOG_GETTING_TRACK_INFO and clears trackInfoTask and pendingTrackInfoItem. It then fills the
 * title and description from the item and empties artist, album, year and shoutcast text before
 * calling showDialog.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630333_dca79707bb_EmptyTrackInfoRunnable
    implements Runnable
{
    Audioplayer_1611630333_dca79707bb_EmptyTrackInfoRunnable(Audioplayer_1611630333_dca79707bb activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1611630333_dca79707bb.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1611630333_dca79707bb.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1611630333_dca79707bb owner;
    final AudioItem item;
}
