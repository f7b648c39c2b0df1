package com.mivorio.dev841869.app995612;

/**
 * The same display as Audioplayer_1611630153_bda2bded26_TrackInfoListener, but with no track info:
 * only the title and description are filled in.
 */
final class Audioplayer_1611630153_bda2bded26_EmptyTrackInfoRunnable implements Runnable
{
    final Audioplayer_1611630612_e517fa38aa this$0;
    final AudioItem val$item;
    
    Audioplayer_1611630153_bda2bded26_EmptyTrackInfoRunnable(final Audioplayer_1611630612_e517fa38aa this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set.
        // Audioplayer_1611630153_bda2bded26_TrackInfoListener clears it afterwards.
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
