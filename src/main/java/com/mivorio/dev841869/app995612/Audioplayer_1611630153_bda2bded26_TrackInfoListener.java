package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630153_bda2bded26_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1611630612_e517fa38aa this$0;
    final AudioItem val$item;
    
    Audioplayer_1611630153_bda2bded26_TrackInfoListener(final Audioplayer_1611630612_e517fa38aa this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Title and description always come from val$item. Artist, album and year come from
        // trackInfo and are blanked when it is null.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so text from an earlier display does not remain.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Reset before dialog 2 is shown, so the dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
