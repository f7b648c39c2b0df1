package com.mivorio.dev841869.app995612;

/**
 * The same display as $17, but with no track info: only the title and description are filled in.
 */
final class Audioplayer_1611630153_bda2bded26$18 implements Runnable
{
    final Audioplayer_1611630153_bda2bded26 this$0;
    final AudioItem val$item;
    
    Audioplayer_1611630153_bda2bded26$18(final Audioplayer_1611630153_bda2bded26 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.downloadingTrackInfo();
        // Here the timer is disabled before the fields are set. $17 disables it afterwards.
        this.this$0.disableTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
