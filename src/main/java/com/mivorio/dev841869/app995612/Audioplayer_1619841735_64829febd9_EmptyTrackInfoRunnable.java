package com.mivorio.dev841869.app995612;

final class Audioplayer_1619841735_64829febd9_EmptyTrackInfoRunnable
implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1611630612_e517fa38aa this$0;

    Audioplayer_1619841735_64829febd9_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa audioplayer_1619841735_64829febd9, AudioItem audioItem) {
        this.this$0 = audioplayer_1619841735_64829febd9;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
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
