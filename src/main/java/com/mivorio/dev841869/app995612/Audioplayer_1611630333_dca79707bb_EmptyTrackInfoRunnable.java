package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630333_dca79707bb_EmptyTrackInfoRunnable
    implements Runnable
{
    Audioplayer_1611630333_dca79707bb_EmptyTrackInfoRunnable(Audioplayer_1611630333_dca79707bb this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    final Audioplayer_1611630333_dca79707bb owner;
    final AudioItem item;
}
