package com.mivorio.dev841869.app995612;

final class Audioplayer_1611630680_d28274fbc1_TrackInfoListener implements TrackInfoListener {

    final com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0;
    final AudioItem val$item;

    Audioplayer_1611630680_d28274fbc1_TrackInfoListener(com.mivorio.dev841869.app995612.Audioplayer_1611630680_d28274fbc1 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    /**
     * Called when the track info fetching is complete.
     *
     * @param trackInfo     The trackinfo that was fetched, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched info.
        this$0.removeDialog(3);

        // Show the newly fetched info in the track info dialog.
        this$0.trackInfoTask = null;

        this$0.trackInfoTitle = val$item.title;
        // Without fetched info, the fields are set to empty strings rather than null. This also
        // clears values left over from an earlier track.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
