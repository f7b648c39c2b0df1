/*
 * Runnable for an item with no track info. It removes the getting-info dialog and clears
 * trackInfoTask and pendingTrackInfoItem. It then fills the title and description from the item,
 * blanks the other fields and shows the track info dialog.
 */
package com.mivorio.dev841869.app995612;

final class Audioplayer_1619841735_64829febd9_EmptyTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audioplayer_1611630612_e517fa38aa activity;

    Audioplayer_1619841735_64829febd9_EmptyTrackInfoRunnable(Audioplayer_1611630612_e517fa38aa activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_GETTING_INFO);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll resets so the dialog opens at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1611630612_e517fa38aa.DIALOG_TRACK_INFO);
    }
}
