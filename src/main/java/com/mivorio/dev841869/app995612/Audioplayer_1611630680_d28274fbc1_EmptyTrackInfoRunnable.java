package com.mivorio.dev841869.app995612;

/**
 * Shows the item's own title and description only, clearing the other fields so an earlier track's
 * values are not displayed.
 */
final class Audioplayer_1611630680_d28274fbc1_EmptyTrackInfoRunnable implements Runnable {

    final com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0;
    final AudioItem val$item;

    Audioplayer_1611630680_d28274fbc1_EmptyTrackInfoRunnable(com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        // Show the track info dialog with the item's own title and description only.
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
