package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630333_dca79707bb_TrackInfoListener
    implements TrackInfoListener
{
    Audioplayer_1611630333_dca79707bb_TrackInfoListener(Audioplayer_1611630333_dca79707bb this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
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
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audioplayer_1611630333_dca79707bb owner;
    final AudioItem item;
}
